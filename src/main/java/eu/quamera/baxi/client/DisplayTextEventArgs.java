package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * Text for the ECR's display; source and text IDs are set when UseDisplayTextID is on, else 0.
 */
public class DisplayTextEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int displayTextSourceID;
	private final int displayTextID;
	private final String displayText;

	/**
	 * With UseDisplayTextID off, both IDs are 0 and only displayText is meaningful, so a listener
	 * should not branch on the IDs then.
	 */
	public DisplayTextEventArgs(Object source, int displayTextSourceID, int displayTextID, String displayText) {
		super(source);
		this.displayTextSourceID = displayTextSourceID;
		this.displayTextID = displayTextID;
		this.displayText = displayText;
	}

	public int getDisplayTextSourceID() {
		return displayTextSourceID;
	}

	public int getDisplayTextID() {
		return displayTextID;
	}

	public String getDisplayText() {
		return displayText;
	}
}
