package packet;

public final class StringPairPacket extends Packet {
	
	public String title;
	public String name;
	public StringPairPacket() {
		type = 15;
	}
	public final int getSize() {
		int total = 9;

		try {
			total = 9 + (title.getBytes("UTF-8").length + name.getBytes("UTF-8").length);
		} catch (Exception exception) {
		}

		return total;
	}
}
