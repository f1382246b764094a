/*
 * Abstract base for packets that carry a public integer type tag.
 */
package messages;

public abstract class TypedPacket {
	
	public TypedPacket() {
		
	}
	
	public int type;

}
