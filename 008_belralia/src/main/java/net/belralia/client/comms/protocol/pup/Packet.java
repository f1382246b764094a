/*
 * Turns the bytes buffered so far into one packet chosen by the leading 4-bit type, or returns
 * null when none can be formed yet. Type 15 goes first to ExtendedPacketFactory. Types 1, 3, 6, 7
 * and 8, and a type 15 that the factory left unclaimed, are framed by PUPRawPacket.parseRaw, whose
 * body length becomes size. The remaining types use their own parsers. buf is reset only after a
 * packet is produced.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public abstract class Packet {
  public int id = -1;
  public int category = -1;
  public int subtype = -1;
  public int size = 0;

  public static Packet parse(ByteBuf buf) throws ProtocolException {
    int length = buf.length();
    // An empty buffer returns at once without calling any parser.
    if (length == 0) {
      return null;
    } else {
      Packet packet = null;
      int type = buf.peekBits(4, 0);
      if (type == 15) {
        packet = net.belralia.client.ExtendedPacketFactory.parseType15(buf);
      }

      boolean isRaw = (packet == null) &
          (3 == type || 6 == type || 7 == type || 8 == type || type == 15 || type == 1);
      PUPRawPacket rawPacket;
      // If parseRaw returns null for a raw type, control falls to the switch below, where these
      // types have no case, so the result stays null.
      if (isRaw && (rawPacket = PUPRawPacket.parseRaw(buf, length)) != null) {
        packet = rawPacket;
        packet.size = rawPacket.getData().length;
      }

      if (packet == null) {
        switch (type) {
          case 0:
            packet = CachedBlob.parse(buf, length);
            break;
          case 1:
          case 3:
          case 6:
          case 7:
          case 8:
          default:
            break;
          case 2:
            packet = PageListPacket.parse(buf, length);
            break;
          case 4:
            packet = CacheUpdatePacket.parse(buf, length);
            break;
          case 5:
            packet = net.belralia.client.ExtendedPacketFactory.parseType5(buf);
            break;
          case 9:
            packet = net.belralia.client.ExtendedPacketFactory.parseType9(buf);
            break;
          case 10:
            packet = net.belralia.client.ExtendedPacketFactory.parseType10(buf);
            break;
          case 11:
            packet = net.belralia.client.ExtendedPacketFactory.parseType11(buf);
            break;
          case 12:
            packet = net.belralia.client.ExtendedPacketFactory.parseType12(buf);
            break;
          // Type 13 has no case here and is not a raw type, so it yields null.
          case 14:
            packet = net.belralia.client.ExtendedPacketFactory.parseType14(buf);
        }
      }

      if (packet != null) {
        buf.reset();
      }

      return packet;
    }
  }

  /**
   * Packets without a raw body return null; PUPRawPacket overrides this with its framed bytes.
   */
  public byte[] getData() {
    return null;
  }
}
