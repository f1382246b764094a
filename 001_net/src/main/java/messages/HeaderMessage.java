package messages;

public final class HeaderMessage extends Message {
	public HeaderMessage() {
		type = 11;
	}

	public int value;

	public final int getSize() {
		return 7;
	}
}
