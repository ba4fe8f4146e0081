/*
 * Wraps a TCP client connection to one host and port, turning I/O failures into log lines and
 * false or 0 returns instead of exceptions. The constructor resolves the address once, and connect
 * must succeed before isConnected, receive, pollReceive or send can use the socket and its
 * streams. The socket's read timeout is shared state: isConnected sets 1 ms, receive sets its
 * length argument and then resets to 0, and pollReceive sets 100 ms and leaves it.
 */
package eu.quamera.baxi.io;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.NetsError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SocketIO {

	
	private Socket _sockClient;
	private InetAddress _ipAddress;
	private int _port;
	
	private DataInputStream socketReader;
	private DataOutputStream socketWriter;
		
	public SocketIO(int port, String ipAddress) 
	{
		// On a name that cannot be resolved, the error is reported through NetsError and the field
		// is left null.
		_ipAddress 	= getIPAddress(ipAddress);
		_port 		= port;
		_sockClient = null;
	}

	private InetAddress getIPAddress(String ipAddress) {
		
		try 
		{
			return InetAddress.getByName(ipAddress);
		} 
		catch (UnknownHostException e) 
		{
			NetsError.getInstance().fatal(
					"Could not parse IP address:" + e.toString());
		}
		return null;
	}
	
	public boolean isConnected()
	{
		if(_sockClient != null)
		{
			if(_sockClient.isConnected() && !_sockClient.isClosed())
			{
				try 
				{
					// A peer that has closed shows as end of stream; a read that times out
					// means the link is up and idle. A byte the host sent unasked is dropped.
					byte[] data = new byte[1];
					// This 1 ms timeout stays in force until receive or pollReceive sets its own.
					_sockClient.setSoTimeout(1);
					if (socketReader.read(data, 0, 1) < 0)
						throw new SocketException("end of stream");
				} 
				catch (SocketTimeoutException e) 
				{
					return true;
				}
				catch (IOException e) 
				{
					BaxiDebug.Print("Disconnected: error code !" + e.toString());
					return false;
				}
				return true;
			}
		}
		return false;
	}

	public boolean connect() 
	{
		// If already connected, close.
		socketClose();
		
        try 
        {
        	// Init socket client
			_sockClient = new Socket(_ipAddress, _port);
			
			// Init Reader and writer
			socketReader =  new DataInputStream(_sockClient.getInputStream());
			socketWriter = new DataOutputStream(_sockClient.getOutputStream());
			return true;
		} 
        catch (IOException e) 
        {
        	BaxiDebug.Print("Socket create failed:" + e.toString());
		}
        return false;
	}
	
	public void socketClose() 
	{
		if (_sockClient != null)
		{
			try 
			{
				_sockClient.close();
				// The field is cleared only when close succeeds; if close throws, the old socket
				// stays referenced.
				_sockClient = null;
			} 
			catch (IOException e) 
			{
				BaxiDebug.Print("Socket close failed:" + e.toString());
			}
		}
	}
	
	public int receive(byte[] buffer, int length ) 
	{
		int rd = 0;
		try 
		{
			if(_sockClient.isConnected())
			{
				// Here length is used as the timeout in milliseconds, and read fills up to
				// buffer.length bytes, returning -1 at end of stream.
				_sockClient.setSoTimeout(length);
				rd = socketReader.read(buffer);
			}
		} 
		catch (SocketTimeoutException e) 
		{
			BaxiDebug.Print("Receive SocketTimeoutException:"+ e.toString());
		} 
		catch (IOException e) 
		{
			BaxiDebug.Print("Receive IOException:"+ e.toString());
		}
		try {
			_sockClient.setSoTimeout(0);
		} catch (IOException e) {
			BaxiDebug.Print("setSoTimeout error:"+ e.toString());
		}
		return rd;
	}   

	private final static int WAIT_ON_SOCKET_RECEIVE_IN_MS = 100;	
	private final static int WAIT_ON_SOCKET_CONNECT_IN_SECONDS = 10;
	
	public int pollReceive(byte[] buffer, int length, int timeoutMs) 
	{
		// Number of polls of WAIT_ON_SOCKET_RECEIVE_IN_MS each
		int timeout = timeoutMs/WAIT_ON_SOCKET_RECEIVE_IN_MS;
		int actualReceived = 0;
		int loop = 0;
		
		try {
			_sockClient.setSoTimeout(WAIT_ON_SOCKET_RECEIVE_IN_MS);
		} catch (SocketException e) {
			BaxiDebug.Print("setSoTimeout error:"+ e.toString());
		}
		
		while(actualReceived == 0 && loop < timeout)
		{
			try 
			{
				// A second read appends the rest of the data after the first chunk, so 4 bytes
				// then 6 bytes return 10. If that second read times out, the count from the first
				// read is kept and the loop ends. A first read that returns -1 also ends the loop,
				// and -1 is returned.
				actualReceived = socketReader.read(buffer, actualReceived, length);
				if (actualReceived > 0) {
					actualReceived += socketReader.read(buffer, actualReceived, length-actualReceived);
				}
			} 
			catch (IOException e) 
			{
				BaxiDebug.Print("socketReader IOException"+ e.toString());
			}
			loop++;
		}
		
		return actualReceived;
	}

	public int send(byte[] buffer, int length) 
	{
		try 
		{
			if(_sockClient.isConnected())
			{
				// The whole buffer is written and its full size returned; the length argument is
				// not used.
				socketWriter.write(buffer);
				return buffer.length;
			}
		} 
		catch (IOException e) 
		{
			BaxiDebug.Print("Send IOException:"+ e.toString());
		} 
		catch (RuntimeException e) 
		{
			BaxiDebug.Print("Send Exception:"+ e.toString());
		}
		return 0;
	}
}
