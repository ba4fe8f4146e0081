/*
 * Runs a single-threaded state machine that sits between the application (GUI commands and
 * replies), the terminal (DFS13 frames and the low-level queue), the host link and transport
 * control events. loop() blocks on the DFS_13_CONTROLLER queue with the current timeout and sends
 * each message to a handler chosen by its type. Each handler checks _state, answers on the
 * DFS_13_LOW_LEVEL, HOST, BAXI_CTRL or BAXI_CTRL_MSG_REC queue and may change state. changeState
 * also sets the receive timeout, so a state that waits too long gets a TIMEOUT message. Opening
 * sends device attributes and waits in WAIT_SRR until confirmation frame 99 leads to BM. An
 * accepted GUI command is kept in _currentGuiCommand so that a collision can run it again.
 */
package eu.quamera.baxi.protocols.dfs13;

import static eu.quamera.baxi.log.enTraceLevel.LOG_ALWAYS;
import static eu.quamera.baxi.log.enTraceLevel.LOG_DEBUG;
import static eu.quamera.baxi.log.enTraceLevel.LOG_ERR;
import static eu.quamera.baxi.log.enTraceLevel.LOG_TRACE;
import static eu.quamera.baxi.protocols.dfs13.TLDParser.TLD_TAG_ITU_SERIAL_NO;
import static eu.quamera.baxi.protocols.dfs13.TLDParser.TLD_TAG_SITE_ID;
import static eu.quamera.baxi.protocols.dfs13.TLDParser.TLD_TAG_TERMINAL_ID;
import static eu.quamera.baxi.protocols.dfs13.TLDParser.TLD_TAG_TERMINAL_VERSION;

import android.content.Context;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.protocols.dfs13.ControlCommand.EnCommand;
import eu.quamera.baxi.protocols.dfs13.DFS13SendDataMessage.SendDataCode;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.GuiCommandResp;
import eu.quamera.baxi.threadIO.message.CloseMessage;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.Message.UsrMsgType;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

public class DFS13_ControllerSM extends Thread {

	/**
	 * Receive timeouts chosen by changeState and passed to the queue's receive call in loop(); the
	 * comment below implies milliseconds.
	 */
	private static final int TIMEOUT_CLIENT_CONNECT = 5000;
	private static final int TIMEOUT_WAIT_FOR_TERMINAL_READY = 60500; // 60,5 seconds
	private static final int TIMEOUT_RESET_TIMER = 58500;
	private static final int TIMEOUT_RESPONSE = 58000;
	private static final int MAX_RESEND_ATTEMPTS = 3;
	private static final int TIMEOUT_WAIT_FOR_HOST_DISCONNECT = 5000;
	
	/**
	 * The WAIT_* states each wait for one reply from the terminal, and TM, LM and BM are the modes
	 * those waits return to; CLOSED holds until GUICMD_OPEN.
	 */
	enum States{
		CLOSED, WAIT_FOR_CLIENT, WAIT_SRR, WAIT_SR_TM, WAIT_SR_LM, WAIT_SR_BM, TM, LM, BM
	}
	/**
	 * Reloaded from _DAData.TerminalReady on each entry into CLOSED or LM and cleared on LM -> TM.
	 * It is false from construction until the first such entry. It decides whether TERMINAL_READY
	 * messages go to the application and which TM timeout is used.
	 */
	private boolean _waitForTerminalReady; 
	private States _state;
	private FileAccess _fileAccess;
	/**
	 * Set to 1, a device-attributes request frame received in BM is followed by
	 * handlePowerCycle(); the value is also passed to TamperingProtect.
	 */
	private int _PowerCycleCheck;
	private int _TidSupervision;
	/**
	 * Set by confirmation frame 99 and cleared only by GUICMD_CLOSE. While it is false, client
	 * connect, TERMINAL_READY in TM, local mode in BM and checkDARepost all start the
	 * device-attributes handshake again.
	 */
	private boolean _isItuHandShakeDone;
	
	/**
	 * Set when host data is forwarded to the terminal, so that the standard response (frame 91)
	 * acknowledging it is used up here and not passed to the application.
	 */
	private boolean _suppressStandardResponseOnHostMsg;
	private NetsMessageQueueMap _msgQueueMap;
	/**
	 * Wait passed to receive() on every loop pass; changeState rewrites it, and a reset-timer
	 * frame in BM overwrites it directly.
	 */
	private int dfs13ControllerTimeout;
	private boolean running = false;
	private DeviceAttributesData _DAData;
	private TamperingProtect _tamperingProtect;
	/**
	 * Set by a collision in WAIT_SR_LM and cleared by checkDARepost, which then sends device
	 * attributes again.
	 */
	private boolean afterCollisionRepostDAAfterSR = false;
	/**
	 * The preset buffer is replaced by the frame built from each host data message in
	 * sM_HandleHostResponse.
	 */
	private byte[] _receiveSendDataFrame;
	/**
	 * The accepted, non-open GUI command still waiting for its standard response; a collision runs
	 * it again through GUICMD_INTERNAL_RESEND.
	 */
	private GuiCommand _currentGuiCommand = null;
	/**
	 * Counts internal resends of _currentGuiCommand, up to MAX_RESEND_ATTEMPTS; cleared when a
	 * command completes or fails.
	 */
	private int _resendCounter = 0;
	/**
	 * Counts host-data requeues in hostMessageCollision, up to 10; cleared by any frame 91 and by
	 * sM_HandleError.
	 */
	private int _hostResendCounter = 0;
	private Context applicationContext;
	private String currentWrapper;
	
	/**
	 * Starts in CLOSED by setting _state directly, not through changeState, so no timeout is set
	 * and _waitForTerminalReady keeps its default until the first entry into CLOSED or LM.
	 */
	public DFS13_ControllerSM(DeviceAttributesData DA_Data,int PowerCycleCheck,int TidSupervision,NetsMessageQueueMap msgQueueMap, FileAccess fileAccess,Context applicationContext,String currentWrapper)
	{
		_DAData = DA_Data;
		_msgQueueMap = msgQueueMap;
		_state = States.CLOSED;
		dfs13ControllerTimeout = 0;
		_receiveSendDataFrame = new byte[3072];
		_fileAccess = fileAccess;
		_tamperingProtect = null;
		_suppressStandardResponseOnHostMsg = false;
		_PowerCycleCheck = PowerCycleCheck;
		_TidSupervision = TidSupervision;
		_isItuHandShakeDone = false;
		this.applicationContext = applicationContext;
		this.currentWrapper = currentWrapper;
	}
	/**
	 * Builds a fresh TamperingProtect on every handshake; the frame-99 handler later calls
	 * superviseTID on this object.
	 */
	private void sendDeviceAttributesToITU()
	{
		_tamperingProtect = new TamperingProtect(_TidSupervision, _PowerCycleCheck, _fileAccess,applicationContext);
		sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13DeviceAttributesMessage(_DAData));
	}

	private String getStateName(States s) //For logging purposes only.
	{
		switch (s)
		{
			case CLOSED: return "CLOSED";
			case WAIT_FOR_CLIENT: return "WAIT_FOR_CLIENT";
			case WAIT_SR_LM: return "WAIT_SR_LM";
			case WAIT_SR_BM: return "WAIT_SR_BM";
			case WAIT_SRR: return "WAIT_SRR";
			case LM: return "LM";
			case BM: return "BM";
			case TM: return "TM";
			case WAIT_SR_TM: return "WAIT_SR_TM";
			default: NetsError.getInstance().fatal("GetStateName unexp state"); return null;
		}
	}
	
	/**
	 * Shows and prints the power-cycle rejection text through the application queue, then asks
	 * InjectAbort for a delayed admin cancel. handleGuiCommand sends no GuiCommandResp for
	 * GUICMD_INJECTED_ADMIN_CANCEL.
	 */
	private void handlePowerCycle()
	{
		DFS13DisplayTextMessage dfs13DisplayTextMessage = new DFS13DisplayTextMessage(TamperingProtect.getRejectOnPowercycle());
		DFS13PrintTextMessage dfs13PrintTextMessage= new DFS13PrintTextMessage(TamperingProtect.getRejectOnPowercycle());
		sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, dfs13DisplayTextMessage);
		sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, dfs13PrintTextMessage);
		InjectAbort injectedAdminCancel = new InjectAbort(_msgQueueMap);
		injectedAdminCancel.delayedAdminCancel();
	}
	
	/**
	 * After showing and printing the locked-rejection text, recovery depends on the current state
	 * through sM_HandleError with BAXI_LOCKED.
	 */
	private void reportBaxiLocked() 
	{
		DFS13DisplayTextMessage dfs13DisplayTextMessage = new DFS13DisplayTextMessage(TamperingProtect.getRejectOnLockedBaxi());
		DFS13PrintTextMessage dfs13PrintTextMessage= new DFS13PrintTextMessage(TamperingProtect.getRejectOnLockedBaxi());
		sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, dfs13DisplayTextMessage);
		sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, dfs13PrintTextMessage);
		sM_HandleError(ControlCommand.EnCommand.BAXI_LOCKED);
	}
	
	/**
	 * Used only by collision handling. It always writes a log line, unlike the three-argument
	 * overload. With true the collided frame is reposted and logged as "Repost:"; with false the
	 * internal resend is logged with the current _resendCounter.
	 */
	private void sendAndLog(enTraceLevel level, QueueType type, Message msg, boolean isFromSendAndRePost) 
	{
		_msgQueueMap.getMessageQueueHandler(type).send("SendAndLog()  ::", msg, isFromSendAndRePost);
		String message;
		if(isFromSendAndRePost)
			message = "Repost:" + msg.getName();
		else
			message = "Activating internal resend:" + msg.getName()+"resend no:"+Integer.toString(_resendCounter);
		_fileAccess.writeToLog(level,message);
	}
	
	/**
	 * Logs only messages sent to queues other than BAXI_CTRL_MSG_REC, and only when msg is not
	 * null.
	 */
	private void sendAndLog(enTraceLevel level, QueueType type, Message msg) 
	{
		_msgQueueMap.getMessageQueueHandler(type).send("SendAndLog", msg);
		if(type != QueueType.BAXI_CTRL_MSG_REC)
			if(msg !=null)
				_fileAccess.writeToLog(level, "SendAndLog()            :: <"+msg.getName()+"> => queue."+type.toString());
	}
	
	/**
	 * True for WAIT_FOR_CLIENT and the four WAIT_SR* states; sM_ApplicationLevelCollision uses it
	 * to tell a reply race from an unexpected frame.
	 */
	private boolean isWaitForReplyState()
	{
		switch (_state)
		{
			case WAIT_FOR_CLIENT:
			case WAIT_SR_LM:
			case WAIT_SR_BM:
			case WAIT_SRR:
			case WAIT_SR_TM: return true;
			default: return false;
		}
	}
	
	/**
	 * Sets the timeout for the new state before _state is assigned, so the TM branch can still see
	 * the previous state. Example: LM -> TM clears _waitForTerminalReady and waits
	 * TIMEOUT_WAIT_FOR_HOST_DISCONNECT (5000). BM -> TM with TerminalReady == 1 waits
	 * TIMEOUT_WAIT_FOR_TERMINAL_READY (60500).
	 */
	private void changeState(States s)
	{
		String logInfo = "ChangeState()           :: ("+getStateName(_state)+") -> ("+getStateName(s)+")";
		_fileAccess.writeToLog(LOG_DEBUG, logInfo);
		switch (s)
		{
			case CLOSED:
			case LM:
				dfs13ControllerTimeout = 0;
				_suppressStandardResponseOnHostMsg = false;
				// Entering CLOSED or LM is where the terminal-ready expectation is read again from
				// the device attributes.
				_waitForTerminalReady = (_DAData.TerminalReady == 1) ? true : false;
				break;
				
			case WAIT_FOR_CLIENT: 
				//Wait for handshake from client.
				//In USB, send DA straight away with timeout before.
				//Otherwise wait for the client to connect before the timeout sends DA.
				dfs13ControllerTimeout = (currentWrapper.equalsIgnoreCase("usb")) ? 50 : TIMEOUT_CLIENT_CONNECT;
				break;
				
			case WAIT_SRR:
			case WAIT_SR_TM:
			case WAIT_SR_LM:
			case WAIT_SR_BM:
				dfs13ControllerTimeout = TIMEOUT_RESPONSE;
				break;
				
			case BM:
				dfs13ControllerTimeout = TIMEOUT_RESET_TIMER;
				break;
			
			case TM: 
				// A host session that starts from LM never waits for terminal ready, whatever the
				// device attributes say.
				if (_state == States.LM)
					_waitForTerminalReady = false;
				if (_waitForTerminalReady)
					dfs13ControllerTimeout = TIMEOUT_WAIT_FOR_TERMINAL_READY;
				else 
					dfs13ControllerTimeout = TIMEOUT_WAIT_FOR_HOST_DISCONNECT;
				break;
				
			default: 
				NetsError.getInstance().fatal("ChangeState Unexpected state.\n"); 
				break;
		}
		// Assigned last so the log line and the TM check above both see the old state.
		_state = s;
	}
	
	/**
	 * Host data that came while a standard response was pending. It is put back on this
	 * controller's own queue after a 300 ms pause so that it is handled again once the state has
	 * moved on. With the counter at 0..9 the data is requeued up to 10 times; after that
	 * NO_RESPONSE_FROM_TERMINAL is raised. An interrupted sleep is only logged and the requeue
	 * still happens.
	 */
	private void hostMessageCollision(Message msg) 
	{
		if(_hostResendCounter < 10)
		{
			try {
				sleep(300);
			} catch (InterruptedException e) {
				_fileAccess.writeToLog(LOG_ALWAYS, "Thread interrupted in hostMessageCollision in DFS13ControllerSM");
			}
			_hostResendCounter++;
			sendAndLog(LOG_DEBUG, QueueType.DFS_13_CONTROLLER, msg);
		}
		else
		{
			sM_HandleError(EnCommand.NO_RESPONSE_FROM_TERMINAL);
		}
	}

	/**
	 * Recovery depends on the state. The application may get an ERROR, an unknown local-mode
	 * result and/or a TERMINAL_READY, and the machine returns to LM or CLOSED; in CLOSED, LM and
	 * WAIT_FOR_CLIENT only the error is reported.
	 */
	private void sM_HandleError(EnCommand cmd)
	{
		//Resets the current command and the resend counters.
		_currentGuiCommand = null;
		_resendCounter = 0;
		_hostResendCounter = 0;
		_fileAccess.writeToLog(LOG_ERR, "SM_HandleError in state "+getStateName(_state));
		_fileAccess.writeToLog(LOG_ERR, "Error (enCommand) was : "+cmd);
		
		switch (_state)
		{
			// A failed handshake closes. changeState(CLOSED) reloads _waitForTerminalReady from
			// the device attributes before generateTerminalReady reads it, so this order decides
			// whether TERMINAL_READY is sent.
			case WAIT_SRR: 
				generateError(cmd);
				generateUnknownLocalMode();
				changeState(States.CLOSED); 
				generateTerminalReady(cmd);
				break;
			case CLOSED:
			case LM:
			case WAIT_FOR_CLIENT:
				generateError(cmd);
				break;
			// In a host session no ERROR is raised; the application only gets TERMINAL_READY when
			// one is expected.
			case TM:
			case WAIT_SR_TM:
				generateTerminalReady(cmd);
				changeState(States.LM);
				break;
			case WAIT_SR_LM:
				generateError(cmd);
				changeState(States.LM);
				break;
			// A bank-mode failure gives the application both an error and an unknown transaction
			// result, so it is not left waiting for local mode.
			case WAIT_SR_BM:
			case BM:	
				generateError(cmd);
				generateUnknownLocalMode();
				generateTerminalReady(cmd);
				changeState(States.LM);
				break;
			default:	
				NetsError.getInstance().fatal("SM_HandleError unexpected state");
		}
	}
	
	private void generateError(EnCommand cmd)
	{
		ControlCommand respMsg = new ControlCommand(cmd, Message.UsrMsgType.ERROR);
		sendAndLog(LOG_ERR, QueueType.BAXI_CTRL_MSG_REC, respMsg);
	}
	
	/**
	 * A local-mode result built from the SIMPLE_UNKNOWN template, sent to the application in place
	 * of a real result.
	 */
	private void generateUnknownLocalMode()
	{
		DFS13Message localModeMSG = new DFS13LocalModeMessage(DFS13LocalModeMessage.EnLMMessageTemplate.SIMPLE_UNKNOWN);	
		sendAndLog(LOG_ERR, QueueType.BAXI_CTRL_MSG_REC, localModeMSG);
	}
	
	/**
	 * Sent only when _waitForTerminalReady is set, and it carries the failing command.
	 */
	private void generateTerminalReady(EnCommand cmd)
	{
		if (_waitForTerminalReady)
		{
			ControlCommand respMsg = new ControlCommand(cmd, Message.UsrMsgType.TERMINAL_READY);
			sendAndLog(LOG_ERR, QueueType.BAXI_CTRL_MSG_REC, respMsg);
		}
	}
	
	/**
	 * For a frame that crossed a pending request in a wait state, the state falls back to the mode
	 * it came from and the frame is reposted to this queue so it is handled again there. If a GUI
	 * command is pending, an internal resend is queued behind it, so the command goes out again
	 * only after the collided frame is done. Example: a transaction from LM enters WAIT_SR_BM,
	 * frame 68 arrives, the state becomes BM, 68 is handled as a BM result, then the resend runs.
	 * After 3 resends MAXIMUM_APP_RESENDS is raised.
	 */
	private void sM_ApplicationLevelCollision(DFS13Message aMsg)
	{
		//Procedure for handling collisions on applicationlevel.
		_fileAccess.writeToLog(LOG_ERR, "Protocol collision, received:"+aMsg.getName() + " in state " + getStateName(_state));
		if (isWaitForReplyState())
		{
			switch (_state)
			{
				// WAIT_SRR falls back to BM, not LM.
				case WAIT_SRR:  changeState(States.BM); 
								break;
				case WAIT_SR_LM: 
								changeState(States.LM);
								// Once the LM request settles, the next handled send-data frame
								// starts the handshake again through checkDARepost.
								afterCollisionRepostDAAfterSR = true;
								break;
				case WAIT_SR_BM:changeState(States.BM); 
								break;
				case WAIT_SR_TM:changeState(States.TM); 
								break;
				default: 		NetsError.getInstance().fatal("SM_ApplicationLevelCollision unexpected state"); 
								break;
			}
			
			sendAndLog(LOG_ERR, QueueType.DFS_13_CONTROLLER, aMsg, true);
			if(_currentGuiCommand != null)
			{
				if(_resendCounter < MAX_RESEND_ATTEMPTS)
				{
					_resendCounter++;
					GuiCommand aGuiCommand = new GuiCommand(GuiCommand.enCommand.GUICMD_INTERNAL_RESEND);
					sendAndLog(LOG_ERR, QueueType.DFS_13_CONTROLLER, aGuiCommand,false);//Allows the collision to settle by waiting for the collided message.
				}
				else
				{
					sM_HandleError(EnCommand.MAXIMUM_APP_RESENDS);
				}
			}
		}
		else
		{
			sM_HandleError(EnCommand.UNEXPECTED_TERMINAL_FRAME);	
		}
	}
	
	/**
	 * A timeout is an error in the WAIT_SR* states and BM. In WAIT_FOR_CLIENT it starts the
	 * handshake, and in TM it ends the host session. In CLOSED and LM it is only logged.
	 */
	private void sM_HandleTimeout()
	{
		_fileAccess.writeToLog(LOG_TRACE, "SM_HandleTimeout()       :: <>");
		switch (_state)
		{
			case WAIT_SRR:
			
			case WAIT_SR_TM:
			case WAIT_SR_LM:
			case WAIT_SR_BM:
			case BM: sM_HandleError(EnCommand.NO_RESPONSE_FROM_TERMINAL); break;
			case WAIT_FOR_CLIENT:
				// The client-connect wait expired (almost at once for usb), so device attributes
				// and CONNECT go out without a handshake from the client.
				sendDeviceAttributesToITU();
				sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13LinkLayerControlMessage(DFS13LinkLayerControlMessage.LinkControl.CONNECT));
				changeState(States.WAIT_SRR);
				break;
			case CLOSED:
			case LM: 
				_fileAccess.writeToLog(LOG_TRACE, "Logged sm_HandleTimeout in Closed or localmode state");
				break;
			case TM:
				// Reads the device attributes directly, not _waitForTerminalReady, so a session
				// entered from LM still produces TERMINAL_READY when the attributes ask for it.
				if(_DAData.TerminalReady == 1)
				{
					ControlCommand aControlCommand = new ControlCommand(EnCommand.TERMINAL_READY, Message.UsrMsgType.TERMINAL_READY);
					sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, aControlCommand);
				}
				changeState(States.LM);
				break;
			default: NetsError.getInstance().fatal("SM_HandleTimeout unexpected state");
		}
	}
	/**
	 * Transport and message-router faults become errors. Client connect/disconnect events are
	 * passed on to the application. Host-link failures are reported to the terminal as an error
	 * send-data frame.
	 */
	private void sM_HandleControlCommand(ControlCommand aControlCommand)
	{
		switch (aControlCommand.getctrlCmd())
		{
		
			case MSGROUTER_CONNECTION_ERROR:	
			case MSGROUTER_GENERAL_ERROR:
			case MSGROUTER_MESSAGE_LENGTH_ERROR: 
			case MSGROUTER_SENDING_OF_MESSAGE_FAILED:
			case MSGROUTER_SOCKET_ERROR: 
			case MSGROUTER_TIMEOUT: 
			case SOCKET_CONNECTION_ERROR:
			case SOCKET_RECEIVE_GENERAL_ERROR:
			case SOCKET_MESSAGE_LENGTH_ERROR:
			case SOCKET_SENDING_OF_MESSAGE_FAILED:
			case SOCKET_SOCKET_ERROR:
			case SOCKET_TIMEOUT: 	
				sM_HandleError(aControlCommand.getctrlCmd());
			break;
			
			case SEND_LOW_LEVEL_FAIL: sM_HandleError(EnCommand.SEND_LOW_LEVEL_FAIL); break;
			case SOCKET_CLIENT_CONNECTED: 
				// The first client connection with no confirmed handshake starts one. The event is
				// passed to the application either way.
				if(_isItuHandShakeDone== false)
				{
					sendDeviceAttributesToITU();
					changeState(States.WAIT_SRR);
				}
				aControlCommand = new ControlCommand(EnCommand.SOCKET_CLIENT_CONNECTED, Message.UsrMsgType.SOCKET_CLIENT_CONNECTED);
				sendAndLog(LOG_TRACE, QueueType.BAXI_CTRL_MSG_REC, aControlCommand);
				break;
			case SOCKET_CLIENT_DISCONNECTED: aControlCommand = new ControlCommand(EnCommand.SOCKET_CLIENT_DISCONNECTED, Message.UsrMsgType.SOCKET_CLIENT_DISCONNECTED); 
				sendAndLog(LOG_TRACE, QueueType.BAXI_CTRL_MSG_REC, aControlCommand);
				break;
			// The host error is sent to the terminal as a send-data frame, and its standard
			// response is awaited from BM or TM. In WAIT_SR_BM the machine keeps waiting; any
			// other state fails through sM_HandleError. _suppressStandardResponseOnHostMsg is not
			// set here, so the resulting frame 91 reaches the application unless the flag is
			// already set.
			case HOST_CONNECT_FAILED:
			case HOST_NO_RESPONSE: 
			case HOST_SEND_FAIL: 	{
										byte[] buffer = DFS13SendDataMessage.createErrorCommandFromECRToITUFrame(aControlCommand.getctrlCmd());
										DFS13SendDataMessage aSendData = new DFS13SendDataMessage(buffer, buffer.length);
										
										sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, aSendData);
										
										if (_state == States.BM)
											changeState(States.WAIT_SR_BM);
										else if (_state == States.TM)
											changeState(States.WAIT_SR_TM);
										else if (_state == States.WAIT_SR_BM)
										{
											//Keep waiting for the standard response.
										} 
										else
											sM_HandleError(aControlCommand.getctrlCmd());
									} break;
			case UNKNOWN_TERMINAL_FRAME: sM_HandleError(EnCommand.UNKNOWN_TERMINAL_FRAME); break;
			default: NetsError.getInstance().fatal("SM_HandleControlCommand unexpected cmd");

		}
	}
	
	/**
	 * Marks the pending command as done; unlike sM_HandleError, it keeps _hostResendCounter.
	 */
	private void handlePerformedGuiCommand()
	{
		_currentGuiCommand = null;
		_resendCounter = 0;
	}
	
	/**
	 * Logs terminal and site IDs and a label for the hardware, chosen by the hundreds of the
	 * terminal version. Example: version 3105 gives 3105 / 100 = 31. If parsing fails, x stays 0
	 * and the label stays "unknown HW".
	 */
	private void logSRR_TLD(DFS13Message message) {
		_fileAccess.writeToLog(LOG_TRACE,     "   Terminal ID = " + message.getTLDEntryAsString(TLD_TAG_TERMINAL_ID));
		_fileAccess.writeToLog(LOG_TRACE,     "   Site ID     = " + message.getTLDEntryAsString(TLD_TAG_SITE_ID));
		int x=0;
		// Any RuntimeException while reading or parsing the version is swallowed, leaving x at 0.
		try{
			 x = Integer.parseInt(message.getTLDEntryAsString(TLD_TAG_TERMINAL_VERSION));
		}
		catch(RuntimeException e)
		{
			
		}
		String str = "unknown HW";
		switch(x / 100){
			case 01 : str = "i5100"; break;
			case 05 : str = "i7910"; break;
			case 9 : str = "i9500"; break;
			case 11 : str = "Banjo"; break;
			case 13 : str = "Banksys Smash"; break;
			case 15 : str = "i6400"; break;
			case 30 : str = "ICT220E (Ethernet)"; break;
			case 31 : str = "ICT220EG (Ethernet+GPRS)"; break;
			case 32 : str = "IPP350"; break;
			case 33 : str = "IWL220"; break;
			case 41 : str = "ICMP122"; break;
		}
		_fileAccess.writeToLog(LOG_TRACE,     "   Terminal HW = " + str);
	}
	
	
	/**
	 * Trace dump of the local-mode result fields; called only for a result received in BM.
	 */
	private void logLocalMode(DFS13Message message) {
		_fileAccess.writeToLog(LOG_TRACE,     "   AccUpdate = "            + Integer.toString(message.getLMAckUpdate()));
		_fileAccess.writeToLog(LOG_TRACE,     "   Issuer = "               + Integer.toString(message.getLMIssuer()));
		_fileAccess.writeToLog(LOG_TRACE,     "   VerificationMethod = "   + Integer.toString(message.getLMVerificationMethod()));
		_fileAccess.writeToLog(LOG_TRACE,     "   TotalAmount = "          + Integer.toString(message.getLMTotalAmount()));
		_fileAccess.writeToLog(LOG_TRACE,     "   TimeStamp = "            + message.getLMTimeStamp());
		_fileAccess.writeToLog(LOG_TRACE,     "   SessionNumber = "        + message.getLMSessionNumber());
		_fileAccess.writeToLog(LOG_TRACE,     "   StanAuth = "             + message.getLMStanAuth());
		_fileAccess.writeToLog(LOG_TRACE,     "   ResultData = "           + message.getLMResultData());
	}
	
	
	
	/**
	 * Dispatches terminal frames by command code. Most codes are handled only in BM, where they
	 * are answered with a positive DFS13ResponseMessage and passed to the application. In any
	 * other state they go to collision handling.
	 */
	private void sM_HandleTerminalFrame(DFS13Message aMsg)
	{
		_fileAccess.writeToLog(LOG_TRACE, "SM_HandleTerminalFrame():: <"+aMsg.getName()+">");
		switch (aMsg.getCmd())
		{
			// Answers with device attributes directly, not through sendDeviceAttributesToITU, so
			// no new TamperingProtect is built and the following confirmation uses the existing
			// one.
			case 96: // Device attributes request
				if (_state == States.BM)
				{
					sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13DeviceAttributesMessage(_DAData));
					changeState(States.WAIT_SRR);
					if (_PowerCycleCheck == 1)
						handlePowerCycle();
				}
				else
				{
					sM_ApplicationLevelCollision(aMsg);
				}
			break;
			
			// Replaces the receive timeout with the terminal's value without changing state; the
			// next changeState overwrites it.
			case 67: // Reset timer
				if (_state == States.BM)
				{
					DFS13ResetTimerMessage resetTimerMessage = (DFS13ResetTimerMessage)aMsg;
					dfs13ControllerTimeout = resetTimerMessage.getResetTime();
					sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true));
				}
				else
				{
					sM_ApplicationLevelCollision(aMsg);
				}
			break;
			
			// The text is written to the log before the acknowledgement goes out.
			case 66: // Print text
				if (_state == States.BM)
				{
					_fileAccess.writeToLog(LOG_TRACE, "\r\n" +aMsg.getPrintText());
					sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true));
					sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, aMsg); // must be transferred to [BAXI] (app?)
				}	
				else
				{
					sM_ApplicationLevelCollision(aMsg);
				}
			break;
			
			case 65:
				if (_state == States.BM)
				{
					sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true));
					sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, aMsg);  // must be transferred to [BAXI] (app?)
				}
				else
				{
					sM_ApplicationLevelCollision(aMsg);
				}
			break;
			
			case 69:
				if (_state == States.BM)
				{
					sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true));
					sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, aMsg);  // must be transferred to [BAXI] (app?)
				}
				else
				{
					sM_ApplicationLevelCollision(aMsg);
				}
			break;
			
			case 73: // Send data
						sM_HandleTerminalSendDataFrame( (DFS13SendDataMessage) aMsg );
						break;  
			
            // Handled in LM and TM as well as BM, with no state change.
            case -68: 
				if (_state == States.BM || _state == States.LM || _state == States.TM)
				{
					sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true));
					sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, aMsg); // must be transferred to [BAXI] (app?)
				}
				else 
				{
					sM_ApplicationLevelCollision(aMsg);
				}
			break;
			
			// In BM this ends the pending transaction. The machine moves to TM when terminal ready
			// is expected, otherwise to LM and, without a confirmed handshake, straight on to
			// WAIT_SRR. The result is forwarded last.
			case 68: // Local mode (transaction result)
				if (_state == States.BM)
				{
					handlePerformedGuiCommand();
					logLocalMode(aMsg);
					sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true));
					if (_waitForTerminalReady)
					{
						changeState(States.TM); 
					}
					else
					{
						changeState(States.LM);
						if(_isItuHandShakeDone== false)
						{
							sendDeviceAttributesToITU();
							changeState(States.WAIT_SRR);
						}
					}
					sendAndLog(LOG_TRACE, QueueType.BAXI_CTRL_MSG_REC, aMsg); // must be transferred to [BAXI] (app?)
				}
				else if (_state == States.LM || _state == States.TM)
				{
					handlePerformedGuiCommand();
					sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true));
					sendAndLog(LOG_TRACE, QueueType.BAXI_CTRL_MSG_REC, aMsg);  // must be transferred to [BAXI] (app?)
				}
				else
				{
					sM_ApplicationLevelCollision(aMsg);
				}
			break;
			
			// Returns from the wait state to its mode and finishes the pending command. The frame
			// is forwarded unless it acknowledges forwarded host data. In other states frame 91 is
			// dropped.
			case 91: // Standard response
				if (_state == States.WAIT_SR_BM)
				{
					changeState(States.BM);
					handlePerformedGuiCommand();
					if (_suppressStandardResponseOnHostMsg)
						_suppressStandardResponseOnHostMsg = false;
					else
						sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, aMsg);
				}
				else if (_state == States.WAIT_SR_LM)
				{
					changeState(States.LM);
					handlePerformedGuiCommand();
					if (_suppressStandardResponseOnHostMsg)
						_suppressStandardResponseOnHostMsg = false;
					else
						sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, aMsg);
				}
				else if (_state == States.WAIT_SR_TM)
				{
					changeState(States.TM);
					handlePerformedGuiCommand();
					if (_suppressStandardResponseOnHostMsg)
						_suppressStandardResponseOnHostMsg = false;
					else
						sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, aMsg);
				}
				// Reset in every state, so each frame 91 gives host data a fresh count of 10
				// retries.
				_hostResendCounter = 0;
			break;
			
			case 98:
				// Raised in any state.
				sM_HandleError(EnCommand.OBSOLETE_TERMINAL_VERSION);
			break;
			
			case 99: // SRR confirmation
			{
				// Set before the state check, so a confirmation that collided still counts as a
				// completed handshake.
				_isItuHandShakeDone = true;
				if (_state == States.WAIT_SRR)
				{
					sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, aMsg);  // must be transferred to [BAXI] (app?)
					handlePerformedGuiCommand();
					// The terminal ID and ITU serial number go to the TamperingProtect built for
					// this handshake.
					_tamperingProtect.superviseTID(aMsg.getTLDEntryAsString(TLD_TAG_TERMINAL_ID), aMsg.getTLDEntryAsString(TLD_TAG_ITU_SERIAL_NO));
					logSRR_TLD(aMsg);
					changeState(States.BM);
				}
				else
				{
					sM_ApplicationLevelCollision(aMsg);
				}
			}
			break;
			
			
			
			default:
			{
				sM_HandleError(EnCommand.UNKNOWN_TERMINAL_FRAME);
			}
		}
		
		
	}
	
	/**
	 * Send-data frames are taken in BM, LM, TM and WAIT_FOR_CLIENT; in any other state they go to
	 * collision handling.
	 */
	private void sM_HandleTerminalSendDataFrame(DFS13SendDataMessage aMsg)
	{
		//Send data is only handled in bank mode, local mode, terminal mode and while waiting for the client.
		
		if (_state == States.BM || _state == States.LM || _state == States.TM || _state == States.WAIT_FOR_CLIENT)
		{
			switch (aMsg.getSendDataCode())
			{
				// Data for the application is acknowledged and forwarded. A TLD terminal status in
				// BM or TM is also checked for a terminal reboot. checkDARepost then runs in each
				// case, even after a reboot error.
				case TLD_TERM_STAT_FROM_ITU_TO_ECR:	
				case JSON_RESPONSE_FROM_ITU_TO_ECR:
				case TLD_RESPONSE_FROM_ITU_TO_ECR:
				case TOPUP_DATA_FROM_ITU_TO_ECR:	
				case ENCR_CARD_NUM:					
				case ENCR_CARD_NUM_AND_ISSUER_ID:	
				case REC_DATA_AMOUNTS:				
				case REPORTS_DATA_HEADER:			
				case TURNOVER_DATA_AMOUNTS:			
				case X_REPORT_DATA_AMOUNTS:			
				case Z_REPORT_DATA_AMOUNTS:			
				case INFO_FIELD: 						{	
															if (_state == States.BM || _state == States.LM || _state == States.TM || _state == States.WAIT_FOR_CLIENT)
															{
																sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true));
																sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, aMsg); // must be transferred to [BAXI] (app?
															}
															if(aMsg.getSendDataCode() == DFS13SendDataMessage.SendDataCode.TLD_TERM_STAT_FROM_ITU_TO_ECR) {
																if(_state == States.BM || _state == States.TM) {
																	if(TLDParser.isTerminalReboot(aMsg)) {
																		// In BM this reports an error, an unknown result and
																		// terminal ready, then moves to LM; in TM it only
																		// sends terminal ready and moves to LM.
																		sM_HandleError(EnCommand.TERMINAL_REBOOT_DETECTED);
																	}
																}
															}
															checkDARepost();
														}
														break;
				// The frame is acknowledged before its payload is checked. If no host buffer can
				// be built, UNKNOWN_TERMINAL_FRAME is raised. A first host message from LM starts
				// a host session (TM) with its shorter disconnect timeout.
				case DATA_FROM_ITU_TO_HOST:			{	
														DataReceived someHostData = new DataReceived(Message.Type.DATA);
														someHostData.setdata(aMsg.createDataFromITUToHostSendBuffer());
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true));
														if (someHostData.getdata() != null)
														{
															sendAndLog(LOG_DEBUG, QueueType.HOST, someHostData);
															if (_state == States.LM)
															{
																changeState(States.TM);
															}
														}
														else
														{
															sM_HandleError(EnCommand.UNKNOWN_TERMINAL_FRAME); //Sender data frame is not compliant with specification.
														}
													}
													break;
													
				// Asks the host link to disconnect. TM ends here only when no terminal ready is
				// expected; otherwise TM lasts until TERMINAL_READY or its timeout.
				case HOST_DISCONNECT:				{
														ControlCommand aControlCommand = new ControlCommand(EnCommand.HOST_DISCONNECT_REQ, UsrMsgType.UNKNOWN);
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true));
														sendAndLog(LOG_DEBUG, QueueType.HOST, aControlCommand);
														if(_state == States.TM && _waitForTerminalReady == false)
															changeState(States.LM);
													}
													break;
				// In TM this ends the host session: LM first (reloading _waitForTerminalReady),
				// then acknowledge and notify, then the handshake if still pending. In LM or BM it
				// only acknowledges and notifies.
				case TERMINAL_READY:				{
				
														if (_state == States.TM)
														{
															changeState(States.LM); 
															ControlCommand someControlCommand = new ControlCommand(EnCommand.TERMINAL_READY, UsrMsgType.TERMINAL_READY);
															sendAndLog(LOG_DEBUG, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true));
															sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, someControlCommand);  // must be transferred to [BAXI] (app?)
															if(_isItuHandShakeDone== false)
															{
																sendDeviceAttributesToITU();
																changeState(States.WAIT_SRR);
															}
														}
														else if (_state == States.LM || _state == States.BM)
														{
															ControlCommand someControlCommand = new ControlCommand(EnCommand.TERMINAL_READY, UsrMsgType.TERMINAL_READY);
															sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13ResponseMessage(true)); 
															sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, someControlCommand);  // must be transferred to [BAXI] (app?)
														}
														else
														{
															sM_ApplicationLevelCollision(aMsg);
														}
													}
													break;
													
				// Unknown send-data codes are only logged; no response frame is sent.
				default:							{
														// UNKNOWN SendData CMD Received
														String aString = "Unkown Senddata " + aMsg.getSendDataCode() +" received";
														_fileAccess.writeToLog(LOG_ERR, aString);
												}
			}		
		}
		else
		{
			sM_ApplicationLevelCollision(aMsg);
		}
	}
	
	/**
	 * Starts the handshake again when it was never confirmed or when a WAIT_SR_LM collision asked
	 * for it; the collision flag is used up here.
	 */
	private void checkDARepost() 
	{
		if(_isItuHandShakeDone==false || afterCollisionRepostDAAfterSR)
		{
			afterCollisionRepostDAAfterSR = false;
			sendDeviceAttributesToITU();
			changeState(States.WAIT_SRR);
		}
	}
	
	/**
	 * GUICMD_CLOSE resets everything, including the handshake flag, and sends no response.
	 * GUICMD_INTERNAL_RESEND runs the stored command again, discards the status and sends no
	 * response. Any other command is refused while one is still pending; otherwise it passes the
	 * lock check and is acted on.
	 */
	private void handleGuiCommand(GuiCommand aGuiCommand)
	{
		_fileAccess.writeToLog(LOG_TRACE, "HandleGuiCommand()      :: <"+aGuiCommand.getName()+">");
		if(aGuiCommand.getCmd() == GuiCommand.enCommand.GUICMD_CLOSE)
		{
			GuiCommandResp.Status status = GuiCommandResp.Status.REJECT;
			changeState(States.CLOSED);
			_currentGuiCommand = null;
			_resendCounter = 0;
			_hostResendCounter = 0;
			_isItuHandShakeDone = false;
		}
		else if(aGuiCommand.getCmd() == GuiCommand.enCommand.GUICMD_INTERNAL_RESEND)
		{
			//Handle internally resends.
			if (_currentGuiCommand != null)
				sM_ActOnGuiCommand(_currentGuiCommand);
		}
		else
		{
			// Only one command may be outstanding; the application is told it is busy.
			if(_currentGuiCommand != null)
			{
				GuiCommandResp.Status s = GuiCommandResp.Status.REJECT_BUSY_WITH_REQ;
				sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL, new GuiCommandResp(s));
			}else
			{ 
				GuiCommandResp.Status s;
				// A locked TID supervision file refuses everything except the open commands and
				// shows the locked text.
				if(TidSupervision.isTIDSupervisionFileLocked(_fileAccess,applicationContext) == true 
						&& aGuiCommand.getCmd() != GuiCommand.enCommand.GUICMD_OPEN_REQUEST
						&& aGuiCommand.getCmd() != GuiCommand.enCommand.GUICMD_OPEN)
				{
					 s = GuiCommandResp.Status.REJECT;
					 reportBaxiLocked();
				}
				else
				{
					s = sM_ActOnGuiCommand(aGuiCommand);
					// Open commands are never stored, since they are not answered by a standard
					// response that would clear them.
					if (s == GuiCommandResp.Status.ACCEPT && aGuiCommand.getCmd() != GuiCommand.enCommand.GUICMD_OPEN_REQUEST &&aGuiCommand.getCmd() != GuiCommand.enCommand.GUICMD_OPEN)
					{
						_currentGuiCommand = aGuiCommand; //For resending if needed.
					}
				}
				// Injected admin cancels come from InjectAbort, not the application, so no
				// response is sent for them.
				if(aGuiCommand.getCmd() != GuiCommand.enCommand.GUICMD_INJECTED_ADMIN_CANCEL)
				{
					if (s != null)
						sendAndLog(LOG_DEBUG, QueueType.BAXI_CTRL, new GuiCommandResp(s));
				}
			}
		}
		
	}

	/**
	 * Starts with a refusal based on the state: busy with a request, busy with admin, or plain
	 * REJECT. Each case may change it to REJECT_CLOSED in CLOSED, or to ACCEPT when the state
	 * allows, sending CONNECT and the request and entering a wait state. Example:
	 * GUICMD_TRANSACTION gives REJECT_BUSY_WITH_ADM in TM, REJECT_CLOSED in CLOSED, and ACCEPT
	 * with WAIT_SR_BM in LM.
	 */
	private GuiCommandResp.Status sM_ActOnGuiCommand(GuiCommand aGuiCommand)
	{
		GuiCommandResp.Status resp;
		if (_state == States.WAIT_SR_BM || _state == States.WAIT_SR_LM) {
			resp = GuiCommandResp.Status.REJECT_BUSY_WITH_REQ;
		} else if (_state == States.TM || _state == States.WAIT_SR_TM) {
			resp = GuiCommandResp.Status.REJECT_BUSY_WITH_ADM;
		} else {
			resp = GuiCommandResp.Status.REJECT;
		}
		
		switch (aGuiCommand.getCmd()){
			case GUICMD_OPEN_REQUEST:	
											{
												
												// Only reports whether opening is possible; nothing
												// changes state.
												if (_state == States.CLOSED)
													return GuiCommandResp.Status.ACCEPT;
											}
											break;
			case GUICMD_OPEN:						{
														if (_state == States.CLOSED)
														{
															resp = GuiCommandResp.Status.ACCEPT;
															// The WAIT_FOR_CLIENT timeout that follows sends
															// device attributes if no client connects first.
															changeState(States.WAIT_FOR_CLIENT);
															return resp;
														}
												}
												break;
			case GUICMD_INJECTED_ADMIN_CANCEL:
			case GUICMD_BIB_ADMINISTRATION:
			case GUICMD_ADMINISTRATION:	
											{
												if (_state == States.CLOSED)
												{
													resp = GuiCommandResp.Status.REJECT_CLOSED;
												}

												//In bank mode only these two admin codes are accepted.
												if (_state == States.LM || (_state == States.BM && (aGuiCommand.getAdminCode() == 12594 || aGuiCommand.getAdminCode() == 12603)))
												{
													resp = GuiCommandResp.Status.ACCEPT;
													// Each outgoing request is sent after a CONNECT link
													// control on the same queue.
													sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13LinkLayerControlMessage(DFS13LinkLayerControlMessage.LinkControl.CONNECT));
													if(aGuiCommand.getCmd() == GuiCommand.enCommand.GUICMD_BIB_ADMINISTRATION)
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13BibAdministration(aGuiCommand));
													else
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13AdministrationMessage(aGuiCommand));
													changeState(States.WAIT_SR_BM);
												}
											}
											break;
			case GUICMD_BIB_TRANSACTION:		{
													if (_state == States.CLOSED)
													{
														resp = GuiCommandResp.Status.REJECT_CLOSED;
													}
													if (_state == States.LM)
													{
														resp = GuiCommandResp.Status.ACCEPT;
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13LinkLayerControlMessage(DFS13LinkLayerControlMessage.LinkControl.CONNECT));
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13BibTransaction(aGuiCommand));
														changeState(States.WAIT_SR_BM);
													}
												}
												break; 
			case GUICMD_TRANSACTION: 			{
													if (_state == States.CLOSED)
													{
														resp = GuiCommandResp.Status.REJECT_CLOSED;
													}
													if (_state == States.LM || _state == States.BM)
													{
														resp = GuiCommandResp.Status.ACCEPT;
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13LinkLayerControlMessage(DFS13LinkLayerControlMessage.LinkControl.CONNECT));
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13TransferAmountMessage(aGuiCommand));
														changeState(States.WAIT_SR_BM);
													}
												}
												break; 
			case GUICMD_TRANSFER_CARDDATA: 		{
													if (_state == States.CLOSED)
													{
														resp = GuiCommandResp.Status.REJECT_CLOSED;
													}
													// Card data is accepted only in BM.
													if (_state == States.BM) 
													{
														resp = GuiCommandResp.Status.ACCEPT;
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13LinkLayerControlMessage(DFS13LinkLayerControlMessage.LinkControl.CONNECT));
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13TransferCardDataMessage(aGuiCommand));
														changeState(States.WAIT_SR_BM);
													}
												}
												break; 
			case GUICMD_SENDDATA: 				{
													if (_state == States.CLOSED)
													{
														resp = GuiCommandResp.Status.REJECT_CLOSED;
													}
													if (_state == States.LM || _state == States.BM)
													{ 
														DFS13SendDataMessage sendDataMessage = new DFS13SendDataMessage(aGuiCommand);
														resp = GuiCommandResp.Status.ACCEPT;
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, new DFS13LinkLayerControlMessage(DFS13LinkLayerControlMessage.LinkControl.CONNECT));
														sendAndLog(LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendDataMessage);
														// From LM, requests the terminal answers in bank
														// mode (encrypted card number requests, bank-mode
														// TLD or JSON requests) wait in WAIT_SR_BM. Others
														// wait in WAIT_SR_LM so their standard response
														// returns to LM.
														if(_state == States.LM)
														{
															if(sendDataMessage.getSendDataCode() == SendDataCode.REQ_ENCR_CARD_NUM 
																	|| sendDataMessage.getSendDataCode() == SendDataCode.REQ_ENCR_CARD_NUM_AND_ISSUER_ID 
																	|| TLDParser.isBankModeSendDataTLDRequest(aGuiCommand) 
																	|| JsonParser.isBankModeSendDataJsonRequest(aGuiCommand)) {
																changeState(States.WAIT_SR_BM);
															}else {
																changeState(States.WAIT_SR_LM);
															}
														}
														else
															changeState(States.WAIT_SR_BM);
													}
												}
												break; 
			// Never reached from handleGuiCommand, which handles this command itself; it leaves
			// the state-based refusal.
			case GUICMD_INTERNAL_RESEND: 				break; // Handle resend in HandleGUICommand.

			default:  NetsError.getInstance().fatal("PerformGUICommand, invalid guiCommand value.");
		}
		
		return resp; //Falls back to the state-based rejection.
	}

	/**
	 * In BM or TM, host data is wrapped in a send-data frame for the terminal and its standard
	 * response is awaited. In the WAIT_SR_* states it is requeued as a collision. In CLOSED or LM
	 * it is dropped.
	 */
	private void sM_HandleHostResponse(DataReceived dataReceived) {
		_fileAccess.writeToLog(LOG_TRACE, "SM_HandleHostResponse() :: <Data>");
		switch (_state)
		{
			case WAIT_SR_BM: //After CONNECT
			case WAIT_SR_TM:
				hostMessageCollision(dataReceived);
				break;
				
			case BM:
			case TM:
				// The frame 91 answering this forward is consumed in sM_HandleTerminalFrame, not
				// passed to the application.
				_suppressStandardResponseOnHostMsg = true;
				if(_state == States.TM)
					changeState(States.WAIT_SR_TM);
				else
					changeState(States.WAIT_SR_BM);
				_receiveSendDataFrame = DFS13SendDataMessage.createFromHostToITUSendDataFrame(dataReceived.getdata(), dataReceived.getdata().length);
				int len = _receiveSendDataFrame.length;
				DFS13SendDataMessage sendDataMsg = new DFS13SendDataMessage(_receiveSendDataFrame,len);

				sendAndLog( LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendDataMsg);
				break;
				
			case CLOSED:
			case LM:
				break;
				/* Host data arriving in CLOSED or LM state is ignored. */
					
			default: 
				NetsError.getInstance().fatal("Host response in state " + getStateName(_state));
			
		}	
	}
	

	/**
	 * Each message is fully handled before the next receive, so all state is touched only by this
	 * thread. The timeout is read again on every pass, so a changeState takes effect on the next
	 * wait. Once running is false the loop ends after the current message and a CloseMessage goes
	 * to the application.
	 */
	public void loop()
	{
		running = true;
		while (running)
		{
			Message aMsg = _msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).receive("Loop()                  ::", dfs13ControllerTimeout);	
			
			switch (aMsg.getMsgType())
	        {
	        	case GUI_COMMAND: 		handleGuiCommand((GuiCommand)aMsg);										break;
	        	case DATA: 				sM_HandleHostResponse((DataReceived)aMsg);								break;
	        	case DFS_13_FRAME: 		sM_HandleTerminalFrame((DFS13Message)aMsg);								break;
	        	case TIMEOUT: 			sM_HandleTimeout();														break;
	        	case CONTROL_COMMAND: 	sM_HandleControlCommand((ControlCommand)aMsg);							break;
				case LOG_COMMAND: 		_fileAccess.writeToLog(LOG_TRACE, "" +aMsg.getLogText());				break;
	        	case GUI_COMMAND_RESP: 	BaxiDebug.Print("GUICommandResp on wrong queue in DFS13Controller");		break;
	        	default: 				NetsError.getInstance().fatal("Loop()             :: < <unknown message>");
			}
			
		}
		sendAndLog(LOG_TRACE, QueueType.BAXI_CTRL_MSG_REC, new CloseMessage());
	}
	
	@Override
	public void run() {
		loop();
	}
	

	/**
	 * Only takes effect after the current receive returns and its message has been handled.
	 */
	public void stopThread() {
		running = false;
	}
}
