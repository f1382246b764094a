/*
 * Keeps four fixed-size ring buffers of recently used protocol objects, plus one PacketStore to
 * which the counting, packet and glyph calls are forwarded unchanged. init sizes each buffer from
 * ConfigSettings and must run before any other method, because the arrays and the store start out
 * null. Each add overwrites the oldest slot once a buffer wraps. Each lookup scans a buffer
 * linearly through findIndex, matching every held object's getSize() against the requested id. All
 * state is static, and every public method except init is synchronized on the class, so calls from
 * different threads run one at a time.
 */
package net.belralia.client.caching;

import net.belralia.client.ConfigSettings;

public class k {

    /**
     * Each cursor holds the slot written last, or -1 while nothing has been added since init or
     * the last clear.
     */
    private static int entryCursor;
    private static int entryCapacity;
    private static net.belralia.client.PupSegment[] entries;

    private static int packetCursor;
    private static int packetCapacity;
    private static net.belralia.client.comms.protocol.pup.PayloadPacket[] packets;

    private static int nodeCursor;
    private static int nodeCapacity;
    private static net.belralia.client.PacketBundle[] nodes;

    private static int recordCursor;
    private static int recordCapacity;
    private static net.belralia.client.comms.protocol.pup.DictionaryPacket[] records;

    private static PacketStore store;
    private static Class cachedClass;

    private k() {
    }

    /**
     * Initializes fixed storage capacities for various cache components.
     */
    public static void init() {
        entryCursor = -1;
        // Each capacity must be positive: adds take the cursor modulo it, and a zero capacity
        // would throw ArithmeticException on the first add.
        entryCapacity = ConfigSettings.historyDepth;
        entries = new net.belralia.client.PupSegment[entryCapacity];

        packetCursor = -1;
        packetCapacity = ConfigSettings.columnCount;
        packets = new net.belralia.client.comms.protocol.pup.PayloadPacket[packetCapacity];

        nodeCursor = -1;
        nodeCapacity = ConfigSettings.tabCount;
        nodes = new net.belralia.client.PacketBundle[nodeCapacity];

        recordCursor = -1;
        recordCapacity = ConfigSettings.menuDepth;
        records = new net.belralia.client.comms.protocol.pup.DictionaryPacket[recordCapacity];
        // Calling init again replaces every array and the store, discarding everything held
        // before.
        store = new PacketStore();
    }

    /**
     * Clears all cached data across store, packets, and caches.
     */
    public static final synchronized void clear() {
        // Empties the store first, then the packet buffer, then the record, entry and node
        // buffers.
        store.clearAll();
        clearPackets();
        clearCaches();
    }

    /**
     *  Resets the internal cache store to a clean state.
     */
    public static final synchronized void clearStore() {
        store.clearAll();
    }

    /**
     * Resets the packet array to a clean state by nullifying all entries.
     */
    public static final synchronized void clearPackets() {
        packetCursor = -1;
        // Resetting the cursor to -1 makes the next addSizedPacket write slot 0.
        for (int i = 0; i < packetCapacity; i++) {
            packets[i] = null;
        }

        // Asks the JVM to collect the packets whose references were just dropped.
        System.gc();
    }

    /**
     * Clears all internal cached data structures and resets their cursors.
     */
    public static final synchronized void clearCaches() {
        recordCursor = -1;
        for (int i = 0; i < recordCapacity; i++) {
            records[i] = null;
        }

        entryCursor = -1;
        for (int i = 0; i < entryCapacity; i++) {
            entries[i] = null;
        }

        nodeCursor = -1;
        for (int i = 0; i < nodeCapacity; i++) {
            nodes[i] = null;
        }

        System.gc();
    }

    public static synchronized Class getSelfClass() {
        // Loads the class once with Class.forName and reuses the cached result on later calls.
        if (cachedClass == null) {
            cachedClass = loadClass("net.belralia.client.caching.k");
            return cachedClass;
        }
        return cachedClass;
    }

    public static synchronized int getStoreSize() {
        return store.getPacketCount();
    }

    public static synchronized boolean storePacket(int packetType, net.belralia.client.comms.protocol.pup.PUPRawPacket incomingRawPacket) {
        return store.storePacket(packetType, incomingRawPacket);
    }

    public static synchronized net.belralia.client.Glyph getGlyph(int glyphId) {
        return store.loadGlyph(glyphId);
    }

    public static synchronized net.belralia.client.Glyph cacheGlyph(net.belralia.client.Glyph glyph, int outputWidth) {
        return store.copyGlyph(glyph, outputWidth);
    }

    public static synchronized boolean isFull() {
        return store.hasGap();
    }

    public static synchronized int countEntries() {
        return store.getLowestIndex();
    }

    public static synchronized void removeEntry(int entryIndex) {
        store.setLowestIndex(entryIndex);
    }

    public static synchronized int countPackets() {
        return store.getHighestIndex();
    }

    public static synchronized net.belralia.client.comms.protocol.pup.PUPRawPacket getPacket(int index) {
        return store.getPacket(index);
    }

    public static synchronized int countRecords() {
        return store.gapSize();
    }

    public static synchronized void addRecord(net.belralia.client.comms.protocol.pup.DictionaryPacket record) {
        // The pre-increment runs before the modulo, so with capacity 3 the first record goes to
        // slot 0, then 1, then 2, and the fourth overwrites slot 0.
        recordCursor = ++recordCursor % recordCapacity;
        records[recordCursor] = record;
    }

    public static synchronized net.belralia.client.comms.protocol.pup.DictionaryPacket getRecord(int recordId) {

        net.belralia.client.comms.protocol.pup.DictionaryPacket selectedRecord = null;
        int entryIndex;

        // findIndex returns the lowest slot whose getSize() equals recordId, so if two held
        // records report the same id, the one in the lower slot wins, not necessarily the newer
        // one.
        if ((entryIndex = findIndex(recordId, records)) != -1) {
            selectedRecord = records[entryIndex];
        }

        return selectedRecord;
    }

    public static synchronized void removeRecord(int recordId) {

        int entryIndex;

        if ((entryIndex = findIndex(recordId, records)) != -1) {
            records[entryIndex] = null;
        }
    }

    public static synchronized void removeNode(net.belralia.client.PacketBundle node) {

        // The node's id field is compared against the getSize() value of each held node.
        int nodeId = node.id;
        int entryIndex;

        if ((entryIndex = findIndex(nodeId, nodes)) != -1) {
            nodes[entryIndex] = null;
        }

    }

    public static synchronized void addNode(net.belralia.client.PacketBundle value) {
        nodeCursor = ++nodeCursor % nodeCapacity;
        nodes[nodeCursor] = value;
    }

    public static synchronized net.belralia.client.PacketBundle getNode(int id) {

        net.belralia.client.PacketBundle node = null;
        int entryIndex;

        if ((entryIndex = findIndex(id, nodes)) != -1) {
            node = nodes[entryIndex];
        }

        return node;
    }

    /**
     * Adds and packet to the packets pool and update the running bit total.
     *
     * <p>
     * @param packet payload packet to be added
     */
    public static synchronized void addSizedPacket(net.belralia.client.comms.protocol.pup.PayloadPacket packet) {

        // Worked example with capacity 2: adding packets of 10, 20 and 5 bits moves the total from
        // 10 to 30, then back to slot 0, where 10 is subtracted and 5 added, giving 25.
        packetCursor = ++packetCursor % packetCapacity;

        net.belralia.client.comms.protocol.pup.PayloadPacket staleTemp;
        // A slot being overwritten has its old bitLength removed first, so the total in
        // Stats.sessionTime covers only the packets still held.
        if ((staleTemp = packets[packetCursor]) != null) {
            net.belralia.client.Stats.sessionTime -= staleTemp.bitLength();
        }

        packets[packetCursor] = packet;
        net.belralia.client.Stats.sessionTime += packet.bitLength();
    }

    public static synchronized net.belralia.client.comms.protocol.pup.PayloadPacket getSizedPacket(int entryId) {

        net.belralia.client.comms.protocol.pup.PayloadPacket tPacket;
        tPacket = null;
        int entryIndex;

        if ((entryIndex = findIndex(entryId, packets)) != -1) {
            tPacket = packets[entryIndex];
        }

        return tPacket;
    }

    /**
     * Cycles the page array
     */
    public static synchronized void addEntry(net.belralia.client.PupSegment page) {
        entryCursor = ++entryCursor % entryCapacity;
        entries[entryCursor] = page;
    }

    /**
     * Returns an page with entryId
     */
    public static synchronized net.belralia.client.PupSegment getEntry(int entryId) {
        net.belralia.client.PupSegment entryItem = null;
        int entryIndex;

        if ((entryIndex = findIndex(entryId, entries)) != -1) {
            entryItem = entries[entryIndex];
            // An expired page is evicted on lookup, freeing its slot, and the caller gets null as
            // if it had never been cached.
            if (entryItem.expired) {
                entries[entryIndex] = null;
                entryItem = null;
            }
        }

        return entryItem;
    }

    public static synchronized void clearEntry(int entryId) {

        int entryIndex;

        if ((entryIndex = findIndex(entryId, entries)) != -1) {
            entries[entryIndex] = null;
        }

    }

    /**
     * Returns the first slot, scanning from 0, whose object reports getSize() equal to id; it
     * returns -1 for a null array, when no slot matches, or when every slot is empty.
     */
    private static synchronized int findIndex(int id, Measurable[] measurables) {

        int rVal = -1;

        if (measurables != null) {
            for (int i = 0; i < measurables.length; i++) {
                // Unfilled or cleared slots are null and are skipped so that getSize() is never
                // called on them.
                if (measurables[i] == null) {
                    ;
                } else if (measurables[i].getSize() == id) {
                    rVal = i;
                    break;
                }
            }
        }

        return rVal;
    }

    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError
            // carrying the same message, so callers need no try block.
            throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
    }

}
