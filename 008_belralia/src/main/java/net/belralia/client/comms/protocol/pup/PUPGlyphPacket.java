/*
 * Holds one decoded glyph message; computeSize counts a 44-bit header, 8 bits per entry and 16 per
 * escape, rounded up to bytes.
 */
package net.belralia.client.comms.protocol.pup;

public final class PUPGlyphPacket extends Packet {
  public int originX;
  public int originY;
  public int entryCount;
  public byte[] data;
  public boolean compressed;

  public static int computeSize(int entryCount, int escapeCount) {
    return 44 + (entryCount << 3) + (escapeCount << 4) + 7 >> 3;
  }
}
