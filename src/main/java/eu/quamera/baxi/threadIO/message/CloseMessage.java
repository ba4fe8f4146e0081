package eu.quamera.baxi.threadIO.message;

/**
 * Wakes a thread blocked on its queue when BaxiCtrl closes.
 */
public class CloseMessage extends Message {

	public CloseMessage() {
		super(Type.CLOSE);
		// Set so that receivers switching on the user message type also see CLOSE.
		setUserMessageType(UsrMsgType.CLOSE);
	}

	@Override
	public String getName() {
		return "CLOSE";
	}
}
