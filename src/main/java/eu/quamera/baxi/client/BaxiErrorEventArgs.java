/*
 * Immutable event passed to OnBaxiError that pairs a numeric error code with its text, both fixed
 * at construction.
 */
package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * An error code (see NetsError) and its text.
 */
public class BaxiErrorEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int errorCode;
	private final String errorString;

	public BaxiErrorEventArgs(Object source, int errorCode, String errorString) {
		// EventObject throws IllegalArgumentException on a null source, so the sender must supply
		// one.
		super(source);
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}
}
