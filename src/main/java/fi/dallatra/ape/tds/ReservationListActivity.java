/*
 * Lists the vehicle's reservations from the local database in an expandable list and starts drives
 * or service edits from them. ReservationListAdapter loads rows through
 * Reservation.loadReservationsFromDatabase and shows one group per reservation with a single
 * detail child. That child's buttons lead to beginDriveFromChildButton, navigation, the customer
 * list, and service finish or delete. Starting a normal drive builds a feetable from the
 * reservation's allowed fees, marks the reservation state "1" locally and on the server, and opens
 * MeterActivity with a FeeCounter. updateActivity periodically finishes overdue type 6
 * reservations and recreates the activity when any were finished.
 */
package fi.dallatra.ape.tds;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.Alv;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.FeeCounter;
import fi.dallatra.ape.FeeTable;
import fi.dallatra.ape.MeterActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Screen whose behaviour is switched by intent extras read in onCreate and in the adapter; the
 * adapter constructor also assigns refresh, which the order-release handler later runs.
 */
public class ReservationListActivity extends BaseActivity {
	/**
	 * Only changes the action bar title in onCreate.
	 */
	private boolean meterActions;
	/**
	 * When true, every child's begin button is made invisible, so no drive can be started from the
	 * list.
	 */
	private boolean meterOn;
	/**
	 * Database handle from AppGlobals, used to write the started reservation's state.
	 */
	private SQLiteDatabase db;
	/**
	 * Intent extra keys shared with callers and with the activities started from here; some extras
	 * below use literal keys instead.
	 */
	public static final String ReservationExtra = "reservation";
	public static final String ServiceTypeExtra = "serviceType";
	public static final String ChangeReservationExtra = "changeReservation";
	public static final String CustomerCountExtra = "customerCount";
	public static final String FeeCounterExtra = "feeCounter";
	public static final String ReservationIdExtra = "reservationId";
	public static final String BeginningTripExtra = "beginningTrip";
	public static final String MeterOnExtra = "meterOn";
	public static final String MeterActionsExtra = "meterActions";
	public static final String MeterDriveExtra = "meterDrive";
	private static final int RESULT_NEW_RESERVATION = 1;
	/**
	 * Request code for ServiceReservationActivity; onActivityResult only reacts to this code.
	 */
	private static final int ACTIVITYRESULT_SERVICE = 1;
	/**
	 * Read from BeginningTripExtra; decides the not-from-list button's label and visibility and
	 * the title, and is passed to the reservation query.
	 */
	private boolean beginTrip;
	private Logger log;

	private ExpandableListView listview;

	private ServiceReservationActivity newService;
	
	/**
	 * Thresholds for starting a reservation before its start time: more than 10 hours early is
	 * refused, and more than 1 hour early asks for confirmation.
	 */
	private final long hourInMillis = 1000 * 60 * 60;
	private final long reservationStartEarlyWarnHour = 1;
	private final long reservationStartEarlyWarnMS = reservationStartEarlyWarnHour * hourInMillis;
	private final long reservationStartTooEarlyStopHour = 10;
	private final long reservationStartTooEarlyStopMS = reservationStartTooEarlyStopHour * hourInMillis;
	/**
	 * Non-cancelable spinner; the order-release handler cancels it.
	 */
	private ProgressDialog progressDialog;
	private final String TAG = "ReservationList";
	/**
	 * Group currently expanded, -1 while none has been expanded; lets the expand listener keep at
	 * most one group open.
	 */
	private int lastExpandedPosition = -1;
	/**
	 * Time of the last updateActivity pass that ran; 0 makes the first call run.
	 */
	private long lastUpdateMillis = 0;
	// Reloads the reservation list
	private Runnable refresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log = LogManager.getLogger("ReservationListActivity");
		// Called before AppGlobals.Database is read on the next lines.
		AppGlobals.initialize(this.getApplicationContext(), this);
		setContentView(R.layout.activity_reservation_list);
		db = AppGlobals.Database.getDatabase();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.please_wait_a_moment));
		progressDialog.setCancelable(false);

		// Mode flags from the caller; missing extras default to false.
		beginTrip = getIntent().getBooleanExtra(BeginningTripExtra, false);
		meterActions = getIntent().getBooleanExtra(MeterActionsExtra, false);
		meterOn = getIntent().getBooleanExtra(MeterOnExtra, false);

		listview = (ExpandableListView) findViewById(R.id.reservation_listview);
		// The adapter constructor loads data right away and looks up the no-orders text view, so
		// it must run after setContentView.
		ReservationListAdapter adapter = new ReservationListAdapter(this);
		listview.setAdapter(adapter);
		// Collapse the previously expanded group when another one is expanded
		listview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPostion) {
				// Expanding group 3 while group 1 is open collapses 1 and records 3; re-expanding
				// the same group skips the collapse.
				if (lastExpandedPosition != -1 && groupPostion != lastExpandedPosition) {
					listview.collapseGroup(lastExpandedPosition);
				}
				lastExpandedPosition = groupPostion;
			}
		});

		// serviceType: the list shows service reservations
		boolean serviceType = getIntent().getBooleanExtra(ServiceTypeExtra, false);
		Button notFromList = (Button) findViewById(R.id.reservationlist_notfromlist_button);
		// Three modes: service lists show the new-service button, normal lists without beginTrip
		// hide it (INVISIBLE keeps its layout space), and begin-trip lists show it as "not from
		// list".
		if (serviceType) {
			notFromList.setText(R.string.service_new_button);
			notFromList.setVisibility(View.VISIBLE);
		} else if (!beginTrip) {
			notFromList.setVisibility(View.INVISIBLE);
		} else {
			notFromList.setText(R.string.not_from_list);
			notFromList.setVisibility(View.VISIBLE);
		}

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Without either flag the title is left as it is.
		if (meterActions)
			actionBar.setTitle(getString(R.string.drivelist_meter));
		else if (beginTrip)
			actionBar.setTitle(getString(R.string.drivelist_contract));
	}

	/**
	 * Takes a View so it can serve as a click handler. Checks extras in order: service mode opens
	 * a new service when connected, change-reservation mode returns result 1 to the caller, and
	 * otherwise a meter drive is started without a reservation.
	 */
	public void beginTripNotFromList(View view) {
		final Intent intent = getIntent();

		if (intent.getBooleanExtra(ServiceTypeExtra, false)) {
			if (!AppGlobals.getDefaultComm().isConnected()) {
				ApeAndroid.showDialogOk(getString(R.string.service_no_connection_title),
						getString(R.string.service_no_connection_text), this);
			} else
				// New service here
				startActivityForResult(new Intent(getApplicationContext(), ServiceReservationActivity.class),
						ACTIVITYRESULT_SERVICE);
		}
		else if (getIntent().getBooleanExtra(ChangeReservationExtra, false)) {
			// 1 equals Activity.RESULT_FIRST_USER, so the caller sees a user-defined result rather
			// than RESULT_OK.
			setResult(1);
			finish();
		}
		else {
			// if not calling from list, have to start meter here
			Intent meterIntent = new Intent(getApplicationContext(), MeterActivity.class);
			meterIntent.putExtra("directToList", true);
			// Both meter paths below use the car feetable and a fresh FeeCounter, since there is
			// no reservation to take fees from.
			FeeTable.setCurrentFeetable(FeeTable.Feetables.CAR_FEETABLE);
			// start drive immediately with the passenger count
			FeeCounter feeCounter = new FeeCounter(getApplicationContext());
			meterIntent.putExtra(FeeCounterExtra, feeCounter);

			// A meter-drive caller skips the price dialog; the passenger count is forwarded,
			// defaulting to 0 when absent.
			if (getIntent().getBooleanExtra(MeterDriveExtra, false)) {
				meterIntent.putExtra("passengers", getIntent().getIntExtra("passengers", 0));
				startActivity(meterIntent);
				finish();
				return;
			}
			// start drive from contract without customercount
			final Dialog dialog = new Dialog(this);

			dialog.setContentView(R.layout.dialog_contract_price);
			dialog.setTitle(R.string.dialog_contract_title);

			final GridView grid = (GridView) dialog.findViewById(R.id.contractPriceGrid);
			final EditText priceField = (EditText) dialog.findViewById(R.id.contractPriceField);
			final RadioButton radio1 = (RadioButton) dialog.findViewById(R.id.contractDefaultTaxRadio);
			final RadioButton radio2 = (RadioButton) dialog.findViewById(R.id.contractIncreasedTaxRadio);
			final Button dialogbtn_ok = (Button) dialog.findViewById(R.id.contractPriceOkButton);
			final Button dialogbtn_cancel = (Button) dialog.findViewById(R.id.contractPriceCancelButton);

			// The radio buttons show the two alv rates from Alv as their labels.
			radio1.setText(String.valueOf(Alv.getAlv1()));
			radio2.setText(String.valueOf(Alv.getAlv2()));

			// Quick-pick prices 0, 10, ..., 190: 20 values laid out in 5 columns, so 4 grid rows.
			final List<Integer> priceList = new ArrayList<Integer>();

			for (int i = 0; i <= 190; i += 10) {
				priceList.add(i);
			}

			ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.grid_layout, priceList);
			grid.setAdapter(adapter);
			grid.setNumColumns(5);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Tapping a cell copies its value into the price field, where it can still be
					// edited.
					priceField.setText(String.valueOf(priceList.get(position).toString()));
				}
			});

			dialogbtn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			dialogbtn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A blank field or a negative value shows the hint and keeps the dialog
						// open; text Float cannot parse, such as "12,5", throws and reaches the
						// catch below, which shows the same hint.
						if (priceField.getText().toString().trim().equals("")
								|| Float.valueOf(priceField.getText().toString()) < 0) {
							Toast.makeText(getApplicationContext(), R.string.insert_fixed_sum, Toast.LENGTH_SHORT)
									.show();
							return;
						}

						Intent i = new Intent(getApplicationContext(), MeterActivity.class);

						// The first radio button selects one alv string; anything else, including
						// neither button checked, sends the other.
						if (radio1.isChecked()) {
							i.putExtra("alv", "perus");
						} else {
							i.putExtra("alv", "korotettu");
						}
						i.putExtra("contract", true);
						i.putExtra("price", Float.valueOf(priceField.getText().toString()));
						i.putExtra("directToList", true);
						FeeCounter feeCounter = new FeeCounter(getApplicationContext());
						i.putExtra(FeeCounterExtra, feeCounter);

						// Dismissed before the activity finishes so the dialog's window is not
						// left attached to it.
						dialog.dismiss();
						startActivity(i);
						finish();
						// Car state is set to 1 only when AppGlobals.TDS exists.
						if (AppGlobals.TDS != null)
							AppGlobals.TDS.setCarState(1);
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), R.string.insert_fixed_sum, Toast.LENGTH_SHORT).show();
					}
				}
			});

			dialog.show();
		}
	}

	/**
	 * Type 6 reservations open ServiceReservationActivity for editing, given a connection. Other
	 * types are checked against their start time: more than 10 hours ahead is refused with a
	 * notice, more than 1 hour ahead asks for confirmation, and anything sooner, or a start time
	 * that cannot be parsed, starts the drive directly.
	 */
	private void beginDriveFromChildButton(final Reservation reservation) {
		if (reservation.type == 6) {
			if (!AppGlobals.getDefaultComm().isConnected()) {
				ApeAndroid.showDialogOk(getString(R.string.service_no_connection_title),
						getString(R.string.service_no_connection_text), this);
				return;
			}
			final Intent intent = new Intent(getApplicationContext(), ServiceReservationActivity.class);
			intent.putExtra(ReservationExtra, reservation);
			startActivityForResult(intent, ACTIVITYRESULT_SERVICE);
			return;
		}

		Date reservationDueTime = null;
		try {
			reservationDueTime = ApeFormat.sqlDateTimeFormat().parse(reservation.startTime);
		} catch (ParseException e) {
			log.error("Error while parsing reservation dueDate", e);
		}

		// With a null due time both time checks are skipped.
		if (reservationDueTime != null) {
			// reservation is too early to start
			try {
				// Example: now 08:00 and start 18:30, which is after 18:00, so only the notice is
				// shown and nothing starts.
				if (reservationDueTime.after(new Date(System.currentTimeMillis() + reservationStartTooEarlyStopMS))) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ApeAndroid.showDialogOk(getString(R.string.reservation_begin_too_early_title), getString(
									R.string.reservation_begin_too_early_text, reservationStartTooEarlyStopHour),
									ReservationListActivity.this, new DialogInterface.OnClickListener() {
										// Reservation has to begin in
										// reservationStartTooEarlyStopHour
										// to be able to start drive
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											return;
										}
									});
						}
					});
					// Returns without starting; the dialog button only dismisses.
					return;
				}
			} catch (Exception e) {
				log.error("Error creating reservation too early dialog", e);
			}
			try {// reservation is not due time
				// time left until the due time, beyond the early warning margin
				final long diffMS = reservationDueTime.getTime()
						- (new Date(System.currentTimeMillis() + reservationStartEarlyWarnMS)).getTime();
				// diffMS is the time beyond the one-hour margin: start 15:30 and now 13:00 gives
				// 15:30 minus 14:00, 90 minutes, so confirmation is asked; start 13:50 gives a
				// negative value and falls through to start at once.
				if (diffMS > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// if due time does not differ over an hour
							String message;
							// Under an hour beyond the margin uses the fixed text; otherwise whole
							// hours are rounded up by adding 1, so 90 minutes gives 5400000 /
							// 3600000 + 1 = 2.
							if (diffMS < hourInMillis)
								message = getString(R.string.reservation_begin_early_text_hour);
							else
								message = getString(R.string.reservation_begin_early_text, (diffMS / hourInMillis) + 1);
							ApeAndroid.showDialog2Input(getString(R.string.reservation_begin_nb), message,
									ReservationListActivity.this, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Only the confirming button starts the drive; the
											// return below keeps the drive from starting before
											// the user answers.
											beginDriveFromChildButtonStart(reservation);
										}
									});
						}
					});
					return;
				}
			} catch (Exception e) {
				log.error("Error creating reservation early dialog", e);
			}
		}
		// Reached when the start time is unparsable, within the one-hour margin, or when building
		// either dialog threw.
		beginDriveFromChildButtonStart(reservation);
	}

	/**
	 * Prepares MeterActivity for the reservation: loads its feetable, reuses a FeeCounter stored
	 * for its export id or creates one from the reservation, marks state "1" on the server and in
	 * the local table, then replaces this screen.
	 */
	private void beginDriveFromChildButtonStart(final Reservation reservation) {
		
		Intent intent = new Intent(getApplicationContext(), MeterActivity.class);
		intent.putExtra("id", reservation.exportSystemId);
		intent.putExtra("reservation", reservation);
		intent.putExtra("price", reservation.contractPrice);
		// A contract price above 0 starts in contract mode; 0 or less starts a metered drive.
		intent.putExtra("contract", reservation.contractPrice > 0);
		intent.putExtra("alv", "perus");
		intent.putExtra("directToList", true);
		
		// Load the reservation's feetable
		setReservationFeetable(reservation.allowedFees);

		// A counter stored under the export id makes the meter continue that previous trip, and
		// its own contract flag overrides the one derived from the price.
		FeeCounter feeCounter = AppGlobals.AFS.loadFeeCounterFromFile(ReservationListActivity.this.getApplicationContext(),
				reservation.exportSystemId);
		
		if(feeCounter != null){
			intent.putExtra("continuePrevTrip", true);
			intent.putExtra("contract", feeCounter.isContractPrice());
		}else{
			feeCounter = new FeeCounter(ReservationListActivity.this.getApplicationContext(), reservation);
		}
		intent.putExtra("feeCounter", feeCounter);
		// Set the state of the reservation
		AppGlobals.Comm.get(reservation.apecomm).sendReservationStateInfoToServer(reservation.exportSystemId,
				"1");
		// The local state "1" is what makes getGroupView highlight the row and the child offer
		// continue_driving on later loads.
		db.execSQL("UPDATE vehicle_reservations SET reservations_state='1' "
				+ "WHERE reservations_export_system_id=? AND apecomm=?",
				new Object[] { String.valueOf(reservation.exportSystemId), String.valueOf(reservation.apecomm) });
		// If MeterActivity is already in the back stack, CLEAR_TOP clears the activities above it
		// instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
		
	/**
	 * Appends a label/value row to the given table and returns the value view; theme 1 picks one
	 * color set and other themes another, and the value column has weight 1 so it takes the
	 * remaining width.
	 */
	private TextView addTableRow(String label, String value, TableLayout table) {
		TableRow row = new TableRow(this);

		TextView txt = new TextView(this);
		txt.setText(label);
		txt.setGravity(Gravity.RIGHT);
		txt.setPadding(0, 0, 10, 0);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.global_text_size_dlg));

		if (ApeUtil.getTheme() == 1)
			txt.setTextColor(getResources().getColor(R.color.apeNightLightGrey));
		else
			txt.setTextColor(getResources().getColor(R.color.apeTextBright_Day));
		row.addView(txt);

		txt = new TextView(this);
		txt.setText(value);
		txt.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT, 1));

		if (ApeUtil.getTheme() == 1)
			txt.setTextColor(getResources().getColor(R.color.apeTextDarker));
		else
			txt.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));

		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.global_text_size_dlg));
		row.addView(txt);

		table.addView(row);
		return txt;
	}

	/**
	 * Takes a View so it can serve as a click handler; only finishes the activity.
	 */
	public void close(View view) {
		finish();
	}

	// Builds a feetable XML from the reservation's allowed fees and loads it
	// (fee ids are numbered by type, up to 5: extra1..extra5, taksa0..taksa5, perus1/perus2)
	private void setReservationFeetable(Map<String, Reservation.AllowedFees> allowedFees) {
		// Selects the car feetable before the XML built below is loaded through
		// FeeTable.getInstance().
		FeeTable.setCurrentFeetable(FeeTable.Feetables.CAR_FEETABLE);
		// All three sections are always written, so a null or empty fee map still yields a
		// well-formed document with no entries; only keys with index 0 to 5 are read.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><FeeTable><Extras>");

		if (allowedFees != null) {
			for (int i = 0; i <= 5; i++) {
				if (allowedFees.containsKey("extra" + i)) {
					Reservation.AllowedFees fee = allowedFees.get("extra" + i);
					// Labels are escaped before being concatenated into the XML, so quote or
					// ampersand characters in a label do not break parsing.
					xml.append("<Extra id=\"" + fee.getTmFeeTypeID() + "\" price=\"" + fee.getUnitPrice()
							+ "\" label=\"" + TextUtils.htmlEncode(TDS.getTranslatedFeeLabel(fee.getTmFeeTypeID(), this, fee.getTmFeeLabel()))
							+ "\"/>");
				}
			}
		}
		xml.append("</Extras><Fees>");

		if (allowedFees != null) {
			for (int i = 0; i <= 5; i++) {
				if (allowedFees.containsKey("taksa" + i)) {
					Reservation.AllowedFees fee = allowedFees.get("taksa" + i);
					// Fee labels are the customer-count range, so min 1 and max 4 gives label
					// "1-4".
					xml.append("<Fee id=\"" + fee.getTmFeeTypeID() + "\" price=\"" + fee.getUnitPrice()
							+ "\" label=\"" + fee.getCustomerCountMin() + "-" + fee.getCustomerCountMax() + "\"/>");
				}
			}
		}
		xml.append("</Fees><InitialFees>");

		if (allowedFees != null) {
			for (int i = 0; i <= 5; i++) {
				if (allowedFees.containsKey("perus" + i)) {
					Reservation.AllowedFees fee = allowedFees.get("perus" + i);
					xml.append("<InitialFee id=\"" + fee.getTmFeeTypeID() + "\" price=\"" + fee.getUnitPrice()
							+ "\" label=\"" + TextUtils.htmlEncode(TDS.getTranslatedFeeLabel(fee.getTmFeeTypeID(), this, fee.getTmFeeLabel()))
							+ "\"/>");
				}
			}
			// The "odotus" entry, when present, is added as one more InitialFee after the indexed
			// ones.
			if (allowedFees.containsKey("odotus")) {
				Reservation.AllowedFees fee = allowedFees.get("odotus");
				xml.append("<InitialFee id=\"" + fee.getTmFeeTypeID() + "\" price=\"" + fee.getUnitPrice()
						+ "\" label=\"" + TextUtils.htmlEncode(TDS.getTranslatedFeeLabel(fee.getTmFeeTypeID(), this, fee.getTmFeeLabel()))
						+ "\"/>");
			}
		}
		xml.append("</InitialFees></FeeTable>");

		// A load failure is only printed and the drive still starts.
		try {
			FeeTable.getInstance().loadFeeTableXml(xml.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One group per loaded reservation, each with exactly one child holding the detail table and
	 * action buttons; group and child both map to the same Reservation.
	 */
	private class ReservationListAdapter extends BaseExpandableListAdapter {
		/**
		 * Replaced on every loadData; refresh reloads it and notifies the list.
		 */
		private ArrayList<Reservation> reservations;
		/**
		 * Start and end times are parsed with the SQL format and displayed as day.month.
		 * hour:minute.
		 */
		private SimpleDateFormat origFormat = ApeFormat.sqlDateTimeFormat();
		private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM. HH:mm");
		private SimpleDateFormat sdfHours = ApeFormat.clockFormat();
		private Activity mActivity;

		/**
		 * Loads data immediately and assigns the activity's refresh runnable, which reloads from
		 * the local database, redraws and collapses every group.
		 */
		public ReservationListAdapter(Activity activity) {
			super();
			this.mActivity = activity;
			loadData();
			refresh = new Runnable() {
				@Override
				public void run() {
					// Load data from local db
					loadData();
					notifyDataSetChanged();
					for (int i = 0; i < getGroupCount(); i++) {
						listview.collapseGroup(i);
					}
				}
			};
		}

		/**
		 * Clears the empty-list text, then reloads using the same mode extras as onCreate; an
		 * empty result shows a no-reservations or no-orders text depending on service mode. If
		 * loading throws, reservations keeps its earlier value.
		 */
		public void loadData() {
			TextView textView = (TextView) findViewById(R.id.reservationlist_noorders_text);
			textView.setText("");
			try {
				boolean service = getIntent().getBooleanExtra(ServiceTypeExtra, false);
				boolean meterDrive = getIntent().getBooleanExtra(MeterDriveExtra, false);

				reservations = Reservation.loadReservationsFromDatabase(ReservationListActivity.this, service,
						meterDrive, beginTrip);
				if (reservations.size() == 0) {
					if (service)
						textView.setText(ReservationListActivity.this.getString(R.string.No_reservations));
					else
						textView.setText(ReservationListActivity.this.getString(R.string.No_orders));
					return;
				}
			} catch (Exception e) {
				log.error("load data exception", e);
			}
		}

		@Override
		public int getGroupCount() {
			return reservations.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return reservations.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Reuses convertView when given; a new row uses the theme 1 layout or the day layout.
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				if (ApeUtil.getTheme() == 1)
					convertView = layoutInflater.inflate(R.layout.list_group_reservationlist, null);
				else
					convertView = layoutInflater.inflate(R.layout.list_group_reservationlist_day, null);
			}

			TextView mainHeader = (TextView) convertView.findViewById(R.id.reservationlist_header);
			mainHeader.setText(reservations.get(groupPosition).area);
			TextView subHeader = (TextView) convertView.findViewById(R.id.reservationlist_header_extra);
			String subHeaderText = "";
			// The subheader is the first route point's readable address, or the start address when
			// there are no route points.
			if (!reservations.isEmpty())
				if (!reservations.get(groupPosition).routePoints.isEmpty())
					subHeaderText = reservations.get(groupPosition).routePoints.get(0).addressReadable;
				else
					subHeaderText = reservations.get(groupPosition).startAddress;

			subHeader.setText(subHeaderText);
			TextView timeField = (TextView) convertView.findViewById(R.id.reservationlist_time);
			try {
				timeField.setText(sdf.format(origFormat.parse(reservations.get(groupPosition).startTime)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Expanded groups get the brighter background and a single symbol in place of the
			// address; collapsing restores the address.
			if (isExpanded) {
				convertView.setBackgroundColor(mActivity.getResources().getColor(
						(ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackgroundBright
								: R.color.apeLVItemBackgroundBright_Day)));
				subHeader.setText("\u2207");
			} else {
				convertView.setBackgroundColor(mActivity.getResources().getColor(
						(ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackground
								: R.color.apeLVItemBackground_Day)));
				subHeader.setText(subHeaderText);
			}
			// Checked after the background above so it overrides it: a reservation without export
			// id in state "5", "7" or "8", or one with an export id in state "1", gets a fixed
			// highlight color whether expanded or not.
			if (reservations.get(groupPosition).exportSystemId.equals("")
					&& (reservations.get(groupPosition).state.equals("5")
							|| reservations.get(groupPosition).state.equals("8") || reservations.get(groupPosition).state
							.equals("7")))
				convertView.setBackgroundColor(Color.parseColor("#33ff0000"));
			else if (!reservations.get(groupPosition).exportSystemId.equals("")
					&& reservations.get(groupPosition).state.equals("1"))
				convertView.setBackgroundColor(Color.parseColor("#33ff0000"));
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Exactly one child per group.
			return 1;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return reservations.get(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View view,
				ViewGroup parent) {
			// Same reuse-or-inflate rule as the group view.
			if (view == null) {
				LayoutInflater layoutInflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				if (ApeUtil.getTheme() == 1)
					view = layoutInflater.inflate(R.layout.list_reservation_item, null);
				else
					view = layoutInflater.inflate(R.layout.list_reservation_item_day, null);
			}
			Button listButton = (Button) view.findViewById(R.id.reservation_list_listbutton);
			Button releaseButton = (Button) view.findViewById(R.id.reservationListReleaseButton);
			final Button deleteButton = (Button) view.findViewById(R.id.reservationlist_delete);
			Button naviButton = (Button) view.findViewById(R.id.reservation_list_navibutton);
			Button beginButton = (Button) view.findViewById(R.id.reservationlist_child_beginbutton);
			Button mapButton = (Button) view.findViewById(R.id.reservationlist_mapbutton);
			Button endButton = (Button) view.findViewById(R.id.reservationlist_child_finishbutton);
			LinearLayout buttonRow = (LinearLayout)view.findViewById(R.id.reservation_list_buttonrow);
			
			// Callers can pass hideButtonRow to show details without the action buttons.
			if (getIntent().getBooleanExtra("hideButtonRow", false))
				buttonRow.setVisibility(View.GONE);
			
			final Reservation reservation = reservations.get(groupPosition);

			// The list button needs route points and a non-service type; the map button is hidden
			// in every case.
			if ((reservation.routePoints.size() > 0)) {
				if (reservation.type == 6) {
					listButton.setVisibility(View.GONE);
				}
				else
					listButton.setVisibility(View.VISIBLE);

				mapButton.setVisibility(View.GONE);
			} else {
				listButton.setVisibility(View.GONE);
				mapButton.setVisibility(View.GONE);
			}
			
			// INVISIBLE keeps the button's space in the row.
			if(!meterOn)
				beginButton.setVisibility(View.VISIBLE);
			else
				beginButton.setVisibility(View.INVISIBLE);
			
			// Service reservations get finish and delete buttons and an edit label on the begin
			// button, which beginDriveFromChildButton routes to ServiceReservationActivity.
			if (reservation.type == 6) {
				endButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				beginButton.setText(getResources().getString(R.string.edit));

				endButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Date startTime = ApeFormat.sqlDateTimeFormat().parse(reservation.startTime);
							Date currentTimeDate = new Date();

							// Finishing is refused before the scheduled start; after confirmation
							// finishReservations handles just this export id.
							if (startTime.after(currentTimeDate)) {
								Toast.makeText(ReservationListActivity.this, R.string.service_not_yet_started,
										Toast.LENGTH_LONG).show();
								return;
							}

							ApeAndroid.showDialog2Input(getString(R.string.reservation_finish_dialog_title),
									getString(R.string.reservation_finish_dialog_text), ReservationListActivity.this,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finishReservations(6, reservation.exportSystemId);
										}
									});
						} catch (ParseException e) {
							log.error("Error parsing service reservation start time", e);
						}
					}
				});
				
				// Deleting needs a connection; it sets state "9" locally, sends the reservation to
				// the server and recreates the screen. The finishReservations query skips state
				// "9", so a deleted service is not finished later.
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!AppGlobals.getDefaultComm().isConnected()) {
							ApeAndroid.showDialogOk(getString(R.string.service_no_connection_title),
									getString(R.string.service_no_connection_text), ReservationListActivity.this);
							return;
						}
						ApeAndroid.showDialog2Input(getString(R.string.service_delete_dialog_title), getString(
								R.string.service_delete_dialog_text, reservations.get(groupPosition).name),
								ReservationListActivity.this, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										reservation.state = "9";
										AppGlobals.Database.updateLocalReservationState(reservation.exportSystemId,
												reservation.state);
										
										String startAddress = "";
										String startAddressNumber = "";
										String startAddressZip = "";
										String startAddressCity = "";
										String endAddress = "";
										String endAddressNumber = "";
										String endAddressZip = "";
										String endAddressCity = "";
										
										// Addresses are sent only with at least two route points,
										// taking points 0 and 1 as start and end; otherwise empty
										// strings are sent.
										if (reservation.routePoints.size() > 1) {
											RoutePoint startRp = reservation.routePoints.get(0);
											startAddress = startRp.street;
											startAddressNumber = startRp.streetNumber;
											startAddressZip = startRp.zip;
											startAddressCity   = startRp.city;
											RoutePoint endRp = reservation.routePoints.get(1);
											endAddress = endRp.street;
											endAddressNumber = endRp.streetNumber;
											endAddressZip = endRp.zip;
											endAddressCity = endRp.city;
										}

										AppGlobals.getDefaultComm().sendReservationService(reservation.exportSystemId,
												reservation.name, reservation.startTime, reservation.endTime,
												reservation.info, reservation.state, 
												startAddress, startAddressNumber,startAddressZip, startAddressCity,
												endAddress, endAddressNumber, endAddressZip,endAddressCity,
												false);
										
										// Recreating rebuilds the adapter, so the list is reloaded
										// from the database.
										recreate();
									}
								});
					}
				});
			} else {
				deleteButton.setVisibility(View.GONE);
				endButton.setVisibility(View.GONE);

				// State "1" is set when a drive starts, so those reservations offer continue
				// instead of begin.
				if (!reservation.state.equals("1")) {
					beginButton.setText(getResources().getString(R.string.begin_driving));
				} else {
					beginButton.setText(getResources().getString(R.string.continue_driving));
				}
			}

			beginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					beginDriveFromChildButton(reservation);
				}
			});
			
			String locCMD = "";
			
			// Coordinates win when both are present, giving "lat,lon"; otherwise a non-blank start
			// address is used, and with neither the navigation button is hidden.
			if (reservation.startLat.equals("") || reservation.startLon.equals("")) {
				if (!reservation.startAddress.trim().equals("")) {
					locCMD = reservation.startAddress;
					naviButton.setVisibility(View.VISIBLE);	
				} else
					naviButton.setVisibility(View.GONE);				
			} else {
				locCMD = "" + reservation.startLat + "," + reservation.startLon;
				naviButton.setVisibility(View.VISIBLE);
			}
			
			final String destination = locCMD;
			
			naviButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						// An empty destination is guarded again in the click handler.
						if (destination.equals("")) {
							Toast.makeText(ReservationListActivity.this,
									getString(R.string.customer_location_null), Toast.LENGTH_LONG).show();
							return;
						}

						// The navigation URI is sent explicitly to the Google Maps activity; if
						// that cannot be resolved a toast is shown instead.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destination));
						intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);
						} else {
							Toast.makeText(getApplicationContext(), R.string.reservation_navi_not_found,
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						ApeAndroid.showDialogOk(R.string.error_title, R.string.error_starting_navi,
								ReservationListActivity.this);
					}
				}
			});

			// Each child bind installs a new handler in place of the previous one, capturing that
			// child's reservation; on release the dialog is closed, the stored order file is
			// deleted using that reservation's apecomm, and the list is refreshed.
			AppGlobals.getDefaultComm().setOrderReleasehandler(new IApeCommHandler(){

				@Override
				public void handleOrderRelease(String orderId) {
					progressDialog.cancel();
					log.info("Releasing and deleting order " + orderId);
					AppGlobals.AFS.storageDeleteFile("order_", orderId, reservation.apecomm);
					
					// runOnUiThread posts refresh when the handler is called off the UI thread and
					// runs it at once otherwise, since the list must be changed on the UI thread.
					runOnUiThread(refresh);					
				}
			});
			
			final TableLayout listChildValue = (TableLayout) view.findViewById(R.id.reservationlist_child_table);
			// Reused views still hold rows from the previous bind, so the table is emptied before
			// refilling.
			listChildValue.removeAllViews();

			// Service-type reservation is shown differently.
			if (reservation.type == 6) {
				// getChildView is called on the UI thread, so runOnUiThread runs these rows
				// immediately; an unparsable time drops only its own row, and blank addresses and
				// info are left out.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addTableRow(getString(R.string.reservation_ID) + ":", reservation.id, listChildValue);
						try {
							addTableRow(getString(R.string.service_start_time) + ":",
									sdf.format(origFormat.parse(reservation.startTime)), listChildValue);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						if (reservation.startAddress != null && !reservation.startAddress.trim().isEmpty())
							addTableRow(getString(R.string.service_start_address) + ":", reservation.startAddress,
									listChildValue);

						try {
							addTableRow(getString(R.string.reservation_estimated_end_time) + ":",
									sdf.format(origFormat.parse(reservation.endTime)), listChildValue);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						if (reservation.endAddress != null && !reservation.endAddress.trim().isEmpty())
							addTableRow(getString(R.string.service_end_address) + ":", reservation.endAddress,
									listChildValue);

						if (reservation.info != null && !reservation.info.trim().equals(""))
							addTableRow(getString(R.string.additional_info) + ":", reservation.info, listChildValue);
					}
				});
				listButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!AppGlobals.getDefaultComm().isConnected()) {
							ApeAndroid.showDialogOk(getString(R.string.service_no_connection_title),
									getString(R.string.service_no_connection_text), ReservationListActivity.this);
							return;
						}

						Intent intent = new Intent(getApplicationContext(), CustomerListActivity.class);
						startActivity(intent);
					}
				});
				// Service children return here, so the rows and list-button handler below apply
				// only to other types.
				return view;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addTableRow(getString(R.string.reservation_ID) + ":", reservation.id, listChildValue);
					try {
						addTableRow(getString(R.string.reservation_start_time) + ":",
								sdf.format(origFormat.parse(reservation.startTime)), listChildValue);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					String area = "";
					// Route points are sorted in place by order, so later binds and the group
					// header see the sorted list. The shown start is the first point whose state
					// is not "-1" or "-2": with orders 2, 1, 3 and point 1 in state "-1", point
					// 2's address is used; if all are skipped the start address remains.
					if (!reservation.routePoints.isEmpty()) {
						List<RoutePoint> routePoints = reservation.routePoints;
						area = reservation.startAddress;
						Collections.sort(routePoints, new Comparator<RoutePoint>() {
							@Override
							public int compare(RoutePoint id1, RoutePoint id2) {
								return Integer.valueOf(id1.order).compareTo(id2.order);
							}
						});
						for (int i = 0; i < routePoints.size(); i++) {
							if (routePoints.get(i).state.equals("-1") || routePoints.get(i).state.equals("-2")) {
								continue;
							} else {
								area = routePoints.get(i).addressReadable;
								break;
							}
						}

						addTableRow(getString(R.string.reservation_start_address) + ":", area, listChildValue);

					} else {
						addTableRow(getString(R.string.reservation_start_address) + ":",
								reservation.startAddress, listChildValue);
					}

					try {
						addTableRow(getString(R.string.reservation_estimated_end_time) + ":",
								sdf.format(origFormat.parse(reservation.endTime)), listChildValue);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					addTableRow(getString(R.string.reservation_contract_price) + ":", "" + reservation.contractPrice,
							listChildValue);

					// extraFlags 1 shows paid; otherwise the billing flag gives yes or no.
					if (reservation.extraFlags == 1)
						addTableRow(getString(R.string.reservation_billing_permission) + ":", getString(R.string.paid),
								listChildValue);
					else
						addTableRow(getString(R.string.reservation_billing_permission) + ":",
								(reservation.billing ? getString(R.string.reservation_yes)
										: getString(R.string.reservation_no)),
								listChildValue);

					if (reservation.info != null && !reservation.info.trim().equals(""))
						addTableRow(getString(R.string.additional_info) + ":", reservation.info, listChildValue);
				}
			});

			listButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), CustomerListActivity.class);
					// The customer list receives the reservation with originalRoutePoints set to
					// the same list as routePoints.
					reservation.originalRoutePoints = reservation.routePoints;
					intent.putExtra(ReservationExtra, reservation);
					startActivity(intent);
				}
			});
			return view;
		}
	}

	/**
	 * Only a RESULT_OK return from a service edit shows the wait-for-server notice.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITYRESULT_SERVICE:
			if (resultCode == RESULT_OK) {
				ApeAndroid.showDialogOk(getString(R.string.service_wait_for_server_title),
						getString(R.string.service_wait_for_server_text), ReservationListActivity.this);
			}
			break;
		}
	}

	@Override
	protected void updateActivity() {
		super.updateActivity();
		// Runs at most once per 30 seconds however often the base class calls it; calls 0 s, 10 s
		// and 31 s apart run the first and third.
		long msBetweenCalls = 30 * 1000;
		if (System.currentTimeMillis() - lastUpdateMillis < msBetweenCalls)
			return;
		lastUpdateMillis = System.currentTimeMillis();
		finishReservations(6, null);
	}
	
	/**
	 * With an export id only that reservation is finished; with null, every reservation of the
	 * given type for this car is selected whose state is neither "2" nor "9", that is not in
	 * completed_reservations and whose end time is before now. Each is finished using its
	 * scheduled start and the current time, an order update with state 2 is queued per name, and
	 * the activity is recreated if any finished.
	 */
	private void finishReservations(int reservationType, String exportSystemId) {
		List<String> ordersToDelete = new ArrayList<String>();
		List<Reservation> finishedReservations = new ArrayList<Reservation>();
		
		if (exportSystemId != null) {
			Reservation finished = new Reservation();
			finished.exportSystemId = exportSystemId;
			finished.loadFromDatabase(this);
			finishedReservations.add(finished);
		} else {
			Cursor cursor = null;
			try {
				// The car is matched by the carReg setting; the end time is compared as text
				// against now formatted in the same SQL format.
				cursor = AppGlobals.Database.getDatabase().rawQuery(
						"SELECT reservations_export_system_id FROM vehicle_reservations WHERE reservations_car_id = ? " + "AND reservations_state != "
								+ "2" + " AND reservations_state != " + "9" + " AND reservations_type = "
										+ reservationType + " AND reservations_export_system_id NOT IN " +
														"(SELECT completed_export_system_id FROM completed_reservations) AND reservations_endtime < '" +
														ApeFormat.sqlDateTimeFormat().format(new Date()) + "'",
								new String[] { AppGlobals.Conf.getString("carReg") });

				// moveToFirst on an empty cursor leaves it after the last row, so the loop body
				// does not run.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Reservation res = new Reservation();
					res.exportSystemId = cursor.getString(0);
					res.loadFromDatabase(this);
					finishedReservations.add(res);
					cursor.moveToNext();
				}
			} catch (Exception e) { ; }
			
			if (cursor != null)
				cursor.close();
		}

		for (Reservation res : finishedReservations) {
			res.actualEndTime = ApeFormat.sqlDateTimeFormat().format(new Date());
			// The actual start is taken as the scheduled start, not the time the service began.
			res.actualStartTime = res.startTime;

			try {
				res.FinishReservation(ApeFormat.sqlDateTimeFormat().parse(res.actualStartTime), 
						ApeFormat.sqlDateTimeFormat().parse(res.actualEndTime), res.actualKms);
				// A reservation whose times fail to parse is skipped and gets no order update.
				ordersToDelete.add(res.name);
			} catch (ParseException e) { ; }
		}
		if (!ordersToDelete.isEmpty()) {
			if (AppGlobals.Mailbox != null)
				for (String s : ordersToDelete)
					AppGlobals.Mailbox.createOrderUpdateMessage(s, reservationType, Integer.parseInt("2"));
			
			// Recreating rebuilds the list from the database.
			recreate();
		}
	}
	
}
