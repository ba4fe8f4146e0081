/*
 * Immutable event for OnPrintText that holds receipt text exactly as given, with no formatting or
 * line handling applied.
 */
package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * Receipt text for the ECR's printer.
 */
public class PrintTextEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String printText;

	public PrintTextEventArgs(Object source, String printText) {
		super(source);
		this.printText = printText;
	}

	public String getPrintText() {
		return printText;
	}
}
