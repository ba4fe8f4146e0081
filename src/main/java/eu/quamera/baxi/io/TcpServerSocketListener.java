package eu.quamera.baxi.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * This class handles listening to the connected client socket. It sends the
 * incoming messages up through the TcpServerWrapper.
 */
public class TcpServerSocketListener implements Runnable 
{

	private Socket clientSocket;
	private TcpServerWrapper serverIO;
	private enum ReadState { readHeader, readBody };

	/**
	 * Signed 16-bit length from the last header. A value above 0 means a body of that many bytes
	 * follows. Zero, and any header from 0x8000 up (negative as a short), is handled as a
	 * heartbeat.
	 */
	private short headerValue;
	
	public TcpServerSocketListener(Socket socket, TcpServerWrapper servBlueTooth) 
	{
		headerValue = 0;
		clientSocket = socket;
		serverIO = servBlueTooth;
	}
    
	/**
	 * This method is run as a separate thread. It listens to the client
	 * socket and reads whole messages. Heart beats are answered through the
	 * TcpServerWrapper, and messages are sent up to the linklayer.
	 */
	public void startListening()
	{
		// If socket is not created
		if(clientSocket == null)
		{
			return;
		}
		    	
    	DataInputStream socketReader = null;
		ReadState state = ReadState.readHeader;  
    	boolean loop = true;
    	
    	try 
        {
			// Get the inputstream from the socket.
			socketReader =  new DataInputStream(clientSocket.getInputStream());
			
			// Not waiting for response
			clientSocket.setSoTimeout(0);
			
			// While running and not closing a socket that is in the middle of reading e.g.
			while(loop)
			{
				if(!clientSocket.isClosed())
				{
					switch(state)
					{
						case readHeader:
							if(readHeader(socketReader))
							{
								// If it is message, read body
								if(headerValue > 0)
								{
									state = ReadState.readBody;
								}
								// If it is a heart beat
								else
								{
									// sendMessage with length 0 sends only the header 0x00 0x00 as
									// the heartbeat answer.
									byte[] heartBeat = new byte[1];
									serverIO.sendMessage(heartBeat, 0);
									state = ReadState.readHeader;
								}
							}
							else
							{
								loop = false;
							}
							break;
						case readBody:
							if(readBody(socketReader))
							{
								state = ReadState.readHeader;
							}
							else
							{
								loop = false;
							}
							break;
						default:
							serverIO.sendErrorToLinkLayer(TcpErrorReason.Receive, "Not reading header or body");
							loop = false;
							break;						
					}				
				}
				else
				{
					// If Socket is closed in the middle of communication
					serverIO.sendErrorToLinkLayer(TcpErrorReason.Send, "Socket Closed in middle of Communication");
					loop = false;
				}
				
				// The interrupt flag is checked, and cleared, only between frames. A thread
				// blocked in read does not see it until data arrives or the socket closes.
				if (Thread.interrupted())
				{
					loop = false;
				}
			}
		}
		catch (IOException e) 
		{
			serverIO.sendErrorToLinkLayer(TcpErrorReason.Receive, "Could not read inputstream from terminal due to: " + e.getMessage());
		}

		// Every exit path closes through the wrapper, which clears its client state and reports
		// the disconnect.
		serverIO.socketClose();
		
		if(socketReader != null)
		{
			try 
			{
				socketReader.close();
			} 
			catch (IOException e) 
			{
				serverIO.sendErrorToLinkLayer(TcpErrorReason.Receive, "Could not close inputstream from terminal due to: " + e.getMessage());
			}
		}
	}
	
	private boolean readHeader(DataInputStream reader)
	{
		short headerMostSignificant;
		short headerLeastSignificant;
		
		try 
    	{
    		// Read most significant part of header
    		headerMostSignificant = (short) reader.read();
    		if(headerMostSignificant == -1)
			{			
				serverIO.sendErrorToLinkLayer(TcpErrorReason.Receive, "Could not read from socket");
				return false;
			}
    		// read returns 0..255, or -1 at end of stream, and the cast keeps -1 so the check
    		// above works. Example: bytes 0x01 0x2C give 0x0100 | 0x2C = 300.
    		headerMostSignificant = (short) (headerMostSignificant << 8);
    		
    		// Read least significant part of header
    		headerLeastSignificant = (short) reader.read();
    		if(headerLeastSignificant == -1)
    		{
    			serverIO.sendErrorToLinkLayer(TcpErrorReason.Receive, "Could not read from socket");
    			return false;
    		}
    		
    		headerValue = (short) (headerMostSignificant | (headerLeastSignificant & 0xFF));
	    	return true;	
        }
		catch(SocketTimeoutException e)
		{
			serverIO.sendErrorToLinkLayer(TcpErrorReason.Timeout, "SocketTimeout in readHeader due to: " + e.getMessage());
		}
        catch (IOException e) 
        {
			serverIO.sendErrorToLinkLayer(TcpErrorReason.Receive, "IOException in readHeader due to:" + e.getMessage());
		}
		return false;
	}
	
	private boolean readBody(DataInputStream socketReader)
	{
		int rd = 0;
		// readFully blocks until exactly headerValue bytes have arrived. If the stream ends first
		// it throws EOFException, which is handled as an IOException.
		byte[] buffer = new byte[(int) headerValue];
		
		try
		{
	        // Read the content of the message
	        socketReader.readFully(buffer);
	        rd = buffer.length;
		}
		catch(SocketTimeoutException e)
		{
			serverIO.sendErrorToLinkLayer(TcpErrorReason.Timeout, "SocketTimeout in readBody due to: " + e.getMessage());
			return false;
		}
        catch (IOException e) 
        {
			serverIO.sendErrorToLinkLayer(TcpErrorReason.Receive, "IOException in readBody due to:" + e.getMessage());
	        return false;
		}
        // After readFully, rd always equals headerValue, which is positive here.
        if(rd > 0)
    	{
        	serverIO.sendToLinkLayer(buffer);
    	}
        return true;
	}
	
	@Override
	public void run() 
	{
		startListening();	
	}
}
