/*
 * Builds an ActionUpdate from a raw packet by keeping its bytes and copying id, kind, width and
 * height from the decoded sprite packet, then applying its step.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPSpritePacket;

public final class PacketPanel extends ActionUpdate {
    public PacketPanel(final PUPRawPacket packet) {
        super(1);
        this.data = packet.getData();
        final PUPSpritePacket spritePacket;
        // decode must return a PUPSpritePacket, or the cast throws ClassCastException.
        this.id = (spritePacket = (PUPSpritePacket)packet.decode()).id;
        this.kind = spritePacket.kind;
        this.width = spritePacket.width;
        this.height = spritePacket.height;
        // A height of 0 marks the panel as unmeasured.
        if (this.height == 0) {
            this.measured = false;
        }
        this.setStep(spritePacket.step);
    }
}
