/*
 * Handles packets in two stages. make captures the complete bytes of a message as an undecoded
 * PUPRawPacket once the buffer holds all of it, and decode later parses that payload into a typed
 * packet. make works from peeked header bits: it sizes type 1 and type 3 subtype 4 messages itself
 * and hands the other type 3, 6, 7 and 8 variants to each class's factory. decode reads through a
 * pooled ByteBuf, and its typed readers begin by reading the type bits again, so the captured
 * payload includes the header.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.DisplaySegment;
import net.belralia.client.ExternalAppSegment;
import net.belralia.client.NavigationMap;
import net.belralia.client.ReplaceableSegment;
import net.belralia.client.MenuSegment;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.ScrollBar;
import net.belralia.client.ScrollArea;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

public class PUPRawPacket
extends PUPPacket
implements Resettable
{
    /**
     * The captured message bytes; null after reset.
     */
    private byte[] payload;
    public boolean ready;

    public final void reset()
    {
        // Clears the identity fields and drops the payload; length and ready keep their values.
        this.sequence = -1;
        this.type = -1;
        this.subtype = -1;
        this.payload = null;
    }

    public final void setMessage(int type, int subtype, byte[] payload)
    {
        // Messages captured through setMessage carry no sequence number, shown by -1.
        this.initFields(-1, type, subtype, payload);
    }

    public final void initFields(int sequence, int type, int subtype, byte[] payload)
    {
        this.sequence = sequence;
        this.type = type;
        this.subtype = subtype;
        this.payload = payload;
    }

    public final byte[] getBytes()
    {
        return this.payload;
    }

    public static PUPRawPacket make(ByteBuf buf, int available)
        throws ProtocolException
    {
        PUPRawPacket packet = null;
        try {
            int sequence = -1;
            int packetType = buf.peekBits(4, 0);
            int packetSubtype = 0;
            int length = 0;
            // Set to 1 only by the cases that size the message here; factory cases build their own
            // packet and leave it at 0.
            int complete = 0;
            switch(packetType) {
                case 1: {
                    // Six bytes hold the whole 48-bit glyph header: the sequence at bit 4 and the
                    // width and height at bits 26 and 32, which give the full length.
                    if(available >= 6) {
                        sequence = buf.peekBits(16, 4);
                        length = PUPGlyphPacket.packetLength(buf.peekBits(6, 26), buf.peekBits(6, 32));
                        complete = available >= length ? 1 : 0;
                    }
                    break;
                }
                case 3: {
                    packetSubtype = buf.peekBits(3, 4);
                    switch(packetSubtype) {
                        case 0: {
                            packet = ImageSequencePacket.makeRaw(packetType, packetSubtype, buf, available);
                            break;
                        }
                        case 1: {
                            packet = RectanglePacket.makeRaw(packetType, packetSubtype, buf, available);
                            break;
                        }
                        case 2: {
                            packet = PUPGlyphSeqPacket.makeRaw(packetType, packetSubtype, buf, available);
                            break;
                        }
                        case 3: {
                            packet = GlyphAttributesPacket.makeRaw(packetType, packetSubtype, buf, available);
                            break;
                        }
                        case 4: {
                            if(available >= 7) {
                                // The length is the byte at bit 26, plus the 16-bit value at bit
                                // 34, plus 7; values of 10 and 100 give 117 bytes.
                                length = buf.peekBits(8, 26) + 7 + buf.peekBits(16, 34);
                                complete = available >= length ? 1 : 0;
                            }
                            break;
                        }
                        case 5: {
                            packet = RawTextPacket.makeRaw(packetType, packetSubtype, buf, available);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    // Types 6 and 7 have no subtype field here, so 0 is passed.
                    packet = GeometryPacket.makeRaw(packetType, 0, buf, available);
                    break;
                }
                case 7: {
                    packet = NavigationMap.makeRaw(packetType, 0, buf, available);
                    break;
                }
                case 8: {
                    packetSubtype = buf.peekBits(3, 4);
                    switch(packetSubtype) {
                        case 0: {
                            packet = ImpressionPacket.makeRaw(packetType, packetSubtype, buf, available);
                            break;
                        }
                        case 1: {
                            packet = DisplaySegment.createRawPacket(packetType, packetSubtype, buf, available);
                            break;
                        }
                        case 2: {
                            packet = MenuSegment.makePacket(packetType, packetSubtype, buf, available);
                            break;
                        }
                        case 3: {
                            packet = NativeScreenSegment.buildRaw(packetType, packetSubtype, buf, available);
                            break;
                        }
                        case 4: {
                            packet = ScrollArea.makeRaw(packetType, packetSubtype, buf, available);
                            break;
                        }
                        case 5: {
                            packet = ScrollBar.makeRaw(packetType, packetSubtype, buf, available);
                            break;
                        }
                        case 6: {
                            packet = ExternalAppSegment.makeRaw(packetType, packetSubtype, buf, available);
                            break;
                        }
                        case 7: {
                            packet = ReplaceableSegment.makeRaw(packetType, packetSubtype, buf, available);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            // Only a complete, self-sized message is copied out. An incomplete one is not read,
            // and null is returned so the caller can wait for more bytes.
            if(complete != 0) {
                byte[] bytes = new byte[length];
                if(length != 0) {
                    buf.readBytes(bytes, length);
                }

                packet = new PUPRawPacket();
                // The sequence is -1 unless the message is a type 1 glyph.
                packet.initFields(sequence, packetType, packetSubtype, bytes);
            }
        }
        catch(OutOfMemoryError e) {
            throw e;
        }
        catch(ProtocolException e) {
            PUPPacket.throwWithContext(e, "PUPRawPacket.make");
        }

        return packet;
    }

    public final PUPPacket decode()
        throws ProtocolException
    {
        PUPPacket result = null;
        // The pooled buffer is handed back in the finally block, even when parsing throws.
        ByteBuf buf = PoolRegistry.acquireBuffer();
        try {
            buf.setBytes(this.payload);
            switch(this.type) {
                case 1: {
                    // Glyph and glyph-sequence packets are obtained from PoolRegistry pools; their
                    // reset methods prepare them for reuse.
                    result = PoolRegistry.obtainGlyphPacket();
                    ((PUPGlyphPacket) (result)).read(buf);
                    break;
                }
                case 3: {
                    switch(this.subtype) {
                        case 0: {
                            // Image-sequence and rectangle packets are single instances held in
                            // PoolRegistry and are re-initialised in place. A later decode of the
                            // same subtype therefore overwrites the object returned here.
                            PoolRegistry.imageSequencePacket.initialise(buf);
                            result = PoolRegistry.imageSequencePacket;
                            break;
                        }
                        case 1: {
                            PoolRegistry.rectanglePacket.initialise(buf);
                            result = PoolRegistry.rectanglePacket;
                            break;
                        }
                        case 2: {
                            result = PoolRegistry.obtainGlyphSeqPacket();
                            ((PUPGlyphSeqPacket) (result)).read(buf);
                            break;
                        }
                        case 4: {
                            // Text-entry and raw-text packets are built new on each call.
                            result = TextEntryFieldPacket.fromBuffer(buf);
                            break;
                        }
                        case 5: {
                            result = new RawTextPacket(buf);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 8: {
                    // Of type 8, only subtype 0 is decoded here. Captured payloads of other type 8
                    // subtypes, of type 3 subtype 3, and of types 6 and 7 yield null.
                    switch(this.subtype) {
                        case 0: {
                            result = new ImpressionPacket(buf);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch(ProtocolException e) {
            // Protocol errors propagate here without added context.
            throw e;
        }
        catch(OutOfMemoryError e) {
            throw e;
        }
        finally {
            PoolRegistry.releaseBuffer(buf);
        }

        return result;
    }
}
