/*
 * Decodes an 8-byte packet whose first flag bit decides the widths of the two fields after it.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;

public final class PUPLayerPacket extends PUPPacket
{
    public final boolean flag;
    public final int fieldB;
    public final int fieldC;
    public final int fieldD;
    public final int fieldE;
    public final int fieldF;

    public static PUPLayerPacket read(ByteBuf buf)
    {
        return new PUPLayerPacket(buf);
    }

    private PUPLayerPacket(ByteBuf buf)
    {
            this.type = buf.readBits(4);
            subtype = buf.readBits(3);
            this.id = buf.readBits(12);
            // When the flag is set, fieldB takes 9 bits and fieldC 3, otherwise the widths swap;
            // either way they use 12 bits, so fieldD onward keep the same offsets.
            this.flag = buf.readBits(1) == 1;
            if(this.flag)
            {
                this.fieldB = buf.readBits(9);
                this.fieldC = buf.readBits(3);
            } 
            else
            {
                this.fieldB = buf.readBits(3);
                this.fieldC = buf.readBits(9);
            }
            this.fieldD = buf.readBits(9);
            this.fieldE = buf.readBits(9);
            this.fieldF = buf.readBits(7);
            // Fixed size: 4+3+12+1+12+9+9+7 = 57 bits, within the 8 bytes PUPRawPacket.parse
            // copies for type 8 subtype 5.
            this.length = 8;
    }
}
