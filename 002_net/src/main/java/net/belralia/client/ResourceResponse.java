package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.RegionPacket;

public final class ResourceResponse extends BaseResponse
{
    
    public ResourceResponse(PUPRawPacket packet)
    {
        super(1);

        this.data = packet.getBytes();
        RegionPacket layerPck = (RegionPacket)packet.decode();

        this.frameIndex = layerPck.id;
        this.kind2 = layerPck.kind;
        this.priority = layerPck.priority;
        this.sequence = layerPck.sequence;

        if(this.sequence == 0)
        {
            this.enabled = false;
        }

        this.allocPackets(layerPck.packetCount);
    }

}
