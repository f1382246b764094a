/*
 * Decodes a text-drawing packet in a single pass: position, wrap width, alignment, a colour packed
 * from three channel fields, style flags, spacing and up to 127 16-bit characters. make performs
 * no size check before reading, so the whole packet must already be buffered or a read failure
 * surfaces as -48.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ClientUtils;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class RawTextPacket
    extends PUPPacket
{
    public int startX;
    public int startY;
    public int wrapWidth;
    public int alignment;
    public int colour;
    private int flags;
    public boolean bold;
    public boolean underlined;
    public boolean italicised;
    public int spacing;
    public int characterCount;
    public int[] characters;

    public static RawTextPacket make(ByteBuf buf) {
        return new RawTextPacket(buf);
    }

    private RawTextPacket(ByteBuf buf) { try { this.packetType = buf.readBits(4);
            this.packetSubtype = buf.readBits(3);

            this.startX = buf.readBits(-11);
            this.startY = buf.readBits(-11);
            this.wrapWidth = buf.readBits(9);

            // Discards a 9-bit field that is not kept.
            buf.readBits(9);

            this.alignment = buf.readBits(2);

            byte r = buf.readByte(3);
            byte g = buf.readByte(3);
            byte b = buf.readByte(3);

            this.colour = ClientUtils.packColor(r, g, b);

            // Bit 0 is bold, bit 1 is underlined and bit 2 is italicised, so flags 5 means bold
            // and italic.
            this.flags = buf.readBits(3);
            this.bold = ((this.flags & 0x1) == 1);
            this.underlined = ((this.flags & 0x2) == 2);
            this.italicised = ((this.flags & 0x4) == 4);

            this.spacing = buf.readBits(2);
            // With 7 bits, a packet can hold at most 127 characters.
            this.characterCount = buf.readBits(7);
            buf.readBits(2);

            this.characters = new int[this.characterCount];

            for (int i = 0; i < this.characterCount; i++) {
                this.characters[i] = buf.readBits(16);
            }

            // The widths read above add up to 72 bits, or 9 bytes, when the coordinate widths
            // count as 11; each character adds 2 bytes, so 4 characters give 17.
            this.packetLength = 9 + (this.characterCount << 1); }
        catch (BufferException e)
        { if (e.getCode() == -3) {
                throw new BufferException(-48, "RawTextPacket.privateCtor");
            }
            throw e; }
        catch (OutOfMemoryError e) { throw e; }

    }
}
