package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPLayerPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class StatsResponse extends BaseResponse
{
    public int left;
    public int top;

    public StatsResponse(PUPRawPacket packet)
    {
        super(5);

        this.data = packet.getBytes();
        PUPLayerPacket layerPck = (PUPLayerPacket)packet.decode();

        this.frameIndex = layerPck.id;
        this.kind2 = 0;
        this.priority = layerPck.priority;
        this.sequence = layerPck.sequence;
        
        this.left = layerPck.left;
        this.top = layerPck.top;
        
        this.allocPackets(layerPck.packetCount);
    }
}
