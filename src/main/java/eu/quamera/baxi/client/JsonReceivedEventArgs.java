/*
 * Immutable event for OnJsonReceived that holds the terminal's JSON as a raw string, stored
 * exactly as given and not parsed.
 */
package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * A JSON response from the terminal.
 */
public class JsonReceivedEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String jsonData;

	public JsonReceivedEventArgs(Object source, String jsonData) {
		super(source);
		this.jsonData = jsonData;
	}

	public String getJsonData() {
		return jsonData;
	}
}
