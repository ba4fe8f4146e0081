package eu.quamera.baxi.io;

/**
 * Reasons a socket failure is reported with; each value is passed to the listener's
 * sendErrorToLinkLayer together with a text message.
 */
public enum PCLTcpErrorReason {
    /**
     * Could not initialize the socket  
     */
    Init, 
    
    /**
     * Socket timeout occured
     */
    Timeout, 
    
    /**
     * Could not read from socket or socket closed.
     */
    Receive,
    
    /**
     * Message exceeds maximum length.
     */
    MessageLength, 
    
    /**
     * Socket listener could not be set up.
     */
    SocketListenError,
    
    /**
     * Could not close the socket correctly.
     */
    Close, 
    
    /**
     * Could not write to OutputStream.
     */
    Send 
}
