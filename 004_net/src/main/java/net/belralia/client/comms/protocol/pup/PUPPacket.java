/*
 * Decodes one packet from the head of a bit buffer, choosing a decoder from the leading 4-bit
 * type. Types 1, 3, 6, 7, 8 and 15 are captured as raw byte blocks for later decoding, while the
 * rest go to dedicated unmarshal routines. A null result covers both too little data and an
 * unhandled type, and PacketStream then leaves its bytes queued.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.PupConnection;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public abstract class PUPPacket {
	
	public int packetId = -1;
	public int packetType = -1;
	public int packetSubtype = -1;
	/**
	 * Bytes the packet occupied on the wire; PacketStream skips exactly this many after a
	 * successful decode.
	 */
	public int packetLength = 0;
	
	/**
	 * Only raw packets carry stored bytes; here the default is null.
	 */
	public byte[] getData () {
		return null;
	}
	
	public static PUPPacket decode (ByteBuf bytebuf) throws BufferException {
		int remaining = bytebuf.remaining ();
		
		if (remaining == 0) {
			return null;
		}
		
		PUPPacket packet = null;
		
		try {
			int type = bytebuf.peekBits (4, 0);
			
			// Type 15 is first offered to the component-end decoder and, if that yields nothing,
			// falls through to raw capture.
			if (type == 15) {
				packet = PupConnection.unmarshalComponentEnd (bytebuf);
			}
			
			if (packet == null) {
				boolean processed = false;
				
				switch (type) {
					
					case 3:
					case 6:
					case 7:
					case 8:
					case 15:
						processed = true;
						break;
				}
				
				if (processed || (type == 1)) {
					PUPRawPacket raw = PUPRawPacket.make (bytebuf, remaining);
					packet = raw;
					
					if (packet != null) {
						// For raw capture the consumed length is the size of the copied block.
						packet.packetLength = raw.getData ().length;
					}
				}
			}
			
			if (packet == null) {
				
				switch (type) {
					
					case 0:
						packet = PayloadPacket.make (bytebuf, remaining);
						break;
					
					case 2:
						packet = DictionaryPacket.make (bytebuf, remaining);
						break;
					
					case 4:
						packet = BackstackPacket.make (bytebuf, remaining);
						break;
					
					case 5:
						packet = PupConnection.unmarshalControlInstruction (bytebuf);
						break;
					
					case 9:
						packet = PupConnection.unmarshalLoginReply (bytebuf);
						break;
					
					case 10:
						packet = PupConnection.unmarshalResetCommand (bytebuf);
						break;
					
					case 11:
						packet = PupConnection.unmarshalImpressionPush (bytebuf);
						break;
					
					case 12:
						packet = PupConnection.unmarshalParameterCommand (bytebuf);
						break;
					
					case 14:
						packet = PupConnection.unmarshalStatsQuery (bytebuf);
						break;
				}
			}
			
			if (packet != null) {
				// Realigns to a byte boundary so the next packet starts on a whole byte.
				bytebuf.alignToByte ();
			}
			
			return packet;
		} catch (BufferException err) {
			if (err.getCode () == -3) {
				throw new BufferException (-48, "PUPPacket.make");
			}
			
			throw err;
		}
	}
	
}
