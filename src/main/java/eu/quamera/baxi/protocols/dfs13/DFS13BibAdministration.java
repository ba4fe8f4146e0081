package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.util.Conversions;

public class DFS13BibAdministration extends DFS13Message {

	public DFS13BibAdministration(final GuiCommand command) {
		super(eu.quamera.baxi.threadIO.message.Message.Type.DFS_13_FRAME);
		_GuiCmd = command;
		_cmd = (byte) 0xAA;
	}

	public byte[] getByteArray() {
		// Fixed at 10 bytes: a type byte, a space, the oper ID, then 2 admin code bytes. This only
		// fits if the oper ID is at most 6 characters; a longer ID makes the writes go past the
		// array and throw.
		final byte[] ret = new byte[10];

		int idx = 0;
		ret[idx++] = _cmd; // Type field
		ret[idx++] = 0x20; // BAXI-Version (space)

		// alle operations codes werden auf 2 bytes hex werten abgebildet.
		System.arraycopy(
				Conversions.charArr2ByteArr(_GuiCmd.getOperID().toCharArray(), _GuiCmd.getOperID().length()),
				0,
				ret, 2,
				_GuiCmd.getOperID().length());

		// ab hier muss man sich um die pos im buffer merken das man hier nun gleich 2 cmd codes auf den buffer schreibt
		ret[2 + _GuiCmd.getOperID().length()] = (byte) (_GuiCmd.getAdminCode() >> 8);
		// Big-endian, and only the low 16 bits of the admin code are kept, the same layout as
		// DFS13AdministrationMessage.
		ret[1 + 2 + _GuiCmd.getOperID().length()] = (byte) (_GuiCmd.getAdminCode() & 0x000000FF);

		return ret;
	}
}
