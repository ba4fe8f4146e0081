package eu.quamera.baxi.pcl;

/**
 * Bluetooth address of the PCL reader chosen by the ECR; empty while none is chosen.
 */
public class PCLReader {
	private static String deviceAddress = "";

	public static String getDeviceAddress() {
		return deviceAddress;
	}

	public static void setDeviceAddress(String address) {
		deviceAddress = (address == null) ? "" : address;
	}
}
