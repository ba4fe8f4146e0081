/*
 * Control-command message carrying one status or error event from a fixed numbered set, covering
 * terminal, host, message-router and socket events and terminal reboot. Each event pairs an enum
 * constant with an integer code that getValue exposes. The constructor tags the message as a
 * control command with the caller's user message type. getName turns the stored event into a
 * label.
 */
package eu.quamera.baxi.protocols.dfs13;

public class ControlCommand extends DFS13Message {

	public enum EnCommand {
		/**
		 * Codes run 0 through 26 in declaration order, with no gaps or duplicates. toString
		 * switches on these exact numbers, so a new constant needs an unused code and a matching
		 * case there.
		 */
		SEND_LOW_LEVEL_FAIL(0), NO_RESPONSE_FROM_TERMINAL(1), UNEXPECTED_TERMINAL_FRAME(
				2), UNKNOWN_TERMINAL_FRAME(3), HOST_DISCONNECT_REQ(4), HOST_NO_RESPONSE(
				5), HOST_CONNECT_FAILED(6), HOST_SEND_FAIL(7), TERMINAL_READY(
				8), OBSOLETE_TERMINAL_VERSION(9), MAXIMUM_APP_RESENDS(10), BAXI_LOCKED(
				11), MSGROUTER_GENERAL_ERROR(12), MSGROUTER_TIMEOUT(13), MSGROUTER_SOCKET_ERROR(
				14), MSGROUTER_MESSAGE_LENGTH_ERROR(15), MSGROUTER_SENDING_OF_MESSAGE_FAILED(
				16), MSGROUTER_CONNECTION_ERROR(17), SOCKET_CLIENT_CONNECTED(18), SOCKET_CLIENT_DISCONNECTED(
				19), SOCKET_RECEIVE_GENERAL_ERROR(20), SOCKET_TIMEOUT(21), SOCKET_SOCKET_ERROR(
				22), SOCKET_MESSAGE_LENGTH_ERROR(23), SOCKET_SENDING_OF_MESSAGE_FAILED(
				24), SOCKET_CONNECTION_ERROR(25), TERMINAL_REBOOT_DETECTED(26);

		/**
		 * Numeric code given at declaration; it stays fixed for each constant.
		 */
		private int	code;

		EnCommand(final int code) {
			this.code = code;
		}

		public int getValue() {
			return code;
		}

		/**
		 * Maps the numeric code back to the constant's name with a switch. Every code from 0 to 26
		 * has a case, so the empty-string result comes only from a code not listed here.
		 */
		public String toString() {
			String retStr = "";

			switch (code) {
			case 0:
				retStr = "SEND_LOW_LEVEL_FAIL";
				break;
			case 1:
				retStr = "NO_RESPONSE_FROM_TERMINAL";
				break;
			case 2:
				retStr = "UNEXPECTED_TERMINAL_FRAME";
				break;
			case 3:
				retStr = "UNKNOWN_TERMINAL_FRAME";
				break;
			case 4:
				retStr = "HOST_DISCONNECT_REQ";
				break;
			case 5:
				retStr = "HOST_NO_RESPONSE";
				break;
			case 6:
				retStr = "HOST_CONNECT_FAILED";
				break;
			case 7:
				retStr = "HOST_SEND_FAIL";
				break;
			case 8:
				retStr = "TERMINAL_READY";
				break;
			case 9:
				retStr = "OBSOLETE_TERMINAL_VERSION";
				break;
			case 10:
				retStr = "MAXIMUM_APP_RESENDS";
				break;
			case 11:
				retStr = "BAXI_LOCKED";
				break;
			case 12:
				retStr = "MSGROUTER_GENERAL_ERROR";
				break;
			case 13:
				retStr = "MSGROUTER_TIMEOUT";
				break;
			case 14:
				retStr = "MSGROUTER_SOCKET_ERROR";
				break;
			case 15:
				retStr = "MSGROUTER_MESSAGE_LENGTH_ERROR";
				break;
			case 16:
				retStr = "MSGROUTER_SENDING_OF_MESSAGE_FAILED";
				break;
			case 17:
				retStr = "MSGROUTER_CONNECTION_ERROR";
				break;
			case 18:
				retStr = "SOCKET_CLIENT_CONNECTED";
				break;
			case 19:
				retStr = "SOCKET_CLIENT_DISCONNECTED";
				break;
			case 20:
				retStr = "SOCKET_RECEIVE_GENERAL_ERROR";
				break;
			case 21:
				retStr = "SOCKET_TIMEOUT";
				break;
			case 22:
				retStr = "SOCKET_SOCKET_ERROR";
				break;
			case 23:
				retStr = "SOCKET_MESSAGE_LENGTH_ERROR";
				break;
			case 24:
				retStr = "SOCKET_SENDING_OF_MESSAGE_FAILED";
				break;
			case 25:
				retStr = "SOCKET_CONNECTION_ERROR";
				break;
			case 26:
				retStr = "TERMINAL_REBOOT_DETECTED";
				break;

			}
			return retStr;
		}

	}

	/**
	 * Event carried by this message; it is set once in the constructor and has no setter.
	 */
	private EnCommand	_ctrlCmd;

	public EnCommand getctrlCmd() {
		return _ctrlCmd;
	}

	/**
	 * The superclass type is always CONTROL_COMMAND, while the user message type is stored from
	 * the argument as given.
	 */
	public ControlCommand(final EnCommand command,
			final eu.quamera.baxi.threadIO.message.Message.UsrMsgType type) {
		super(eu.quamera.baxi.threadIO.message.Message.Type.CONTROL_COMMAND);
		_usrMsgType = type;
		_ctrlCmd = command;
	}

	/**
	 * Terminal, host, lock and resend events get a C_CMD_ prefix. Socket events and reboot
	 * detection return the bare constant name. TERMINAL_READY and the six MSGROUTER events have no
	 * case, so MSGROUTER_TIMEOUT, for example, yields "unknown C_CMD_cmd".
	 */
	public String getName() {
		switch (getctrlCmd()) {
		case SEND_LOW_LEVEL_FAIL:
			return "C_CMD_SEND_LOW_LEVEL_FAIL";
		case OBSOLETE_TERMINAL_VERSION:
			return "C_CMD_OBSOLETE_TERMINAL_VERSION";
		case UNEXPECTED_TERMINAL_FRAME:
			return "C_CMD_UNEXPECTED_TERMINAL_FRAME";
		case NO_RESPONSE_FROM_TERMINAL:
			return "C_CMD_NO_RESPONSE_FROM_TERMINAL";
		case HOST_NO_RESPONSE:
			return "C_CMD_HOST_NO_RESPONSE";
		case HOST_CONNECT_FAILED:
			return "C_CMD_HOST_CONNECT_FAILED";
		case HOST_SEND_FAIL:
			return "C_CMD_HOST_SEND_FAIL";
		case HOST_DISCONNECT_REQ:
			return "C_CMD_HOST_DISCONNECT_REQ";
		case BAXI_LOCKED:
			return "C_CMD_BAXI_LOCKED";
		case UNKNOWN_TERMINAL_FRAME:
			return "C_CMD_UNKNOWN_TERMINAL_FRAME";
		case MAXIMUM_APP_RESENDS:
			return "C_CMD_MAXIMUM_APP_RESENDS";
		case SOCKET_CLIENT_CONNECTED:
			return "SOCKET_CLIENT_CONNECTED";
		case SOCKET_CLIENT_DISCONNECTED:
			return "SOCKET_CLIENT_DISCONNECTED";
		case SOCKET_RECEIVE_GENERAL_ERROR:
			return "SOCKET_RECEIVE_GENERAL_ERROR";
		case SOCKET_TIMEOUT:
			return "SOCKET_TIMEOUT";
		case SOCKET_SOCKET_ERROR:
			return "SOCKET_SOCKET_ERROR";
		case SOCKET_MESSAGE_LENGTH_ERROR:
			return "SOCKET_MESSAGE_LENGTH_ERROR";
		case SOCKET_SENDING_OF_MESSAGE_FAILED:
			return "SOCKET_SENDING_OF_MESSAGE_FAILED";
		case SOCKET_CONNECTION_ERROR:
			return "SOCKET_CONNECTION_ERROR";
		case TERMINAL_REBOOT_DETECTED:
			return "TERMINAL_REBOOT_DETECTED";

		}
		// Reached for any event without a case above.
		return "unknown C_CMD_cmd";
	}

}
