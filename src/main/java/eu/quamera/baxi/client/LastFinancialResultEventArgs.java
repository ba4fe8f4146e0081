package eu.quamera.baxi.client;

/**
 * Result of the last financial transaction, as the terminal reports it on request.
 */
public class LastFinancialResultEventArgs extends TransactionEventArgs {
	private static final long serialVersionUID = 1L;

	/**
	 * Only its type tells it from LocalModeEventArgs; both share TransactionEventArgs.
	 */
	public LastFinancialResultEventArgs(Object source) {
		super(source);
	}
}
