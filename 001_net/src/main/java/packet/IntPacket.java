package packet;

public final class IntPacket extends Packet {
	public IntPacket() {
		type = 16;
	}

	public int value;

	public final int getSize() {
		return 11;
	}
}
