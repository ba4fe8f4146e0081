package eu.quamera.baxi.threadIO;

/**
 * Thrown by the Message accessors a message class does not provide.
 */
public class NotImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so Message accessors can throw it without declaring it.
	 */
	public NotImplementedException() {
		super();
	}

	public NotImplementedException(String message) {
		super(message);
	}
}
