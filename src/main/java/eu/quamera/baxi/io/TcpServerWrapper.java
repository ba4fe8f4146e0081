package eu.quamera.baxi.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * This class sets up the socket listener thread and communicates up, and out
 * on its given port. If a socket connects it creates a new thread running
 * TcpServerSocketListener which is reading the socket.
 */
public class TcpServerWrapper {

    /**
     * Holds the single connected client. It is replaced as a whole on each accepted connection and
     * set to null by socketClose.
     */
    private class StateObject 
    {
		public Socket workSocket = null;
		public boolean connected = false;
		public DataOutputStream out = null;
		public Thread clientThread = null;
	}

	/**
	 * Accept waits up to 59500 ms, and a timeout simply loops. Once a client connects, the timeout
	 * is set to 0.
	 */
	private final int TIMEOUT_SOCKET = 59500;
	private static final int MESSAGE_LENGTH_SIZE = 2;
	/**
	 * A frame is a 2-byte big-endian length followed by up to 3067 bytes, so at most 3069 bytes.
	 */
	private static final int MAXIMUM_MESSAGE_SIZE = 3067; 


	private TcpServerIOListener serverListener;
	/**
	 * Static, so the listening socket and client state are shared by every instance.
	 */
	private static volatile ServerSocket serverSocket;
	private static volatile StateObject state;
	private boolean connecting = false;
	
	private Thread listenerThread = null;
	
	/**
	 * Binds the port immediately. open() rebinds only if this socket is null or closed.
	 */
	public TcpServerWrapper(int port, TcpServerIOListener servBlueToothListener) {
		serverListener = servBlueToothListener;
		
		try {
			serverSocket = new ServerSocket(port);
			serverSocket.setSoTimeout(TIMEOUT_SOCKET);
		} catch (UnknownHostException e) {
			sendErrorToLinkLayer(TcpErrorReason.SocketListenError, "Could not listen to the socketlistener ip host");
		} catch (IOException e) {
			sendErrorToLinkLayer(TcpErrorReason.SocketListenError, "IOError when setting up the socketlistener ip address: " + e.getMessage());
		}

	}

	/**
	 * This is the socket listener thread which waits for connecting clients. It
	 * only allows connections from one client. It is started in this->open
	 */
	private void listen() {
		try {

			while (serverSocket != null) 
			{
				try {
			        makeNewConnection(serverSocket.accept());
				} catch (SocketTimeoutException e) {
					// No client yet, keep waiting
				}
			}
			// Reached only when serverSocket becomes null, and sent to the same logging path as
			// ServerSocket.close(), which also makes accept throw SocketException.
			throw new SocketException();

		} catch (SocketException e) 
		{
			sendLogToLinkLayer("Closing listening thread");
		} 
		catch (IOException e) 
		{
			sendErrorToLinkLayer(TcpErrorReason.Receive, "Listening to new connections failed with message: " + e.getMessage());

			socketClose();
		}
		catch (InterruptedException e) 
		{
			sendLogToLinkLayer("Listening thread interrupted");
		} 
		finally 
		{
			if (state != null && state.connected) 
			{
				socketClose();
			}
			try {
				if (serverSocket != null && !serverSocket.isClosed()) 
				{
					serverSocket.close();
				}
			} 
			catch (IOException e) 
			{
				sendErrorToLinkLayer(TcpErrorReason.Close, "Could not close ServerSocket due to:" + e.getMessage());
			}
		}
	}
	
	/**
	 * Sends an error to the linklayer. Every error except a message length
	 * error is also notified as a client disconnection.
	 * @param errorReason
	 * @param message
	 */
	public synchronized void sendErrorToLinkLayer(TcpErrorReason errorReason, String message)
	{
		// Every other reason is also reported as a disconnect. The listener drops repeated
		// notifications.
		if (errorReason != TcpErrorReason.MessageLength) 
		{
			serverListener.sendNotificationToLinkLayer(TcpNotificationType.SOCKET_CLIENT_DISCONNECTED);
		}

		serverListener.sendErrorToLinkLayer(errorReason, message);
	}
	
	/**
	 * Sends messages to the linklayer.
	 * To avoid concurrency issue between server socket listener and this socket listener
	 * @param data
	 */
	public synchronized void sendToLinkLayer(byte[] data)
	{
		
		serverListener.sendToLinkLayer(data);
		
	}
	
	/**
	 * Sends log messages to the linklayer.
	 * To avoid concurrency issue between server socket listener and this socket listener
	 * @param message
	 */
	public synchronized void sendLogToLinkLayer(String message) 
	{	
		serverListener.sendLog(message);	
	}
	
	/**
	 * Will handle creation of separate thread and connection
	 * @param workSocket
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void makeNewConnection(Socket workSocket) throws IOException, InterruptedException
	{
		// If socket already connected
		synchronized (this) {
			// Only one client at a time. A connection from the same address replaces the old
			// reader thread, and any other address is closed at once. The join waits at most 1 s
			// and proceeds even if the old thread is still running.
			if (state != null && state.connected) 
			{
				InetAddress address1 = state.workSocket.getInetAddress();
				InetAddress address2 = workSocket.getInetAddress();
				
				// If connecting to same client allow and kill old connection
				if (address1.toString().equals(address2.toString())) 
				{
					// Stop the previous thread
					state.clientThread.interrupt();
					state.clientThread.join(1000);
					
					state.clientThread = null;
				}
				// If connecting to different client than allowed, deny
				else
				{
					if (workSocket != null) 
					{
						workSocket.close();
					}
					return;
				}
			}
		}
		
        // Set connected
        
        
    	synchronized (this) {
    		state = new StateObject();
			
	    	state.workSocket = workSocket;
			state.connected = true;
			state.out =  new DataOutputStream(workSocket.getOutputStream());
			state.out.flush();
			
			// Start thread that reads the socket
			state.clientThread = new Thread(new TcpServerSocketListener(
					state.workSocket, this));
			state.clientThread.start();
			
			// From here connect() reports state.connected instead of the pending flag.
			connecting = false;
        	
			// Not waiting for new connections when connected
	        serverSocket.setSoTimeout(0);
	    }			
        // Sent outside the lock so queue handling does not hold the monitor.
        serverListener.sendNotificationToLinkLayer(TcpNotificationType.SOCKET_CLIENT_CONNECTED);
	}

	/**
	 * To tell if the tcp/ip still is connected
	 * 
	 * @return true if socket is connected, else false
	 */
	public boolean connect() 
	{		
		// Reports status only, it does not dial. This is true once a client is connected, or after
		// open() while waiting for a client.
		if (state != null) 
		{
			return state.connected;
		} else
		{
			return connecting;
		}
	}

	/** 
	 * To disconnect
	 * 
	 * @return true if disconnected, else false
	 */
	public boolean disconnect() 
	{
		socketClose();
		return true;
	}
	
	/**
	 * Tells whether a client socket is open.
	 * 
	 * 
	 * @return return true if the client socket is open
	 */
	public boolean isOpen() 
	{
		return state != null && state.workSocket != null && !state.workSocket.isClosed();	
	}
	
	/**
	 * Package-private so the reader thread can call it. A second call finds state null and does
	 * nothing. The disconnect is reported only when a client socket was present.
	 */
	synchronized void socketClose() 
	{
		try 
		{
			if (state != null) 
			{
				
				state.connected = false;
				
				if (state.out != null) 
				{
					
					state.out.close();
					state.out = null;
				}
				
				if(state.workSocket != null)
				{
					if (!state.workSocket.isClosed()) 
					{
						state.workSocket.close();
					}
					serverListener.sendNotificationToLinkLayer(TcpNotificationType.SOCKET_CLIENT_DISCONNECTED);
					state.workSocket = null;
				}
				
				state = null;
				
			}
		} catch (IOException e) 
		{
			sendErrorToLinkLayer(TcpErrorReason.Close, "Not able to close the ip socket since: "+ e.getMessage());
		}
	}

	/**
	 * To open the socket listener by starting the listening thread.
	 * 
	 * @return true
	 */
	public boolean open(int port, int timeout, String host) 
	{
		// Starts at most one accept thread. The port is used only when the listening socket has to
		// be rebound.
		if( listenerThread == null || !listenerThread.isAlive())
		{
			if (serverSocket == null || serverSocket.isClosed())
			{
				try {
					serverSocket = new ServerSocket(port);
					serverSocket.setSoTimeout(TIMEOUT_SOCKET);
				} catch (IOException e) {
					sendErrorToLinkLayer(TcpErrorReason.SocketListenError, "IOError when setting up the socketlistener ip address: " + e.getMessage());
				}
			}
			listenerThread = new Thread(new Accepter());
			listenerThread.start();
		}
		connecting = true;
		return true;
	}

	/**
	 * To stop the client listener and close the socket listener
	 * 
	 * @param forceClose
	 * @return true
	 */
	public boolean close(boolean forceClose) 
	{
		// Order matters. First stop the reader, then close the server socket so a blocked accept
		// throws, then interrupt and join the accept thread.
		if( listenerThread != null )
		{
			try
			{
				if(state != null && state.clientThread != null)
				{
					state.clientThread.interrupt();
					state.clientThread.join();
				}
				
				if(serverSocket != null)
				{
					if(!serverSocket.isClosed())
					{
						serverSocket.close();
					}
				}
	
				listenerThread.interrupt();
				listenerThread.join();	
					
			} 
			catch (InterruptedException e) 
			{
				sendErrorToLinkLayer(TcpErrorReason.Close, "Closing of listening thread interrupted");
			} 
			catch (IOException e) 
			{
				sendErrorToLinkLayer(TcpErrorReason.Close, "Closing of listening went bad due to: " + e.getMessage());
			}
			listenerThread = null;
		}
		return true;
	}
	
	
	public void dispose() {

	}

	/**
	 * To send a message up an already connected socket.
	 * 
	 * @param message
	 *            The message to send up to the socket
	 * @param length
	 *            The length of the message
	 * @return true if sent succesifully, otherwise false
	 */
	public boolean sendMessage(byte[] message, int length)
	{
		// The limit is checked on message.length, but the header and copy use length, so length
		// must not exceed message.length. Example: length 300 gives header bytes 0x01 0x2C.
		if(message.length > MAXIMUM_MESSAGE_SIZE)
		{
			sendErrorToLinkLayer(TcpErrorReason.MessageLength, "The JSON message's length is: " + length + " and it exceeds the maximum message length.");
			return false;
		}
		
		byte[] newMessage = new byte[MAXIMUM_MESSAGE_SIZE + MESSAGE_LENGTH_SIZE];
		
		// The length is sent first as a two byte big endian header.
		int pos = 0;
        newMessage[pos++] = (byte) (length >> 8);
        newMessage[pos++] = (byte) (length & 0xFF);
		
		System.arraycopy(message, 0, newMessage, MESSAGE_LENGTH_SIZE, length);
		
		// Without a connected client, the method returns false and reports no error.
		if ((state != null) && (state.out != null) && state.connected)
		{
			try 
			{
				state.out.write(newMessage, 0, (length + MESSAGE_LENGTH_SIZE));
				state.out.flush();
				return true;
			} 
			catch (IOException e) 
			{
				sendErrorToLinkLayer(TcpErrorReason.Send, "IOError when sending a message with message: " + e.getMessage());
				// A failed write drops the client, which also reports the disconnect.
				socketClose();
				return false;
			}
		}
		return false;
	}


	private class Accepter implements Runnable
	{
			@Override
			public void run() 
			{
				listen();
			}
	}

}
