/*
 * Decodes a glyph sequence: a 30-bit header with glyph count, row count and sign width, then one
 * byte per glyph, where a 0xFF byte pulls in two more, then an optional signed value per glyph.
 * makeRaw peeks the header to size and capture the whole message. read later parses that payload
 * into a byte array obtained from PoolRegistry, which reset hands back. getSign exposes the
 * per-glyph signed values.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

public class PUPGlyphSeqPacket
extends PUPPacket
implements Resettable
{
    public int glyphCount;
    private int signBits;
    public ByteArray data;
    private byte[] signs;
    private int rowCount;

    public PUPGlyphSeqPacket()
    {
        super();
    }

    // Factory-like static method to create a PUPRawPacket for this glyph sequence
    public static PUPRawPacket makeRaw(int type, int subtype, ByteBuf buf, int remaining)
        throws ProtocolException
    {
        PUPRawPacket packet = null;
        try {
            if (remaining >= 4) {
                // Peek the counts ahead of the current read position
                int glyphCount = buf.peekBits(9,7);
                // Offsets follow the header layout: type 0-3, subtype 4-6, glyph count 7-15, row
                // count 16-24, sign width 25-29.
                int rowCount = buf.peekBits(9,16);
                int signBits = buf.peekBits(5,25);

                // compute length of sequence payload
                int seqLen = net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket.seqLength(glyphCount, rowCount, signBits);

                // Short input returns null without reading, so the message is captured only once
                // all of it is present.
                if (remaining >= seqLen) {
                    byte[] payload = new byte[seqLen];
                    buf.readBytes(payload, seqLen);

                    packet = new PUPRawPacket();
                    packet.setMessage(type, subtype, payload);
                }
            }
        } catch (ProtocolException e) {
            net.belralia.client.comms.protocol.pup.PUPPacket.throwWithContext(e, "GlyphSequencePacket.makeRaw");
        }
        return packet;
    }

    public final void reset()
    {
        this.glyphCount = 0;
        this.signBits = 0;
        this.signs = null;

        // When the packet is reset (returned to the pool) we must return
        // its internal ByteArray so the underlying byte[] can be reused.
        PoolRegistry.releaseByteArray(this.data);
    }

    public final void read(ByteBuf buf)
        throws ProtocolException
    {
        int pos;
        try {
            this.type = buf.readBits(4);
            this.subtype = buf.readBits(3);
            this.glyphCount = buf.readBits(9);
            this.rowCount = buf.readBits(9);
            this.signBits = buf.readBitsAsByte(5);
            this.data = PoolRegistry.obtainByteArray();
            // Sized for one byte per glyph plus two per row; each 0xFF glyph byte uses two extra
            // slots of this room.
            this.data.ensureLength(this.glyphCount + this.rowCount * 2);
            byte[] bytes = this.data.data;
            pos = 0;
            int n;
            for(n = 0; n < this.glyphCount; ++n) {
                byte value = (byte)buf.readBits(8);
                bytes[pos++] = value;
                // A 0xFF byte is followed by two more bytes. If they would run past the array,
                // code -12 is thrown, which throwWithContext rethrows unchanged.
                if((value == -1) || (value == 255)) {
                    if(pos + 2 > bytes.length) {
                        throw new ProtocolException(-12);
                    }
                    bytes[pos++] = (byte)buf.readBits(8);
                    bytes[pos++] = (byte)buf.readBits(8);
                }
            }

            // With a zero sign width no table is built and signs stays null, which getSign reports
            // as 0 for every glyph.
            if(this.signBits > 0) {
                this.signs = new byte[this.glyphCount];
                for(n = 0; n < this.glyphCount; ++n) {
                    // Each sign is a one-bit negative flag followed by a signBits-wide magnitude;
                    // a flag of 1 with magnitude 5 stores -5.
                    int negative = buf.readBits(1) == 1 ? 1 : 0;
                    byte sign = (byte)buf.readBits(this.signBits);
                    if(negative != 0) {
                        sign = (byte)(-sign);
                    }

                    this.signs[n] = sign;
                }
            }

            this.length = PUPGlyphSeqPacket.seqLength(this.glyphCount, this.rowCount, this.signBits);
            return;
        }
        catch(OutOfMemoryError e) {
            throw e;
        }
        catch(ProtocolException e) {
            PUPPacket.throwWithContext(e, "GlyphSequencePacket.initialise");
        }
    }

    public final int getSign(int index)
    {
        return this.signs == null ? 0 : this.signs[index];
    }

    private static int seqLength(int glyphCount, int rowCount, int signBits)
    {
        // Byte length rounded up: 30 header bits, 8 bits per glyph and 16 per row, plus 1+signBits
        // bits per glyph when signs are present. With 2 glyphs, 1 row and signBits 3 this is
        // (30+6+2+16+16+7)>>3 = 9; without signs it is (30+16+16+7)>>3 = 8.
        return signBits > 0 ? (30 + glyphCount * signBits + glyphCount + (glyphCount << 3) + (rowCount << 4) + 7 >> 3) : 30 + (glyphCount << 3) + (rowCount << 4) + 7 >> 3;
    }
}
