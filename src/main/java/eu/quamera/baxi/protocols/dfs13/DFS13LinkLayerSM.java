package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.io.TerminalIO;

/**
 * Base of the link layer threads (TCP and RS232): each runs doMainLinkLayerLoop on the
 * DFS_13_LOW_LEVEL queue until stopThread.
 */
public abstract class DFS13LinkLayerSM extends Thread {
	/**
	 * Shared with subclasses, which reach the terminal through it.
	 */
	protected TerminalIO _terminalIO;

	public abstract void doMainLinkLayerLoop();

	public abstract void stopThread();
}
