/*
 * Decodes a 24-bit header, then one byte per character into a ByteArray borrowed from
 * PoolRegistry, where each 0xFF byte carries two extra bytes. When bitWidth is above zero, a
 * signed delta per character follows. reset hands the ByteArray back, so each parseData must be
 * matched by a reset before reuse.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.shared.ByteBuf;

public class PUPTxtSeqPacket extends Packet implements net.belralia.shared.Poolable {
  public int count;
  public ByteArray payload;
  private int bitWidth;
  private byte[] deltaBytes;

  /**
   * Counts bits and rounds up to bytes. With 4 characters, no escapes and bitWidth 3, the result
   * is (24+12+4+32+7)>>3 = 9 bytes.
   */
  public static int computeSize(int charCount, int escapeCount, int bitWidth) {
    return bitWidth > 0
        ? 24 + charCount * bitWidth + charCount + (charCount << 3) + (escapeCount << 4) + 7 >> 3
        : 24 + (charCount << 3) + (escapeCount << 4) + 7 >> 3;
  }

  public final void reset() {
    count = 0;
    bitWidth = 0;
    deltaBytes = null;
    PoolRegistry.putByteArray(payload);
  }

  public final void parseData(ByteBuf buf) {
    category = buf.readBits(4);
    subtype = buf.readBits(3);
    count = buf.readBits(6);
    int escapeCount = buf.readBits(6);
    bitWidth = buf.readByteBits(5);
    payload = PoolRegistry.getByteArray();
    payload.setSize(count + escapeCount * 2);
    byte[] bytes = payload.data;
    int pos = 0;

    int index;
    byte value;
    for (index = 0; index < count; ++index) {
      value = (byte) buf.readBits(8);
      bytes[pos++] = value;
      // an 0xFF byte is followed by two more bytes
      if (value == -1 || value == 255) {
        bytes[pos++] = (byte) buf.readBits(8);
        bytes[pos++] = (byte) buf.readBits(8);
      }
    }

    if (bitWidth > 0) {
      deltaBytes = new byte[count];

      for (index = 0; index < count; ++index) {
        // Each delta is a sign bit followed by a bitWidth-bit magnitude, negated when the sign bit
        // is 1.
        boolean negative = buf.readBits(1) == 1;
        value = (byte) buf.readBits(bitWidth);
        if (negative) {
          value = (byte) (-value);
        }

        deltaBytes[index] = value;
      }
    }

    size = computeSize(count, escapeCount, bitWidth);
  }

  /**
   * Returns 0 when no deltas were sent; otherwise index must be below count.
   */
  public final int getDelta(int index) {
    return deltaBytes == null ? 0 : deltaBytes[index];
  }
}
