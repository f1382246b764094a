/*
 * Decodes a layout record with a 9-byte header followed by one 16-bit value per item. The header
 * holds category and subtype, two 11-bit origin values, a 9-bit extent, a skipped 9-bit field and
 * a 2-bit value. It continues with a colour packed from three 3-bit parts, three flag bits, a
 * 2-bit style and a 7-bit item count.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.AreaMath;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class LayoutPacket
extends Packet {
    public int originX;
    public int originY;
    public int extentX;
    public int extentY;
    public int color;
    public boolean isEnabled;
    public boolean isVisible;
    public boolean isLocked;
    public int style;
    public int itemCount;
    public int[] items;
    private int flagBits;

    public static LayoutPacket parse4(ByteBuf byteBuf) {
        return new LayoutPacket(byteBuf);
    }

    private LayoutPacket(ByteBuf byteBuf) {
        try {
            this.category = byteBuf.readBits(4);
            this.subtype = byteBuf.readBits(3);
            this.originX = byteBuf.readBits(-11);
            this.originY = byteBuf.readBits(-11);
            this.extentX = byteBuf.readBits(9);
            // These 9 bits are discarded, so extentY takes the 2 bits after them.
            byteBuf.readBits(9);
            this.extentY = byteBuf.readBits(2);
            int n = byteBuf.readRawBits(3);
            int n2 = byteBuf.readRawBits(3);
            int n3 = byteBuf.readRawBits(3);
            this.color = AreaMath.packColor(n, n2, n3);
            // Bit 0 is enabled, bit 1 visible and bit 2 locked; a value of 5 sets enabled and
            // locked.
            this.flagBits = byteBuf.readBits(3);
            this.isEnabled = (this.flagBits & 1) == 1;
            this.isVisible = (this.flagBits & 2) == 2;
            this.isLocked = (this.flagBits & 4) == 4;
            this.style = byteBuf.readBits(2);
            this.itemCount = byteBuf.readBits(7);
            // Pads 70 bits to 72, completing the 9-byte header.
            byteBuf.readBits(2);
            this.items = new int[this.itemCount];
            for (int i = 0; i < this.itemCount; ++i) {
                this.items[i] = byteBuf.readBits(16);
            }
            // Each item takes 2 bytes, so 3 items give 9 + 6 = 15.
            this.size = 9 + (this.itemCount << 1);
            return;
        }
        catch (ProtocolException protocolException) {
            throw protocolException;
        }
    }
}
