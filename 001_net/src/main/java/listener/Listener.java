/*
 * Callback contract: implementors receive an integer event identifier.
 */
package listener;

public interface Listener {
	void handleEvent(int eventId);
}
