package packet;

public final class SmallIntPacket extends Packet {
	public SmallIntPacket() {
		type = 11;
	}

	public int value;

	public final int getSize() {
		return 7;
	}
}
