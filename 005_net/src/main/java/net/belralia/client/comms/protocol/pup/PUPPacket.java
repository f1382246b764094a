/*
 * Base type of every protocol packet, and the entry point that picks a decoder from the first four
 * bits of the buffer. make peeks the type and lets types 1, 3, 6, 7, 8 and 15 be captured whole as
 * raw payloads. Other known types go to their own decoders, and the buffer is aligned to the next
 * byte after a packet is produced. throwWithContext is the shared error path the packet classes
 * use. The base fields hold -1 and 0 until a decoder fills them.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public abstract class PUPPacket
{
    public int sequence;
    public int type;
    public int subtype;
    public int length;

    public PUPPacket()
    {
        super();
        this.sequence = -1;
        this.type = -1;
        this.subtype = -1;
        this.length = 0;
    }

    public static PUPPacket make(ByteBuf buf)
        throws ProtocolException
    {
        int available = buf.available();
        // An empty buffer yields null before any peek.
        if(available == 0) {
            return null;
        }

        PUPPacket packet = null;
        try {
            int packetType = buf.peekBits(4, 0);
            // Type 15 is first tried as a component-end message. If that returns null, as with
            // fewer than three bytes, it falls to the raw path, where PUPRawPacket.make has no
            // case for 15 and also returns null.
            if(packetType == 15) {
                packet = PUPUnMarshaller.unmarshalComponentEnd(buf);
            }

            if(packet == null) {
                // Packet types that are first captured as raw payloads
                int raw = 0;
                if((((packetType == 3) || (packetType == 6) || (packetType == 7)) || (packetType == 8)) || (packetType == 15)) {
                    raw = 1;
                }

                if((raw != 0) || (packetType == 1)) {
                    PUPRawPacket rawPacket = PUPRawPacket.make(buf, available);
                    packet = rawPacket;
                    if(rawPacket != null) {
                        // A raw packet takes its length from the size of its captured payload.
                        packet.length = rawPacket.getBytes().length;
                    }
                }
            }

            if(packet == null) {
                // Type 13, and any type whose decoder finds too few bytes, leaves packet null.
                switch(packetType) {
                    case 0: {
                        packet = PayloadPacket.make(buf, available);
                        break;
                    }
                    case 2: {
                        packet = DictionaryPacket.make(buf, available);
                        break;
                    }
                    case 4: {
                        packet = BackstackPacket.make(buf, available);
                        break;
                    }
                    case 5: {
                        packet = PUPUnMarshaller.unmarshalControlInstruction(buf);
                        break;
                    }
                    case 9: {
                        packet = PUPUnMarshaller.unmarshalLoginReply(buf);
                        break;
                    }
                    case 10: {
                        packet = PUPUnMarshaller.unmarshalResetCommand(buf);
                        break;
                    }
                    case 11: {
                        packet = PUPUnMarshaller.unmarshalImpressionPush(buf);
                        break;
                    }
                    case 12: {
                        packet = AdvertPlaylistPacket.make(buf, available);
                        break;
                    }
                    case 14: {
                        packet = PUPUnMarshaller.unmarshalStatsQuery(buf);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            if(packet != null) {
                // Decoders can stop mid-byte; the stats query reads only 11 bits. Aligning moves
                // to the next byte boundary so the next packet starts on one.
                buf.alignToByte();
            }
        }
        catch(ProtocolException e) {
            PUPPacket.throwWithContext(e, "PUPPacket.make");
        }

        return packet;
    }

    public static void throwWithContext(ProtocolException cause, String context)
        throws ProtocolException
    {
        ProtocolException thrown = cause;
        // Codes -2 to -5 are replaced by code -48, whose message carries the context and the
        // original code. Any other code is rethrown as is. The method never returns normally.
        switch(cause.getCode()) {
            case -5: 
            case -4: 
            case -3: 
            case -2: {
                thrown = new ProtocolException(-48, context + ". Error code : " + cause.getCode());
                break;
            }
            default: {
                break;
            }
        }
        throw thrown;
    }

    public byte[] getBytes()
    {
        // Base packets carry no captured bytes; PUPRawPacket overrides this.
        return null;
    }
}
