/*
 * onCreate lists the receipt files and sorts the names by the millisecond number embedded in each
 * one. It reads every file whole and keeps the texts in receipts, in the same order as the labels.
 * A click passes the text at that position to ReceiptView.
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
import fi.dallatra.ape.Receipt;
import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.util.ReceiptView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Lists the stored receipt copies (receipt_<ms>.sto, written by Receipt), newest first, and
 * opens the picked one in ReceiptView.
 */
public class ReceiptArchive extends ListActivity {
	private Logger log;
	private final ArrayList<String> receipts = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApeUtil.onActivityCreateSetTheme(this);
		log = LogManager.getLogger("ReceiptArchive");

		String[] files = AppGlobals.AFS.storageListFiles(ApeFS.RECEIPT_FILE);
		ArrayList<String> names = new ArrayList<String>(Arrays.asList(files));
		Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				// The arguments are swapped to sort by descending time; e.g. receipt_2000.sto
				// comes before receipt_1000.sto.
				return Long.compare(timeOf(b), timeOf(a));
			}
		});

		ArrayList<String> labels = new ArrayList<String>();
		String numberLabel = getString(R.string.receipt_number);
		for (String name : names) {
			String text = readReceipt(name);
			// An unreadable file is left out of both receipts and labels, so list positions stay
			// aligned.
			if (text == null)
				continue;
			receipts.add(text);
			labels.add(ApeFormat.dateTimeFormat().format(new Date(timeOf(name))) + "  " + Receipt.ParseReceiptNumber(text, numberLabel));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	private static long timeOf(String fileName) {
		try {
			// Cuts off the prefix and the extension by their lengths; e.g. "receipt_1234.sto"
			// yields 1234. A non-numeric middle gives 0, which sorts last and shows as the epoch
			// date.
			return Long.parseLong(fileName.substring(ApeFS.RECEIPT_FILE.length(), fileName.length() - ApeFS.EXTENSION_STORAGE.length()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String readReceipt(String fileName) {
		try {
			InputStream is = AppGlobals.AFS.openMiscFile(fileName);
			try {
				return ApeUtil.streamReadToEnd(is);
			} finally {
				// The close in finally releases the stream even when reading fails; the error is
				// then logged and null returned.
				is.close();
			}
		} catch (Exception e) {
			log.error("Error reading " + fileName, e);
			return null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, ReceiptView.class);
		intent.putExtra("receipt", receipts.get(position));
		startActivity(intent);
	}
}
