/*
 * Decodes a settings record. Its 42-bit header holds category, subtype, a 12-bit id, two flags, 14
 * skipped bits and a 7-bit count, followed by a packed index array.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.AreaMath;
import net.belralia.shared.ByteBuf;

public final class SettingsPacket
extends Packet {
    public final boolean enabled;
    public final boolean visible;
    public final int[] indices;

    public static int computeSize(int n) {
        // Counts 37 bits per entry after the 42-bit header, rounded up to bytes. For example, 2
        // entries give (42 + 74 + 7) >> 3 = 15.
        return (42 + 37 * n + 7 >> 3) + 0;
    }

    public static SettingsPacket parse2(ByteBuf byteBuf) {
        return new SettingsPacket(byteBuf);
    }

    private SettingsPacket(ByteBuf byteBuf) {
        this.category = byteBuf.readBits(4);
        this.subtype = byteBuf.readBits(3);
        this.id = byteBuf.readBits(12);
        this.enabled = byteBuf.readBits(1) == 1;
        this.visible = byteBuf.readBits(1) == 1;
        byteBuf.readBits(14);
        int n = byteBuf.readBits(7);
        this.indices = AreaMath.readPackedArray(n, byteBuf);
        this.size = SettingsPacket.computeSize(n);
    }
}
