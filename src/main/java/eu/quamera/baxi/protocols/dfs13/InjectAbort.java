package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

/**
 * After a terminal power cycle during a transaction, cancels that transaction: an administration
 * cancel is posted to the controller once the device attributes exchange has had time to bring it
 * back to bank mode, where that admin code is accepted.
 */
public class InjectAbort {
	static final int ADMIN_CODE_CANCEL = 0x3132;
	static final String OPER_ID = "0000";
	static final int DELAY_MS = 2000;

	private final NetsMessageQueueMap _msgQueueMap;

	public InjectAbort(NetsMessageQueueMap msgQueueMap) {
		_msgQueueMap = msgQueueMap;
	}

	public void delayedAdminCancel() {
		Thread t = new Thread("InjectAbort") {
			@Override
			public void run() {
				try {
					// Gives the device attributes exchange time to return the terminal to bank
					// mode; sent earlier, the cancel code would not be accepted.
					sleep(DELAY_MS);
				} catch (InterruptedException e) {
					// An interrupt drops the cancel altogether.
					return;
				}
				GuiCommand cancel = new GuiCommand(GuiCommand.enCommand.GUICMD_INJECTED_ADMIN_CANCEL);
				cancel.setAdminCode(ADMIN_CODE_CANCEL);
				cancel.setOperID(OPER_ID);
				_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("InjectAbort.delayedAdminCancel", cancel);
			}
		};
		// Daemon, so a pending cancel does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}
}
