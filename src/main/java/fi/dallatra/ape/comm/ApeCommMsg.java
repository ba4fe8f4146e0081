package fi.dallatra.ape.comm;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * One TMCP message: the message type followed by "\n" + field for each parameter. On the wire
 * the UTF-8 text ends with "<EOF>".
 */
public class ApeCommMsg {
	private static final String EOF = "<EOF>";

	/**
	 * This instance is shared, so calling addParam on it would change every later PONG.
	 */
	public static final ApeCommMsg PONG = new ApeCommMsg("PONG");

	private final StringBuilder text;

	/**
	 * @param text message type, or a whole stored message without "<EOF>"
	 */
	public ApeCommMsg(String text) {
		this.text = new StringBuilder(text);
	}

	public ApeCommMsg addParam(String param) {
		// A "\n" inside param would read as a field break. Free text goes through addParamBase64.
		text.append('\n').append(param);
		return this;
	}

	/**
	 * Adds free text as Base64 (NO_WRAP) of its UTF-8 bytes, so it may hold line breaks.
	 */
	public ApeCommMsg addParamBase64(String param) {
		return addParam(Base64.encodeToString(param.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
	}

	public String getTmcpMsg() {
		// text is left unchanged, so this can be called more than once.
		return text + EOF;
	}

	public String getTmcpMsgNoEOF() {
		return text.toString();
	}

	public byte[] getTmcpBytes() {
		return getTmcpMsg().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Login message, fields in this order after "AUTH":
	 * userId, carReg, carPIN, km, apeVersionCode, userPIN, sdkInt, deviceName, androidId, authCode
	 */
	public static ApeCommMsg createAUTH(String userId, String carReg, String carPIN, int km, int apeVersionCode, String userPIN,
			int sdkInt, String deviceName, String androidId, String authCode) {
		// The field order is the message layout. Numbers go as decimal text.
		return new ApeCommMsg("AUTH")
				.addParam(userId)
				.addParam(carReg)
				.addParam(carPIN)
				.addParam(String.valueOf(km))
				.addParam(String.valueOf(apeVersionCode))
				.addParam(userPIN)
				.addParam(String.valueOf(sdkInt))
				.addParam(deviceName)
				.addParam(androidId)
				.addParam(authCode);
	}
}
