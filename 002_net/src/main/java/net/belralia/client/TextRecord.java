/*
 * Response built from a raw packet decoded as labelled text. It keeps the raw bytes, takes the id,
 * title and caption, and allocates packets for the decoded option value.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.LabelledTextPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class TextRecord extends BaseResponse {
    public final String title;
    public final String caption;

    public TextRecord(PUPRawPacket packet) {
        super(3);
        this.data = packet.getBytes();

        LabelledTextPacket raw = (LabelledTextPacket) packet.decode();
        this.responseId = raw.id;
        this.kind2 = 0;
        this.title = raw.label;
        this.caption = raw.description;
        this.allocPackets(raw.option);
    }
}
