package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class ExternalAppSegment extends PupBundle {

    public int appType;
    private int nameLength;
    public String appName;
    private int urlLength;
    public String appUrl;
    public int appVersion;

    /**
     * Header bits in order are 7 skipped, 12 pupId, 3 appType, 10 name length, 10 url length, 8
     * version and 6 skipped. That is 56 bits, the 7 bytes makeRaw counts before the strings.
     */
    public ExternalAppSegment(PUPRawPacket raw) {
        super(6);

        ByteBuf buf = null;
        try {
            data = raw.getBytes();

            buf = PoolRegistry.acquireBuffer();
            buf.setBytes(data);
            buf.readBits(7);
            this.pupId = buf.readBits(12);
            this.appType = buf.readBits(3);
            nameLength = buf.readBits(10);
            urlLength = buf.readBits(10);
            this.appVersion = buf.readBits(8);
            buf.readBits(6);

            byte[] raw2;
            // A zero name length leaves appName null; appUrl likewise stays null when its length
            // is zero.
            if (nameLength != 0) {
                raw2 = new byte[nameLength];
                buf.readBytes(raw2, nameLength);
                this.appName = ClientUtils.decodeUtf8(raw2);
            } else {
                this.appName = null;
            }

            if (urlLength != 0) {
                raw2 = new byte[urlLength];
                buf.readBytes(raw2, urlLength);
                this.appUrl = ClientUtils.decodeUtf8(raw2);
            }

            // No sub-packets follow this segment.
            allocatePackets(0);
        } catch (ProtocolException pe) {
            PUPPacket.throwWithContext(pe, "ExternalAppSegment.extractFromRaw");
        } catch (OutOfMemoryError oom) {
            throw oom;
        } finally {
            // The pooled buffer is returned even when an OutOfMemoryError is rethrown.
            PoolRegistry.releaseBuffer(buf);
        }
    }

    public static PUPRawPacket makeRaw(int segTypeId, int segmentId, ByteBuf buf, int remaining) {
        PUPRawPacket pkt = null;
        try {
            if (remaining >= 7) {
                // Total length is the fixed header plus the name and url lengths
                int nl = buf.peekBits(10, 22);
                int ul = buf.peekBits(10, 32);
                int totalLen = 7 + nl + ul;
                // If the strings are not all available yet, null is returned and readBytes is not
                // called.
                if (remaining >= totalLen) {
                    int pupId = buf.peekBits(12, 7);
                    byte[] data = new byte[totalLen];
                    buf.readBytes(data, totalLen);
                    pkt = new PUPRawPacket();
                    pkt.initFields(pupId, segTypeId, segmentId, data);
                }
            }
        } catch (ProtocolException pe) {
            PUPPacket.throwWithContext(pe, "ExternalAppSegment.makeRaw");
        }
        return pkt;
    }

}
