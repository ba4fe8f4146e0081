package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * The terminal's standard response to a command: the two characters between the brackets, "00"
 * when accepted.
 */
public class StdRspReceivedEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String responseCode;

	/**
	 * responseCode is the two characters without the brackets; anything but "00" means not
	 * accepted.
	 */
	public StdRspReceivedEventArgs(Object source, String responseCode) {
		super(source);
		this.responseCode = responseCode;
	}

	public String getResponseCode() {
		return responseCode;
	}
}
