/*
 * Parses a dictionary packet made of a 4-bit type, a 12-bit id, an 8-bit mode and an 8-bit entry
 * count, followed by one 16-bit value per entry. make peeks the count to confirm that the full
 * packet is buffered and returns null when it is not. Only then does the private constructor
 * consume the bytes.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.Measurable;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class DictionaryPacket
    extends PUPPacket
    implements Measurable
{
    public int mode;
    public int[] values;

    public static DictionaryPacket make(ByteBuf buf, int size) {
        if (size < 4) {
            return null;
        }

        try {
            // The count starts after 24 header bits, and the whole header is 32 bits or 4 bytes;
            // each value adds 2 bytes, so 3 entries need 10 bytes.
            int entries = buf.peekBits(8, 24);
            int expectedSize = 4 + (entries << 1);

            if (size < expectedSize) {
                return null;
            }
            return new DictionaryPacket(buf); }
        catch (BufferException e)
        { if (e.getCode() == -3) {
                throw new BufferException(-48, "DictionaryPacket.make");
            }

            throw e; }

    }

    public DictionaryPacket() {}

    /**
     * Reports the 12-bit id read from the header as the size.
     */
    public final int getSize() {
        return this.packetId;
    }

    public final int getHeaderSize() {
        return 2;
    }

    public final boolean hasEntries() {
        // Any nonzero mode counts as having entries, whatever the values array holds.
        if (this.mode != 0) {
            return true;
        }

        return false;
    }

    private DictionaryPacket(ByteBuf buf) {
        try {
            this.packetType = buf.readBits(4);
            this.packetId = buf.readBits(12);
            this.mode = buf.readBits(8);

            int entries = buf.readBits(8);

            this.values = new int[entries];

            for (int i = 0; i < entries; i++) {
                this.values[i] = buf.readBits(16);
            }

            this.packetLength = 4 + (entries << 1);
        } catch (BufferException e) {
            if (e.getCode() == -3) {
                throw new BufferException(-48, "DictionaryPacket.privateCtor");
            }

            throw e;
        }
    }

    public final byte[] getData() {
        return null;
    }
}
