package fi.dallatra.ape.comm;

/**
 * Comm failure; the message is a code such as "apecomm_notconnected" or "apecomm_auth".
 */
public class ApeCommException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * getMessage returns this code, which IConnectionHandler receives as the reason.
	 */
	public ApeCommException(String code) {
		super(code);
	}
}
