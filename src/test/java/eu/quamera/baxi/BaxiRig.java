package eu.quamera.baxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.ingenico.pclservice.PclService;

import eu.quamera.baxi.client.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.terminal.StandInTerminal;

/**
 * An ECR for the tests: writes baxi.properties, drives BaxiCtrl against the stand-in terminal and
 * records its events as text ("Display Insert card", "LocalMode 0", ...) with their arguments.
 */
class BaxiRig implements BaxiCtrlEventListener {
	final Application app = RuntimeEnvironment.getApplication();
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	BaxiCtrl baxi;
	String driver;
	int port;
	private boolean closed;
	/** Arguments of the event await returned last. */
	Object got;

	/** baxi.properties (CRLF lines, as the library saves them) with a free port, then lines; a new BaxiCtrl reads it. */
	BaxiRig settings(String driver, String... lines) throws IOException {
		this.driver = driver;
		// Port 0 lets the system pick a free loopback port. The socket is closed at once so that
		// BaxiCtrl can listen on that number itself.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		// The test's own lines follow these defaults, so a line such as TidSupervision=1 repeats a
		// key already written above.
		StringBuilder sb = new StringBuilder("# ECR test settings\r\nSerialDriver=" + driver + "\r\nSocketListenerPort=" + port
				+ "\r\nHostIpAddress=127.0.0.1\r\nTraceLevel=0\r\nTidSupervision=0\r\n");
		for (String l : lines)
			sb.append(l).append("\r\n");
		try (FileWriter w = new FileWriter(new File(app.getExternalFilesDir(null), "baxi.properties"))) {
			w.write(sb.toString());
		}
		// Created only after the file is written, since a new BaxiCtrl reads it.
		baxi = new BaxiCtrl(app);
		baxi.addBaxiCtrlEventListener(this);
		// Done before open, so that binding to the PCL service resolves to the service Robolectric
		// set up.
		if (driver.equals("ingenico"))
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class),
					Robolectric.setupService(PclService.class).onBind(null));
		return this;
	}

	/** Opens, lets the terminal connect (ingenico: the PCL service bridges it) and waits for the handshake's local mode. */
	BaxiRig connect() {
		// Calls return 1 when taken and 0 when rejected.
		assertEquals(1, baxi.open());
		if (driver.equals("ingenico"))
			shadowOf(Looper.getMainLooper()).idle();
		else
			new StandInTerminal("127.0.0.1", port).start();
		await("Connected");
		await("LocalMode");
		return this;
	}

	BaxiRig open(String driver, String... lines) throws IOException {
		return settings(driver, lines).connect();
	}

	void close() {
		// Set before the asserting close, so closeQuietly never closes a second time, even when
		// that assertion fails.
		closed = true;
		assertEquals(1, baxi.close());
		shadowOf(Looper.getMainLooper()).idle();
		await("Disconnected");
	}

	/** For @After: a BaxiCtrl left open would keep threads that read the library's shared queues. */
	void closeQuietly() {
		if (baxi != null && !closed)
			baxi.close();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Skips to the next event whose text starts with prefix and returns its text; fails after 10 s. */
	String await(String prefix) {
		try {
			// Events that do not match are dropped. Each event restarts the 10 s wait, so a steady
			// stream of other events can take longer in all.
			for (Object[] e; (e = events.poll(10, TimeUnit.SECONDS)) != null;)
				if (((String) e[0]).startsWith(prefix)) {
					got = e[1];
					return (String) e[0];
				}
		} catch (InterruptedException e) {
			// Keeps the interrupt visible; the search then fails as if it had timed out.
			Thread.currentThread().interrupt();
		}
		fail("no event " + prefix);
		// Never reached, since fail throws; the return is only there so the method compiles.
		return null;
	}

	void assertReject(int code, String text, int ret) {
		assertEquals(0, ret);
		assertEquals(code, baxi.getMethodRejectCode());
		assertEquals(text, baxi.getMethodRejectInfo());
	}

	static TransferAmountArgs purchase(int amount) {
		TransferAmountArgs a = new TransferAmountArgs();
		a.setOperID("0001");
		a.setType1(0x30);
		a.setAmount1(amount);
		return a;
	}

	private void add(String text, Object args) {
		// A blocking queue, so await can wait with a timeout for events added from whichever
		// thread calls the listener.
		events.add(new Object[] { text, args });
	}

	public void OnDisplayText(DisplayTextEventArgs a) { add("Display " + a.getDisplayText(), a); }
	public void OnTerminalReady(TerminalReadyEventArgs a) { add("TerminalReady", a); }
	public void OnPrintText(PrintTextEventArgs a) { add("Print " + a.getPrintText(), a); }
	public void OnLocalMode(LocalModeEventArgs a) { add("LocalMode " + a.getResult(), a); }
	public void OnLastFinancialResult(LastFinancialResultEventArgs a) { add("LastFinancialResult " + a.getResult(), a); }
	public void OnBaxiError(BaxiErrorEventArgs a) { add("Error " + a.getErrorCode(), a); }
	public void OnStdRspReceived(StdRspReceivedEventArgs a) { add("StdRsp " + a.getResponseCode(), a); }
	public void OnTLDReceived(TLDReceivedEventArgs a) { add("TLD " + a.getTldType(), a); }
	public void OnConnected() { add("Connected", null); }
	public void OnDisconnected() { add("Disconnected", null); }
	public void OnJsonReceived(JsonReceivedEventArgs a) { add("Json " + a.getJsonData(), a); }
	public void OnBarcodeReader(BarcodeReaderEventArgs a) { add("Barcode " + a.getBarcodeText(), a); }
}
