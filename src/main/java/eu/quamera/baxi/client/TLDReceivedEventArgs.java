package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * A TLD field from the terminal and its type ("RESP", "STATUS" or "INFO").
 */
public class TLDReceivedEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String tldType;
	private final byte[] tldField;

	public TLDReceivedEventArgs(Object source, String tldType, byte[] tldField) {
		super(source);
		this.tldType = tldType;
		this.tldField = tldField;
	}

	public String getTldType() {
		return tldType;
	}

	/**
	 * Returns the stored array itself, not a copy, so a listener's changes show in this event.
	 */
	public byte[] getTldField() {
		return tldField;
	}
}
