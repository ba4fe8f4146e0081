package eu.quamera.baxi.io;

/**
 * Connection to the terminal as the link layer sees it; TcpServerWrapperIO ("ip") and
 * PCLTcpServerWrapperIO ("ingenico") implement it.
 */
public abstract class TerminalIO {

	public abstract void dispose();

	public abstract boolean connect();

	public abstract boolean disconnect();

	public abstract boolean open(int port, int timeout, String host);

	public abstract boolean close(boolean force);

	public abstract boolean isOpen();

	/**
	 * length is the number of bytes of message to send, so a larger buffer may be passed.
	 */
	public abstract boolean sendMessage(byte[] message, int length);
}
