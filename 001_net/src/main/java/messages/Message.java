package messages;

public abstract class Message extends TypedPacket {
	
	public Message() {
		
	}
	
	public abstract int getSize();

}
