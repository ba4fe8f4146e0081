/*
 * Drives the payment terminal library end to end inside Robolectric. It writes the settings file
 * the library reads, binds the PCL service, opens the controller and waits for the first
 * local-mode event. It then sends one purchase and waits for its result. Events arrive on the
 * listener thread and are printed. Only local-mode events are queued in results, which is how the
 * test thread waits on the terminal. check turns a rejected call into an exception.
 */
package eu.quamera.baxi;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.ingenico.pclservice.PclService;

import eu.quamera.baxi.client.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, run in Robolectric: an ECR opens BaxiCtrl with the default "ingenico" driver
 * (the stand-in PCL service bridges the stand-in terminal to 127.0.0.1), buys 12.50 and prints the
 * events. Run with: mvn -q test -Dtest=BaxiExample
 */
@RunWith(RobolectricTestRunner.class)
public class BaxiExample implements BaxiCtrlEventListener {
	/**
	 * Hands local-mode events from the listener thread to the test thread; poll with a timeout
	 * lets the test wait without blocking forever.
	 */
	private final LinkedBlockingQueue<LocalModeEventArgs> results = new LinkedBlockingQueue<LocalModeEventArgs>();

	@Test
	public void run() throws Exception {
		// The host's part: baxi.properties and the PCL service the library binds to.
		Application app = RuntimeEnvironment.getApplication();
		// Binding to port 0 on loopback picks a free port; the socket is closed again so the
		// library can listen on that port.
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		// Written with CRLF line ends as ISO-8859-1 before the BaxiCtrl is created, since the new
		// controller reads it.
		Files.write(new File(app.getExternalFilesDir(null), "baxi.properties").toPath(), ("SerialDriver=ingenico\r\n"
				+ "SocketListenerPort=" + port + "\r\nHostIpAddress=127.0.0.1\r\nTraceLevel=0\r\n").getBytes(StandardCharsets.ISO_8859_1));
		// Makes Robolectric's bindService hand back this service's binder for the PCL service
		// component, so the library's bind succeeds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class),
				Robolectric.setupService(PclService.class).onBind(null));

		// The ECR's part.
		BaxiCtrl baxi = new BaxiCtrl(app);
		baxi.addBaxiCtrlEventListener(this);
		check(baxi, baxi.open());
		// Robolectric holds main-looper tasks until the looper is idled, so without this the
		// service connection callback would not run.
		shadowOf(Looper.getMainLooper()).idle(); // Android's main thread connects the PCL service
		// The event is discarded, and a null after 10 seconds is not checked, so the test carries
		// on either way.
		results.poll(10, SECONDS); // the terminal is ready after its first local mode
		System.out.println("terminal " + baxi.getTerminalID() + ", serial " + baxi.getTerminalSerialNumber() + ", version "
				+ baxi.getTermType() + ", software " + baxi.getTerminalSwcVersion());

		TransferAmountArgs purchase = new TransferAmountArgs();
		purchase.setOperID("0001");
		purchase.setType1(0x30); // purchase
		purchase.setAmount1(1250); // 12.50
		check(baxi, baxi.transferAmount(purchase));
		// A null here means no local-mode event within 10 seconds, which prints "not approved"
		// just like a nonzero result.
		LocalModeEventArgs result = results.poll(10, SECONDS);
		System.out.println(result != null && result.getResult() == 0 ? "approved" : "not approved");
		baxi.close();
	}

	private static void check(BaxiCtrl baxi, int accepted) {
		// The library's methods return 0 when they reject a call; the reject code and info then
		// explain why.
		if (accepted == 0)
			throw new IllegalStateException(baxi.getMethodRejectCode() + " " + baxi.getMethodRejectInfo());
	}

	// Events come on BaxiCtrl's listener thread.
	public void OnConnected() { System.out.println("OnConnected"); }
	public void OnDisconnected() { System.out.println("OnDisconnected"); }
	public void OnStdRspReceived(StdRspReceivedEventArgs a) { System.out.println("OnStdRspReceived " + a.getResponseCode()); }
	public void OnDisplayText(DisplayTextEventArgs a) { System.out.println("OnDisplayText " + a.getDisplayText()); }
	public void OnPrintText(PrintTextEventArgs a) { System.out.println("OnPrintText\n" + a.getPrintText()); }
	/**
	 * The only callback that feeds results; every other event is just printed.
	 */
	public void OnLocalMode(LocalModeEventArgs a) {
		System.out.println("OnLocalMode result " + a.getResult() + " " + a.getResultData());
		results.add(a);
	}
	public void OnLastFinancialResult(LastFinancialResultEventArgs a) { System.out.println("OnLastFinancialResult " + a.getResult()); }
	public void OnBaxiError(BaxiErrorEventArgs a) { System.out.println("OnBaxiError " + a.getErrorCode() + " " + a.getErrorString()); }
	public void OnTLDReceived(TLDReceivedEventArgs a) { System.out.println("OnTLDReceived " + a.getTldType()); }
	public void OnJsonReceived(JsonReceivedEventArgs a) { System.out.println("OnJsonReceived " + a.getJsonData()); }
	public void OnTerminalReady(TerminalReadyEventArgs a) { System.out.println("OnTerminalReady"); }
	public void OnBarcodeReader(BarcodeReaderEventArgs a) { System.out.println("OnBarcodeReader " + a.getBarcodeText()); }
}
