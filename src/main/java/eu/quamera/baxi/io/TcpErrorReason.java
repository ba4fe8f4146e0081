/*
 * Error causes reported upward; every reason except MessageLength also signals disconnect.
 */
package eu.quamera.baxi.io;

public enum TcpErrorReason {
	Init, Timeout, Receive, MessageLength, SocketListenError, Close, Send;
}
