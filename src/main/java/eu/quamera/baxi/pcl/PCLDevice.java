package eu.quamera.baxi.pcl;

import android.bluetooth.BluetoothDevice;

/**
 * A paired PCL companion (reader) and whether it is the activated one.
 */
public class PCLDevice {
	private final BluetoothDevice bluetoothDevice;
	/**
	 * Fixed at construction; a change of activation needs a new PCLDevice.
	 */
	private final boolean activated;

	public PCLDevice(BluetoothDevice bluetoothDevice, boolean activated) {
		this.bluetoothDevice = bluetoothDevice;
		this.activated = activated;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public boolean isActivated() {
		return activated;
	}
}
