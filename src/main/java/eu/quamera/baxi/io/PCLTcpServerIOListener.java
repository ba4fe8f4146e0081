/*
 * Callback contract the TCP server layer uses to report errors, received message bodies, client
 * connect or disconnect events, and log text.
 */
package eu.quamera.baxi.io;

public interface PCLTcpServerIOListener {
    
    public void sendErrorToLinkLayer(PCLTcpErrorReason errorReason, String message);
    
    public void sendToLinkLayer(byte[] data);
    
    public void sendNotificationToLinkLayer(PCLTcpNotificationType notification);
    
    public void sendLog(String logMessage);
}
