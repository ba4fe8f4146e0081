package eu.quamera.baxi.io;

/**
 * Notification types that are sent from socket to client.
 */
public enum  PCLTcpNotificationType {
    /**
     * Socket client connected.
     */
    SOCKET_CLIENT_CONNECTED, 
    
    /**
     * Socket client disconnected.
     */
    SOCKET_CLIENT_DISCONNECTED,     
}
