package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.io.TerminalIO;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.GuiCommandResp;
import eu.quamera.baxi.threadIO.NotImplementedException;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 *  This class takes the messages from the thread sender in the SendList
 *  and sends it over the TerminalIO.
 *  The communication with the DFS13 Controller is through instances of DFS13Message
 *  objects.
 *  The DFS13 LinkLayer RS232 uses a state machine in order to send/receive messages
 *  to/from the low level layer. A problem in the RS 232 protocol is to distinguish
 *  between a DLE character that is a control character (start of a message) and
 *  a DLE character that is part of a message. This is even more difficult to
 *  distinguish as the size of the message received may vary and may be split
 *  into several packages. Since an incoming message may come in several packages,
 *  the SM handles this. The state of the SM is updated received byte by byte
 *
 */
public class DFS13LinkLayerRs232SM extends DFS13LinkLayerSM {
	static final int SOFIE_TIMEOUT_T_1_VALUE = 1000;
	static final int SOFIE_TIMEOUT_T_2_VALUE = 1000;
	static final int SOFIE_TIMEOUT_T_3_VALUE = 1500;
	static final int SOFIE_TIMEOUT_T_4_VALUE = 2000;

	private byte _previousByte;
	private byte _lrc;
	private int _resultFrameIndex;
	private int _retryCounter;

	private boolean  running=false;
	private RecMessageStatus _recMessageStatus=RecMessageStatus.NOT_COMPLETE;
	private NetsMessageQueueMap _msgQueueMap;
	private ArrayList<Message> _messagesToSendList;
	private LinkStates _linkState;
	private int _timeout;

	/* Log used for trace output */
 	private FileAccess _fileAccess;

	/**
	 * Constructor for DFS13LinkLayerRs232SM
	 * @param msgQueueMap the NetsMessagQueueMap with th QueueHandlers
	 * @param terminalIO Ref to the terminal IO
	 * @param f Ref to the file access
	 */
	public DFS13LinkLayerRs232SM(NetsMessageQueueMap msgQueueMap, TerminalIO terminalIO, FileAccess f)	{
		this._terminalIO=terminalIO;
		this._msgQueueMap=msgQueueMap;
		this._messagesToSendList=new ArrayList<Message>();
		this._linkState=LinkStates.IDLE;
		// A timeout of 0 means the queue receive waits with no timeout while the link is idle.
		this._timeout=0;  //Initially no timeout
		_fileAccess=f;
	}

	/**
	 * Main loop for the Dfs13 link layer
	 */
	@Override
	public void run(){
		doMainLinkLayerLoop();
	}

	public static String hexDump(byte recvBuff[], boolean txByte) {
		if (recvBuff==null) return "<null>";
		int numChars=78;
		int length=recvBuff.length;
		int pos = 0;
		StringBuilder txtBuff = new StringBuilder();
		char[] destBuffer = new char[numChars];
		// The last char stays '\0'; columns 3 and 8 to 10 stay blank as separators between the
		// label, offset and hex fields.
		for(int i=0; i<(numChars-1); i++) destBuffer[i]=' ';

		// Buffers with 0x49 at index 2 are only dumped up to offset 47, the rest is shown as dots
		boolean skipBroadCastAddresses=false;
		// Buffers with 0x49 at index 2 (and longer than 3 bytes) show only the first rows; from
		// row offset 48 onward every byte appears as a dot.
		if ((recvBuff.length>3) && (recvBuff[2]==0x49)) {
			skipBroadCastAddresses=true;
		}

		while (length > 0) {
			if (txByte) {
				destBuffer[0] = 'T';
			}
			else {
				destBuffer[0] = 'R';
			}
			destBuffer[1] = 'x';
			destBuffer[2] = ':';
			destBuffer[4] = hexChar(pos >> 12);
			destBuffer[5] = hexChar(pos >> 8);
			destBuffer[6] = hexChar(pos >> 4);
			destBuffer[7] = hexChar(pos);
			int hexPos = 11;
			int charPos = 60;
			for(int i=0; i<16; i++) {
				int nextPos = pos + i;
				if (nextPos >= recvBuff.length) {
					destBuffer[hexPos]=' ';
					destBuffer[hexPos+1]=' ';
					destBuffer[charPos]=' ';
				}
				else {
					if (skipBroadCastAddresses && pos>=47) {
						destBuffer[hexPos]='.';
						destBuffer[hexPos+1]='.';
						destBuffer[charPos]='.';
					}
					else {
						int value = recvBuff[nextPos] & 0xff;
						destBuffer[hexPos] = hexChar(value >> 4);
						destBuffer[hexPos+1] = hexChar(value );
						char c = '.';
						// Bytes below 32 are printed as dots; bytes from 32 to 255 are printed as
						// chars.
						if (value >= 32) {
							c = (char)value;
						}
						destBuffer[charPos] = c;
					}
				}
				hexPos += 3;
				// An extra space after the ninth byte splits the hex column into two groups.
				if (i == 8) {
					hexPos += 1;
				}
				charPos += 1;
			}

			txtBuff.append('\n');
			txtBuff.append(destBuffer);
			pos += 0x10;
			length -= 0x10;
		}
		return txtBuff.toString();
	}

	/**
	 * Sends a single control character to the low level layer
	 * @param error 0x04 (EOT), 0x06 (ACK) or 0x15 (NAK)
	 */
	private void sendControlCommand(byte error) {
		byte[] errorbyte=new byte[1];
		errorbyte[0]=error;
 		_fileAccess.writeToLog(enTraceLevel.LOG_DEBUG,hexDump(errorbyte,true));
		_terminalIO.sendMessage(errorbyte, 1);
	}

	/**
	 * Reports an error message to the DFS13 Controller
	 */
	private void reportErrorToController() {
		if (_linkState!=LinkStates.CLOSING) {
			ControlCommand ctrlCmd=new ControlCommand(ControlCommand.EnCommand.SEND_LOW_LEVEL_FAIL, Message.UsrMsgType.ERROR);
			_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("DFS13_LinkLayerSM.ReportErrorToController", ctrlCmd);
		}
	}

	/**
	 * Send a valid messgae to the DFS13 Controller
	 * @param dfs13ByteArray A byte array opf size _resultFrameIndex
	 */
	private void sendFrameFromTerminalToController(byte[] dfs13ByteArray){

 		DFS13Message msg=DFS13Message.createMessageFromITU(Message.Type.DFS_13_FRAME, dfs13ByteArray,_resultFrameIndex);
		if (!msg.isFormatOK()) {
			_fileAccess.writeToLog(enTraceLevel.LOG_ERR,"ITU message format error");
		}
		_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("DFS13_LinkLayerSM.SendFrameFromTerminalToController", msg);
	}

	/**
	 * Calculate the LRC for a message byte array given as input.
	 * The Lrc starts on index 2 in the message and continue up to and
	 * including the ETX byte. Remember that DLE < DLE is a special
	 * case for the Lrc.
	 * @param data The input message data
	 * @return The calculated lrc
	 */
	private byte calculateLRC(byte[] data){
		byte lrc=0;

		for(int i=2;i<data.length-1;i++){
			if (data[i]==CtrlChars.DLE){
				// A doubled DLE contributes one DLE to the LRC: the index skips the first and the
				// second is XORed, matching how the receiver adds only one DLE per escaped pair.
				if (data[i+1]==CtrlChars.DLE)  i++;
			}
			lrc^=data[i];
		}
		return lrc;
	}

	/**
	 * Inserts DLE characters before every DLE character found in the input
	 * @param messageByteArray  [in] input messages
	 * @param dle2DArray [out] output messages
	 */
	private void insertDLE_EscapeChars(byte [] messageByteArray, byte[][] dle2DArray) {

		int offset=2;
		int j=0;
		for (j=0;j<messageByteArray.length;j++){
			if (messageByteArray[j]==(byte)0x10) {
				// The output starts at offset 2, leaving room for the DLE STX header; each DLE
				// found shifts later bytes one further along.
				dle2DArray[0][j+offset]=messageByteArray[j];
				offset++;
				dle2DArray[0][j+offset]=(byte)0x10;
			}
			else {
				dle2DArray[0][j+offset]=messageByteArray[j];
			}
		}
	}

	/**
	 *  Builds the proper frame suitable to be sent to the low level layer
	 *  This method adds the DLE header, ETX and the LRC byte
	 * @param messageByteArray A byte array that represents a valid ITU message
	 * @return A Byte array with the complete frame
	 */
	private byte[] buildLinkLayerFrame(byte[] messageByteArray){
		int dleCount=0;
		for (int i=0;i<messageByteArray.length;i++){
			if (messageByteArray[i]==CtrlChars.DLE){
				dleCount++;
			}
		}
		// Frame size is payload plus one extra byte per DLE to escape, plus 5 for DLE STX, DLE ETX
		// and LRC. Example: a 3-byte payload with one DLE gives 3+1+5 = 9 bytes.
		byte[] linkLayerFrame=new byte[messageByteArray.length+dleCount+5];
		byte lrc=0;
		int offset=2;
		for (int j=0;j<messageByteArray.length;j++){
			if (messageByteArray[j]==CtrlChars.DLE) {
				linkLayerFrame[j+offset]=messageByteArray[j];
				offset++;
				linkLayerFrame[j+offset]=CtrlChars.DLE;
			}
			else {
				linkLayerFrame[j+offset]=messageByteArray[j];
			}
		}
		linkLayerFrame[0]=CtrlChars.DLE;
		linkLayerFrame[1]=CtrlChars.STX;
		linkLayerFrame[linkLayerFrame.length-3]=CtrlChars.DLE;
		linkLayerFrame[linkLayerFrame.length-2]=CtrlChars.ETX;

		// The LRC covers everything from index 2 up to and including the ETX byte
		for(int i=2;i<linkLayerFrame.length-1;i++){
			if (linkLayerFrame[i]==CtrlChars.DLE){
				// Same rule as calculateLRC: an escaped DLE pair is counted once. The leading DLE
				// STX (indices 0 and 1) and the trailing LRC slot are excluded; the DLE before ETX
				// and ETX itself are included.
				if (linkLayerFrame[i+1]==CtrlChars.DLE)  i++;
			}
			lrc^=linkLayerFrame[i];
		}
		linkLayerFrame[linkLayerFrame.length-1]=lrc;
		return linkLayerFrame;
	}


	/**
	 * Sends the first message waiting in the list
	 */
	private void sendFromList(){
		// Precondition: the list is not empty, otherwise next() throws.
		Iterator<Message> iterator=_messagesToSendList.iterator();
		DFS13Message message=(DFS13Message) iterator.next();

		try {
			byte[] buff = buildLinkLayerFrame(message.getByteArray());
			_fileAccess.writeToLog(enTraceLevel.LOG_DEBUG,hexDump(buff,true)); //Debugging
			_terminalIO.sendMessage(buff,buff.length);

		} catch (NotImplementedException e) {
			NetsError.getInstance().fatal("Error in link layer. " + message.toString());
		}
	}

	/**
	 *	Moves the state machine for the DFS13 link layer to a new state and sets its timeout
	 */
	private void changeState(LinkStates newState) {
		// CLOSING is final: no later transition is accepted, and timeouts stay at 0.
		if (_linkState==LinkStates.CLOSING) return;

		// Changing to the current state is treated as a logic error and reported as fatal.
		if (newState==_linkState) {
			NetsError.getInstance().fatal("changing state to same state");
		}

		_linkState=newState;

		switch(_linkState) {
		case IDLE:
			_timeout=0;
			// Entering IDLE starts the next queued send at once, so the state recurses into
			// SEND_MESSAGE. The same-state check cannot trip here because the state is already
			// IDLE.
			if (_messagesToSendList.size()>0){
				sendFromList();
				changeState(LinkStates.SEND_MESSAGE);
			}
			break;

		case RECEIVE_WAIT_FOR_STX:
			_timeout=SOFIE_TIMEOUT_T_2_VALUE;
			break;

		case RECEIVE_MESSAGE_STARTED:
			_timeout=SOFIE_TIMEOUT_T_2_VALUE;
			break;

		case RECEIVE_MESSAGE_CHECKSUM:
			_timeout=SOFIE_TIMEOUT_T_2_VALUE;
			break;

		case RECEIVE_MESSAGE_WAIT_FOR_EOT:
			_timeout=SOFIE_TIMEOUT_T_4_VALUE;
			break;

		case SEND_MESSAGE:
			_retryCounter=0;
			_timeout=SOFIE_TIMEOUT_T_1_VALUE;
			break;

		case CLOSING:
			_retryCounter=0;
			_timeout=0;
			break;
		default:
			NetsError.getInstance().fatal("ChangeState Unexpected state.\n");
			break;
		}
	}

	/**
	 * This method is called each time we have to handle
	 * a new incoming byte from the lower layer
	 * @param input the new input byte
	 * @param prev contains the previous byte received
	 * @param dleArray2d contains a local receive buffer for the link layer
	 * @return true if the message is complete
	 */
	private boolean receive_HandleDataReceivedSoFar(byte input,byte prev, byte[] dleArray2d){
		// A lone DLE is held back: its meaning depends on the next byte, which arrives with this
		// DLE as prev.
		if (CtrlChars.DLE==input && CtrlChars.DLE!=prev) {
			///Wait for the next character
			return false;
		}
		else if (CtrlChars.ETX==input && CtrlChars.DLE==prev) {
			/// The message is received
			_lrc^=CtrlChars.DLE;
			_lrc^=input;
			return true;
		}
		else if (CtrlChars.DLE==input && CtrlChars.DLE==prev){
			/// Reach here if we received a DLE byte inside a message.
			/// This byte is a valid message byte (not special byte). So
			/// we store the byte in the frame and update the LRC calc.
			if (_resultFrameIndex>=dleArray2d.length) {
				_fileAccess.writeToLog(enTraceLevel.LOG_ERR,"Received frame exceeds buffer size, frame discarded");
				changeState(LinkStates.IDLE);
				return false;
			}
			dleArray2d[_resultFrameIndex++]=input;
			_lrc^=input;
		}
		else if (CtrlChars.STX==input&&CtrlChars.DLE==prev){
			/// Start of a new message
			Arrays.fill(dleArray2d,(byte)0);
			_resultFrameIndex=0;
			_lrc=0;
		}
		else {
			/// No control character of interest. Just append the char to the message and take
			/// care of updating the LRC
			if (_resultFrameIndex>=dleArray2d.length) {
				_fileAccess.writeToLog(enTraceLevel.LOG_ERR,"Received frame exceeds buffer size, frame discarded");
				changeState(LinkStates.IDLE);
				return false;
			}
			dleArray2d[_resultFrameIndex++]=input;
			_lrc^=input;
		}
		return false;
	}

	/**
	 * This method take care of handling the CS byte (lrc) in a message
	 * @param input the cs byte (lrc) in the message
	 * @return True if the current cs (lrc) is equal to the calculated lrc, false otherwise
	 */
	private boolean receive_HandleChecksum(byte input) {
		if (_lrc==input){
			sendControlCommand(CtrlChars.ACK);
			return true;
		}
		sendControlCommand(CtrlChars.NAK);
		return false;
	}

	/**
	 * This method is called each time a new byte is received from
	 * the low level layer. This methods takes the actions need to
	 * handle the given byte in the SM
	 * @param input				The new input byte
	 * @param prev  			The previous byte just processed
	 * @param dleArray2d		A local buffer to store the received frame
	 * @return COMPLETE if a complete message has been received, NOT_COMPLETE if a complete message has not been received yet
	 */
	private RecMessageStatus sM_HandleIncomingByte(byte input, byte prev, byte[] dleArray2d){
		RecMessageStatus recMsgStatus=RecMessageStatus.NOT_COMPLETE;
		switch(_linkState){
		case IDLE:
			if (CtrlChars.DLE==input){
				changeState(LinkStates.RECEIVE_WAIT_FOR_STX);
			}
			break;
		case RECEIVE_WAIT_FOR_STX:
			if (CtrlChars.STX==input) {
				// Initialize the values and wait for the next character
				Arrays.fill(dleArray2d,(byte)0);
				_resultFrameIndex=0;
				_lrc=0;
				changeState(LinkStates.RECEIVE_MESSAGE_STARTED);
			}
			else {
				changeState(LinkStates.IDLE);
			}
			break;
		case RECEIVE_MESSAGE_STARTED:
			if (receive_HandleDataReceivedSoFar(input,prev,dleArray2d)){
				changeState(LinkStates.RECEIVE_MESSAGE_CHECKSUM);
			}
			break;
		case RECEIVE_MESSAGE_CHECKSUM:
			if (receive_HandleChecksum(input)){
				changeState(LinkStates.RECEIVE_MESSAGE_WAIT_FOR_EOT);
			}
			else {
				changeState(LinkStates.IDLE);
			}
			break;
		case RECEIVE_MESSAGE_WAIT_FOR_EOT:
			// Any byte other than DLE completes the frame, so EOT is not checked for; a DLE is
			// taken as the start of a new frame and STX is awaited.
			if (receive_HandleEot(input)){
				recMsgStatus=RecMessageStatus.COMPLETE; //Ok
				changeState(LinkStates.IDLE);
			}
			else {
				sendFrameFromTerminalToController(dleArray2d);
				changeState(LinkStates.RECEIVE_WAIT_FOR_STX);
			}
			break;
    		case SEND_MESSAGE:
    			// While sending, ACK is answered with EOT and ends the send. NAK triggers a
    			// resend. Any other byte also ends the send without retrying.
    			if (CtrlChars.ACK==input) {
    				sendControlCommand(CtrlChars.EOT);
    				sM_SendFinished();
    			}
    			else if (CtrlChars.NAK==input){
    				sM_SendRetry();
    			}
    			else {
    				sM_SendFinished();
    			}
    			break;
		default:
			NetsError.getInstance().fatal("HandleIncomingComResult unexp state");
			break;
		}

		return(recMsgStatus);
	}

	/**
	 *	Sends a message again
	 */
	private void sM_SendRetry() {
		// Up to 4 resends follow the first transmission; after that the controller is told of the
		// failure and the message is dropped from the list.
		if (_retryCounter<4){
			sendFromList();
			_retryCounter++;
		}
		else {
			reportErrorToController();
			sM_SendFinished();
		}
	}

	/**
	 * Called when a send SM is finished
	 */
	private void sM_SendFinished() {
		// The head of the list is the message just sent; it must be removed before going to IDLE,
		// since IDLE immediately sends the next queued message.
		_messagesToSendList.remove(0);
		changeState(LinkStates.IDLE);
	}

	/**
	 * Called every time a new message is received from the DFS13 Controller
	 * @param message The message received from the DFS13 Controller
	 */
	private void sM_HandleSendOnPortRequest(DFS13Message message) {
		 _messagesToSendList.add(message);
		 // Only an idle link sends at once; otherwise the message waits in the list until the
		 // state machine returns to IDLE.
		 if (_linkState==LinkStates.IDLE){
			 sendFromList();
			 changeState(LinkStates.SEND_MESSAGE);
		 }
	}

	/**
	 * A timeout in the DFS13LinkLayerSM has occurred
	 * @param dleArray2d The message buffer contain the received frame so far, may not be complete
	 */
	private void sM_HandleTimeout(byte[] dleArray2d) {

		switch(_linkState){
		case RECEIVE_WAIT_FOR_STX:
		case RECEIVE_MESSAGE_STARTED:
		case RECEIVE_MESSAGE_CHECKSUM:
			changeState(LinkStates.IDLE);
			break;

		case RECEIVE_MESSAGE_WAIT_FOR_EOT:
			// If the EOT does not arrive in time after the ACK was sent, the already acknowledged
			// frame is still delivered to the controller.
			sendFrameFromTerminalToController(dleArray2d);
			changeState(LinkStates.IDLE);
			break;

		case SEND_MESSAGE:
			sM_SendRetry();
			break;
		default:
			NetsError.getInstance().fatal("SM_HandleTimeout unexp state");
			break;
		}
	}

	private void consumeReceivedBytesFromPort(byte[] recvBuff, byte[] dleArray2d){

		RecMessageStatus recMsgStatus=RecMessageStatus.NOT_COMPLETE;

		_fileAccess.writeToLog(enTraceLevel.LOG_DEBUG,hexDump(recvBuff,false)); //debugging
		for(int i=0;i<recvBuff.length;i++) {
			byte input=recvBuff[i];
			RecMessageStatus recStatus=sM_HandleIncomingByte(input, _previousByte, dleArray2d);
			// An escaped DLE pair must not count as a DLE prefix for the next byte
			if (CtrlChars.DLE==input&&CtrlChars.DLE==_previousByte){
				// After an escaped DLE pair, the stored previous byte is replaced by a non-control
				// value so that a following STX or ETX is read as data rather than as a
				// DLE-prefixed control character. Example: bytes 10 10 03 are a data DLE followed
				// by data 03, not DLE ETX.
				_previousByte=(byte) 0x99;
			}
			else {
				_previousByte=input;
			}
			if (recStatus!=RecMessageStatus.NOT_COMPLETE) {
				sendFrameFromTerminalToController(dleArray2d);
			}
		}
	}

	@Override
	public void stopThread(){
		running=false;
	}

	@Override
	public void doMainLinkLayerLoop()	{
		Message msg;
		byte[] dleArray2d=new byte[1024]; //buffer

		running=true;
		try	{
			while (running) {
				msg = _msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL).receive("DFS13_LinkLayerSM.DoMainLinkLayerLoop",_timeout);
				// Once closing, every queued message is read and ignored until stopThread ends the
				// loop.
				if (_linkState==LinkStates.CLOSING)  { //If closing do not receive any messages.
					continue;
				}
				switch (msg.getMsgType()) {
					case GUI_COMMAND:
						if (((GuiCommand)msg).getCmd()== GuiCommand.enCommand.GUICMD_CLOSE){
							changeState(LinkStates.CLOSING);
		 					// The short pause comes before the close is acknowledged to the
		 					// controller.
		 					Thread.sleep(20);
							_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("DFS13LinkLayerSM.DoMainLinkLayerLoop", new GuiCommandResp(GuiCommandResp.Status.ACCEPT));
						}
						else {
							NetsError.getInstance().fatal("Only guicommand supported in DFS13LinkLayer is the CLOSE command");
						}
						break;
					case LINK_LAYER_CONTROL:
						break;
					case DFS_13_FRAME:
						sM_HandleSendOnPortRequest((DFS13Message) msg);
						break;
					case DATA:
						consumeReceivedBytesFromPort(((DataReceived) msg).getdata(), dleArray2d);
						break;
					case TIMEOUT:
						sM_HandleTimeout(dleArray2d);
						break;
					default:
						NetsError.getInstance().fatal("Unexpected msg in DoMainLinkLayerLoop");
						break;
				}
			}
		} catch(Exception e) {
			_fileAccess.writeToLog(enTraceLevel.LOG_ERR,"Link layer loop terminated: " + e.toString());
			reportErrorToController();
		}
	}

	/**
	 * If the input parameter is between 0 and 9 then returns a number from 0 to 9. <br/>
	 * If the input parameter is between 9 and F then returns a letter of the following set: {@code {ABCDEF}}.
	 * @param value an integer to decode.
	 * @return the decoded hexadecimal character.
	 */
	private static char hexChar(int value) {
		char c;
		int val=value;
		// Only the low 4 bits are used, so callers may pass shifted values without masking.
		val &= 0x0F;
		if (val >= 0 && val <= 9) {
			c = (char)('0' + val);
		}
		else {
			c = (char)('A' + (val-10));
		}
		return c;
	}

	/**
	 * Checks the byte that should end a received frame
	 * @param input the received byte
	 * @return false if the byte is a DLE, true otherwise
	 */
	private boolean receive_HandleEot(byte input) {
		if (CtrlChars.DLE==input) {
			return false;
		}
		return true;
	}

	/**
	 * These are the states of the Dfs13LinkLayerSM
	 */
	private enum LinkStates
	{
		CLOSING("CLOSING"),
		IDLE("IDLE"),
		RECEIVE_WAIT_FOR_STX("RECEIVE_WAIT_FOR_STX"),
		RECEIVE_MESSAGE_STARTED("RECEIVE_MESSAGE_STARTED"),
		RECEIVE_MESSAGE_CHECKSUM("RECEIVE_MESSAGE_CHECKSUM"),
		RECEIVE_MESSAGE_WAIT_FOR_EOT("RECEIVE_MESSAGE_WAIT_FOR_EOT"),
		SEND_MESSAGE("SEND_MESSAGE");

		private LinkStates(String str) { this.toString = str; }
		@Override
		public String toString() { return toString; }
		private String toString;
	};

	/**
	 * The control characters used by this link layer
	 */
	static class CtrlChars{
		static final byte DLE=0x10;
		static final byte STX=0x02;
		static final byte ETX=0x03;
		static final byte EOT=0x04;
		static final byte ACK=0x06;
		static final byte NAK=0x15;
	};

	/**
	 * enumerations used to return the status of the received messages
	 * to the caller
	 */
	private enum RecMessageStatus
	{
		NOT_COMPLETE("NOT_COMPLETE"),
		COMPLETE("COMPLETE");

		RecMessageStatus(String str) { this.value = str; }
		@Override
		public String toString() { return value; }
		private String value;
	};
}
