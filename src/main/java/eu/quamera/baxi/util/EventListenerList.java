package eu.quamera.baxi.util;

/**
 * Listener list kept as (class, listener) pairs, as javax.swing.event.EventListenerList, which
 * Android lacks. Adding or removing replaces the array, so a list handed out by getListenerList
 * is never changed afterwards.
 */
public class EventListenerList {
	private static final Object[] NULL_ARRAY = new Object[0];
	private Object[] listenerList = NULL_ARRAY;

	/**
	 * No copy is made. Add and remove swap in a new array, so callers can walk this one without
	 * the lock.
	 */
	public Object[] getListenerList() {
		return listenerList;
	}

	public synchronized <T> void add(Class<T> t, T l) {
		if (l == null) {
			return;
		}
		Object[] tmp = new Object[listenerList.length + 2];
		System.arraycopy(listenerList, 0, tmp, 0, listenerList.length);
		tmp[listenerList.length] = t;
		tmp[listenerList.length + 1] = l;
		listenerList = tmp;
	}

	/**
	 * Removes the last pair registered with this class and listener, if any.
	 */
	public synchronized <T> void remove(Class<T> t, T l) {
		if (l == null) {
			return;
		}
		// Walks pairs from the end, so of duplicate pairs the latest goes. The class is matched by
		// identity and the listener by equals.
		for (int i = listenerList.length - 2; i >= 0; i -= 2) {
			if (listenerList[i] == t && listenerList[i + 1].equals(l)) {
				Object[] tmp = new Object[listenerList.length - 2];
				System.arraycopy(listenerList, 0, tmp, 0, i);
				System.arraycopy(listenerList, i + 2, tmp, i, listenerList.length - i - 2);
				// A list emptied by this removal goes back to the shared empty array.
				listenerList = (tmp.length == 0) ? NULL_ARRAY : tmp;
				return;
			}
		}
	}
}
