/*
 * Keeps the objects, items and holders that the current scene needs in three slot arrays, and
 * records their ids in four KeySlotCache instances. setScene sizes and clears the arrays, then
 * walks the scene's ints five per entry and loads each object through the ConnectionManager.
 * Loading an object also places group children, queues aux keys, loads holders and loads its item.
 * Public lookups fall back to a load on a miss and call the SessionController's schedulePoll
 * outside the lock when the result is still null. The get*Data methods fill one shared buffer per
 * cache with collectReady.
 */
package net.belralia.client;

import app.util.SessionController;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.ImageSequencePacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.comms.protocol.pup.RawTextPacket;
import net.belralia.shared.ProtocolException;

/**
 * Tracks the objects (and their items / holders / meshes) that the current
 * scene needs, and loads them via {@link ConnectionManager}.
 * <p>
 * Each asset class (object, item, holder, mesh) keeps a fixed-size cache
 * of ids.  The scene itself is a flat array of ints, five per entry; loading
 * the scene decides which of those ids need to come in by calling
 * {@code loadObject} / {@code loadItem} etc.
 */
public final class ObjectManager {

    // -----------------------------------------------------------------------
    // Slot counts come from GameConfig.
    // -----------------------------------------------------------------------

    private final int holderSlots     = GameConfig.maxSlots;
    /**
     * Each slot count sizes one slot array, one cache or one buffer; holderSlots also goes to
     * auxCache as its last constructor argument.
     */
    private final int meshSlots       = GameConfig.defaultSlotCount;
    private final int objectSlots     = GameConfig.maxMessages;
    private final int itemSlots       = GameConfig.maxEntries;

    private final int auxSlots        = GameConfig.maxLabelLength;
    private final int objectBufferSlots = GameConfig.maxNameLength;
    private final int meshBufferSlots   = GameConfig.maxHistory;
    private final int itemBufferSlots   = GameConfig.maxItems;

    /**
     * Supplies objects by getEntryAt, items by getPacketAt and holders by getRawPacket.
     */
    private ConnectionManager   loader;

    /**
     * Reusable output buffers: every get*Data call returns the same array, overwritten on the next
     * call, so a caller that keeps the data must copy it.
     */
    private short[]             auxBuffer;
    private short[]             objectBuffer;
    private short[]             meshBuffer;
    private short[]             itemBuffer;

    /**
     * Number of top-level scene entries (data length / 5); together with groupObjectCount it gives
     * the length the object and item arrays must reach.
     */
    private int                 pendingObjectCount;
    /**
     * Running total of child entries added by placeGroup for the current scene; reset to zero by
     * setScene and reset.
     */
    private int                 groupObjectCount;

    private PacketSegment       scene;

    /**
     * Slot arrays in which a null marks a free slot; objects are matched by pupId, items and
     * holders by sequence.
     */
    private PupBundle[]               objects;
    private DictionaryPacket[]        items;
    private PayloadPacket[]           holders;

    private SessionController   listener;

    /**
     * Holders and aux keys share this single cache, so evictHolder and evictAux test the same
     * membership.
     */
    private KeySlotCache        auxCache;
    private KeySlotCache        objectCache;
    private KeySlotCache        itemCache;
    private KeySlotCache        meshCache;


    /**
     * @param loader     source the objects are loaded from.
     * @param listener   notified when a lookup cannot be satisfied.
     */
    public ObjectManager(ConnectionManager loader, SessionController listener) {
        this.loader   = loader;
        this.listener = listener;

        this.objects  = new PupBundle[objectSlots];
        this.items    = new DictionaryPacket[itemSlots];
        this.holders  = new PayloadPacket[holderSlots];

        auxCache      = new KeySlotCache(auxSlots,        true, GameConfig.idleTimeoutMs,  holderSlots);
        objectCache   = new KeySlotCache(objectBufferSlots, true, GameConfig.idleTimeoutMs,  objectSlots);
        itemCache     = new KeySlotCache(itemBufferSlots,   true, GameConfig.idleTimeoutMs,  itemSlots);
        meshCache     = new KeySlotCache(meshBufferSlots,   true, GameConfig.idleTimeoutMs,  meshSlots);

        auxBuffer     = new short[auxSlots];
        objectBuffer  = new short[objectBufferSlots];
        meshBuffer    = new short[meshBufferSlots];
        itemBuffer    = new short[itemBufferSlots];
    }

    /** Returns the array of currently loaded objects. */
    public final PupBundle[] getObjects() {
        return objects;
    }


    // =======================================================================
    // Public bookkeeping
    // =======================================================================

    /** True if any of the four caches still has entries. */
    public final synchronized boolean hasPendingLoads() {
        // Reads the sizes of all four caches under the lock, so the answer is one consistent
        // snapshot.
        boolean pending = false;
        int objPending  = objectCache.size();
        int itemPending = itemCache.size();
        int meshPending = meshCache.size();
        int auxPending  = auxCache.size();
        if (objPending > 0 || itemPending > 0 || meshPending > 0 || auxPending > 0)
            pending = true;
        return pending;
    }


    // =======================================================================
    // Scene management
    // =======================================================================

    /** Tears down all loaded state. */
    public final synchronized void reset() {
        // Unlike clearArrays, this also drops the scene, so later location and index lookups
        // return nothing until setScene runs again.
        scene               = null;
        pendingObjectCount  = 0;
        groupObjectCount    = 0;

        ClientUtils.clearArray(objects);
        objectCache.clear();

        ClientUtils.clearArray(items);
        itemCache.clear();

        ClientUtils.clearArray(holders);
        auxCache.clear();
        meshCache.clear();
    }

    /** Lighter-weight reset — only blanks the live arrays, leaves caches alone. */
    public final synchronized void clearArrays() {
        // Scene, counters and caches stay as they are, so cached ids still drive evict* reloads.
        ClientUtils.clearArray(objects);
        ClientUtils.clearArray(items);
        ClientUtils.clearArray(holders);
    }

    /** Switches to a new scene and preloads every object it references. */
    public final synchronized void setScene(PacketSegment p) {
        this.scene = p;

        int[] data = p.getData();
        // Example: 15 ints give 3 entries; an object array of length 2 is then replaced by a fresh
        // array of length 3, while one of length 4 is kept and blanked.
        pendingObjectCount = data.length / 5;
        groupObjectCount   = 0;

        if (objects.length < pendingObjectCount) resizeObjects(pendingObjectCount, false);
        else {
            ClientUtils.clearArray(objects);
            objectCache.clear();
        }

        if (items.length < pendingObjectCount) resizeItems(pendingObjectCount, false);
        else {
            ClientUtils.clearArray(items);
            itemCache.clear();
        }

        // Holders are never resized here; they keep the holderSlots length set in the constructor.
        ClientUtils.clearArray(holders);
        auxCache.clear();
        meshCache.clear();

        System.gc();
        // Top-level entries are placed with origin (0, 0); group entries recurse with their own
        // offsets.
        loadObjects(0, 0, data);

        // type-7 segments start out non-replaceable
        for (int i = 0; i < objects.length; i++) {
            // This pass runs after every load, so type-7 objects that came in as group children
            // are covered too.
            BaseSegment o;
            if ((o = objects[i]) != null && o.type == 7) {
                ((ReplaceableSegment) o).replaceable = false;
            }
        }
    }


    // =======================================================================
    // Object lookups
    // =======================================================================

    public final synchronized void getLocation(int id, int[] loc) {
        // With no scene, or when findSlot returns -1, loc is left untouched; otherwise loc needs
        // room for at least two values.
        if (this.scene != null) {
            int[] data = this.scene.getData();
            int pos;
            if ((pos = ClientUtils.findSlot(id, data)) != -1) {
                int x = data[pos + 2];
                int y = data[pos + 3];
                loc[0] = x;  loc[1] = y;
            }
        }
    }

    public final synchronized int findObjectIndex(int code) {
        // Returns -1 when no scene is set.
        int pos = -1;
        if (this.scene != null) pos = ClientUtils.findFirstByValue(code, this.scene.getData());
        return pos;
    }

    /** Returns the object for the given id, fetching it if necessary. */
    public final PupBundle getObject(int id) {
        PupBundle p = null;
        synchronized (this) {
            // Check and load happen under one lock, so two callers cannot both miss and load the
            // same id at once.
            if ((p = findLoadedObject(id)) == null) p = loadObject(id);
        }
        // The poll is scheduled outside the lock, so the listener never runs while this object is
        // held.
        if (p == null) listener.schedulePoll();
        return p;
    }

    /** Reloads the object with the given id if its cache holds it. */
    public final boolean evictObject(int id) {
        boolean loading = false;
        synchronized (this) {
            // Nothing is reloaded without a scene; the return value says only whether the id was
            // in the cache, not whether the reload succeeded.
            if (this.scene != null) {
                loading = objectCache.contains(id);
                if (loading) {
                    objectCache.remove(id);
                    // MemoryStats is marked only when an instance of this id is still present in
                    // the array before the reload.
                    if (findLoadedObject(id) != null) MemoryStats.markNow();
                    loadObject(id);
                }
            }
        }
        return loading;
    }

    public final synchronized short[] getObjectData(int[] keys, long ts) {
        objectCache.collectReady(objectBuffer, keys, ts);
        return objectBuffer;
    }

    public final void unloadObject(int tag) {
        try {
            synchronized (this) {
                // Records the tag both as pending and as an entry; any exception skips the poll as
                // well, because both sit inside the same try.
                this.objectCache.addPending(tag);
                this.objectCache.add(tag);
            }

            listener.schedulePoll();
        }
        catch(Exception ex) {}
    }


    // =======================================================================
    // Item lookups
    // =======================================================================

    public final DictionaryPacket getItem(int id) {
        DictionaryPacket o = null;
        synchronized (this) {
            // Linear scan by sequence; the first match wins and a miss falls through to loadItem
            // under the same lock.
            for (int i = 0; i < items.length; i ++) {
                if (items[i] != null && (items[i]).sequence == id) {
                    o = items[i];
                    break;
                }
            }
            if (o == null) o = loadItem(id);
        }
        if (o == null) listener.schedulePoll();
        return o;
    }

    public final void unloadItem(int id) {
        synchronized (this) {
            // Unlike unloadObject and unloadMesh, only add is called here, with no addPending.
            itemCache.add(id);
        }
        listener.schedulePoll();
    }

    public final boolean evictItem(int id) {
        boolean loading = false;
        synchronized (this) {
            // On a hit the id leaves the cache and is loaded again at once; a failed load adds it
            // back through loadItem's miss branch.
            if ((loading = itemCache.contains(id)))
                { itemCache.remove(id); this.loadItem(id); }
        }
        return loading;
    }

    public final synchronized short[] getItemData(int[] keys, long ts) {
        itemCache.collectReady(itemBuffer, keys, ts);
        return itemBuffer;
    }


    // =======================================================================
    // Holder / aux lookups
    // =======================================================================

    public final void unloadHolder(int key) {
        synchronized (this) {
            auxCache.add(key);
        }
        listener.schedulePoll();
    }

    public final boolean evictHolder(int key) {
        boolean loading = false;
        synchronized (this) {
            // A hit reloads a holder, whereas evictAux with the same key only re-queues it as
            // pending.
            if ((loading = auxCache.contains(key)))
                { auxCache.remove(key); this.loadHolder(key); }
        }
        return loading;
    }

    public final boolean evictAux(int key) {
        boolean loading = false;
        synchronized (this) {
            if ((loading = auxCache.contains(key)))
                { auxCache.remove(key); this.discardAux(key); }
        }
        return loading;
    }

    public final synchronized short[] getAuxData(int[] aux, long ts) {
        auxCache.collectReady(auxBuffer, aux, ts);
        return auxBuffer;
    }


    // =======================================================================
    // Mesh lookups
    // =======================================================================

    public final void unloadMesh(int key) {
        synchronized (this) {
            meshCache.addPending(key);
            meshCache.add(key);
        }
        listener.schedulePoll();
    }

    public final synchronized short[] getMeshData(int[] keys, long ts) {
        meshCache.collectReady(meshBuffer, keys, ts);
        return meshBuffer;
    }

    public final boolean evictMesh(int key) {
        boolean loading = false;
        synchronized (this) {
            // Only removes the key; no mesh is reloaded.
            if ((loading = meshCache.contains(key))) {
                meshCache.remove(key);
            }
        }
        return loading;
    }


    // =======================================================================
    // Internals
    // =======================================================================

    /**
     * Walks {@code p} (five ints per entry) and loads every object it
     * refers to.  Group objects re-enter this method to load their
     * children at an offset.
     *
     * @param originX  x offset added to each entry's position.
     * @param originY  same for y.
     * @param p        packed entries; index 1 is the id, 3 and 4 the position.
     */
    private void loadObjects(int originX, int originY, int[] p) {
        // One exception aborts the whole walk and is swallowed, so later entries in p stay
        // unloaded.
        try {
            BaseSegment seg;
            for (int i = 0; i < p.length; i += 5) {
                // Example: the entry starting at i = 5 loads id p[6] and is placed at x = originX
                // + p[8], y = originY + p[9].
                if ((seg = loadObject(p[i + 1])) != null) {
                    int x = originX + p[i + 3];
                    int y = originY + p[i + 4];
                    switch (seg.type) {
                        case 4:
                            placeGroup(x, y, (ScrollArea) seg);
                            break;
                        default:
                    }
                }
            }
        } catch (Exception ex) {}
    }

    private void placeGroup(int originX, int originY, ScrollArea g) {
        // Example: with 3 top-level entries and a group holding 10 ints, the count becomes 2 and
        // both arrays must reach 5 slots; they grow with their contents kept.
        groupObjectCount += g.items.length / 5;

        int c = pendingObjectCount + groupObjectCount;
        if (objects.length < c) resizeObjects(c, true);
        if (items.length    < c) resizeItems(c, true);

        System.gc();
        loadObjects(originX, originY, g.items);
    }

    private PupBundle loadObject(int id) {
        PupBundle o = null;
        try {
            // The id is marked pending before the fetch, whether or not the fetch succeeds.
            objectCache.addPending(id);
            if ((o = loader.getEntryAt(id)) != null) {
                int free = 0;
                int slot = -1;
                int pos  = -1;

                // One pass finds both a slot already holding this pupId and the first empty slot,
                // stopping once both are known.
                for (int i = 0; i < objects.length; i++) {
                    BaseSegment obj;
                    if ((obj = objects[i]) == null) {
                        if (pos == -1) pos = i;
                    } else {
                        if (obj.pupId == o.pupId) slot = i;
                    }
                    if (slot != -1 && pos != -1) {
                        break;
                    }
                }

                if (slot != -1) free = 1;

                // An existing slot is reused before an empty one; if neither exists, the object is
                // not stored but is still returned.
                if (free != 0) {
                    objects[slot] = o;
                } else if (pos != -1) {
                    objects[pos] = o;
                    free = 1;
                }

                // Group children are placed at origin (0, 0) here; loadObjects also places groups
                // at their scene offset.
                if (o.type == 4) placeGroup(0, 0, (ScrollArea) o);

                PUPRawPacket[] pup;
                for (int i = 0, length_ = (pup = o.getPackets()).length; i < length_; i ++) {
                    PUPRawPacket p;
                    if ((p = pup[i]).subtype == 0) {
                        try {
                            ImageSequencePacket aux = (ImageSequencePacket) p.decode();
                            // v starts at 0, so the first entry reads bytes 1 and 2 and skips byte
                            // 0; bytes [_, 0x01, 0x02] give key 258, and the next entry reads
                            // bytes 4 and 5.
                            int c = aux.byteCount; int v = 0;
                            byte[] values = aux.data;
                            int index = 0;

                            // three bytes per entry; the last two hold the key
                            while (index < c) {
                                discardAux((values[++v] << 8 & 0xFF00) |
                                               (values[++v]       & 0xFF));
                                ++index; ++v;
                            }
                        }
                        catch (ProtocolException pEx) {}
                        finally {
                            // Runs after each subtype-0 packet, whether decoding succeeded or
                            // failed.
                            PoolRegistry.imageSequencePacket.data = null;
                        }
                    }
                    else if (p.subtype == 5) {
                        try {
                            // Disabled before decoding, so the object stays disabled even if the
                            // decode throws.
                            o.enabled = false;
                            RawTextPacket txt = (RawTextPacket) p.decode();

                            for (int ii = 0; ii < txt.characterCount; ii ++)
                                loadHolder(txt.characters[ii]);
                        }
                        catch (ProtocolException pEx) {}
                    }
                }

                // The object's count becomes the item id to load.
                if (o.hasEntries()) this.loadItem(o.getCount());
            } else this.objectCache.add(id);
        }
        catch (Exception ex) {}
        // Because exceptions are swallowed, a non-null object can come back even when placing its
        // children, aux keys, holders or item stopped partway.
        return o;
    }

    private DictionaryPacket loadItem(int id) {
        DictionaryPacket o = null;
        try {
            // Same slot rule as objects, keyed by sequence: the matching slot first, then the
            // first empty one, otherwise the item is not stored.
            itemCache.addPending(id);
            if ((o = loader.getPacketAt(id)) != null) {
                int pos = 0;
                int free = -1;
                int replace = -1;

                for (int i = 0; i < items.length; i ++) {
                    PUPPacket item;
                    if ((item = items[i]) == null) {
                        if (replace == -1) replace = i;
                    }
                    else if (item.sequence == o.sequence) free = i;
                    if (free != -1 && replace != -1) {
                        break;
                    }
                }

                if (free != -1) pos = 1;

                if (pos != 0) {
                    items[free] = o;
                }
                else if (replace != -1) items[replace] = o;
            }
            else itemCache.add(id);
        }
        catch (Exception ex) {}
        return o;
    }

    private void discardAux(int index) {
        // Only queues the key as pending; nothing is fetched.
        try { this.auxCache.addPending(index); }
        catch (Exception ex) {}
    }

    private PayloadPacket loadHolder(int id) {
        PayloadPacket o = null;
        try {
            auxCache.addPending(id);
            // On a miss, unloadHolder both records the key and schedules a poll; every caller
            // already holds the lock, so the poll runs inside it.
            if ((o = loader.getRawPacket(id)) != null) {
                int pos = 0;
                int free = -1;
                int replace = -1;

                for (int i = 0; i < holders.length; i ++) {
                    PUPPacket holder;
                    if ((holder = holders[i]) == null) {
                        if (replace == -1) replace = i;
                    }
                    else if (holder.sequence == o.sequence) free = i;
                    if (free != -1 && replace != -1) {
                        break;
                    }
                }

                if (free != -1) pos = 1;

                if (pos != 0) {
                    holders[free] = o;
                }
                else if (replace != -1) holders[replace] = o;
            }
            else unloadHolder(id);
        }
        catch (Exception ex) {}
        return o;
    }

    private void resizeObjects(int size, boolean conditional) {
        // A copy needs size to be at least the current length; the callers grow only when the
        // array is shorter than size.
        if (conditional) {
            PupBundle[] objects = new PupBundle[size];
            System.arraycopy(this.objects, 0, objects, 0, this.objects.length);
            this.objects = objects;
        } else this.objects = new PupBundle[size];
        // The cache is resized with the same flag so that its capacity follows the array.
        objectCache.resize(size, conditional);
        System.gc();
    }

    private PupBundle findLoadedObject(int id) {
        PupBundle o = null;
        // Returns the first slot with this pupId, or null; callers must already hold the lock.
        for (int i = 0; i < objects.length; i ++) {
            if ((objects[i] != null) && (objects[i]).pupId == id) {
                o = objects[i];
                break;
            }
        }
        return o;
    }

    private void resizeItems(int size, boolean conditional) {
        // Mirrors resizeObjects: true keeps the existing items, false starts with an empty array.
        if (conditional) {
            DictionaryPacket[] items = new DictionaryPacket[size];
            System.arraycopy(this.items, 0, items, 0, this.items.length);
            this.items = items;
        } else this.items = new DictionaryPacket[size];
        itemCache.resize(size, conditional);
        System.gc();
    }
}
