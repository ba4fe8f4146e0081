package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * The terminal is ready for the next transaction.
 */
public class TerminalReadyEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only its source; the event itself is the signal.
	 */
	public TerminalReadyEventArgs(Object source) {
		super(source);
	}
}
