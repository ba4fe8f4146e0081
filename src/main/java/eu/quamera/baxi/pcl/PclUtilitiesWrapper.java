/*
 * Keeps one process-wide PclUtilities object from the Ingenico PCL library and offers reader
 * activation and paired-reader queries on top of it. createPclUtilitiesInstance must run first.
 * Until then every query returns false or an empty list without touching the library.
 */
package eu.quamera.baxi.pcl;

import android.content.Context;

import com.ingenico.pclutilities.PclUtilities;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PclUtilitiesWrapper {
    public static final String BT_ADDRESS_TEXT_FILE_NAME = "pairing_addr.txt";
    /**
     * Shared by all the static methods and set at most once, so a later call with another context
     * keeps the first context's package name.
     */
    private static com.ingenico.pclutilities.PclUtilities pclUtilities;

    /**
     * Create a pclUtilities object for use in the app.
     * @param context The app context
     */
    public static void createPclUtilitiesInstance(Context context) {
        if (pclUtilities == null) {
            pclUtilities = new com.ingenico.pclutilities.PclUtilities(context,
                    context.getPackageName(), BT_ADDRESS_TEXT_FILE_NAME);
        }
    }

    public static boolean activateReader() {
        // A return code of 0 from ActivateCompanion counts as success. Any other code, or having
        // no instance yet, gives false.
        return pclUtilities != null && pclUtilities.ActivateCompanion(PCLReader.getDeviceAddress()) == 0;
    }

    public static List<PCLDevice> getPairedReaders() {
        List<PCLDevice> pairedDeviceList = new LinkedList<>();
        if (pclUtilities != null) {
            Set<com.ingenico.pclutilities.PclUtilities.BluetoothCompanion> companionSet = pclUtilities.GetPairedCompanions();

            if (companionSet != null) {
                for (com.ingenico.pclutilities.PclUtilities.BluetoothCompanion pairedCompanion: companionSet) {
                    // Each companion becomes one PCLDevice that carries its Bluetooth device and
                    // its activation flag, in the set's iteration order.
                    PCLDevice companionDevice = new PCLDevice(pairedCompanion.getBluetoothDevice(),
                            pairedCompanion.isActivated());
                    pairedDeviceList.add(companionDevice);
                }
            }
        }

        return pairedDeviceList;
    }

    /**
     * Check if any BT PCL device is active.
     * @return true if an active device can be found, otherwise false
     */
    public static boolean existActivatedPCLDevice() {
        if (pclUtilities == null) {
            return false;
        }
        Set<com.ingenico.pclutilities.PclUtilities.BluetoothCompanion> companionSet = pclUtilities.GetPairedCompanions();

        if (companionSet != null) {
            for (com.ingenico.pclutilities.PclUtilities.BluetoothCompanion companion : companionSet) {
                if (companion.isActivated()) {
                    return true;
                }
            }
        }
        return false;
    }
}
