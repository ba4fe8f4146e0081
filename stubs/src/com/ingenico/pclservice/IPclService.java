// Stand-in for Ingenico's PCL library (com.ingenico.pclservice), which can't be had here: only
// the member eu.quamera.baxi calls.
package com.ingenico.pclservice;

/**
 * The PCL service as its binder hands it out.
 */
public interface IPclService {

	/**
	 * Bridges the companion terminal to a TCP listener on 127.0.0.1:port.
	 *
	 * @return 0 when the bridge was started
	 */
	int addDynamicBridge(int port, int mode);
}
