/*
 * Holds up to ten listeners in a fixed array and passes an event id to each registered one;
 * registering and posting are both synchronized on the list.
 */
package listener;

public final class ListenerList {
	
	private Listener[] listeners = new Listener[10];
	
	public ListenerList(int size) {
		
	}

	public final synchronized void post(Object source, int eventID) {
		for (int i = 0; i < listeners.length; i++) {
			Listener listener;
	        if ((listener = listeners[i]) != null) {
	        	listener.handleEvent(eventID);
	        }
	    }
	}

	public final synchronized boolean offer(Listener listener) {
		boolean found = false;

		for (int i = 0; i < listeners.length; i++) {
					if (listeners[i] == null) {
			            listeners[i] = listener;
			            found = true;

			            break;
			        }
		    }

			// A full array makes offer throw, so whenever it returns, it returns true.
			if (!found) {
				throw new IllegalArgumentException("Failed to add listener!");
			} else {
				return found;
			}
	}
}
