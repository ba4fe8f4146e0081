package eu.quamera.baxi.client;

/**
 * Arguments of BaxiCtrl.transferCardData: track type and track data (1..100 characters).
 */
public class TransferCardDataArgs {
	private int trackType;
	/**
	 * 1..100 characters per the class comment; the setter does not check the length.
	 */
	private String trackData;

	public int getTrackType() {
		return trackType;
	}

	public void setTrackType(int trackType) {
		this.trackType = trackType;
	}

	public String getTrackData() {
		return trackData;
	}

	public void setTrackData(String trackData) {
		this.trackData = trackData;
	}
}
