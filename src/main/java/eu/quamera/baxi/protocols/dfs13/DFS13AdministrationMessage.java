package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.util.Conversions;

public class DFS13AdministrationMessage extends DFS13Message {

	public DFS13AdministrationMessage(final GuiCommand command) {
		super(eu.quamera.baxi.threadIO.message.Message.Type.DFS_13_FRAME);
		_GuiCmd = command;
		_cmd = 0x53;
	}

	public byte[] getByteArray() {
		int optionalDataLength = 0;
		if (_GuiCmd.getOptionalData() != null && !_GuiCmd.getOptionalData().isEmpty()){
			optionalDataLength = _GuiCmd.getOptionalData().length();
		}
		// The fixed part is 28 bytes: 21 header bytes, then at least a 4-character oper ID, 2
		// admin code bytes and the 0x1C selector. A longer oper ID overruns the array and throws.
		final byte[] ret = new byte[28 + optionalDataLength];
		
		int idx  = 0;
		ret[idx++] = _cmd; // Type field
		ret[idx++] = 0x30; // BAXI-Version ('0')
		ret[idx++] = 0x30; // DLLs-Version
		ret[idx++] = 0x30; // ROM-Version
		ret[idx++] = 0x30; // Operation-Code
		ret[idx++] = 0x30; // MAC-kanal
		ret[idx++] = 0x30; // Text feld type
		ret[idx++] = 0x30; // Text feld type
		ret[idx++] = 0x30; // Reserve 1
		ret[idx++] = 0x30; // Reserve 2
		ret[idx++] = 0x30; // Verwendete Akz- / Disk-typ
		ret[idx++] = 0x30;
		ret[idx++] = 0x30;
		ret[idx++] = 0x30;
		ret[idx++] = 0x30;
		ret[idx++] = 0x30; // Aktivierte Akzeptoren / Datput Tuerliste
		ret[idx++] = 0x30;
		ret[idx++] = 0x30;
		ret[idx++] = 0x30;
		ret[idx++] = 0x30;
		ret[idx++] = 0x30;

		
		// alle operations codes werden auf 2 bytes hex werten abgebildet. 
		System.arraycopy(Conversions.charArr2ByteArr(_GuiCmd.getOperID().toCharArray(), _GuiCmd.getOperID().length() ),0, ret, 21, _GuiCmd.getOperID().length());
		
		// ab hier muss man sich um die pos im buffer merken das man hier nun gleich 2 cmd codes auf den buffer schreibt
		ret[21 + _GuiCmd.getOperID().length()] = (byte) (_GuiCmd.getAdminCode() >> 8);
		// The admin code is written high byte first and only its low 16 bits are kept, so 0x0102
		// becomes 0x01, 0x02.
		ret[1 + 21 + _GuiCmd.getOperID().length()] = (byte) (_GuiCmd.getAdminCode() & 0x000000FF);

		// hier folgt jetzt noch die aktuell behandelte devise number die sich hier im optional data befindet
		ret[2 + 21 + _GuiCmd.getOperID().length()] = (byte)0x1C; // 0x1c operation divice select
		
		// The optional data goes right after the 0x1C byte. Null or empty data leaves any trailing
		// bytes at zero.
		if (optionalDataLength > 0) {
			System.arraycopy(Conversions.charArr2ByteArr(_GuiCmd.getOptionalData().toCharArray(), _GuiCmd.getOptionalData().length() ),0, ret, (3 + 21 + _GuiCmd.getOperID().length()), optionalDataLength);
		}
			
		return ret;
	}

}
