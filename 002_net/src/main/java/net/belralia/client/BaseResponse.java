package net.belralia.client;

import app.render.SceneRenderer;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BitReadException;

public abstract class BaseResponse extends CacheEntry
{
    public boolean enabled = true;

    protected int kind2;
    protected byte[] data;

    private int packetCount;
    private PUPRawPacket[] packets;

    public BaseResponse(int kind)
    {
        super(kind);
    }

    public final int getSize()
    {
        return 1;
    }
    
    public final int getKind()
    {
        return this.kind2;
    }

    public final boolean isMultiPart()
    {
        if( (this.kind == 1) ||
            (this.kind == 2) )
        {
            return true;
        }
        return false;
    }

    public final byte[] getData() 
    {
        return data;
    }

    public final void allocPackets(int cnt)
    {
        this.packets = new PUPRawPacket[cnt];
        this.packetCount = 0;
    }

    public final void addPacket(PUPRawPacket packet)
    {
        if(this.packetCount < this.packets.length)
        {
            this.packets[this.packetCount++] = packet;
        }
    }

    public final PUPRawPacket[] getPackets()
    {
        return this.packets;
    }

    public final byte[] getBytes() throws BitReadException
    {
        return SceneRenderer.encodeElement(this);
    }
}
