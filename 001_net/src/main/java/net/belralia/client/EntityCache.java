/*
 * Keeps the page items, glyph packets and messages of the loaded map in three arrays, and records
 * indices in four SlotTables. load() takes the map's entries, five ints per entry, clears the
 * arrays and tables, and passes the entries to applyPositions, which calls loadEntity for each
 * key. loadEntity fetches the item from the Display2 source and stores it. It then calls
 * loadFixture, forgetFixture and loadObject for the packets and glyph reference the item carries;
 * compound items (kind 4) recurse through applyOffsets and grow the arrays first. Getters load on
 * a cache miss and notify the listener when nothing was obtained, and the fill*Buffer methods
 * return reused short buffers filled from the tables. Apart from getEntities, public methods touch
 * the arrays and tables only while holding this instance's monitor.
 */
package net.belralia.client;

import callbacks.Listener;
import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.comms.protocol.pup.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupLog;
import net.belralia.client.comms.protocol.pup.PupMessage;
import net.belralia.shared.ClientException;

/**
 * Caches the page items, glyphs and messages of the current map and tracks
 * which of them still have to be loaded.
 */
public final class EntityCache {

    /**
     * Capacities copied from Config once in the constructor; the arrays and tables are first built
     * from them, and later growth happens only through resizeEntities and resizeObjects.
     */
    private final int entitySlots, objectSlots, fixtureSlots, tileSlots, shortBufferSize, fixtureBufferSize, tileBufferSize,
            objectBufferSize;

    private Display2 source;

    /**
     * Output buffers reused by the fill*Buffer methods; each call overwrites the same array it
     * returned last time.
     */
    private short[] tileBuffer, entityBuffer, fixtureBuffer, objectBuffer;

    /**
     * entryCount is the number of five-int entries in the current map; extraCount is the entry
     * count of the most recently applied compound item.
     */
    private int entryCount, extraCount;

    private MapData currentData;

    private PageItem[] entities;

    private PUPGlyphPacket[] objects;

    private PupMessage[] fixtures;

    private Listener callback;

    private SlotTable fixtureIndex;

    private SlotTable entityIndex;

    private SlotTable objectIndex;

    private SlotTable tileIndex;

    public EntityCache(Display2 src, Listener listener) {
        entitySlots = Config.ENTITY_SLOTS;
        objectSlots = Config.OBJECT_SLOTS;
        fixtureSlots = Config.FIXTURE_SLOTS;
        tileSlots = Config.TILE_SLOTS;
        shortBufferSize = Config.SHORT_BUFFER_SIZE;
        fixtureBufferSize = Config.FIXTURE_BUFFER_SIZE;
        tileBufferSize = Config.TILE_BUFFER_SIZE;
        objectBufferSize = Config.OBJECT_BUFFER_SIZE;
        source = src;
        callback = listener;

        entities = new PageItem[fixtureSlots];
        objects = new PUPGlyphPacket[tileSlots];
        fixtures = new PupMessage[entitySlots];

        fixtureIndex = new SlotTable(shortBufferSize, true, Config.SLOT_TIMEOUT, entitySlots);
        entityIndex = new SlotTable(fixtureBufferSize, true, Config.SLOT_TIMEOUT, fixtureSlots);
        objectIndex = new SlotTable(objectBufferSize, true, Config.SLOT_TIMEOUT, tileSlots);
        tileIndex = new SlotTable(tileBufferSize, true, Config.SLOT_TIMEOUT, objectSlots);

        tileBuffer = new short[shortBufferSize];
        entityBuffer = new short[fixtureBufferSize];
        fixtureBuffer = new short[tileBufferSize];
        objectBuffer = new short[objectBufferSize];
    }

    public final PageItem[] getEntities() {
        return entities;
    }
    
    /**
     * True when any of the four tables reports a count above zero, for example a single entry in
     * tileIndex alone is enough.
     */
    public final synchronized boolean hasPending() {
        boolean result = false;
        
        int pe = entityIndex.getCount();
        int po = objectIndex.getCount();
        int pt = tileIndex.getCount();
        int pf = fixtureIndex.getCount();
        
        if (pe > 0 || po > 0 || pt > 0 || pf > 0) {
            result = true;
        }
        
        return result;
    }
        
    /**
     * Drops the current map and counts as well as array contents and all four tables; clearArrays
     * below empties only the three arrays and leaves the tables and currentData untouched.
     */
    public final synchronized void reset() {
        currentData = null;
        entryCount = 0;
        extraCount = 0;

        Connectivity.clearArray(entities);
        entityIndex.clear();
        Connectivity.clearArray(objects);
        objectIndex.clear();
        Connectivity.clearArray(fixtures);
        fixtureIndex.clear();
        tileIndex.clear();
    }

    public final synchronized void clearArrays() {
        Connectivity.clearArray(entities);
        Connectivity.clearArray(objects);
        Connectivity.clearArray(fixtures);
    }

    /**
     * Replaces the cached state with that of mapData, then loads every entry; the whole call holds
     * the monitor, so readers never see a half-loaded map.
     */
    public final synchronized void load(MapData mapData) {
        currentData = mapData;
        int[] data = mapData.getEntries();
        // Entries are five ints each, so an entries array of length 20 gives entryCount 4.
        entryCount = data.length / 5;
        // A too-small array is replaced by a fresh empty one (fill false) rather than cleared, and
        // its table is resized to match; otherwise the existing array is nulled and its table
        // cleared.
        if (entities.length < entryCount) {
            resizeEntities(entryCount, false);
        } else {
            Connectivity.clearArray(entities);
            entityIndex.clear();
        }
        if (objects.length < entryCount) {
            resizeObjects(entryCount, false);
        } else {
            Connectivity.clearArray(objects);
            objectIndex.clear();
        }
        Connectivity.clearArray(fixtures);
        fixtureIndex.clear();
        tileIndex.clear();
        System.gc();
        // Loading starts at offset 0,0; nested compound items add their own positions to this.
        applyPositions(0, 0, data);
        int adjSize = entities.length;
        // After loading, every cached item of kind 7 is marked not visible, including sprites
        // reached through compound items.
        for (int i = 0; i < adjSize; i++) {
            PacketHolder obj;
            if ((obj = entities[i]) != null) {
                switch (obj.kind) {
                case 7:
                    SpriteItem s;
                    (s = (SpriteItem) obj).visible = false;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Writes the two values at dat[index + 2] and dat[index + 3] into result[0] and result[1];
     * result is left unchanged when no map is loaded or findIndex returns -1.
     */
    public final synchronized void lookupPosition(int slot, int[] result) {
        if (currentData != null) {
            int[] dat = currentData.getEntries();
            int index;
            if ((index = Connectivity.findIndex(slot, dat)) != -1) {
                int x = dat[index + 2];
                int y = dat[index + 3];
                result[0] = x;
                result[1] = y;
            }
        }
    }

    /**
     * Returns -1 when no map is loaded, otherwise whatever findSlot returns for the current
     * entries.
     */
    public final synchronized int indexOf(int slot) {
        int result = -1;
        if (currentData != null) {
            result = Connectivity.findSlot(slot, currentData.getEntries());
        }
        return result;
    }

    /**
     * Looks up the cached item whose slot equals itemIndex and loads it on a miss; when both fail
     * the listener is told, after the monitor has been released.
     */
    public final PageItem getEntity(int itemIndex) {
        PageItem result;
        synchronized (this) {
            if ((result = findEntity(itemIndex)) == null) {
                result = loadEntity(itemIndex);
            }
        }
        if (result == null) {
            callback.onChanged();
        }
        return result;
    }

    /**
     * Acts only on an index that entityIndex contains while a map is loaded: the entry is removed,
     * the renderer invalidated if the item was cached, and the item loaded again. Returns whether
     * that happened.
     */
    public final boolean removeEntity(int itemIndex) {
        boolean result = false;
        synchronized (this) {
            if (currentData != null) {
                if (entityIndex.contains(itemIndex)) {
                    entityIndex.remove(itemIndex);
                    if (findEntity(itemIndex) != null) {
                        Renderer.invalidate();
                    }
                    loadEntity(itemIndex);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Passes the buffer, uids and tick to drainReady and returns the shared entityBuffer, so
     * callers must copy its contents before the next call.
     */
    public final synchronized short[] fillEntityBuffer(int[] uids, long tick) {
        entityIndex.drainReady(entityBuffer, uids, tick);
        return entityBuffer;
    }

    /**
     * addPending followed by clearPending for the same uid; any exception from either call skips
     * the listener notification and is dropped.
     */
    public final void evictEntity(int uid) {
        try {
            synchronized (this) {
                entityIndex.addPending(uid);
                entityIndex.clearPending(uid);
            }
            callback.onChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Linear search of the object array by id, falling back to loadObject; a null result triggers
     * the listener outside the monitor, as in getEntity.
     */
    public final PUPGlyphPacket getObject(int uid) {
        PUPGlyphPacket result;
        synchronized (this) {
            result = null;
            for (int i = 0; i < objects.length; i++) {
                PUPGlyphPacket t;
                if ((t = objects[i]) != null) {
                    if (t.id == uid) {
                        result = t;
                        break;
                    }
                }
            }
            if (result == null) {
                result = loadObject(uid);
            }
        }
        if (result == null) {
            callback.onChanged();
        }
        return result;
    }

    /**
     * Reloads the glyph only when objectIndex contained uid, returning true in that case.
     */
    public final boolean removeObject(int uid) {
        boolean result = false;
        synchronized (this) {
            if (objectIndex.contains(uid)) {
                objectIndex.remove(uid);
                loadObject(uid);
                result = true;
            }
        }
        return result;
    }

    public final synchronized short[] fillObjectBuffer(int[] uids, long tick) {
        objectIndex.drainReady(objectBuffer, uids, tick);
        return objectBuffer;
    }

    public final void evictFixture(int index) {
        synchronized (this) {
            fixtureIndex.clearPending(index);
        }
        callback.onChanged();
    }

    /**
     * Same pattern as removeObject, but reloads the message through loadFixture.
     */
    public final boolean removeFixture(int uid) {
        boolean result = false;
        synchronized (this) {
            if (fixtureIndex.contains(uid)) {
                fixtureIndex.remove(uid);
                loadFixture(uid);
                result = true;
            }
        }
        return result;
    }

    /**
     * Unlike removeFixture, the message is not fetched again; forgetFixture only calls addPending
     * for uid after the removal.
     */
    public final boolean discardFixture(int uid) {
        boolean result;
        synchronized (this) {
            if (result = fixtureIndex.contains(uid)) {
                fixtureIndex.remove(uid);
                forgetFixture(uid);
            }
        }
        return result;
    }

    /**
     * Draws fixture entries into tileBuffer, and the returned array is that same shared buffer.
     */
    public final synchronized short[] fillFixtureBuffer(int[] uids, long tick) {
        fixtureIndex.drainReady(tileBuffer, uids, tick);
        return tileBuffer;
    }

    public final void evictTile(int index) {
        synchronized (this) {
            tileIndex.addPending(index);
            tileIndex.clearPending(index);
        }
        callback.onChanged();
    }

    /**
     * Only removes uid from tileIndex; nothing is loaded afterward.
     */
    public final boolean removeTile(int uid) {
        boolean result = false;
        synchronized (this) {
            if (tileIndex.contains(uid)) {
                tileIndex.remove(uid);
                result = true;
            }
        }
        return result;
    }

    public final synchronized short[] fillTileBuffer(int[] uids, long tick) {
        tileIndex.drainReady(fixtureBuffer, uids, tick);
        return fixtureBuffer;
    }

    /**
     * Walks entries in steps of five, loading the entity keyed by data[i + 1] and adding offX and
     * offY to data[i + 3] and data[i + 4]. An exception stops the walk and is dropped, leaving the
     * rest of the entries unloaded.
     */
    private void applyPositions(int offX, int offY, int data[]) {
        try {
            for (int i = 0; i < data.length; i += 5) {
                int key = data[i + 1];
                PacketHolder obj;
                if ((obj = loadEntity(key)) != null) {
                    int x = offX + data[i + 3];
                    int y = offY + data[i + 4];
                    switch (obj.kind) {
                    // Compound items recurse with their absolute position, so a compound at 10,5
                    // holding a child entry at 2,3 places the child at 12,8.
                    case 4:
                        applyOffsets(x, y, (CompoundItem) obj);
                    default:
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Grows both arrays, keeping their contents, to hold the map's entries plus the compound's
     * own: with entryCount 4 and items of length 10, extraCount is 2 and the arrays must hold 6.
     * Then it loads the compound's entries at x, y.
     */
    private void applyOffsets(int x, int y, CompoundItem cmp) {
        extraCount = cmp.items.length / 5;
        int adjustedSize = entryCount + extraCount;
        if (entities.length < adjustedSize) {
            resizeEntities(adjustedSize, true);
        }
        if (objects.length < adjustedSize) {
            resizeObjects(adjustedSize, true);
        }
        System.gc();
        applyPositions(x, y, cmp.items);
    }

    /**
     * Calls addPending for the index, fetches the item, stores it and processes its packets and
     * glyph reference; when the source returns null the index is passed to clearPending.
     * Exceptions leave result as last assigned.
     */
    private PageItem loadEntity(int index) {
        PageItem result = null;
        try {
            entityIndex.addPending(index);
            if ((result = source.getPageItem(index)) != null) {
                PageItem res = result;
                boolean set = false;
                int freeSlot, validSlot;

                freeSlot = -1;
                validSlot = -1;

                // Finds the first null index and the index of a cached item with the same slot,
                // stopping once both are known.
                for (int i = 0; i < entities.length; i++) {
                    PacketHolder obj;
                    if ((obj = entities[i]) == null) {
                        if (freeSlot == -1) {
                            freeSlot = i;
                        }
                    } else {
                        if (obj.slot == res.slot) {
                            validSlot = i;
                        }
                    }
                    if (freeSlot != -1 && validSlot != -1) {
                        break;
                    }
                }

                // An existing item for the same slot is replaced in place; otherwise the first
                // free index is used. If the array is full and holds no match, the item is
                // returned but not cached.
                if (validSlot != -1) {
                    entities[validSlot] = result;
                    set = true;
                } else if (freeSlot != -1) {
                    entities[freeSlot] = result;
                    set = true;
                }

                // Compound items are expanded at offset 0,0 here; applyPositions applies them
                // again at their real position.
                if (result.kind == 4) {
                    applyOffsets(0, 0, (CompoundItem) result);
                }

                PageItem res2 = result;

                // Type 0 packets list fixture ids to pass to forgetFixture; type 5 packets list
                // fixture ids to load and mark the item not ready.
                PUPRawPacket[] packets = res2.getPackets();
                for (int i = 0; i < packets.length; i++) {
                    PUPRawPacket pkt;
                    if ((pkt = packets[i]).type == 0) {
                        try {
                            int index2 = 0;
                            PUPCommsPacket pupc;
                            int c;
                            int adder;
                            int p = 0;

                            pupc = (PUPCommsPacket) pkt.getPayload();
                            c = pupc.count;
                            byte[] data = pupc.data;
                            // each entry is three bytes; the last two hold the fixture id
                            for (adder = 0, p = 0; adder < c; adder++, p += 3) {
                                // Big-endian unsigned 16 bits: the masks undo Java's signed byte
                                // widening, so bytes 0x01 and 0xFF give 511 rather than -1.
                                index2 = ((data[p + 1] << 8) & 65280) | (data[p + 2] & 255);
                                forgetFixture(index2);
                            }
                        } catch (ClientException e2) {
                        } finally {
                            // Runs whether or not decoding succeeded, nulling the data of the
                            // shared CacheRegistry.pupReader.
                            PUPCommsPacket r;
                            (r = CacheRegistry.pupReader).data = null;
                        }
                    } else if (pkt.type == 5) {
                        try {
                            res2.ready = false;
                            PUPGlyphSeqPacket seq = (PUPGlyphSeqPacket) pkt.getPayload();
                            for (int i2 = 0; i2 < seq.count; i2++) {
                                loadFixture(seq.ids[i2]);
                            }
                        } catch (ClientException e2) {
                        }
                    }
                }
                // The item's glyph reference, if any, is loaded into the object array as well.
                if (result.hasPupRef()) {
                    loadObject(result.getPupId());
                }
            } else {
                entityIndex.clearPending(index);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same slot-placement scheme as loadEntity, keyed on id instead of slot; a null fetch passes
     * the index to clearPending.
     */
    private PUPGlyphPacket loadObject(int index) {
        PUPGlyphPacket result = null;
        try {
            objectIndex.addPending(index);
            if ((result = source.getPupGlyph(index)) != null) {
                boolean set = false;
                int freeSlot, validSlot;

                freeSlot = -1;
                validSlot = -1;

                for (int i = 0; i < objects.length; i++) {
                    PupLog obj;
                    if ((obj = objects[i]) == null) {
                        if (freeSlot == -1) {
                            freeSlot = i;
                        }
                    } else if (obj.id == result.id) {
                        validSlot = i;
                    }

                    if (freeSlot != -1 && validSlot != -1) {
                        break;
                    }
                }

                if (validSlot != -1) {
                    objects[validSlot] = result;
                    set = true;
                } else if (freeSlot != -1) {
                    objects[freeSlot] = result;
                    set = true;
                }
            } else {
                objectIndex.clearPending(index);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Calls addPending for uid without fetching anything; exceptions are dropped.
     */
    private void forgetFixture(int uid) {
        try {
            fixtureIndex.addPending(uid);
        } catch (Exception e) {
        }
    }

    /**
     * Same placement scheme keyed on id; when the source has no message, evictFixture calls
     * clearPending and notifies the listener while the caller still holds the reentrant monitor.
     */
    private PupMessage loadFixture(int uid) {
        PupMessage result = null;
        try {
            fixtureIndex.addPending(uid);
            if ((result = source.getPupMessage(uid)) != null) {
                boolean set = false;
                int freeSlot, validSlot;

                freeSlot = -1;
                validSlot = -1;

                for (int i = 0; i < fixtures.length; i++) {
                    PupLog obj;
                    if ((obj = fixtures[i]) == null) {
                        if (freeSlot == -1) {
                            freeSlot = i;
                        }
                    } else if (obj.id == result.id) {
                        validSlot = i;
                    }
                    if (freeSlot != -1 && validSlot != -1) {
                        break;
                    }
                }

                if (validSlot != -1) {
                    fixtures[validSlot] = result;
                    set = true;
                } else if (freeSlot != -1) {
                    fixtures[freeSlot] = result;
                    set = true;
                }
            } else {
                evictFixture(uid);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * With fill the old items are copied to the front of the larger array; without it the array
     * starts empty. The entity table is resized with the same flag.
     */
    private void resizeEntities(int size, boolean fill) {
        PageItem[] newArray;
        if (fill) {
            newArray = new PageItem[size];
            System.arraycopy(entities, 0, newArray, 0, entities.length);
            entities = newArray;
        } else {
            entities = new PageItem[size];
        }
        entityIndex.resize(size, fill);
        System.gc();
    }

    /**
     * Linear search by slot value, not array position; returns the first match or null.
     */
    private PageItem findEntity(int index) {
        PageItem result = null;
        int adjSize = entities.length;
        for (int i = 0; i < adjSize; i++) {
            PageItem o;
            if ((o = entities[i]) != null) {
                if (o.slot == index) {
                    result = o;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Mirrors resizeEntities for the glyph array and objectIndex.
     */
    private void resizeObjects(int size, boolean fill) {
        PUPGlyphPacket[] newArray;
        newArray = null;

        if (fill) {
            newArray = new PUPGlyphPacket[size];
            System.arraycopy(objects, 0, newArray, 0, objects.length);
            objects = newArray;
        } else {
            objects = new PUPGlyphPacket[size];
        }

        objectIndex.resize(size, fill);
        System.gc();
    }
}
