package eu.quamera.baxi.client;

/**
 * Arguments of BaxiCtrl.sendTLD: type ("REQ" or "CMD") and the TLD field.
 */
public class SendTldArgs {
	private String tldType;
	private byte[] tldField;

	public String getTldType() {
		return tldType;
	}

	/**
	 * Only "REQ" or "CMD" are meant; the setter itself accepts any string.
	 */
	public void setTldType(String tldType) {
		this.tldType = tldType;
	}

	public byte[] getTldField() {
		return tldField;
	}

	public void setTldField(byte[] tldField) {
		this.tldField = tldField;
	}
}
