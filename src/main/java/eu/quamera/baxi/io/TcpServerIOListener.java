package eu.quamera.baxi.io;

/**
 * The Wrapperlisteners for the TcpServerIO class to have a link to the
 * linklayer and the outside world.
 */
public interface TcpServerIOListener 
{

	/**
	 * This sends the errorreason to the linklayer so that it can treat errors.
	 * 
	 * @param errorReason
	 *            The reason of the error
	 * @param message
	 *            A string explaining the error
	 */
	public abstract void sendErrorToLinkLayer(TcpErrorReason errorReason, String message);

	/**
	 * Sends a log message up to the linklayer.
	 * 
	 * @param message
	 *            A string explaining the log
	 */
	public abstract void sendLog(String message);

	/**
	 * Sends a notification up to the link layer.
	 */
	public abstract void sendNotificationToLinkLayer(TcpNotificationType notificationType);

	/**
	 * Sends a message up to the link layer.
	 * 
	 * @param data
	 *            A byte array to be sent up to the link layer.
	 */
	public abstract void sendToLinkLayer(byte[] data);

}
