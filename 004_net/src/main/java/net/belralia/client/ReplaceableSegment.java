package net.belralia.client;

import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class ReplaceableSegment extends PacketBundle {
    public int replaceId;
    public boolean replaced;

    public ReplaceableSegment(PUPRawPacket pp) {
        super(7);
        ByteBuf bb = null;

        BufferException perr;
        try {
            payload = pp.getData();
            bb = CacheManager.getByteBuf();
            bb.setData(payload);
            bb.readBits(7);
            id = bb.readBits(12);
            replaceId = bb.readBits(12);
            bb.readBits(3);
            bb.readBits(6);
            replaced = true;
            allocate(0);
        } catch(BufferException berr) {
            int code = berr.getCode();
            switch(code) {
            default:
                break;

            case -3:
                perr = new BufferException(-48, "ReplaceableSegment.extractFromRaw");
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
        BufferException perr;
        try {
            byte[] bytes = null;
            PUPRawPacket pp = null;
            if(rem < 5) {
                return pp;
            }

            int ek = bb.peekBits(12, 7);
            bytes = new byte[5];
            bb.readBytes(bytes, 5);
            pp = new PUPRawPacket();
            pp.setAll(ek, size, conf, bytes);
            return pp;
        } catch(BufferException berr) {
            int code = berr.getCode();
            switch(code) {
            default:
                break;

            case -3:
                perr = new BufferException(-48, "ReplaceableSegment.makeRaw");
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
