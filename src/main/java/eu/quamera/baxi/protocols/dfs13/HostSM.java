/*
 * Thread that relays data between the controller and a host over one socket. It blocks on the HOST
 * queue, sends each DATA message to the host, and passes the reply or an error command to the
 * DFS_13_CONTROLLER queue. startHostSM must run before any DATA or disconnect message, because it
 * creates the socket and sets the timeout used for sending and polling. Failures are reported as
 * HOST_SEND_FAIL, HOST_CONNECT_FAILED or HOST_NO_RESPONSE control commands.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.io.SocketIO;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

public class HostSM extends Thread {

	public final static int MAX_SIZE_HOST_RECEIVE_BUF = 2048;
	public static final int APPLICATION_TIMEOUT = 1 * 60000;

	private SocketIO _clientSocketIO;

	private byte[] _receivebuffer;
	private int _recTimeoutInMilliSeconds;

	private NetsMessageQueueMap _msgQueueMap = null;
	
	/**
	 * Checked only after a message has been received, so setting it takes effect on the next queue
	 * message.
	 */
	public boolean _exitThread;

	public HostSM(NetsMessageQueueMap msgQueueMap) {
		_receivebuffer = new byte[MAX_SIZE_HOST_RECEIVE_BUF];
		_msgQueueMap = msgQueueMap;
		_exitThread = false;
	}

	public void startHostSM(int port, String ip, int timeoutInMilliSeconds) {
		_recTimeoutInMilliSeconds = timeoutInMilliSeconds;
		_clientSocketIO = new SocketIO(port, ip);
	}

	public void stopHostSM() {
		if(_clientSocketIO != null)
			_clientSocketIO.socketClose();
	}

	private void reportToController(ControlCommand.EnCommand errCmd){
		ControlCommand ctrlCmd = new ControlCommand(errCmd, Message.UsrMsgType.ERROR);
		_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("HostSM.ReportToController", ctrlCmd);
	}

	private boolean handleSendToHostRequest(DataReceived msg) {
		// The socket is connected lazily, on the first send or after it drops.
		boolean connectionOk = _clientSocketIO.isConnected();
		if (!connectionOk) {
			connectionOk = _clientSocketIO.connect();

			
		}
		
		boolean sendOK = false;
		if (connectionOk) {
			int nbrDataSent = _clientSocketIO.send(msg.getdata(), _recTimeoutInMilliSeconds);
			if (nbrDataSent == msg.getdata().length) {
				sendOK = true;
			} else {
				reportToController(ControlCommand.EnCommand.HOST_SEND_FAIL);
			}
			
		} else {
			reportToController(ControlCommand.EnCommand.HOST_CONNECT_FAILED);
		}
			

		if (!sendOK) { 
			
			// On failure the result of a reconnect attempt is returned
			sendOK = _clientSocketIO.connect();

			
		}

		return sendOK;
	}

	private void receiveHostResponse() {
		
		// Reads into the shared buffer of at most 2048 bytes, then copies exactly the received
		// count into a new array so the buffer can be reused.
		int nbrOfDataRec = _clientSocketIO.pollReceive(_receivebuffer, _receivebuffer.length,
				_recTimeoutInMilliSeconds);

		if (nbrOfDataRec > 0) {		
			DataReceived msgHostResponse = new DataReceived(Message.Type.DATA);		
			msgHostResponse.setdata(new byte[nbrOfDataRec]);
			System.arraycopy(_receivebuffer, 0, msgHostResponse.getdata(), 0, nbrOfDataRec);
			_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("HostSM.ReceiveHostResponse", msgHostResponse);
		} else {
			// A zero or negative count is reported as HOST_NO_RESPONSE.
			reportToController(ControlCommand.EnCommand.HOST_NO_RESPONSE);
			}
	}

	private  boolean running = false;
	
	public void stopThread()
	{
		// running is tested only at the top of the loop, after receive returns, so the loop ends
		// after the next message.
		running = false;
	}
	
	public void doMainHostSMLoop() {

				running = true;
				while(running)
				{
			
					
					Message msg = _msgQueueMap.getMessageQueueHandler(QueueType.HOST).receive("HostSM.DoMainHostSMLoop", 0);

					if(_exitThread)
						break;
					switch (msg.getMsgType()) {
					case CLOSE:
						// CLOSE only closes the socket, and the loop keeps serving messages.
						stopHostSM();
						
						continue;
					case DATA:
						// The result is also true when a failed send is followed by a successful
						// reconnect, and then a reply is polled for as well.
						if (handleSendToHostRequest((DataReceived) msg)) {
							receiveHostResponse();
						}
						break;
						
					case CONTROL_COMMAND: 
						if(((ControlCommand) msg).getctrlCmd() == ControlCommand.EnCommand.HOST_DISCONNECT_REQ){
							_clientSocketIO.socketClose();
						}
						break;
						
					default:
						// Unknown message types are logged and the loop continues.
						NetsError.getInstance().fatal("DoMainHostSMLoop unknown message.");
						break;
					}
				}
	}

	@Override
	public void run(){
		doMainHostSMLoop();
	}
}
