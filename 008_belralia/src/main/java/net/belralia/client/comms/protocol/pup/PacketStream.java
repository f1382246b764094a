/*
 * Keeps one ReceiveBuffer and one static input array shared by every caller. feed hands incoming
 * bytes to the ReceiveBuffer. next pulls them into inputBuffer, parses one packet, and consumes
 * exactly packet.size bytes when parsing succeeds.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class PacketStream {
  private static ReceiveBuffer decoder = new ReceiveBuffer(32768);
  private static byte[] inputBuffer = new byte[16384];
  private static int inputLength;
  private static ByteBuf byteBuf;

  public static void reset() {
    inputLength = 0;
    ReceiveBuffer buffer = decoder;
    buffer.reset();
  }

  // Partial input stays buffered until a whole packet can be parsed.
  public static Packet next() throws ProtocolException {
    inputLength = decoder.readInto(inputBuffer, inputLength);
    if (inputLength == 0) {
      return null;
    } else {
      ByteBuf buf = byteBuf;
      buf.setLength(inputLength);
      Packet packet;
      if ((packet = Packet.parse(buf)) != null) {
        // packet.size must equal the bytes the packet took, or the next call would start partway
        // through a packet.
        decoder.consume(packet.size);
        inputLength = 0;
      }

      return packet;
    }
  }

  public static void feed(byte[] data, int length) {
    decoder.feed(data, length);
  }

  static {
    // byteBuf wraps inputBuffer itself, so the bytes readInto writes are what Packet.parse sees.
    byteBuf = new ByteBuf(inputBuffer);
  }
}
