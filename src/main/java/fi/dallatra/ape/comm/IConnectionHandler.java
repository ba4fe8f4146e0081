package fi.dallatra.ape.comm;

/**
 * Called on both success and failure. Read reason and detail only when ok is false.
 */
public interface IConnectionHandler {
	/**
	 * @param ok true when connected and authenticated
	 * @param reason error code (ApeCommException message) when not ok
	 * @param detail server's detail text, e.g. the FAIL reason
	 */
	void connectionEvent(boolean ok, String reason, String detail);
}
