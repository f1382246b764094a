/*
 * Decodes a text entry field: a 7-byte header of flags, limits and two lengths, then the text and
 * label bytes. It is reached from PUPRawPacket.decodePayload for type 3 subtype 4, and its
 * packetLength must equal the size PUPRawPacket.make computed from the same two lengths.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class TextEntryFieldPacket extends PUPPacket {

    public final String text;
    public final String label;
    public final boolean masked;
    public final boolean multiline;
    public final boolean readOnly;
    public final int maxLength;
    public final int format;
    public final boolean numeric;

    public static TextEntryFieldPacket read (ByteBuf buf) throws BufferException {
        return new TextEntryFieldPacket (buf);
    }

    private TextEntryFieldPacket (ByteBuf buf) throws BufferException {
        try {
            packetType = buf.readBits (4);
            packetSubtype = buf.readBits (3);
            masked = (buf.readBits (1) == 1);
            multiline = (buf.readBits (1) == 1);
            readOnly = (buf.readBits (1) == 1);
            maxLength = buf.readBits (16);
            int textLength = buf.readBits (8);
            int labelLength = buf.readBits (16);
            format = buf.readBits (4);
            numeric = (buf.readBits (1) == 1);
            // One spare bit pads the header to 56 bits (4+3+1+1+1+16+8+16+4+1+1), exactly seven
            // bytes.
            buf.readBits (1);

            if (textLength > 0) {
                byte[] buffer = new byte[textLength];
                buf.readBytes (buffer, textLength);
                // Bytes are converted with the platform default charset.
                text = new String (buffer);
            } else {
                // A zero length yields null, not an empty string, so callers must check for null.
                text = null;
            }

            if (labelLength > 0) {
                byte[] buffer = new byte[labelLength];
                buf.readBytes (buffer, labelLength);
                label = new String (buffer);
            } else {
                label = null;
            }

            // Text 5 and label 10 give 22 bytes, the same total make waits for.
            packetLength = textLength + 7 + labelLength;
        } catch (BufferException err) {
            if (err.getCode () == -3) {
                throw new BufferException (-48, "TextEntryFieldPacket.privateCtor");
            }

            throw err;
        }
    }
}
