package eu.quamera.baxi.protocols.dfs13;

/**
 * A TLD field received from the terminal with its type ("RESP", "STATUS" or "INFO").
 */
public class TLDDataObject {
	private final byte[] _tldField;
	private final String _type;

	public TLDDataObject(byte[] tldField, String type) {
		_tldField = tldField;
		_type = type;
	}

	/**
	 * Returns the stored array itself; callers share it with this object.
	 */
	public byte[] getTldField() {
		return _tldField;
	}

	public String getTldTypeAsString() {
		return _type;
	}
}
