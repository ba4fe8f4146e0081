package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

/**
 * Transfer amount frame ('Q'): 42 fixed bytes, then five 0x1C-led text fields.
 * <pre>
 * 0      'Q'
 * 1      '0' BAXI version
 * 2..5   oper ID, 4 digits
 * 6..17  type 1 (one byte) + amount 1 (11 digits, zero padded)
 * 18..29 type 2 + amount 2
 * 30..41 type 3 + amount 3
 * then   FS host data, FS article details, FS payment condition code, FS auth code,
 *        FS optional data (null fields are empty)
 * </pre>
 */
public class DFS13TransferAmountMessage extends DFS13Message {
	static final byte FS = 0x1C;
	static final int FIXED_LENGTH = 42;
	static final int AMOUNT_LENGTH = 11;

	public DFS13TransferAmountMessage(GuiCommand guiCmd) {
		super(Message.Type.DFS_13_FRAME);
		_GuiCmd = guiCmd;
		_cmd = Cmd.TRANSFER_AMOUNT;
	}

	@Override
	public byte[] getByteArray() {
		StringBuilder sb = new StringBuilder();
		// Low byte of _cmd as the first char, 'Q' for this frame.
		sb.append((char) (_cmd & 0xFF));
		sb.append('0');
		// Appended unpadded, so an oper ID of other than 4 characters shifts every later fixed
		// offset.
		sb.append(_GuiCmd.getOperID());
		appendTypeAmount(sb, _GuiCmd.getType1(), _GuiCmd.getAmount1());
		appendTypeAmount(sb, _GuiCmd.getType2(), _GuiCmd.getAmount2());
		appendTypeAmount(sb, _GuiCmd.getType3(), _GuiCmd.getAmount3());
		appendField(sb, _GuiCmd.getData());
		appendField(sb, _GuiCmd.getArticleDetails());
		appendField(sb, _GuiCmd.getPaymentConditionCode());
		appendField(sb, _GuiCmd.getAuthCode());
		appendField(sb, _GuiCmd.getOptionalData());
		// One byte per char; a char above 0xFF loses its high byte.
		return Conversions.charArr2ByteArr(sb.toString().toCharArray(), sb.length());
	}

	/**
	 * The type is one byte (0..255, checked by InputValidator); the amount is 11 characters, zero
	 * padded on the left.
	 */
	private static void appendTypeAmount(StringBuilder sb, int type, int amount) {
		sb.append((char) (type & 0xFF));
		String amountStr = Integer.toString(amount);
		// Pads on the left to 11 characters: amount 1250 becomes "00000001250".
		for (int i = amountStr.length(); i < AMOUNT_LENGTH; i++) {
			sb.append('0');
		}
		sb.append(amountStr);
	}

	private static void appendField(StringBuilder sb, String field) {
		// The separator is written even for a null field, so all five fields are always present.
		sb.append((char) FS);
		if (field != null) {
			sb.append(field);
		}
	}
}
