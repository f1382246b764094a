package listener;

public interface Listener {
	void onEvent(int eventId);
}
