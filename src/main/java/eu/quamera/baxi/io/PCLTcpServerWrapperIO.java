/*
 * Adapts PCLTcpServerWrapper to the TerminalIO contract by passing each TerminalIO call to the
 * wrapper built in the constructor. The wrapper calls back through PCLTcpServerIOListener, and
 * those callbacks become messages on the shared queue map. Received bodies and some errors go to
 * the DFS_13_LOW_LEVEL queue, while connect and disconnect commands go to DFS_13_CONTROLLER.
 * connectionStatus keeps the controller seeing strictly alternating connect and disconnect
 * commands. Every error and log line is also written through fileAccess.
 */
package eu.quamera.baxi.io;

import android.content.Context;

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

public class PCLTcpServerWrapperIO extends TerminalIO implements PCLTcpServerIOListener {
        
    // Internal state and control objects
    private boolean connectionStatus = false;
    
    // Reference to the log writer
    private FileAccess fileAccess;    

    /**
     * Looked up per send by queue type; shared with the rest of the program.
     */
    private NetsMessageQueueMap msgQMap;    
    /**
     * Set once in the constructor; the null checks in the delegating methods return false only if
     * construction failed.
     */
    private PCLTcpServerWrapper pclTcpWrapper;
    
    public PCLTcpServerWrapperIO(NetsMessageQueueMap msgQ, int terminalPort, FileAccess fileAccess, Context context) {
        
        this.msgQMap = msgQ;        
        this.fileAccess = fileAccess;                              
        
        pclTcpWrapper = new PCLTcpServerWrapper(terminalPort, this, context);
    }
    
    @Override
    public void dispose() {

        if(pclTcpWrapper != null) {
            
            pclTcpWrapper.dispose();
        }
    }
    
    @Override
    public boolean connect() {
        
        if(pclTcpWrapper != null) {

            // True while a client is connected; with no client it returns whether open has been
            // called and no client has been accepted yet.
            return pclTcpWrapper.connect();
        }
        
        return false;
    }
    
    @Override
    public boolean disconnect() {
        
        if(pclTcpWrapper != null) {

            // Closes only the current client; the server socket keeps accepting.
            return pclTcpWrapper.disconnect();
        }
        
        return false;
    }    
    
    @Override
    public boolean open(int baudRate, int comPort, String source) {
        
        if(pclTcpWrapper != null) {

            // The wrapper ignores these three arguments. It starts the accept thread and starts
            // and binds the PCL service.
            return pclTcpWrapper.open(baudRate, comPort, source);
        }
        
        return false;
    }
    
    @Override
    public boolean isOpen() {
        // True while a client socket is open, otherwise whether the bound PCL service is running.
        return this.pclTcpWrapper.isOpen();
    }
    
    @Override
    public boolean close(boolean force) {
        
        if(pclTcpWrapper != null) {

            // Joins the client and accept threads, closes the server socket, and unbinds and stops
            // the PCL service. This happens only if open started an accept thread.
            return pclTcpWrapper.close(force);
        }
        
        return false;
    }
    
    @Override
    public boolean sendMessage(byte[] message, int messageLength) {
        
        if(pclTcpWrapper != null) {

            // Returns false for messages over 3067 bytes, when no client is connected, or when the
            // write fails.
            return pclTcpWrapper.sendMessage(message, messageLength);
        }
        
        return false;
    }
    
    /**
     * Used by the server to report a reason for error.
     * @param reason
     * The reason for failure. 
     * @param reasonDescription 
     * Additional information about the failure.
     */
    @Override
    public void sendErrorToLinkLayer(PCLTcpErrorReason reason, String reasonDescription) {
        
        DFS13LinkLayerErrorMessage msgErr = null;
        
        // Only Init, Timeout and MessageLength build a queued error. Receive, SocketListenError
        // and Send are only logged, and Close is also printed.
        switch(reason) {
            
            case Init:
                
                msgErr = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.INIT);            
                break;
                
            case Timeout:
                                
                msgErr = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.TIMEOUT);
                break;
                
            case MessageLength:
                
                msgErr = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.MESSAGE_LENGTH);
                break;
                
            case Receive:
                break;
                
            case SocketListenError:
                break;
                
            case Send:
                break;
                
            case Close:
                
                BaxiDebug.Print(reasonDescription);
                break;
                
            default:
                
                NetsError.getInstance().fatal("TcpServerIO: Could not send error to link layer. Error unknown.");
                break;
        }
        
        // Runs for every reason; calls made through the wrapper never pass a null description
        // because it replaces null with an empty string.
        fileAccess.writeToLog(enTraceLevel.LOG_ERR, reasonDescription);
        
        if(msgErr != null) {
            
            // Queued on the same low-level queue that receives data from sendToLinkLayer.
            msgQMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL).send("TerminalIO (TcpServerIO).sendErrorToLinkLayer", msgErr);
        }
    }
    
    /**
     * Notify the link layer that a client has connected or disconnected.
     * @param notyficationType
     * The notyfication type.
     */
    @Override
    public void sendNotificationToLinkLayer(PCLTcpNotificationType notyficationType) {
        
        // Send control command to link layer
        ControlCommand msg;

        switch(notyficationType) {
            
            case SOCKET_CLIENT_CONNECTED:
                
                // A second connect with no disconnect in between is dropped, for example when the
                // same address reconnects and replaces the client.
                if(!connectionStatus) {

                    msg = new ControlCommand(ControlCommand.EnCommand.SOCKET_CLIENT_CONNECTED,
                                             Message.UsrMsgType.SOCKET_CLIENT_CONNECTED);

                    msgQMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("TerminalIO(TcpServerIO).ListenForClients", msg);

                    connectionStatus = true;
                }
                
                break;
                
            case SOCKET_CLIENT_DISCONNECTED:
                
                // A disconnect is forwarded only after a forwarded connect; repeated socketClose
                // calls send nothing more.
                if(connectionStatus) {

                    msg = new ControlCommand(ControlCommand.EnCommand.SOCKET_CLIENT_DISCONNECTED,
                                             Message.UsrMsgType.SOCKET_CLIENT_DISCONNECTED);

                    msgQMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("TerminalIO(TcpServerIO).ListenForClients", msg);

                    connectionStatus = false;
                }
                
                break;
                
            default:                
                NetsError.getInstance().fatal("TcpServerIO: Could not send Notification to link layer. Notification unknown.");
                break;
        }                
    }
    
    /**
     * Pass received message from server to the link layer.
     * @param buffer
     * The buffer that contains the JSON message.
     */
    @Override
    public void sendToLinkLayer(byte[] buffer) {
       
         // Send the data to the message queue           
        DataReceived outMsg = new DataReceived(Message.Type.DATA);        
        // The array is passed as read, with the two length bytes already removed by the socket
        // listener.
        outMsg.setdata(buffer);            

        msgQMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL).send("TerminalIO (TcpServerIO).sendToLinkLayer", outMsg);
    }

    @Override
    public void sendLog(String logMessage) {
        // Logged at LOG_ALWAYS, unlike errors, which use LOG_ERR.
        fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS, logMessage);
    }    
}
