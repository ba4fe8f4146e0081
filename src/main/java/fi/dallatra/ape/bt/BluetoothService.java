/*
 * Keeps a serial-port RFCOMM link to one remote device, sending queued byte arrays and reading
 * newline-terminated text back. start records the address and launches two threads. The TX thread
 * resolves the device, creates and connects the socket, and drains sendQueue about once a second.
 * The RX thread waits until connected is set and then reads lines. Both threads share running,
 * connected and btdevSocket as plain fields; connecting and reconnecting happen only in TX. close
 * ends both loops by clearing running and closing the socket.
 */
package fi.dallatra.ape.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class BluetoothService {

	/**
	 * The well-known Serial Port Profile UUID used to open the RFCOMM socket.
	 */
	private static final UUID SSP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String TAG = "BTS";

	private BluetoothAdapter adapter;

	private Logger log;
	private String printerAddress = null;
	private BluetoothDevice btdev = null;
	private BluetoothSocket btdevSocket = null;

	private Thread thread = null;
	private Thread rthread = null;

	private boolean running = false;
	private String name = "";
	private boolean connected = false;
	private Object queueLock = new Object();
	private long lastRxTimestamp = 0;

	private Vector<byte[]> sendQueue;
	
	public BluetoothService(String pname) {
		name = pname;
		adapter = BluetoothAdapter.getDefaultAdapter();
		log = LogManager.getLogger(TAG);
		log.debug("Service " + name + " adapter " + adapter);
		sendQueue = new Vector<byte[]>();
	}

	/**
	 * Buffers are queued as given, even before start or while disconnected, and are sent in order
	 * once connected.
	 */
	public void send(byte[] buffer) {
		sendQueue.add(buffer);
	}
	
	public void start(String printerAddr) {
		log.debug("Starting " + printerAddr);
		printerAddress = printerAddr;
		running = true;
		connected = false;
		thread = new Thread(new TXThread(), "BTTXThread");
		thread.start();
		rthread = new Thread(new RXThread(), "BTRXThread");
		rthread.start();
	}
	
	public boolean isEndPointConnected() {
		return connected;
	}
	
	public void close() {
		try {
			log.debug("Closing " + name);
			running = false;
			if (btdevSocket != null) {
				btdevSocket.close();
				btdevSocket = null;
			}
		} catch (Exception e) {
		}
		connected = false;
	}

	class TXThread implements Runnable {

		@Override
		public void run() {
			int errorCounter = 0;

			// While the adapter is off, the loop rechecks every 10 s.
			while (running) {
				try {
					
					if (!adapter.isEnabled()) {
						Log.d(TAG, "BT is disabled");
						Thread.sleep(10000);
					} else {
						if (btdev == null) {
							btdev = adapter.getRemoteDevice(printerAddress);
							Log.d(TAG, "RemoteDev found: " + btdev.getName());
						}

						if (btdevSocket == null) {
							btdevSocket = btdev.createRfcommSocketToServiceRecord(SSP_UUID);
						}

						// connect blocks until it succeeds or throws; discovery is cancelled first
						// because it slows connecting.
						if (!connected) {
							adapter.cancelDiscovery();
							Log.d(TAG, "Connect..");
							btdevSocket.connect();
							log.debug("Connected successfully.");
							connected = true;
							errorCounter = 0;
						}

						// Otetaan output-datavirta
						OutputStream ostream = btdevSocket.getOutputStream();
						// A message is removed only after write and flush succeed, so after an
						// IOException it stays at the head and is resent on reconnect.
						while (sendQueue.size() > 0) {
							byte[] msg = sendQueue.firstElement();
							ostream.write(msg);
							ostream.flush();
							sendQueue.remove(0);
						}
	
						Thread.sleep(1000); // Sleep 1 sec
					}
				} catch (IOException e) {
					errorCounter++;
					// Logs the first failure and every 300th one; with the 5 s pause per failure,
					// 300 failures span at least 25 minutes.
					if (errorCounter == 1 || errorCounter % 300 == 0) {
						log.error("BT I/O failure number " + errorCounter + ": ", e);
					}
					connected = false;
					try {
						if (btdevSocket != null) {
							btdevSocket.close();
						}
						Thread.sleep(5000);
					} catch (Exception e3) {
					}
					// The closed socket is dropped so that the next pass creates a new one before
					// connecting.
					btdevSocket = null;
				} catch (Exception e) {
					log.error("TXThread", e);
					connected = false;

				}
			}

			try {
				if (btdevSocket != null) {
					btdevSocket.close();
				}
			} catch (IOException e) {
			}
			log.debug("TX disconnected");
		}

	}

	class RXThread implements Runnable {

		@Override
		public void run() {
			// Holds bytes across reads until a newline completes a line.
			StringBuilder sb = new StringBuilder(512); //tarkista koko
			byte[] b512 = new byte[512];

			while (running) {
				try {
					if (!connected) {
						Thread.sleep(5000);
						continue;
					}

					//Otetaan input-datavirta
					java.io.InputStream istream = btdevSocket.getInputStream();
					// read blocks until data arrives; closing the socket in close makes it throw,
					// which ends the wait.
					int r = istream.read(b512, 0, 512);

					if (r > 0) { //jos on lukua
						lastRxTimestamp = System.currentTimeMillis();

						//lisataan sb:lle luettu data
						sb.append(new String(b512, 0, r));
						String str = sb.toString();
						//leikataan sb:sta \n kohtaan saakka
						int nl = 0;
						// Each complete line is passed on without its "\n" and the remainder stays
						// buffered: "OK\nPA" processes "OK" and keeps "PA".
						while ((nl = str.indexOf("\n")) != -1) {
							sb.delete(0, nl+1); //poistetaan \n alkuosa
							
							processMessage(str.substring(0, nl));
							
							str = sb.toString();
						}
						
					} else if (r == 0) {
						Thread.sleep(200);
						log.error("IMPOSSIBLE -- this shouldn't happen (TM)!!!",
								new Exception());
					} else {
						// A negative count means end of stream and takes the same path as an I/O
						// error.
						throw new IOException("inputStream EOF reached");
					}
				} catch (InterruptedException e) {
					log.warn("RX int", e);
				} catch (IOException e) {
					log.error("RX: " + e.getMessage());
					try {
						// Clearing connected makes TX try connecting again on its next pass, while
						// RX sleeps until then.
						connected = false;
						Thread.sleep(2000);
					} catch (InterruptedException e2) {
					}
				}

			}

			log.debug("RX disconnected");

		}

	}

	class BluetoothNonFatalException extends Exception {

		public BluetoothNonFatalException(String msg) {
			super(msg);
		}
		
	}

	/**
	 * Received lines are only logged.
	 */
	private void processMessage(String message) {
		log.debug(message);
	}
	
}
