package eu.quamera.baxi.client;

/**
 * Argument of BaxiCtrl.sendJson: one JSON object as text.
 */
public class SendJsonArgs {
	private String jsonData;

	public String getJsonData() {
		return jsonData;
	}

	/**
	 * One JSON object per call; the text is not parsed here.
	 */
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
}
