/*
 * Cache entry holding a header packet decoded as a ValueArrayPacket, plus optional pending and
 * queued packets and a mode byte. It is built from a frame index or a raw packet, or restored from
 * bytes by deserialize, after which reload decodes the header. getBytes hands encoding to
 * SceneRenderer.encodeScene.
 */
package net.belralia.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import app.render.SceneRenderer;
import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.ValueArrayPacket;
import net.belralia.shared.BitReadException;
import net.belralia.shared.ByteBuf;

public final class CompositePacket extends CacheEntry {
    /**
     * Mode byte read last by deserialize; 0 until then.
     */
    public int mode = 0;
    /**
     * Decoded form of head, set only by reload, so getIndices needs reload or deserialize to have
     * run first.
     */
    private ValueArrayPacket header;

    public CompositePacket(int frameIndex) {
        super(0);
        this.frameIndex = frameIndex;
    }

    public CompositePacket(PUPRawPacket raw) {
        super(0);
        this.head = raw;
        // The raw packet is decoded here only to take its id as the frame index; header itself is
        // left unset.
        this.frameIndex = ((ValueArrayPacket) raw.decode()).id;
    }

    public final void reload() {
        // super.complete() runs before decoding, and the decoded id then replaces frameIndex.
        super.complete();
        this.header = (ValueArrayPacket) this.head.decode();
        this.frameIndex = this.header.id;
    }

    public final int getSize() {
        // Reports a fixed size of 3 regardless of content.
        return 3;
    }

    public final int[] getIndices() {
        return this.header.values;
    }

    public final byte[] getBytes() throws BitReadException {
        return SceneRenderer.encodeScene(this);
    }

    // Layout: header packet, then optional pending and queued packets, then the mode byte.
    public final void deserialize(byte[] data) throws BitReadException {
        DataInputStream stream = null;
        ByteBuf buf = CacheRegistry.getByteBuf();

        try {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            stream = new DataInputStream(input);
            // Each packet is a four-byte length followed by that many bytes; readLength caps the
            // length at what remains, so read fills the whole array from this in-memory stream.
            int headerLen = readLength(stream);
            PUPRawPacket header;
            byte[] headerData = new byte[headerLen];
            stream.read(headerData);
            buf.setData(headerData);
            header = PUPRawPacket.parse(buf, headerLen);
            buf.reset();
            PUPRawPacket pending = null;
            // A boolean flag before each optional packet says whether it is present; false leaves
            // that packet null.
            if (stream.readBoolean()) {
                int pendingLen = readLength(stream);
                byte[] pendingData = new byte[pendingLen];
                stream.read(pendingData);
                buf.setData(pendingData);
                pending = PUPRawPacket.parse(buf, pendingLen);
            }

            PUPRawPacket queued = null;

            if (stream.readBoolean()) {
                int queuedLen = readLength(stream);
                byte[] queuedData = new byte[queuedLen];
                stream.read(queuedData);
                buf.setData(queuedData);
                queued = PUPRawPacket.parse(buf, queuedLen);
            }

            // The fields are assigned only after every part has been read, so a read failure
            // leaves them as they were.
            this.mode = stream.readByte();
            this.head = header;
            this.pending = pending;
            this.queued = queued;
            this.reload();
        } catch (IOException e) {
            // Any read failure, including a bad length, surfaces as a BitReadException with code
            // -130.
            throw new BitReadException(-130, e.getMessage());
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }

            // The pooled ByteBuf is returned on every path.
            CacheRegistry.releaseByteBuf(buf);
        }
    }

    private static int readLength(DataInputStream stream) throws IOException {
        int length = stream.readInt();
        // Both negative lengths and lengths beyond the bytes left fail, for example 10 with 6
        // bytes left.
        if (length < 0 || length > stream.available()) {
            throw new IOException("Invalid packet length: " + length);
        }
        return length;
    }
}
