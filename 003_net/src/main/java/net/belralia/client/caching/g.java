/*
 * Keeps four fixed-size ring caches, for glyph index entries, packet headers, cached packets and
 * raw records, plus a CacheStore that most remaining calls forward to. init sizes the rings from
 * ClientConfig, which CacheEntry.readSettings may have filled first, and must run before any other
 * method. Each add method writes to the slot after the last one written and wraps around, and each
 * find method scans for the first slot whose getId matches. The packet ring also keeps
 * MemoryStats.packetCacheSize equal to the summed sizes of the headers it holds. All public
 * methods lock on the class.
 */
package net.belralia.client.caching;

import net.belralia.client.CacheIndex;
import net.belralia.client.CachedPacket;
import net.belralia.client.ClientConfig;
import net.belralia.client.Glyph;
import net.belralia.client.MemoryStats;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.client.comms.protocol.pup.PupRecord;

public class g {
	/**
	 * A ring index of -1 means nothing has been written yet, so the first add goes to slot 0.
	 */
	private static int glyphIndex;
	private static int glyphCapacity;
	private static CacheIndex[] glyphCache;
	private static int packetIndex;
	private static int packetCapacity;
	private static PupHeader[] packetCache;
	private static int entryIndex;
	private static int entryCapacity;
	private static CachedPacket[] entryCache;
	private static int rawIndex;
	private static int rawCapacity;
	private static PupRecord[] rawCache;
	private static CacheStore cacheStore;
	private static Class selfClass;

	private g() {
	}

	public static void init() {
		glyphIndex = -1;
		// Each capacity must be positive. With 0 the arrays are empty and the modulo in the add
		// methods throws ArithmeticException.
		glyphCapacity = ClientConfig.pollB;
		glyphCache = new CacheIndex[glyphCapacity];
		packetIndex = -1;
		packetCapacity = ClientConfig.maxRetries;
		packetCache = new PupHeader[packetCapacity];
		entryIndex = -1;
		entryCapacity = ClientConfig.pingInterval;
		entryCache = new CachedPacket[entryCapacity];
		rawIndex = -1;
		rawCapacity = ClientConfig.pollA;
		rawCache = new PupRecord[rawCapacity];
		cacheStore = new CacheStore();
	}

	public static final synchronized void resetAll() {
		cacheStore.clear();
		clearPackets();
		clearAllSlots();
	}

	public static final synchronized void clearPackets() {
		packetIndex = -1;
		for (int index = 0; index < packetCapacity; index++) {
			packetCache[index] = null;
		}
		// Only requests a collection of the headers whose references were just dropped; the JVM
		// may ignore it.
		System.gc();
	}

	public static final synchronized void clearAllSlots() {
		rawIndex = -1;
		for (int index = 0; index < rawCapacity; index++)
			rawCache[index] = null;
		glyphIndex = -1;
		for (int index = 0; index < glyphCapacity; index++)
			glyphCache[index] = null;
		entryIndex = -1;
		for (int index = 0; index < entryCapacity; index++)
			entryCache[index] = null;
		System.gc();
	}

	/**
	 * Loads this class by name once and caches it; later calls return the cached Class.
	 */
	public synchronized static Class getSelfClass() {
		Class loaded;
		if (selfClass == null) {
			loaded = loadClass("net.belralia.client.caching.g");
			selfClass = loaded;
		} else {
			loaded = selfClass;
		}
		Class result = loaded;
		return loaded;
	}

	/**
	 * This method and the ones down to getRawCount only forward to cacheStore, adding the class
	 * lock.
	 */
	public synchronized static int getCount() {
		return cacheStore.getCount();
	}

	public synchronized static boolean storeRawPacket(int id, PUPRawPacket packet) {
		return cacheStore.storeRawPacket(id, packet);
	}

	public synchronized static Glyph getGlyph(int id) {
		return cacheStore.getGlyph(id);
	}

	public synchronized static Glyph putGlyph(Glyph glyph, int id) {
		return cacheStore.putGlyph(glyph, id);
	}

	public synchronized static boolean isReady() {
		return cacheStore.isReady();
	}

	public synchronized static int getSize() {
		return cacheStore.getSize();
	}

	public synchronized static void evict(int id) {
		cacheStore.evict(id);
	}

	public synchronized static int getPacketCount() {
		return cacheStore.getPacketCount();
	}

	public synchronized static PUPRawPacket getRawPacket(int id) {
		return cacheStore.getRawPacket(id);
	}

	public synchronized static int getRawCount() {
		return cacheStore.getRawCount();
	}

	// Ring buffer: the oldest slot is overwritten once full
	public synchronized static void addRaw(PupRecord record) {
		// Pre-increment then wrap. With capacity 3 the index goes -1, 0, 1, 2, 0, so the fourth
		// add replaces the first record.
		rawIndex = ++rawIndex % rawCapacity;
		rawCache[rawIndex] = record;
	}

	public synchronized static PupRecord findRaw(int id) {
		PupRecord found = null;
		int index;
		// Returns the lowest slot with a matching id. If an id was added twice, this may be the
		// older copy rather than the newest.
		if ((index = indexOf(id, rawCache)) != -1) {
			found = rawCache[index];
		}
		return found;
	}

	public synchronized static void removeEntry(CachedPacket entry) {
		CachedPacket removed = entry;
		int index;
		// Only nulls the slot and leaves entryIndex alone, so the next addEntry still writes after
		// the last added slot.
		if ((index = indexOf(entry.id, entryCache)) != -1)
			entryCache[index] = null;
	}

	public synchronized static void addEntry(CachedPacket entry) {
		entryIndex = ++entryIndex % entryCapacity;
		entryCache[entryIndex] = entry;
	}

	public synchronized static CachedPacket findEntry(int id) {
		CachedPacket found = null;
		int index;
		if ((index = indexOf(id, entryCache)) != -1) {
			found = entryCache[index];
		}
		return found;
	}

	public synchronized static void addPacket(PupHeader packet) {
		// The evicted header's size is subtracted before the new one's is added. For example,
		// replacing a 100-byte header with a 40-byte one lowers packetCacheSize by 60.
		packetIndex = ++packetIndex % packetCapacity;

		PupHeader previous;
		if ((previous = packetCache[packetIndex]) != null)
			MemoryStats.packetCacheSize -= previous.getSize();
		packetCache[packetIndex] = packet;
		MemoryStats.packetCacheSize += packet.getSize();
	}

	public synchronized static PupHeader findPacket(int id) {
		PupHeader found = null;
		int index;
		if ((index = indexOf(id, packetCache)) != -1) {
			found = packetCache[index];
		}
		return found;
	}

	public synchronized static void addGlyphEntry(CacheIndex entry) {
		glyphIndex = ++glyphIndex % glyphCapacity;
		glyphCache[glyphIndex] = entry;
	}

	public synchronized static CacheIndex findGlyphEntry(int id) {
		CacheIndex found = null;
		int index;
		if ((index = indexOf(id, glyphCache)) != -1) {
			found = glyphCache[index];
		}
		return found;
	}

	public synchronized static void removeGlyphEntry(int id) {
		int index;
		if ((index = indexOf(id, glyphCache)) != -1)
			glyphCache[index] = null;
	}

	/**
	 * Null slots are skipped, and -1 is returned for a null array or when no id matches. The four
	 * ring arrays are passed here through array covariance, so their element types must be
	 * CacheItem subtypes.
	 */
	private synchronized static int indexOf(int id, CacheItem[] items) {
		int notFound = -1;
		if (items != null) {
			for (int index = 0; index < items.length; index++) {
				if (items[index] != null)
					if (items[index].getId() == id) {
						return index;
					}
			}
			return notFound;
		}
		return notFound;
	}

	/**
	 * Rethrows ClassNotFoundException as NoClassDefFoundError with the same message.
	 */
	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
