/*
 * Decodes a backstack packet made of a 4-bit type, a 4-bit entry count and a 12-bit depth,
 * followed by one 12-bit id per entry. make peeks the count to check that the whole packet is
 * buffered. It then refills one shared instance in place rather than allocating a new one, so each
 * successful call overwrites the result of the previous one.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ObjectPool;
import net.belralia.client.caching.CacheManager;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class BackstackPacket
    extends PUPPacket
{
    public ObjectPool stack;
    public int depth;
    public boolean flagged;

    public BackstackPacket() {
        // Holds at most 32 ids, and initialise lowers any larger count to this capacity.
        this.stack = new ObjectPool(32);
    }

    // Fills and returns the shared instance held by CacheManager
    public static BackstackPacket make(ByteBuf buf, int size) {
        BackstackPacket packet = null;

        try {
            if (size > 2) {
                // Peeks the 4-bit count that follows the 4-bit type without moving the read
                // position, so initialise can still read the packet from its start.
                int count = buf.peekBits(4, 4);

                if (size >= sizeFor(count)) {
                    // Locking on the shared instance keeps two decoders from interleaving their
                    // writes into the same fields.
                    synchronized (CacheManager.pupPacketPool) {
                        CacheManager.pupPacketPool.initialise(buf);
                    }

                    packet = CacheManager.pupPacketPool;
                }
            }
        } catch (BufferException e) {
            // A -3 failure is reissued as -48 tagged with this method, and any other code
            // propagates unchanged.
            if (e.getCode() == -3) {
                throw new BufferException(-48, "Backstack.make");
            }

            throw e;
        }

        return packet;
    }

    private void initialise(ByteBuf buf) {
        try {
            this.packetType = buf.readBits(4);
            int count = buf.readBits(4);
            this.depth = buf.readBits(12);

            this.stack.clear();
            // Once capped, the count read here also sets the loop length and packetLength.
            if (count > this.stack.getCapacity()) {
                count = this.stack.getCapacity();
            }

            for (int i = 0; i < count; i++) {
                int id = buf.readBits(12);

                this.stack.pushInt(id);
            }

            this.packetLength = sizeFor(count);
        } catch (BufferException e) {
            if (e.getCode() == -3) {
                throw new BufferException(-48, "Backstack.initialise");
            }

            throw e;
        }
    }

    /**
     * The header is 20 bits plus 12 bits per entry, rounded up to whole bytes; because + binds
     * tighter than >>, 3 entries give (20 + 36 + 7) >> 3 = 7 bytes.
     */
    private static int sizeFor(int entries) {
        int bits = 20 + entries * 12;
        int bytes = bits + 7 >> 3;

        return bytes;
    }
}
