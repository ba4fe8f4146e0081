package eu.quamera.baxi.pcl;

/**
 * Bluetooth address of the PCL reader; empty, as nothing chooses one.
 */
public class PCLReader {
	/**
	 * Constant, so getDeviceAddress returns the same value on every call.
	 */
	private static final String deviceAddress = "";

	public static String getDeviceAddress() {
		return deviceAddress;
	}
}
