package net.belralia.client;

import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

/**
 * The MenuSegment class contains application menu metadata.
 *
 * The segment carries a menu ID followed by a list of length-prefixed UTF-8 strings.
 */
public final class MenuSegment extends PacketBundle {
	
	/**
	 * Layout: a type byte, a 16-bit menu id, an 8-bit string count, one length byte per string,
	 * then the string bytes. The buffer goes back to the cache even on failure, and a read error
	 * -3 becomes -48.
	 */
	public MenuSegment(PUPRawPacket packet) throws BufferException {
		super(2);
		
		ByteBuf source = null;
		try {
			byte[] packetData = packet.getData();
			payload = packetData;
			
			source = CacheManager.getByteBuf();
			source.setData(packetData);
			// Skip the packet type.
			source.readBits(8);
			
			menuId = (int) source.readBits(16);
			
			byte[] sizes = new byte[(int) source.readBits(8)];
			for (int i = 0; i < sizes.length; i++) {
				sizes[i] = (byte) source.readBits(8);
			}
			
			String[] strings = new String[sizes.length];
			for (int i = 0; i < strings.length; i++) {
				// The mask keeps lengths in 0..255; without it a length byte of 200 would be
				// negative.
				byte[] chars = new byte[sizes[i] & 0xFF];
				source.readBytes(chars, chars.length);
				strings[i] = ClientUtils.decodeUtf8(chars);
			}
			
			super.allocate(0);
			
		} catch (BufferException bex) {
			if (bex.getCode() == -3) {
				throw new BufferException(-48, "MenuSegment.extractFromRaw");
			} else {
				throw bex;
			}
		} catch (OutOfMemoryError oom) {
			throw oom;
		} finally {
			CacheManager.setByteBuf(source);
		}
	}
	
	/**
	 * Isolates a MenuSegment from the current packet.
	 * @param packetPriority The priority of the packet.
	 * @param packetSubtype The subtype of the packet.
	 * @param buffer The buffer holding the packet data.
	 * @param total The total number of bytes in the packet.
	 * @return The extracted MenuSegment or null if it could not be extracted (fragmentation).
	 * @exception BufferException If the data is corrupted or malformed.
	 * @exception OutOfMemoryError If there is insufficent memory to allocate the segment.
	 */
	public static PUPRawPacket parseRawPacket(int packetPriority, int packetSubtype, ByteBuf buffer, int total) throws BufferException {
		// Only peeks until the whole segment has arrived, so a null return (fragmentation)
		// consumes nothing. For example, 2 strings of lengths 3 and 5 need 4 + 2 + 3 + 5 = 14
		// bytes.
		PUPRawPacket pdu = null;
	
		try {
			// Read the segment.
			if (total >= 4) {
				// 4 header bytes plus one length byte per string.
				// The string count is the byte at bit offset 24.
				int stringCount = ((int) buffer.peekBits(8, 24)) & 0xFF;
				int pduSize = 4 + stringCount;
	
				if (total > pduSize) {
					// Now we must count all of the string lengths.
					int bit = 32;
					for (int i = 0; i < stringCount; i++) {
						pduSize += ((int) buffer.peekBits(8, bit)) & 0xFF;
						bit += 8;
					}	
	
					if (total >= pduSize) {
						// The menu id is peeked before readBytes consumes the data.
						int menuId = (int) buffer.peekBits(16, 8);
						byte[] packet = new byte[pduSize];
						buffer.readBytes(packet, packet.length);
						
						pdu = new PUPRawPacket();
						pdu.setAll(menuId, packetPriority, packetSubtype, packet);
					}
				}
			}
		} catch (BufferException bex) {
			if (bex.getCode() == -3) {
				throw new BufferException(-48, "MenuSegment.makeRaw");
			} else {
				throw bex;
			}
		}	
	
		return pdu;
	}
		
}
