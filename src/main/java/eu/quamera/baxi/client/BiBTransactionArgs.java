package eu.quamera.baxi.client;

/**
 * Arguments of BaxiCtrl.biBTransaction: amount and the transaction data, whose first character
 * selects the layout (see DFS13BibTransaction).
 */
public class BiBTransactionArgs {
	/**
	 * A plain int, so an amount above Integer.MAX_VALUE cannot be expressed.
	 */
	private int amount;
	private String transactionData;

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getTransactionData() {
		return transactionData;
	}

	public void setTransactionData(String transactionData) {
		this.transactionData = transactionData;
	}
}
