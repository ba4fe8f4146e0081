/*
 * Lists the paired Bluetooth devices and returns the one the user taps to the calling activity.
 * onCreate binds the list to a BTDevListAdapter. If Bluetooth is on, it fills the list directly;
 * otherwise it first asks the system to enable it and fills the list in onActivityResult. Tapping
 * a row sets RESULT_OK with that row's address under RESULT_DEVICE_ADDRESS and finishes. The up
 * button returns RESULT_CANCELED, and declining the enable prompt finishes without setting a
 * result.
 */
package fi.dallatra.ape.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.util.ApeAndroid;

import java.util.ArrayList;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class BluetoothActivity extends BaseActivity {

	/**
	 * Row data; IsDisable marks the extra last row, which has an empty address and its own icon.
	 */
	private class BTListItem {
		final String BTName;
		final String BTAddress;
		final boolean IsDisable;
		
		public BTListItem(String name, String address, boolean isDisable) {
			this.BTName = name;
			this.BTAddress = address;
			this.IsDisable = isDisable;
		}
		
	}
	
	public class BTDevListAdapter extends BaseAdapter {

		private Activity activity;
		private ArrayList<BTListItem> listdevices;
		
		public BTDevListAdapter(Activity activity) {
			this.activity = activity;
			listdevices = new ArrayList<BTListItem>();
		}

		/**
		 * Each add notifies the list, so rows show as soon as they are appended.
		 */
		public void add(BTListItem btListItem) {
			listdevices.add(btListItem);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return listdevices.size();
		}

		@Override
		public Object getItem(int position) {
			return listdevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The disable row passes its empty address here, so the caller receives "" rather than a
		 * device address for it.
		 */
		public void onDeviceSelected(String deviceAddr) {
			Intent data = new Intent();
			data.putExtra(BluetoothActivity.RESULT_DEVICE_ADDRESS, deviceAddr);
			BluetoothActivity.this.setResult(Activity.RESULT_OK, data);
			BluetoothActivity.this.finish();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled, so the texts, icon, tag and click listener are all reset on
			// every bind; this makes a reused view report its current row's address.
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_item_bluetooth, null);
			}
			
			TextView tv = (TextView)view.findViewById(R.id.list_item_bt_name);
			tv.setText(listdevices.get(position).BTName);
			tv = (TextView)view.findViewById(R.id.list_item_bt_address);
			tv.setText(listdevices.get(position).BTAddress);
			
			ImageView icon = (ImageView)view.findViewById(R.id.list_item_bt_icon);
			if (listdevices.get(position).IsDisable) {
				icon.setImageResource(R.drawable.ic_action_backspace);
			} else {
				icon.setImageResource(android.R.color.transparent);
			}
			// The address rides in the view tag, so the click listener needs no position lookup.
			view.setTag(listdevices.get(position).BTAddress);
			view.setClickable(true);
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String deviceAddr = (String) v.getTag();
					log.debug("Select device address to return: " + deviceAddr);
					onDeviceSelected(deviceAddr);
				}
			});
			
			return view;
		}

	}
	
	/**
	 * Request code used to recognise the enable-Bluetooth answer in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private BTDevListAdapter devListAdapter;
	private ListView lvDevList;
	private Logger log;

	private BluetoothAdapter btAdapter;

	/**
	 * The purpose text is inserted into the heading; the picked address comes back under
	 * RESULT_DEVICE_ADDRESS.
	 */
	public static final String EXTRA_QUERY_DEVICE_PURPOSE = "BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE";
	public static final String RESULT_DEVICE_ADDRESS = "BluetoothActivity.RESULT_DEVICE_ADDRESS";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		log = LogManager.getLogger("BTA");
		
		lvDevList = (ListView) findViewById(R.id.bluetooth_devlist);
        devListAdapter = new BTDevListAdapter(this);
        lvDevList.setAdapter(devListAdapter);
		
		
		// getDefaultAdapter returns null when the device has no Bluetooth; then the list stays
		// empty and only the log records it.
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			if (btAdapter.isEnabled() == false) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {
				log.debug("Adapter is already enabled");
				getPairedDeviceList();
			}
		} else {
			log.debug("Bluetooth: adapter is disabled");
		}
		
		if (getIntent().getStringExtra(EXTRA_QUERY_DEVICE_PURPOSE) != null) {
			String deviceType = getIntent().getStringExtra(EXTRA_QUERY_DEVICE_PURPOSE);
			
			TextView tv = (TextView)findViewById(R.id.bluetooth_label);
			tv.setText(getString(R.string.bluetooth_select_device, deviceType));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_bluetooth, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored; only an enabled adapter leads to filling the list.
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == RESULT_OK) {
				log.debug("BT enabled by user " + resultCode);
				getPairedDeviceList();
			} else {
				log.debug("BT enable canceled by " + resultCode);
				finish();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemID = item.getItemId();
		if (itemID == R.id.action_bluetooth_help) {
			ApeAndroid.showDialogOk(R.string.activity_bluetooth_help, R.string.activity_bluetooth_help_text, this);
			return true;
		}
		
		//take back button, which is fetched from action bar
		if (item.getItemId() == android.R.id.home ) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rows are only appended, never cleared, so each call adds the full set again; each onCreate
	 * path calls it at most once.
	 */
	private void getPairedDeviceList() {
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice dev : pairedDevices) {
				devListAdapter.add(new BTListItem(dev.getName(), dev.getAddress(), false));
			}
		}
		// Added even when nothing is paired, so a filled list always ends with this row.
		devListAdapter.add(new BTListItem(getString(R.string.disable), "", true));
		log.debug("BT paired devices added: " + pairedDevices.size());
	}

}
