/*
 * Static stream that buffers incoming bytes in a ring buffer and yields at most one decoded packet
 * per read call, advancing the ring only by the length of each packet decoded.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;

public final class PUPPacketStream
{
    private static PUPRingBuffer ringBuffer = new PUPRingBuffer(0x8000);
    private static byte[] buffer = new byte[0x4000]; 
    private static int used = 0; 
    private static ByteBuf reader = new ByteBuf(buffer);

    public static void reset()
    {
        used = 0;
        ringBuffer.reset();
    }

    public static PUPPacket read()
    {
            // Copies the unread bytes into the working buffer. A result of zero means no packet,
            // and because the ring advances only after a successful decode, an incomplete packet
            // is read again on the next call.
            if((used = ringBuffer.read(buffer, used)) == 0) return null;
            else
            {
            	reader.setLength(used); 
            	PUPPacket packet;
            	if((packet = PUPPacket.decode(reader)) != null)
                {
                    ringBuffer.skip(packet.length);
                    used = 0;
                }
                return packet;
            }
    }

    public static void write(byte[] buffer, int len)
    {
        ringBuffer.write(buffer,len);
    }   
}
