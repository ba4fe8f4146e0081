package eu.quamera.baxi.io;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ingenico.pclservice.IPclService;
import com.ingenico.pclservice.PclService;

import eu.quamera.baxi.pcl.PCLReader;
import eu.quamera.baxi.pcl.PclUtilitiesWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class PCLTcpServerWrapper implements ServiceConnection {// Internal state and control objects
    private class StateObject { 
        // Client socket
        public Socket workSocket = null;

        // Socket connection status
        public boolean connected = false; 

        // Output buffer
        public DataOutputStream out = null;  
        
        public Thread clientThread = null;
    }
    
    /**
     * Largest payload that sendMessage accepts; frames on the wire are this plus the two length
     * bytes.
     */
    private static final int MAXIMUM_MESSAGE_SIZE = 3067;
    private static final int MESSAGE_LENGTH_SIZE = 2;
    
    public PCLTcpServerWrapper(int sockAddress, PCLTcpServerIOListener sListener, Context context) {
        
        this.serverListener = sListener;
        this.listenerPort = sockAddress;
        this.applicationContext = context;

        try 
        { 
            InetAddress ia = InetAddress.getByName("127.0.0.1");
            // Backlog of 5 and bound to loopback only, so only processes on the same device can
            // connect.
            serverSocket = new ServerSocket(sockAddress, 5, ia);  
            // TIMEOUT_SOCKET is an instance field declared further down; Java sets it before the
            // constructor body runs, so the value here is 59500 ms.
            serverSocket.setSoTimeout(TIMEOUT_SOCKET);            
        }
        catch(UnknownHostException ex) {  
            
            sendErrorToLinkLayer(PCLTcpErrorReason.SocketListenError, "Could not listen to the socketlistener ip host");
        } 
        catch(IOException ie) {
            sendErrorToLinkLayer(PCLTcpErrorReason.SocketListenError, "IOError when setting up the socketlistener ip address: " + ie.getMessage());
        }
    }

    private boolean connecting = false;
    private Thread listenerThread = null;
    
    // Max timeout on socket receive
    private final int TIMEOUT_SOCKET = 59500;    
    
    // Member-reference to the parent instance (TerminalIO instance)
    private PCLTcpServerIOListener serverListener;    
    /**
     * Static, so every wrapper instance shares the same server socket and client state; a second
     * instance overwrites the first one's.
     */
    private static volatile ServerSocket serverSocket;
    
    private static volatile StateObject state;
    private int listenerPort;

    private Context applicationContext;
    

    /**
     * Accepts incoming client connections until the thread is interrupted or the
     * server socket fails, then closes the client socket and the server socket.
     */
    private void listen () {
        
        // Ends on accept timeout, socket closure, I/O error or interrupt; close() stops it by
        // closing serverSocket, which makes accept throw SocketException.
        boolean looping = true;
        
        try {
            while(looping) {
                
                try {   
                                    
                    if(serverSocket != null) {
                        
                        // Hang the server socket listener waiting for a connection
                        makeNewConnection(serverSocket.accept());                    
                    }
                    else {
                        
                        // Reuses the SocketException path so a missing server socket ends the loop
                        // as a normal close.
                        throw new SocketException();
                    }
                    
                    if(Thread.interrupted()) {
                     
                        looping = false;
                    }
                }
                catch(SocketTimeoutException ste) {
                    
                    // Timeout while still waiting for the first client after open(); the PCL
                    // service is torn down so a later open starts it again.
                    if(connecting) {
                        
                        socketClose();
                        releasePCLService();
                        stopPCLService();

                        sendLogToLinkLayer("Cleaning state after sockettimeout");                                    
                    }
                    
                    sendLogToLinkLayer("Sockettimeout on listening thread");
                    looping = false;                
                }
                catch(SocketException se) {

                    sendLogToLinkLayer("Closing listening thread");
                    looping = false;
                }
                catch (IOException ex) {
                    
                    sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Listening to new connections failed with message: " + ex.getMessage()); 
                    looping = false;
                    socketClose();
                }
                catch(InterruptedException ex) {
                    
                    sendLogToLinkLayer("Listening thread interrupted");
                    looping = false;
                }
            }
        }
        finally {
            
            if(state != null && state.connected) {
                socketClose(); // Make sure to close down the client socket if it is still alive.
            }
            
            try {
                
                if((serverSocket != null) && !serverSocket.isClosed()) {
                    serverSocket.close();
                }                      
            } 
            catch (IOException ex) {
                
                sendErrorToLinkLayer(PCLTcpErrorReason.Close, "Could not close ServerSocket due to:" + ex.getMessage());
            }  
        }
    }
    
    public synchronized void sendErrorToLinkLayer(PCLTcpErrorReason errorReason, String errorMessage) {
     
        if(errorMessage == null) {

            errorMessage="";                
        }

        serverListener.sendErrorToLinkLayer(errorReason, errorMessage);
    }
    
    public synchronized void sendToLinkLayer(byte[] msgBuffer) {
       
        serverListener.sendToLinkLayer(msgBuffer);
    }
    
    public synchronized void sendLogToLinkLayer(String message) {
       
        serverListener.sendLog(message);
    }
    
    /**
     * Accepts a new client only if no client is connected or it comes from the same address as the
     * current one. For the same address the old reader thread is interrupted and waited on for up
     * to 1 s before it is replaced.
     */
    private void makeNewConnection(Socket socket) throws IOException, InterruptedException { 

        synchronized(this) {
            // 1) Verify that we do not already handle this IP-address
            if(state != null && state.connected) { // If state is connected

                InetAddress currentIpAddress = state.workSocket.getInetAddress();
                InetAddress newIPAddress = socket.getInetAddress();                

                // Addresses are compared by their string forms, so the same host always matches
                // here.
                if(!currentIpAddress.toString().equals(newIPAddress.toString())) {

                    // We are not handling connection for this ip address
                    // Close down the socket
                    if(socket != null) {
                        socket.close();
                    }

                    return;
                }
                else {

                    if(state.clientThread != null) {
                        state.clientThread.interrupt();
                        state.clientThread.join(1000);
                        state.clientThread = null;
                    }
                }
            }
        }
        
        
        synchronized(this) {
            // New client is responding
            state = new StateObject();
            state.workSocket = socket;
            state.connected = true;

            state.out =  new DataOutputStream(socket.getOutputStream());
            state.out.flush();

            // Add a new listener for that client
            state.clientThread = new Thread(new PCLTcpServerSocketListener(socket, this));
            state.clientThread.start();

            connecting = false;

            // After the first client, accept waits without a timeout, so the listener no longer
            // stops after 59.5 s idle.
            serverSocket.setSoTimeout(0);                       
        }
        // At this point, we must trigger the event that a new connection is evolving
        serverListener.sendNotificationToLinkLayer(PCLTcpNotificationType.SOCKET_CLIENT_CONNECTED);
    }    
    
    /**
     * Reports the connected flag once a client exists, otherwise whether open() is still waiting
     * for one.
     */
    public boolean connect() {
        
        if(state != null) {
        
            return state.connected;
        }
        
        return connecting;
    }
    
    public synchronized boolean disconnect() {
        
        socketClose();
        
        return true;
    }        

    public boolean isOpen() {
        
        if(state != null && (state.workSocket != null) && (!state.workSocket.isClosed())) {
            return true;
        }
        
        return isMyServiceRunning();
    }
    
    /**
     * Closes the current client and clears state; a disconnect notification is sent when a client
     * socket was set. It is safe to call when state is already null.
     */
    synchronized void socketClose() {
        
        try {
            if(state != null){ 
                
                state.connected = false;                
                
                if(state.out != null) {
                    
                    state.out.close();
                    state.out = null;
                }
                
                if(state.workSocket != null) {

                    if (!state.workSocket.isClosed()) {

                        state.workSocket.close();
                    }
                    serverListener.sendNotificationToLinkLayer(PCLTcpNotificationType.SOCKET_CLIENT_DISCONNECTED);

                    state.workSocket = null;
                }
                
                // Clearing state makes later sendMessage calls return false until a new client
                // connects.
                state = null;
            }            
        } 
        catch (IOException ex) {
            sendErrorToLinkLayer(PCLTcpErrorReason.Close, "Not able to close the ip socket since: " + ex.getMessage());
        }        
    }    
    
    /**
     * Starts the accept thread and the PCL service. The arguments are not used. A second call
     * without close() while the accept thread is still running would start the same Thread object
     * again and throw IllegalThreadStateException.
     */
    public boolean open(int baudRate, int waitingTime, String deviceAddress) {
        
        // Start a new thread for the listening if not already started.        
        
        if(serverSocket == null || serverSocket.isClosed()) {
            try {
                serverSocket = new ServerSocket(listenerPort, 5, InetAddress.getByName("127.0.0.1"));
                serverSocket.setSoTimeout(TIMEOUT_SOCKET);
            }
            catch(IOException ie) {
                sendErrorToLinkLayer(PCLTcpErrorReason.SocketListenError, "IOError when setting up the socketlistener ip address: " + ie.getMessage());
            }
        }
        
        if(listenerThread == null || listenerThread.getState() == Thread.State.TERMINATED) {
            // Setup a thread and use the listener runable method when started
            listenerThread = new Thread(new Accepter());
        }
        
        // Start the client listening
        listenerThread.start();
        
        if (!PCLReader.getDeviceAddress().isEmpty()) {
            
            PclUtilitiesWrapper.activateReader();
        }
        
        // Set before the service starts so an accept timeout before the first client triggers the
        // service cleanup in listen().
        connecting = true;
        
        startPCLService();
        initPCLService();
        
        return true;
    }
    
    /**
     * Stops the server socket listener and disconnect the client in case the client
     * is still connected to the socket. The stopping of the server listening is done
     * by sending an interrupt (abort) message to the listener thread.
     * 
     * @param force
     * Boolean parameter that is not used 
     * 
     * @return
     * Always true.
     */
    public boolean close(boolean force) {

        if(listenerThread != null) {
            
            try {
                if (state != null && state.clientThread != null) {

                    state.clientThread.interrupt();
                    // Waits with no time limit for the reader thread; it ends only once its
                    // blocking read returns or fails.
                    state.clientThread.join();
                }
                
                if ((serverSocket != null) && !serverSocket.isClosed()) {
                    
                    // Closing the server socket unblocks accept in the listener thread so the join
                    // below can complete.
                    serverSocket.close();
                }
                
                listenerThread.interrupt();
                listenerThread.join();
            }
            catch (IOException ex) {

                sendErrorToLinkLayer(PCLTcpErrorReason.Close, "Closing of listening went bad due to: " + ex.getMessage());
            }
            catch (InterruptedException ie) {

                sendLogToLinkLayer("socketClose interrupted while waiting for thread join()");
            }

            releasePCLService();
            stopPCLService();
            
            listenerThread = null;
        }
        
        return true;
    }    
    
    /**
     * Sends message with a two-byte big-endian length prefix, for example a length of 300 gives
     * 0x01 0x2C. The size check uses the array length, but messageLength decides how many bytes
     * are copied and sent.
     */
    public boolean sendMessage(byte[] message, int messageLength) {      
      
        if(message.length > MAXIMUM_MESSAGE_SIZE) {
            
            sendErrorToLinkLayer(PCLTcpErrorReason.MessageLength, "The JSON message's length is: " + messageLength + " and it exceeds the maximum message length.");
            return false;
        }

        byte senderMsg[] = new byte[MAXIMUM_MESSAGE_SIZE + MESSAGE_LENGTH_SIZE];

        // Add a 2-byte header to the message
        senderMsg[0] = (byte) (messageLength >> 8);
        senderMsg[1] = (byte) (messageLength & 0xff);                

        // Copy the message content into an array with header
        System.arraycopy(message, 0, senderMsg, 2, messageLength);                
        
        StateObject current = state;
        DataOutputStream out = (current != null) ? current.out : null;
        
        if(out != null && current.connected) {
        
            try {

                // Only messageLength plus 2 bytes go out, not the whole fixed-size buffer.
                out.write(senderMsg, 0, messageLength + 2);                            
                out.flush();

            } 
            catch (IOException ex) {                

                sendErrorToLinkLayer(PCLTcpErrorReason.Send, "IOError when sending a message with message: " + ex.getMessage());
                // A failed write drops the client so later sends fail fast until a new connection
                // is made.
                socketClose();

                return false;
            }
        }
        else {
            
            return false;
        }
        
        return true;
    }

    
    private IPclService mPclService;
    
    /**
     * Implements runnable interface to implement a new thread to
     * wait for incoming connections.
     */
    private class Accepter implements Runnable{

        @Override
        public void run() {
            listen();
        }        
    }
    
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
            
        PclService.LocalBinder mLocalBinder = (PclService.LocalBinder) service;
        mPclService = mLocalBinder.getService();
        
        if (mPclService != null) {
            try {
            
                // Asks the PCL service to bridge the reader to this listener port; a failure is
                // only logged.
                mPclService.addDynamicBridge(listenerPort, 1);
            }
            catch (Exception ex) {
                Log.i("PCLWrapper", "Could not bind the dynamic bridge");
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
		
    	mPclService = null;
    }
    
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        
        if (mPclService == null) {
            return false;
        }
        
        // Compares class names of running services with the bound service object's class; it is
        // only reached while mPclService is set.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (mPclService.getClass().getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        
        return false;
    }
    
    private void startPCLService() {
        
    	// Start pcl service
        Intent mIntent = new Intent(applicationContext, PclService.class);
                
        mIntent.putExtra("PACKAGE_NAME", applicationContext.getPackageName());
        mIntent.putExtra("FILE_NAME", "pairing_addr.txt"); // The file where to store the pairing address
        applicationContext.startService(mIntent);
    }
    
    private void releasePCLService() {
        try {
           
            // Throws IllegalArgumentException when the service was never bound, for example after
            // an earlier release.
            applicationContext.unbindService(this);
            mPclService = null;
        }
        catch (IllegalArgumentException ex) {
            // Was not bound
            sendLogToLinkLayer("Could not unbind PCL service due to: " + ex.getMessage());
        }
    }
    
    private void stopPCLService() {
        try {
           
            Intent pclServiceIntent = new Intent(applicationContext, PclService.class);
            applicationContext.stopService(pclServiceIntent);
        }
        catch (IllegalArgumentException ex) {
            // Was not bound
            sendLogToLinkLayer("Could not unbind PCL service due to: " + ex.getMessage());
        }
    }
    
    private void initPCLService() {      
    		
        // Bind pcl service
        Intent pclServiceIntent = new Intent(applicationContext, PclService.class);
        applicationContext.bindService(pclServiceIntent, this, Context.BIND_AUTO_CREATE);        
    }

    public void dispose() {
        
    }
}
