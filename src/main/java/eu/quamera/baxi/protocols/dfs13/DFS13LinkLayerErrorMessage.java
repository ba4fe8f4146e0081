package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

/**
 * Error from the terminal IO to the link layer, which maps the reason to a controller command.
 */
public class DFS13LinkLayerErrorMessage extends Message {

	public enum ErrorReason {
		INIT, TIMEOUT, MESSAGE_LENGTH, SOCKET
	}

	/**
	 * Extends Message, not DFS13Message, so it carries no command or frame data.
	 */
	public ErrorReason errorReason;

	public DFS13LinkLayerErrorMessage(ErrorReason errorReason) {
		super(Type.LINK_LAYER_ERROR);
		this.errorReason = errorReason;
	}

	@Override
	public String getName() {
		return "LINK_LAYER_ERROR " + errorReason;
	}
}
