/*
 * Holds rectangles decoded by PUPRawPacket; computeSize counts 11 header bits and 59 bits per
 * rectangle, rounded up to whole bytes.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Rectangle;

public final class PUPRectPacket extends Packet {
  public Rectangle[] rects;

  public static int computeSize(int count) {
    return (count * 59 + 7 + 11) >> 3;
  }

  public final void reset() {
    size = 0;
    rects = null;
  }
}
