// Stand-in for Ingenico's PCL library (com.ingenico.pclservice), which can't be had here. The
// real service relays a Bluetooth/USB terminal to a loopback TCP port; this one connects the
// stand-in terminal (stubs.terminal.StandInTerminal) to that port instead.
package com.ingenico.pclservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import stubs.terminal.StandInTerminal;

import java.util.ArrayList;
import java.util.List;

public class PclService extends Service implements IPclService {
	private final IBinder binder = new LocalBinder();
	private final List<StandInTerminal> terminals = new ArrayList<StandInTerminal>();

	public class LocalBinder extends Binder {
		public IPclService getService() {
			return PclService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Starts a stand-in terminal whose client connects to 127.0.0.1:port; mode is not used.
	 */
	@Override
	public synchronized int addDynamicBridge(int port, int mode) {
		StandInTerminal terminal = new StandInTerminal("127.0.0.1", port);
		terminals.add(terminal);
		terminal.start();
		return 0;
	}

	@Override
	public synchronized void onDestroy() {
		for (StandInTerminal terminal : terminals) {
			terminal.shutdown();
		}
		terminals.clear();
		super.onDestroy();
	}
}
