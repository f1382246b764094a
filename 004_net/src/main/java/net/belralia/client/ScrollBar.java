package net.belralia.client;

import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class ScrollBar extends PacketBundle {
    private boolean vertical;
    public int range;
    public int position;

    public ScrollBar(PUPRawPacket pp) {
        super(5);
        ByteBuf bb = null;

        BufferException perr;

        try {
            payload = pp.getData();
            bb = CacheManager.getByteBuf();
            bb.setData(payload);
            bb.readBits(7);
            id = bb.readBits(12);
            vertical = bb.readBits(1) == 1;
            if(vertical) {
                first = bb.readBits(12);
                second = bb.readBits(3);
            } else {
                first = bb.readBits(3);
                second = bb.readBits(12);
            }

            position = bb.readBits(-13);
            range = bb.readBits(12);
            allocate(bb.readBits(7));
        } catch(BufferException berr) {
            int code = berr.getCode();
            switch(code) {
            default:
                break;

            case -3:
                perr = new BufferException(-48, "ScrollBar.extractFromRaw");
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
            if(rem < 9) {
                return pp;
            }

            int ek = bb.peekBits(12, 7);
            bytes = new byte[9];
            bb.readBytes(bytes, 9);
            pp = new PUPRawPacket();
            pp.setAll(ek, size, conf, bytes);
            return pp;
        } catch(BufferException berr) {
            int code = berr.getCode();
            switch(code) {
            default:
                break;

            case -3:
                perr = new BufferException(-48, "ScrollBar.makeRaw");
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
