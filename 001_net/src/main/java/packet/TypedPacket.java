package packet;

public abstract class TypedPacket {
	
	public TypedPacket() {
		
	}
	
	public int type;

}
