/*
 * Reads a fixed 56-bit header, then the label bytes, then the text bytes. The header holds
 * category, subtype, three flags, a 16-bit code, the label and text lengths, a 4-bit mode, a
 * reversed bit and one spare bit. Both lengths come from the header, so the byte reads that follow
 * depend on its order.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;

public final class PUPStringPacket extends Packet {
  public final int mode;
  public final boolean reversed;
  public final boolean lockedFlag;
  public final boolean visibleFlag;
  public final boolean enabledFlag;
  public final String text;
  public final String label;
  public final int code;

  public static PUPStringPacket decode(ByteBuf buf) {
    return new PUPStringPacket(buf);
  }

  private PUPStringPacket(ByteBuf buf) {
    this.category = buf.readBits(4);
    this.subtype = buf.readBits(3);
    this.enabledFlag = buf.readBits(1) == 1;
    this.visibleFlag = buf.readBits(1) == 1;
    this.lockedFlag = buf.readBits(1) == 1;
    this.code = buf.readBits(16);
    int labelLength = buf.readBits(8);
    int textLength = buf.readBits(16);
    this.mode = buf.readBits(4);
    this.reversed = buf.readBits(1) == 1;
    // unused bit
    buf.readBits(1);
    byte[] bytes;
    if (labelLength > 0) {
      bytes = new byte[labelLength];
      buf.readBytes(bytes, labelLength);
      // Bytes become a String with the platform default charset; a zero length yields null, not an
      // empty string.
      this.label = new String(bytes);
    } else {
      this.label = null;
    }

    if (textLength > 0) {
      bytes = new byte[textLength];
      buf.readBytes(bytes, textLength);
      this.text = new String(bytes);
    } else {
      this.text = null;
    }

    // Seven header bytes plus both lengths, the same total PUPRawPacket.parseRaw frames.
    this.size = labelLength + 7 + textLength;
  }
}
