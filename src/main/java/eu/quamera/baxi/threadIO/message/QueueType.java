package eu.quamera.baxi.threadIO.message;

/**
 * One queue per receiving thread: controller, link layer, BaxiCtrl command replies, BaxiCtrl
 * event listener and host.
 */
public enum QueueType {
	DFS_13_CONTROLLER,
	/**
	 * Read by the link layer thread; see DFS13LinkLayerSM.
	 */
	DFS_13_LOW_LEVEL,
	BAXI_CTRL,
	BAXI_CTRL_MSG_REC,
	HOST
}
