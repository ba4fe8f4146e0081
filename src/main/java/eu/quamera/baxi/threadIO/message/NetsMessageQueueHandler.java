package eu.quamera.baxi.threadIO.message;

import eu.quamera.baxi.log.enTraceLevel;

/**
 * Send and receive side of one NetsMessageQueue. receive never returns null: a timeout or an
 * interrupt gives a message of type TIMEOUT.
 */
public class NetsMessageQueueHandler {
	private final NetsMessageQueue _queue;

	public NetsMessageQueueHandler(NetsMessageQueue queue) {
		_queue = queue;
	}

	public void send(String caller, Message msg) {
		send(caller, msg, false);
	}

	/**
	 * A reposted message goes to the head of the queue, so it is handled before anything queued
	 * after it was first taken.
	 */
	public void send(String caller, Message msg, boolean repost) {
		// A null message is dropped, so a reader never takes null from the queue.
		if (msg == null) {
			return;
		}
		if (repost) {
			_queue.putFirst(msg);
		} else {
			_queue.put(msg);
		}
	}

	/**
	 * @param timeoutMs 0 waits for ever
	 */
	public Message receive(String caller, int timeoutMs) {
		Message msg = null;
		try {
			msg = _queue.take(timeoutMs);
		} catch (InterruptedException e) {
			// The interrupt is logged and, as msg is still null, reported as TIMEOUT; the thread's
			// interrupt flag stays cleared.
			if (_queue.getFileAccess() != null) {
				_queue.getFileAccess().writeToLog(enTraceLevel.LOG_ERR, caller + " interrupted on queue " + _queue.getQueueType());
			}
		}
		if (msg == null) {
			msg = new Message(Message.Type.TIMEOUT);
		}
		return msg;
	}

	public int numberOfMessagesInQueue() {
		return _queue.size();
	}
}
