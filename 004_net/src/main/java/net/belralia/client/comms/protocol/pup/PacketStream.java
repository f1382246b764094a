/*
 * Queues bytes received from the network in a static ring buffer and hands out one decoded packet
 * at a time. next copies queued bytes into a scratch buffer, decodes from its start and, on
 * success, drops exactly packetLength bytes from the queue; on null the queue is left as is, so a
 * later call retries after append adds more data. All state is static and shared by every caller.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class PacketStream {

    private static RingBuffer queue = new RingBuffer (32768);
    private static byte[] buffer = new byte[16384];
    private static int bufferLength;
    private static ByteBuf byteBuf = new ByteBuf (buffer);

    public PacketStream () {
    }

    public static void reset () {
        bufferLength = 0;
        queue.clear ();
    }

    public static PUPPacket next () throws BufferException {
        bufferLength = queue.read (buffer, bufferLength);

        if (bufferLength == 0) {
            return null;
        }

        byteBuf.setLimit (bufferLength);
        PUPPacket packet;

        if ((packet = PUPPacket.decode (byteBuf)) != null) {
            // Relies on packetLength matching the bytes the decoder used; a mismatch would start
            // the next packet at the wrong offset. Resetting bufferLength makes the next call
            // recopy from the new queue head.
            queue.skip (packet.packetLength);
            bufferLength = 0;
        }

        return packet;
    }

    public static void append (byte[] data, int len) {
        queue.write (data, len);
    }

}
