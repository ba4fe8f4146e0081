package eu.quamera.baxi.util;

/**
 * Byte/char helpers for the DFS13 frames: one byte per char (ISO 8859-1), so every byte value
 * 0..255 maps to the char of the same code and back.
 */
public class Conversions {

	public static char[] byteArr2CharArr(byte[] data, int len) {
		char[] ret = new char[len];
		for (int i = 0; i < len; i++) {
			// The mask is needed: a plain cast would sign-extend, giving 0xFFxx chars for bytes
			// above 0x7F.
			ret[i] = (char) (data[i] & 0xFF);
		}
		return ret;
	}

	/**
	 * Chars above 0xFF keep only their low byte.
	 */
	public static byte[] charArr2ByteArr(char[] data, int len) {
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++) {
			ret[i] = (byte) data[i];
		}
		return ret;
	}

	/**
	 * Replaces, in place, every byte equal to from in the first len bytes.
	 */
	public static void replaceCharInByteArr(char from, char to, byte[] data, int len) {
		for (int i = 0; i < len; i++) {
			// Compares against the low byte of from, so a from above 0xFF matches by its low byte.
			if (data[i] == (byte) from) {
				data[i] = (byte) to;
			}
		}
	}

	public static String toHex(int value) {
		return Integer.toHexString(value).toUpperCase();
	}
}
