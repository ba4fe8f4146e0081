/*
 * Builds the outgoing 'R' frame for card track data held by a GUI command, reading that command
 * afresh on each getByteArray call.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

public class DFS13TransferCardDataMessage extends DFS13Message {
	
	public DFS13TransferCardDataMessage(GuiCommand guiCmd){
	    super(Message.Type.DFS_13_FRAME);

		_GuiCmd = guiCmd;
		_cmd = 82; // 'R'
	}


	@Override
	public byte[] getByteArray() {
		// Layout is the command byte, '0', the track type, then the track characters, so 5
		// characters give an 8-byte frame.
		byte[] buffer = new byte[_GuiCmd.getTrackData().length() + 3];
		
		buffer[0] = _cmd;
		buffer[1] = (byte) 0x30;
		buffer[2] = (byte) _GuiCmd.getTrackType();
		
		System.arraycopy(Conversions.charArr2ByteArr(_GuiCmd.getTrackData().toCharArray(), _GuiCmd.getTrackData().length()), 0 , buffer , 3, _GuiCmd.getTrackData().length());
	
		int dataLength = _GuiCmd.getTrackData().length(); 
		
		return buffer;
	}
}
