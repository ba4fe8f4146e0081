package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

/**
 * Tells the link layer to connect to or disconnect from the terminal.
 */
public class DFS13LinkLayerControlMessage extends DFS13Message {

	public enum LinkControl {
		CONNECT, DISCONNECT
	}

	/**
	 * Public and mutable; the link layer reads it to choose between connect and disconnect.
	 */
	public LinkControl linkControl;

	public DFS13LinkLayerControlMessage(LinkControl linkControl) {
		super(Message.Type.LINK_LAYER_CONTROL);
		this.linkControl = linkControl;
		_cmd = Cmd.LINKLAYER_CONTROL_MESSAGE;
	}

	@Override
	public String getName() {
		return "LINKLAYER_CONTROL_MESSAGE " + linkControl;
	}
}
