package messages;

public final class SizeMessage extends Message {
	public SizeMessage() {
		type = 16;
	}

	public int size;

	public final int getSize() {
		return 11;
	}
}
