/*
 * Drives Bluetooth printer setup and printing through Robolectric's Bluetooth shadows.
 * pairedPrinter bonds one device and starts a daemon thread that copies the bytes the app writes
 * to its socket into printed. printedContains waits for text to appear there, and choosePrinter
 * walks the menu into BluetoothActivity and hands its result back to the caller. Each test calls
 * pairedPrinter before choosePrinter. tearDown releases TripSteps, closes AppGlobals.Printer if
 * set and stops the driver.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import fi.dallatra.ape.bt.BluetoothActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {
	private static final String MAC = "00:12:6F:AA:BB:CC";
	private AppDriver driver;
	/**
	 * Written by the reader thread and read by the test thread, so both sides lock on this stream.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@After
	public void tearDown() {
		TripSteps.release();
		if (AppGlobals.Printer != null) AppGlobals.Printer.close();
		if (driver != null) driver.stop();
	}

	/** A paired printer in Robolectric's Bluetooth host; what the app writes to its socket is collected in printed. */
	private void pairedPrinter() throws Exception {
		// Grants the Bluetooth permissions, enables the shadow adapter and makes the one device
		// with MAC the only bonded device.
		shadowOf(driver.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = adapter.getRemoteDevice(MAC);
		shadowOf(printer).setName("Kuittitulostin");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// The shadow socket's sink returns what the app writes to that socket. The loop ends when
		// read gives -1 or 0, and any exception ends it quietly.
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		Thread t = new Thread(() -> {
			byte[] b = new byte[512];
			try {
				for (int n; (n = sink.read(b)) > 0;) {
					synchronized (printed) { printed.write(b, 0, n); }
				}
			} catch (Exception e) {}
		}, "printer-socket");
		// A daemon thread, so a read still blocked after the test cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private boolean printedContains(String s, long ms) {
		return AppDriver.idleUntil(() -> {
			synchronized (printed) { return new String(printed.toByteArray(), StandardCharsets.UTF_8).contains(s); }
		}, ms);
	}

	/** Base menu -> BluetoothActivity -> the paired device chosen: returns its address with RESULT_OK. */
	private Intent choosePrinter(Activity from) {
		shadowOf(from).clickMenuItem(R.id.action_bluetooth);
		BluetoothActivity bt = TripSteps.next(from, BluetoothActivity.class);
		Intent request = TripSteps.lastIntent;
		ListView list = (ListView) bt.findViewById(R.id.bluetooth_devlist);
		int i = 0;
		while (!MAC.equals(list.getAdapter().getView(i, null, list).getTag())) i++;
		list.getAdapter().getView(i, null, list).performClick();
		assertTrue(bt.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bt).getResultCode());
		// Robolectric does not deliver the chooser's result on its own, so its code and intent are
		// passed to the calling activity here.
		shadowOf(from).receiveResult(request, shadowOf(bt).getResultCode(), shadowOf(bt).getResultIntent());
		return request;
	}

	/** Pairing saves BT.Printer, starts the service and prints the test line; a receipt then prints on the chosen model (iWL250). */
	@Test
	public void pairedPrinterPrintsTestLineAndReceipt() throws Exception {
		driver = new AppDriver(true);
		TripSteps trip = new TripSteps(driver).conf("BT.Printer.Model", "iWL250").conf("enableReceiptArchive", true).login();
		pairedPrinter();
		choosePrinter(trip.main);
		// The chosen address must be saved in the configuration and also written to client.conf in
		// the files dir.
		assertEquals(MAC, AppGlobals.Conf.getString("BT.Printer"));
		assertTrue(new String(clientConf(driver), StandardCharsets.UTF_8).contains(MAC));
		assertTrue("test line printed", printedContains("TULOSTIN KYTKETTY", 10000));
		assertTrue(AppGlobals.Printer.isEndPointConnected());

		trip.startMeter();
		Receipt receipt = TripSteps.payCash(trip.stopMeter(), "");
		// The receipt number is parsed from the shown text, then looked for in the printed bytes.
		String number = Receipt.ParseReceiptNumber(((android.widget.TextView) receipt.findViewById(R.id.receiptLabel)).getText().toString(), driver.app.getString(R.string.receipt_number));
		receipt.onPrintReceipt(null);
		assertTrue("receipt printed", printedContains(number, 10000));

		// reprint from the archive
		TripSteps.closeReceipt(receipt);
		// Printed output is cleared so the reprint check cannot match the first print.
		synchronized (printed) { printed.reset(); }
		trip.main.findViewById(R.id.main_receipt_archive_button).performClick();
		fi.dallatra.ape.tds.ReceiptArchive archive = TripSteps.next(trip.main, fi.dallatra.ape.tds.ReceiptArchive.class);
		// Opens the first archive entry. Printing from ReceiptView must finish it and print the
		// same number again.
		archive.getListView().performItemClick(null, 0, 0);
		fi.dallatra.ape.util.ReceiptView view = TripSteps.next(archive, fi.dallatra.ape.util.ReceiptView.class);
		view.onPrintReceipt(null);
		assertTrue(view.isFinishing());
		assertTrue("receipt reprinted", printedContains(number, 10000));
	}

	private static byte[] clientConf(AppDriver d) throws Exception {
		return java.nio.file.Files.readAllBytes(new java.io.File(d.app.getFilesDir(), "client.conf").toPath());
	}

	/** Choosing the printer from the refund screen's menu sets the printer and queues no refund. */
	@Test
	public void printerChoiceInRefundScreenQueuesNoRefund() throws Exception {
		driver = new AppDriver(true);
		TripSteps trip = new TripSteps(driver).login();
		pairedPrinter();
		trip.main.onRefund(null);
		RefundActivity refund = TripSteps.next(trip.main, RefundActivity.class);
		choosePrinter(refund);
		assertEquals(MAC, AppGlobals.Conf.getString("BT.Printer"));
		assertTrue("test line printed", printedContains("TULOSTIN KYTKETTY", 10000));
		// The test waits 11 s and expects no payment event, since only a printer was chosen from
		// the refund screen.
		assertNull(trip.queued("payment_", 11000));
	}
}
