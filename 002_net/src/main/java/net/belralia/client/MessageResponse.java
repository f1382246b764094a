package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.TextValuePacket;

public final class MessageResponse extends BaseResponse
{

    public String text;
    public int code;

    public MessageResponse(PUPRawPacket packet)
    {
        super(6);

        data = packet.getBytes();
        TextValuePacket centryPck = (TextValuePacket)packet.decode();

        this.frameIndex = centryPck.id;
        this.code = centryPck.tag;
        this.text = centryPck.text;

        this.allocPackets(0);
    }
}
