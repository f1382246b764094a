package messages;

public final class StatusMessage extends Message {
	public StatusMessage() {
		type = 13;
	}

	public final int getSize() {
		return 11;
	}
}
