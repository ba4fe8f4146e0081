/*
 * Shows the server's open orders and lets the driver pick one. onResume registers a handler and
 * requests the list. The reply reaches showOrders, which parses it, records every listed id in a
 * static seen set shared by all instances, then posts the adapter and orderIds update to the UI
 * thread. orderIds keeps the ids in the adapter's row order, so a click position maps straight to
 * its id.
 */
package fi.dallatra.ape.tds;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.util.ApeUtil;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the open orders the server sends (TDS_OPENORDERS, Order elements) and returns the
 * picked one's id as the "ORDER_ID" extra. With "meterOn" the list is only shown.
 * Orders shown here are no longer new.
 */
public class OpenOrdersActivity extends ListActivity {
	/**
	 * Static, so isNewOrder answers for the whole process across activity instances; every access
	 * goes through synchronized static methods. An id stays seen until ClearOldOrders empties the
	 * set.
	 */
	private static final HashSet<String> seenOrders = new HashSet<String>();

	private Logger log;
	private boolean meterOn;
	private ArrayAdapter<String> adapter;
	/**
	 * Filled only in the posted UI runnable and read on click, in the same order as the adapter
	 * rows.
	 */
	private final ArrayList<String> orderIds = new ArrayList<String>();

	public static synchronized boolean isNewOrder(String orderId) {
		return !seenOrders.contains(orderId);
	}

	public static synchronized void ClearOldOrders() {
		seenOrders.clear();
	}

	private static synchronized void setSeen(ArrayList<String> ids) {
		seenOrders.addAll(ids);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApeUtil.onActivityCreateSetTheme(this);
		setTitle(R.string.main_openorders);
		log = LogManager.getLogger("OpenOrders");
		meterOn = getIntent().getBooleanExtra("meterOn", false);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The activity that resumes after this one sets its own handlers back.
		AppGlobals.getDefaultComm().setOpenOrdersHandler(new IApeCommHandler() {
			@Override
			public void handleOpenOrders(String xml) {
				showOrders(xml);
			}
		});
		try {
			// A failed request is only logged; the list keeps its previous rows, which are empty
			// on first show.
			AppGlobals.getDefaultComm().getOpenOrders();
		} catch (ApeCommException e) {
			log.warn("getOpenOrders: " + e.getMessage());
		}
	}

	/**
	 * Parsing and setSeen run on the calling thread, while every view and list change is posted
	 * with runOnUiThread.
	 */
	private void showOrders(String xml) {
		final ArrayList<String> ids = new ArrayList<String>();
		final ArrayList<String> labels = new ArrayList<String>();
		try {
			Document doc = AppGlobals.AFS.readXmlDocument(xml);
			NodeList orders = doc.getDocumentElement().getElementsByTagName("Order");
			for (int i = 0; i < orders.getLength(); i++) {
				Element order = (Element) orders.item(i);
				String id = order.getAttribute("id");
				ids.add(id);
				// each field of the order on a line of its own
				String text = "";
				NodeList fields = order.getChildNodes();
				for (int j = 0; j < fields.getLength(); j++) {
					// Blank children, such as whitespace between elements, are skipped. An id "42"
					// with fields "Main St 1" and "2 pax" gives the label "42 Main St 1\n2 pax".
					if (!fields.item(j).getTextContent().trim().isEmpty()) text += "\n" + fields.item(j).getTextContent().trim();
				}
				labels.add((id + " " + text.trim()).trim());
			}
		} catch (Exception e) {
			// Any parse error returns before setSeen, leaving the seen set and the shown list
			// unchanged.
			log.error("Error reading open orders", e);
			return;
		}
		// Ids count as seen once they are listed, even if the driver never picks one.
		setSeen(ids);
		runOnUiThread(new Runnable() {
			public void run() {
				AppGlobals.newOrders.removeAll(ids);
				orderIds.clear();
				orderIds.addAll(ids);
				adapter.clear();
				adapter.addAll(labels);
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// With meterOn set, a click does nothing and the activity stays open.
		if (meterOn) {
			return;
		}
		Intent result = new Intent();
		result.putExtra("ORDER_ID", orderIds.get(position));
		setResult(RESULT_OK, result);
		finish();
	}
}
