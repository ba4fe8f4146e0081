package eu.quamera.baxi.client;

/**
 * Result of the transaction just finished (local mode frame).
 */
public class LocalModeEventArgs extends TransactionEventArgs {
	private static final long serialVersionUID = 1L;

	/**
	 * Shares the TransactionEventArgs fields; OnLocalMode or OnLastFinancialResult tells them
	 * apart.
	 */
	public LocalModeEventArgs(Object source) {
		super(source);
	}
}
