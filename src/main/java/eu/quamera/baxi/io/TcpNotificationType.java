/*
 * Connection events passed up and queued as controller commands.
 */
package eu.quamera.baxi.io;

public enum TcpNotificationType {
	SOCKET_CLIENT_CONNECTED, 
	SOCKET_CLIENT_DISCONNECTED;
}
