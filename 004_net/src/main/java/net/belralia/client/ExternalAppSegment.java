package net.belralia.client;

import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class ExternalAppSegment extends PacketBundle {
    private int textLength;
    public String text;
    public int kind;

    public ExternalAppSegment(PUPRawPacket pp) {
        super(6);
        ByteBuf bb = null;
        BufferException perr;
        try {
            payload = pp.getData();
            bb = CacheManager.getByteBuf();
            bb.setData(payload);
            bb.readBits(7);
            id = bb.readBits(12);
            kind = bb.readBits(3);
            textLength = bb.readBits(10);
            if(textLength != 0) {
                byte[] tmp = new byte[textLength];
                bb.readBytes(tmp, textLength);
                text = ClientUtils.decodeUtf8(tmp);
            } else {
                text = null;
            }

            allocate(0);
        } catch(BufferException berr) {
            int code = berr.getCode();
            switch(code) {
                default:
                    break;

                case -3:
                    perr = new BufferException(-48, "ExternalAppSegment.extractFromRaw");
                    throw rethrow(perr);
            }

            throw rethrow(berr);
        } catch(OutOfMemoryError oom) {
            throw oom;
        } finally {
            CacheManager.setByteBuf(bb);
        }
    }

    public static PUPRawPacket makeRaw(int size, int conf, ByteBuf bb, int rem) {
        BufferException perr = null;
        try {
            byte[] bytes = null;
            PUPRawPacket pp = null;
            int totl;
            if(rem < 4) {
                return pp;
            }

            totl = bb.peekBits(10, 22) + 4;
            if(rem >= totl) {
                int ek = bb.peekBits(12, 7);

                bytes = new byte[totl];
                bb.readBytes(bytes, totl);
                pp = new PUPRawPacket();
                pp.setAll(ek, size, conf, bytes);
            }

            return pp;
        } catch(BufferException berr) {
            int code = berr.getCode();
            switch(code) {
                default:
                    break;

                case -3:
                    perr = new BufferException(-48, "ExternalAppSegment.makeRaw");
                    throw rethrow(perr);
            }

            throw rethrow(berr);
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
