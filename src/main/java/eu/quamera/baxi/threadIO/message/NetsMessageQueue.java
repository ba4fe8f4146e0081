package eu.quamera.baxi.threadIO.message;

import eu.quamera.baxi.log.FileAccess;

import java.util.LinkedList;

/**
 * Thread-safe FIFO of messages; a reader blocks in take until a message arrives or its timeout
 * passes.
 */
public class NetsMessageQueue {
	private final QueueType _queueType;
	private final FileAccess _fileAccess;
	private final LinkedList<Message> _messages = new LinkedList<Message>();

	public NetsMessageQueue(QueueType queueType, FileAccess fileAccess) {
		_queueType = queueType;
		_fileAccess = fileAccess;
	}

	public QueueType getQueueType() {
		return _queueType;
	}

	FileAccess getFileAccess() {
		return _fileAccess;
	}

	public synchronized void put(Message msg) {
		_messages.addLast(msg);
		notifyAll();
	}

	/**
	 * Puts the message first, so it is the next one taken.
	 */
	public synchronized void putFirst(Message msg) {
		_messages.addFirst(msg);
		notifyAll();
	}

	/**
	 * Returns null when timeoutMs (above 0) passes without a message; 0 waits for ever.
	 */
	public synchronized Message take(int timeoutMs) throws InterruptedException {
		// Negative timeouts also wait for ever.
		if (timeoutMs <= 0) {
			// A loop, not an if: after a spurious wakeup, or when another reader took the message
			// first, the wait goes on.
			while (_messages.isEmpty()) {
				wait();
			}
		} else {
			long end = System.currentTimeMillis() + timeoutMs;
			long left = timeoutMs;
			while (_messages.isEmpty() && left > 0) {
				wait(left);
				// Recomputes the time left after each wakeup, so early wakeups do not stretch the
				// total wait beyond timeoutMs.
				left = end - System.currentTimeMillis();
			}
			if (_messages.isEmpty()) {
				return null;
			}
		}
		return _messages.removeFirst();
	}

	public synchronized int size() {
		return _messages.size();
	}
}
