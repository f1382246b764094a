/*
 * Routes packet entries into two AreaManager queues and turns user actions into client, cache and
 * queue operations. The secondary queue takes precedence whenever it reports ready; selection,
 * hover and colour queries all go to whichever queue is active. Emptying the secondary queue
 * always closes the store's cache. Separately, static methods decode the fixed bit layouts of
 * comms packets from a ByteBuf into pooled PUPCommsPacket objects. Each decoder returns null when
 * too few bytes are available.
 */
package net.belralia.client;

import net.belralia.client.caching.PoolManager;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.shared.ByteBuf;

public class PacketDispatcher {

    private ResourceCache view;

    private ClientCache store;

    private AreaManager primaryQueue;

    private AreaManager secondaryQueue;

    private GameClient client;

    public PacketDispatcher(GameClient client, ResourceCache view,
            ClientCache store) {
        this.client = client;
        this.view = view;
        this.store = store;
        primaryQueue = new AreaManager(10, 30, true);
        secondaryQueue = new AreaManager(1, 10, false);
    }

    /**
     * The cache is closed only when the secondary queue was ready; both queues are emptied in
     * every case.
     */
    public final synchronized void flush() {
        if (secondaryQueue.isReady())
            flushSecondary();
        primaryQueue.clear();
        secondaryQueue.clear();
    }

    public final int getStoredValue(int id) {
        return store.getCount(id);
    }

    /**
     * If both queues could be ready, the secondary queue still wins.
     */
    public final synchronized AreaManager getActiveQueue() {
        if (secondaryQueue.isReady())
            return secondaryQueue;

        return primaryQueue;
    }

    public final synchronized AreaManager getPrimaryQueue() {
        return primaryQueue;
    }

    public final synchronized void addPrimary(InventoryList entry) {
        primaryQueue.beginWith(entry);
    }

    /**
     * Unlike addPrimary, this first empties a ready secondary queue and closes the cache.
     */
    public final synchronized void enqueueWithFlush(InventoryList entry) {
        if (secondaryQueue.isReady())
            flushSecondary();

        primaryQueue.beginWith(entry);
    }

    public final synchronized void routeEntry(PacketGroup entry) {
        AreaManager targetQueue = primaryQueue;

        int groupIndex;
        // An index of exactly 1 routes the entry to the secondary queue; any other value uses the
        // primary queue.
        if ((groupIndex = view.indexOf(entry.packetId)) == 1)
            targetQueue = secondaryQueue;

        if (entry.hasSecondary())
            targetQueue.queuePacket(entry.packetId, entry.secondaryPacket);

        // A tertiary packet is added only alongside a secondary one; on its own it is ignored.
        if (entry.hasTertiary() && entry.hasSecondary())
            targetQueue.addPacket(entry.packetId, entry.tertiaryPacket);
    }

    /**
     * containsEntry and checkReady both return hoverAt for the active queue.
     */
    public final synchronized boolean containsEntry(int x, int y) {
        AreaManager activeQueue;
        boolean isContained = (activeQueue = getActiveQueue()).hoverAt(x, y);

        return isContained;
    }

    public final synchronized boolean checkReady(int x, int y) {
        AreaManager activeQueue;
        boolean isReady = (activeQueue = getActiveQueue()).hoverAt(x, y);
        return isReady;
    }

    public final synchronized boolean hasPending() {
        return getActiveQueue().selectPrevious();
    }

    public final synchronized boolean isAvailable() {
        return getActiveQueue().selectNext();
    }

    public final synchronized boolean hasAck() {
        return getActiveQueue().selectPreviousGroup();
    }

    public final synchronized boolean isDone() {
        return getActiveQueue().selectNextGroup();
    }

    public final synchronized byte nextByte() {
        return getActiveQueue().getColour();
    }

    public final synchronized int getValue(int x, int y) {
        return getActiveQueue().colourAt(x, y);
    }

    /**
     * findPosition fills two one-element arrays. The first chooses the case below and the second
     * is that case's argument; both start at -1.
     */
    public final synchronized void handleAction(int actionValue) {
        int[] groupResult = { -1 };
        int[] itemIndexResult = { -1 };

        AreaManager activeQueue = getActiveQueue();
        activeQueue.findPosition(actionValue, groupResult, itemIndexResult);

        int itemIndex = groupResult[0];
        int groupIndex = itemIndexResult[0];

        // If either value is still -1, the action does nothing.
        if (itemIndex == -1 || groupIndex == -1)
            return;

        // Acting on the secondary queue empties it and closes the cache before the action runs.
        if (activeQueue == secondaryQueue)
            flushSecondary();

        PacketGroup tmpEntry;

        switch (itemIndex) {
        case 0:
            client.openPageByIndex(groupIndex);
            break;

        case 1:
            if ((tmpEntry = view.getObject(groupIndex)) == null)
                break;
            // A type-1 entry is placed in the secondary queue at the offsets the view reports,
            // with its priority reset to -1, and is also added to the store.
            if (tmpEntry.packetType == 1) {
                int[] offsetResult = new int[2];
                view.getOffsets(groupIndex, offsetResult);

                tmpEntry.priority = -1;

                secondaryQueue.setCurrent(offsetResult[0], offsetResult[1],
                        tmpEntry);

                store.addEntry(tmpEntry);
                break;
            }

            if (tmpEntry.packetType != 6)
                break;

            // The cast assumes every type-6 entry is a MessageEntry.
            MessageEntry messageEntry = (MessageEntry) tmpEntry;

            // A count of 0 sets the URL-encoded label as a true flag, 1 disconnects and 2 empties
            // the secondary queue. Any other count does nothing.
            switch (messageEntry.count) {
            case 0:
                String encodedLabel = ClientUtil.urlEncode(messageEntry.label);
                store.setFlag(encodedLabel, true);
                break;

            case 1:
                client.disconnect();
                break;

            case 2:
                flushSecondary();
                break;
            }

            break;

        case 2:
            // An index of 0 empties the secondary queue, 1 disconnects and 2 fetches a page. Any
            // other value does nothing.
            switch (groupIndex) {
            case 0:
                flushSecondary();
                break;

            case 1:
                client.disconnect();
                break;

            case 2:
                client.fetchPage();
                break;
            }

            break;
        }
    }

    private void flushSecondary() {
        secondaryQueue.clear();
        store.closeCache();
    }

    public PacketDispatcher() {
    }

    /**
     * Static synchronized methods lock on the class, which is a different lock from the one the
     * instance methods use.
     */
    public static synchronized void recycle(PUPCommsPacket packet) {
        PoolManager.recycleCommsPacket(packet);
    }

    /**
     * Reads 4+1+3 = 8 bits, so the packet length is 1 byte.
     */
    public static synchronized PUPCommsPacket decodeFrame(ByteBuf buffer) {
        PUPCommsPacket packet = null;

        int availableBytes = buffer.available();
        if (availableBytes > 0) {
            packet = PoolManager.getCommsPacket();
            packet.slotA = buffer.readBits(4);
            packet.id = packet.slotA;
            packet.length = 1;
            // flagSet is true when the bit read is 0.
            packet.flagSet = buffer.readBits(1) == 0;
            packet.slotC = buffer.readBits(3);
        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeVariant(ByteBuf buffer) {
        PUPCommsPacket packet = null;
        int variant;

        int availableBytes = buffer.available();

        // The peeked value chooses the layout before any field is read. Values other than 0, 1 and
        // 2 return null.
        switch (variant = buffer.peekBits(3, 4)) {
        case 0:
            // Layout 0 needs 4+3+9 = 16 bits, which is 2 bytes.
            if (availableBytes >= 2) {
                packet = PoolManager.getCommsPacket();
                packet.slotA = buffer.readBits(4);
                packet.slotB = buffer.readBits(3);

                packet.id = packet.slotA;
                packet.length = 2;

                packet.slotC = buffer.readBits(9);
            }
            break;

        case 1:
            // Layouts 1 and 2 use 4+3+1 = 8 bits; the final bit is read and discarded.
            if (availableBytes > 0) {
                packet = PoolManager.getCommsPacket();
                packet.slotA = buffer.readBits(4);
                packet.slotB = buffer.readBits(3);

                buffer.readBits(1);

                packet.id = packet.slotA;
                packet.length = 1;
            }
            break;

        case 2:
            if (availableBytes > 0) {
                packet = PoolManager.getCommsPacket();
                packet.slotA = buffer.readBits(4);
                packet.slotB = buffer.readBits(3);

                buffer.readBits(1);

                packet.id = packet.slotA;
                packet.length = 1;
            }
            break;
        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeLongPacket(ByteBuf buffer) {
        PUPCommsPacket packet = null;

        int availableBytes = buffer.available();
        // Requires 24 bits of 4-bit fields (3 bytes), 8 timestamp bytes and a 16-bit field (2
        // bytes), for 13 bytes in total.
        if (availableBytes >= 13) {
            packet = PoolManager.getCommsPacket();
            packet.slotA = buffer.readBits(4);
            packet.id = packet.slotA;
            packet.length = 13;
            packet.slotC = buffer.readBits(4);
            packet.slotD = buffer.readBits(4);
            packet.slotE = buffer.readBits(4);
            packet.slotF = buffer.readBits(4);
            packet.slotG = buffer.readBits(4);

            // 8 bytes, most significant first
            byte[] timeBytes = new byte[8];
            buffer.readBytes(timeBytes, 8);
            long timestamp = 0L;
            // The & 0xff stops negative bytes from sign-extending. For example, bytes 0x01 and
            // 0x02 become 0x0102.
            for (int i = 0; i < 8; i++)
                timestamp = timestamp << 8 | timeBytes[i] & 0xff;
            packet.timestamp = timestamp;

            packet.slotH = buffer.readBits(16);
        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeStringPacket(
            ByteBuf buffer) {
        PUPCommsPacket packet = null;

        int availableBytes = buffer.available();
        if (availableBytes >= 3) {
            // The total needed is the 3-byte header (4+12+8 bits) plus the string length held in
            // its last byte. For example, a length of 5 needs 8 bytes.
            int lengthValue = 3 + buffer.peekBits(8, 16);
            int extraLength = lengthValue;

            if (availableBytes >= extraLength) {
                packet = PoolManager.getCommsPacket();
                packet.slotA = buffer.readBits(4);
                packet.id = packet.slotA;
                packet.length = lengthValue;
                packet.slotC = buffer.readBits(12);

                int stringLength = buffer.readBits(8);
                packet.slotD = stringLength;

                // A length of 0 leaves names unset.
                if (stringLength > 0) {
                    byte[] rawBytes = new byte[stringLength];
                    buffer.readBytes(rawBytes, stringLength);

                    String decodedString = ClientUtil.decodeUtf8(rawBytes);
                    String[] parts = { decodedString };
                    packet.names = parts;
                }
            }
        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeShortPacket(ByteBuf buffer) {
        PUPCommsPacket packet = null;

        int availableBytes = buffer.available();
        // Reads 4+3+12+5 = 24 bits, which is exactly 3 bytes.
        if (availableBytes >= 3) {
            packet = PoolManager.getCommsPacket();
            packet.slotA = buffer.readBits(4);
            packet.id = packet.slotA;
            packet.length = 3;
            packet.slotC = buffer.readBits(3);
            packet.slotD = buffer.readBits(12);
            packet.slotE = buffer.readBits(5);
        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeTwoByte(ByteBuf buffer) {
        PUPCommsPacket packet = null;

        int availableBytes = buffer.available();
        // Reads 4+7 = 11 bits but reports a length of 2 bytes.
        if (availableBytes >= 2) {
            packet = PoolManager.getCommsPacket();
            packet.slotA = buffer.readBits(4);
            packet.id = packet.slotA;
            packet.length = 2;
            packet.slotC = buffer.readBits(7);
        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeOptionalField(
            ByteBuf buffer) {
        PUPCommsPacket packet = null;

        int availableBytes = buffer.available();
        if (availableBytes >= 2) {
            int fieldType = buffer.peekBits(3, 4);

            int requiredLength = 2;
            // The base layout is 4+3+7+1 = 15 bits in 2 bytes. A field type of 0 adds 17 bits, for
            // 32 bits in 4 bytes.
            if (fieldType == 0)
                requiredLength = 4;

            if (availableBytes >= requiredLength) {
                packet = PoolManager.getCommsPacket();
                packet.slotA = buffer.readBits(4);
                packet.id = packet.slotA;
                packet.length = requiredLength;
                packet.slotC = buffer.readBits(3);
                packet.slotD = buffer.readBits(7);
                packet.slotE = buffer.readBits(1);

                if (fieldType == 0)
                    packet.slotF = buffer.readBits(17);
            }
        }

        return packet;
    }
}
