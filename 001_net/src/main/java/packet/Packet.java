package packet;

public abstract class Packet extends TypedPacket {
	
	public Packet() {
		
	}
	
	public abstract int getSize();

}
