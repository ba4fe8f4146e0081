package eu.quamera.baxi.client;

import java.util.EventListener;

/**
 * Implemented by the ECR to receive BaxiCtrl's events; the events come on BaxiCtrl's listener
 * thread, not on the thread that called the command.
 */
public interface BaxiCtrlEventListener extends EventListener {

	void OnDisplayText(DisplayTextEventArgs args);

	void OnTerminalReady(TerminalReadyEventArgs args);

	void OnPrintText(PrintTextEventArgs args);

	void OnLocalMode(LocalModeEventArgs args);

	void OnLastFinancialResult(LastFinancialResultEventArgs args);

	void OnBaxiError(BaxiErrorEventArgs args);

	void OnStdRspReceived(StdRspReceivedEventArgs args);

	void OnTLDReceived(TLDReceivedEventArgs args);

	/**
	 * OnConnected and OnDisconnected carry no args. They run on the listener thread like the other
	 * callbacks, so long work in any callback delays the events after it.
	 */
	void OnConnected();

	void OnDisconnected();

	void OnJsonReceived(JsonReceivedEventArgs args);

	void OnBarcodeReader(BarcodeReaderEventArgs args);
}
