/*
 * Decodes a dialog record. It has a 7-byte header holding category, subtype, style, a 12-bit id
 * and four 8-bit byte lengths. The title, message, back label and ok label strings follow in that
 * order. A length of zero means the string is absent: the title and message become null, while the
 * labels fall back to "Back" and "Ok".
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.AreaMath;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class DialogPacket
extends Packet {
    public final String title;
    public final String message;
    public final int style;
    public final String backLabel;
    public final String okLabel;

    /**
     * The 56-bit header is 7 bytes. A 5-byte title, a 20-byte message and empty labels give 7 + 25
     * = 32.
     */
    public static int computeSize(int n, int n2, int n3, int n4) {
        return n + 7 + n2 + n3 + n4;
    }

    /**
     * Reads at once; unlike the length-checked parsers, it is given no count of available bytes.
     */
    public static DialogPacket parse5(ByteBuf byteBuf) {
        return new DialogPacket(byteBuf);
    }

    private DialogPacket(ByteBuf byteBuf) {
        try {
            this.category = byteBuf.readBits(4);
            this.subtype = byteBuf.readBits(3);
            this.style = byteBuf.readBits(3);
            this.id = byteBuf.readBits(12);
            int n = byteBuf.readBits(8);
            int n2 = byteBuf.readBits(8);
            int n3 = byteBuf.readBits(8);
            int n4 = byteBuf.readBits(8);
            // Two padding bits bring the header to a byte boundary before the strings.
            byteBuf.readBits(2);
            if (n > 0) {
                byte[] byArray = new byte[n];
                byteBuf.readBytes(byArray, n);
                this.title = AreaMath.decodeString(byArray);
            } else {
                this.title = null;
            }
            if (n2 > 0) {
                byte[] byArray = new byte[n2];
                byteBuf.readBytes(byArray, n2);
                this.message = AreaMath.decodeString(byArray);
            } else {
                this.message = null;
            }
            if (n3 > 0) {
                byte[] byArray = new byte[n3];
                byteBuf.readBytes(byArray, n3);
                this.backLabel = AreaMath.decodeString(byArray);
            } else {
                this.backLabel = "Back";
            }
            if (n4 > 0) {
                byte[] byArray = new byte[n4];
                byteBuf.readBytes(byArray, n4);
                this.okLabel = AreaMath.decodeString(byArray);
            } else {
                this.okLabel = "Ok";
            }
            this.size = DialogPacket.computeSize(n, n2, n3, n4);
            return;
        }
        catch (ProtocolException protocolException) {
            throw protocolException;
        }
    }
}
