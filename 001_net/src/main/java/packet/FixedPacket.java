package packet;

public final class FixedPacket extends Packet {
	public FixedPacket() {
		type = 13;
	}

	public final int getSize() {
		return 11;
	}
}
