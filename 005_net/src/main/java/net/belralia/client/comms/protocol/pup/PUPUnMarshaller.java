/*
 * Buffers incoming bytes and decodes the small fixed-layout comms messages into pooled
 * PUPCommsPacket objects. An instance keeps a ring buffer filled by feed, copies bytes out into a
 * ByteBuf-wrapped array through fill, and drops bytes with setLength or clear. Each static
 * unmarshal method checks that enough bytes are present and returns null if not. Otherwise it
 * reads the fields bit by bit, records the message's byte length and returns a PoolRegistry
 * packet, which release hands back. They are synchronized on the class, so only one runs at a
 * time.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ClientUtils;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public class PUPUnMarshaller
{
    private ByteRingBuffer decoder;
    private byte[] buffer;
    private ByteBuf byteBuf;
    /**
     * Holds the value returned by the last decoder.read, which is also passed back into that call;
     * setLength and clear set it to zero.
     */
    private int pending;

    public PUPUnMarshaller(int ringSize, int bufferSize)
    {
        super();
        this.decoder = new ByteRingBuffer(ringSize);
        this.buffer = new byte[bufferSize];
        // byteBuf wraps buffer, so the bytes that fill copies in are the ones the ByteBuf reads.
        this.byteBuf = new ByteBuf(this.buffer);
    }

    public final ByteBuf getByteBuf()
    {
        return this.byteBuf;
    }

    public final boolean fill()
    {
        this.pending = this.decoder.read(this.buffer, this.pending);
        // A zero result leaves the ByteBuf limit unchanged and reports false.
        if(this.pending != 0) {
            this.byteBuf.setLimit(this.pending);
            return true;
        }

        return false;
    }

    public final void setLength(int count)
    {
        // Skips count bytes in the ring and zeroes pending, so the next fill passes 0 again.
        this.decoder.skip(count);
        this.pending = 0;
    }

    public final void clear()
    {
        this.pending = 0;
        this.decoder.reset();
    }

    public final void feed(byte[] data, int count)
    {
        this.decoder.write(data, count);
    }

    public PUPUnMarshaller()
    {
    }

    public static synchronized void release(PUPCommsPacket packet) {
        // Returns a packet from any unmarshal method to the PoolRegistry pool.
        PoolRegistry.releaseCommsPacket(packet);
    }

    public static synchronized PUPCommsPacket unmarshalResetCommand(ByteBuf buffer)
        throws ProtocolException
    {
        int avail;
        try {
            avail = buffer.available();
            if (avail > 0) {
                PUPCommsPacket packet = PoolRegistry.obtainCommsPacket();
                int code = buffer.readBits(4);
                packet.typeCode = code;
                packet.type = code;
                packet.length = 1;
                // A 0 bit means urgent; the single byte holds 4 type bits, 1 urgency bit and 3
                // message-type bits.
                packet.urgent = buffer.readBits(1) == 0;
                packet.messageType = buffer.readBits(3);
                return packet;
            }
        } catch (ProtocolException e) {
            PUPPacket.throwWithContext(e, "PUPUnMarshaller.unmarshalResetCommand");
        }
        return null;
    }

    public static synchronized PUPCommsPacket unmarshalControlInstruction(ByteBuf buffer)
        throws ProtocolException
    {
        PUPCommsPacket packet = null;
        try {
            int remaining = buffer.available();
            // The 3 bits after the type select the layout. Subtypes 5 to 7 throw code -12, which
            // throwWithContext rethrows unchanged.
            switch (buffer.peekBits(3, 4)) {
            case 0:
                // 4 + 3 + 9 bits fill exactly 2 bytes.
                if (remaining >= 2) {
                    packet = PoolRegistry.obtainCommsPacket();
                    int b0 = buffer.readBits(4);
                    packet.typeCode = b0;
                    packet.sessionId = buffer.readBits(3);
                    packet.type = b0;
                    packet.length = 2;
                    packet.messageType = buffer.readBits(9);
                    return packet;
                }
                break;
            case 1:
            case 2:
                if (remaining > 0) {
                    packet = PoolRegistry.obtainCommsPacket();
                    int b0 = buffer.readBits(4);
                    packet.typeCode = b0;
                    packet.sessionId = buffer.readBits(3);
                    // This padding bit completes the single byte.
                    buffer.readBits(1);
                    packet.type = b0;
                    packet.length = 1;
                    return packet;
                }
                break;
            case 3:
                if (remaining >= 5) {
                    packet = PoolRegistry.obtainCommsPacket();
                    int b0 = buffer.readBits(4);
                    packet.typeCode = b0;
                    packet.sessionId = buffer.readBits(3);
                    packet.type = b0;
                    buffer.readBits(1);
                    packet.length = 5;
                    // After the padding bit, 32 bits of message type bring the total to 40 bits,
                    // or 5 bytes.
                    packet.messageType = buffer.readBits(32);
                    return packet;
                }
                break;
            case 4:
                if (remaining >= 4) {
                    packet = PoolRegistry.obtainCommsPacket();
                    int b0 = buffer.readBits(4);
                    packet.typeCode = b0;
                    packet.sessionId = buffer.readBits(3);
                    packet.type = b0;
                    buffer.readBits(1);
                    packet.length = 4;
                    // Three flag bits and 5 padding bits fill the second byte, and the 16-bit
                    // message type fills the third and fourth.
                    packet.urgent = (buffer.readBits(1) == 1);
                    packet.compressed = (buffer.readBits(1) == 1);
                    packet.encrypted = (buffer.readBits(1) == 1);
                    buffer.readBits(5);
                    packet.messageType = buffer.readBits(16);
                    return packet;
                }
                break;
            default:
                throw new ProtocolException(-12);
            }
            // Reached with packet still null when a known subtype lacks bytes.
            return packet;
        } catch (ProtocolException e) {
            PUPPacket.throwWithContext(e, "PUPUnMarshaller.unmarshalControlInstruction");
        }
        return null;
    }

    public static synchronized PUPCommsPacket unmarshalLoginReply(ByteBuf buffer)
        throws ProtocolException
    {
        PUPCommsPacket packet = null;
        try {
            int remaining = buffer.available();
            if (remaining >= 16) {
                // Peeks the message-type nibble. Only type 3 carries trailing data, whose size is
                // the count byte at bit 120, byte 15 of the 16-byte fixed part.
                int header = buffer.peekBits(4, 4);
                int dataSize = 0;
                if (header == 3) {
                    dataSize = buffer.peekBits(8, 120);
                }
                // Type 3 with a count of 5 needs 21 bytes; with fewer, null is returned and
                // nothing is read.
                if (remaining >= dataSize + 16) {
                    packet = PoolRegistry.obtainCommsPacket();
                    int code = buffer.readBits(4);
                    packet.typeCode = code;
                    packet.type = code;
                    packet.length = 16 + dataSize;
                    packet.messageType = buffer.readBits(4);
                    packet.flags = buffer.readBits(4);
                    buffer.readBits(4);
                    byte[] arr = new byte[8];
                    buffer.readBytes(arr, 8);
                    // 8 bytes, big-endian
                    long v = 0L;
                    int i = 0;
                    while (i < 8) {
                        // Folds the bytes most significant first: seven zero bytes then 0x01 give
                        // 1, and a last pair of 0x01 0x00 gives 256.
                        v = v << 8 | (arr[i] & 0xFF);
                        i++;
                    }
                    packet.timestamp = v;
                    packet.fragmentIndex = buffer.readBits(16);
                    packet.priority = (byte) buffer.readBits(8);
                    packet.channelId = (short) buffer.readBits(16);
                    // The count is stored as fragmentCount for every reply, but text is read only
                    // when type 3 made dataSize nonzero.
                    int count = buffer.readBits(8);
                    packet.fragmentCount = count;
                    if (dataSize > 0) {
                        byte[] data = new byte[count];
                        buffer.readBytes(data, count);
                        packet.tags = new String[] { ClientUtils.decodeUtf8(data) };
                    }
                }
            }
        } catch (ProtocolException e) {
            PUPPacket.throwWithContext(e, "PUPUnMarshaller.unmarshalLoginReply");
        }
        return packet;
    }

    public static synchronized PUPCommsPacket unmarshalImpressionPush(ByteBuf buffer)
        throws ProtocolException
    {
        PUPCommsPacket packet = null;
        try {
            int remaining = buffer.available();
            if (remaining >= 3) {
                // The string length at bit 16 plus the 3-byte header gives the total; a length of
                // 4 needs 7 bytes.
                int len = buffer.peekBits(8, 16) + 3;
                if (remaining >= len) {
                    packet = PoolRegistry.obtainCommsPacket();
                    int code = buffer.readBits(4);
                    packet.typeCode = code;
                    packet.type = code;
                    packet.length = len;
                    packet.messageType = buffer.readBits(12);
                    int strLen = buffer.readBits(8);
                    // flags also records the string length; with a length of 0 no tags are set.
                    packet.flags = strLen;
                    if (strLen > 0) {
                        byte[] sv = new byte[strLen];
                        buffer.readBytes(sv, strLen);
                        packet.tags = new String[] { ClientUtils.decodeUtf8(sv) };
                    }
                }
            }
        } catch (ProtocolException e) {
            PUPPacket.throwWithContext(e, "PUPUnMarshaller.unmarshalImpressionPush");
        }
        return packet;
    }

    public static synchronized PUPCommsPacket unmarshalComponentEnd(ByteBuf buffer)
        throws ProtocolException
    {
        PUPCommsPacket packet = null;
        try {
            int remaining = buffer.available();
            if (remaining >= 3) {
                packet = PoolRegistry.obtainCommsPacket();
                int code = buffer.readBits(4);
                packet.typeCode = code;
                packet.type = code;
                packet.length = 3;
                packet.messageType = buffer.readBits(3);
                // 4 + 3 + 12 + 5 bits fill the 3 bytes exactly.
                packet.flags = buffer.readBits(12);
                packet.fragmentCount = buffer.readBits(5);
            }
        } catch (ProtocolException e) {
            PUPPacket.throwWithContext(e, "PUPUnMarshaller.unmarshalComponentEnd");
        }
        return packet;
    }

    public static synchronized PUPCommsPacket unmarshalStatsQuery(ByteBuf buffer)
        throws ProtocolException
    {
        PUPCommsPacket packet = null;
        try {
            int remaining = buffer.available();
            if (remaining >= 2) {
                packet = PoolRegistry.obtainCommsPacket();
                int code = buffer.readBits(4);
                packet.typeCode = code;
                packet.type = code;
                packet.length = 2;
                // Only 11 of the 16 bits are read. PUPPacket.make aligns to the next byte
                // afterwards, which skips the rest and matches the 2-byte length.
                packet.messageType = buffer.readBits(7);
            }
        } catch (ProtocolException e) {
            PUPPacket.throwWithContext(e, "PUPUnMarshaller.unmarshalStatsQuery");
        }
        return packet;
    }
}
