/*
 * Adapts TcpServerWrapper to the TerminalIO interface and turns its callbacks into queued link
 * layer messages. Calls from the terminal side are delegated to the wrapper, returning false when
 * there is none. Received bodies go to the DFS_13_LOW_LEVEL queue as DATA messages. Connect and
 * disconnect events go to the DFS_13_CONTROLLER queue. Errors are logged, and some are also queued
 * as link layer error messages.
 */
package eu.quamera.baxi.io;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.protocols.dfs13.ControlCommand;
import eu.quamera.baxi.protocols.dfs13.DFS13LinkLayerErrorMessage;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

public class TcpServerWrapperIO extends TerminalIO implements TcpServerIOListener
{

	private FileAccess fileAccess;
	private NetsMessageQueueMap msgQMap; // The map of queue objects


	private TcpServerWrapper tcpWrapper;
	
	/**
	 * Last connection state announced to the controller queue, so a repeated notification of the
	 * same state is dropped. For example, a failed read sends DISCONNECTED along with its error
	 * and again from socketClose, but only the first is queued.
	 */
	private boolean connectionStatus = false;

	public TcpServerWrapperIO(NetsMessageQueueMap msgQMap, int port, FileAccess fileAccess) 
	{
		this.msgQMap = msgQMap;
		 this.fileAccess = fileAccess;
		// The wrapper binds the port here and reports bind failures back through this object, so
		// msgQMap and fileAccess must already be set.
		tcpWrapper = new TcpServerWrapper(port, this);
	}
	
	@Override
	public void dispose() {
		if (tcpWrapper != null)
		{
			tcpWrapper.dispose();
		}
	}
	
	@Override
	public boolean connect() 
	{
		if (tcpWrapper != null) 
		{
			return tcpWrapper.connect();
		}
		return false;
	}


	@Override
	public boolean disconnect() 
	{
		if (tcpWrapper != null) 
		{
			return tcpWrapper.disconnect();
		}
		return false;
	}
	
	@Override
	public boolean open(int port, int timeout, String host) 
	{
		if (tcpWrapper != null) {
			return tcpWrapper.open(port, timeout, host);
		}
		return false;
	}
	@Override
	public boolean close(boolean force) 
	{
		if (tcpWrapper != null) {
			return tcpWrapper.close(force);
		}
		return false;
	}
	
	@Override
	public boolean isOpen() 
	{
		return tcpWrapper.isOpen();
	}
	
	
	@Override
	public boolean sendMessage(byte[] message, int length) 
	{
		if (tcpWrapper != null) 
		{
			// The wrapper adds a two byte big endian length header and refuses messages longer
			// than 3067 bytes with a MessageLength error.
			return tcpWrapper.sendMessage(message, length);
		}
		return false;
	}
	
	@Override
	public void sendErrorToLinkLayer(TcpErrorReason errorReason, String message) 
	{
		DFS13LinkLayerErrorMessage error = null;
		
		// Only Init and MessageLength become queued link layer errors; Close is also printed to
		// debug output, and the rest are only logged.
		switch (errorReason) {
		case Init:
			error = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.INIT);
			break;
		case Close:
			BaxiDebug.Print(message);
			break;
		case MessageLength:
			error = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.MESSAGE_LENGTH);
			break;
		case Receive:
		case Send:
		case SocketListenError:
		case Timeout:
			break;
		default :
			NetsError.getInstance().fatal("TcpServerIO: Could not send error to link layer. Error unknown.");	
		}

		// Every handled reason is logged at error level, whether or not it is also queued.
		fileAccess.writeToLog(enTraceLevel.LOG_ERR, message);

		// Send message class
		if (error != null) 
		{
			(msgQMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL)).send("TerminalIO (TcpServerIO).sendErrorToLinkLayer", error);
		}
	}

	@Override
	public void sendNotificationToLinkLayer(TcpNotificationType notificationType) 
	{
		ControlCommand control;
		switch (notificationType) 
		{
		case SOCKET_CLIENT_CONNECTED:
			if (!connectionStatus) 
			{
				control = new ControlCommand(ControlCommand.EnCommand.SOCKET_CLIENT_CONNECTED, Message.UsrMsgType.SOCKET_CLIENT_CONNECTED);
				(msgQMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER))
						.send("TerminalIO(TcpServerIO).ListenForClients", control);
				connectionStatus = true;
			}
			break;
		case SOCKET_CLIENT_DISCONNECTED:
			if (connectionStatus)
			{
				control = new ControlCommand(ControlCommand.EnCommand.SOCKET_CLIENT_DISCONNECTED, Message.UsrMsgType.SOCKET_CLIENT_DISCONNECTED);
				(msgQMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER))
						.send("TerminalIO(TcpServerIO).ListenForClients", control);
				connectionStatus = false;
			}
			break;
		default :
			NetsError.getInstance().fatal("TcpServerIO: Could not send Notification to link layer. Notification unknown.");	
			break;
		}
	}

	/**
	 * Called from the client reading thread through the wrapper's synchronized method, once per
	 * complete message body.
	 */
	@Override
	public void sendToLinkLayer(byte[] data) 
	{
		// A message class is created
		DataReceived dr = new DataReceived(Message.Type.DATA);
		// The data is put into the message class
		dr.setdata(data);
		// The message class is put into the linklayer's qeueue
		(msgQMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL))
				.send("TerminalIO (TcpServerIO).sendToLinkLayer", dr);
	}

	@Override
	public void sendLog(String message) 
	{

		(fileAccess).writeToLog(enTraceLevel.LOG_ALWAYS, message);
	}
}
