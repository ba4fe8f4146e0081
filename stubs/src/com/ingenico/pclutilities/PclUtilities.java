// Stand-in for Ingenico's PCL library (com.ingenico.pclutilities), which can't be had here: only
// the members eu.quamera.baxi calls. Companions are the Bluetooth devices bonded to this device;
// the activated one's address is kept in the pairing file in the app's files dir.
package com.ingenico.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class PclUtilities {
	private final File pairingFile;

	public static class BluetoothCompanion {
		private final BluetoothDevice device;
		private final boolean activated;

		BluetoothCompanion(BluetoothDevice device, boolean activated) {
			this.device = device;
			this.activated = activated;
		}

		public BluetoothDevice getBluetoothDevice() {
			return device;
		}

		public boolean isActivated() {
			return activated;
		}
	}

	public PclUtilities(Context context, String packageName, String pairingFileName) {
		pairingFile = new File(context.getFilesDir(), pairingFileName);
	}

	/**
	 * Makes the bonded device with this address the activated companion.
	 *
	 * @return 0 on success, -1 when no bonded device has the address or the file can't be written
	 */
	public int ActivateCompanion(String address) {
		for (BluetoothDevice device : bondedDevices()) {
			if (device.getAddress().equalsIgnoreCase(address)) {
				try {
					Files.write(pairingFile.toPath(), device.getAddress().getBytes(StandardCharsets.US_ASCII));
					return 0;
				} catch (IOException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	public Set<BluetoothCompanion> GetPairedCompanions() {
		String activated = activatedAddress();
		Set<BluetoothCompanion> companions = new HashSet<BluetoothCompanion>();
		for (BluetoothDevice device : bondedDevices()) {
			companions.add(new BluetoothCompanion(device, device.getAddress().equalsIgnoreCase(activated)));
		}
		return companions;
	}

	private String activatedAddress() {
		try {
			return new String(Files.readAllBytes(pairingFile.toPath()), StandardCharsets.US_ASCII).trim();
		} catch (IOException e) {
			return "";
		}
	}

	private static Set<BluetoothDevice> bondedDevices() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null && adapter.getBondedDevices() != null) {
				return adapter.getBondedDevices();
			}
		} catch (SecurityException e) {
			// no Bluetooth permission: no companions
		}
		return new HashSet<BluetoothDevice>();
	}
}
