/*
 * Keeps four fixed-size ring caches, for inventory lists, cached packets, packet groups and raw
 * PUP packets, plus a GlyphCache that most of the remaining static methods pass straight through
 * to. init must run first: it sizes each array from Constants and resets every write index to -1.
 * Adds overwrite the oldest slot round-robin, lookups scan linearly for an entry whose
 * getCapacity() equals the requested id, and removals null that slot. Every public method except
 * init is synchronized on the class.
 */
package net.belralia.client.caching;

import net.belralia.client.Constants;
import net.belralia.client.GameStats;
import net.belralia.client.Glyph;
import net.belralia.client.InventoryList;
import net.belralia.client.PacketGroup;
import net.belralia.client.comms.protocol.pup.CachedPacket;
import net.belralia.client.comms.protocol.pup.CachedRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public class g {
	/**
	 * Each xIndex is the slot last written (-1 when that ring is empty), and each xCount is the
	 * fixed array length taken from Constants in init.
	 */
	private static int mobIndex;
	private static int mobCount;
	private static InventoryList[] mobs;
	private static int packetIndex;
	private static int packetCount;
	private static CachedPacket[] packets;
	private static int glyphIndex;
	private static int glyphCount;
	private static PacketGroup[] glyphs;
	private static int pupIndex;
	private static int pupCount;
	private static CachedRawPacket[] pupRaw;
	private static GlyphCache store;
	/**
	 * Filled lazily by getOwnerClass and reused afterwards.
	 */
	private static Class owner;

	private g() {
	}

	/**
	 * A zero cache size in Constants leaves that array empty and makes its add method throw
	 * ArithmeticException from the modulo.
	 */
	public static void init() {
		mobIndex = -1;
		mobCount = Constants.mobCacheSize;
		mobs = new InventoryList[mobCount];

		packetIndex = -1;
		packetCount = Constants.packetCacheSize;
		packets = new CachedPacket[packetCount];

		glyphIndex = -1;
		glyphCount = Constants.glyphCacheSize;
		glyphs = new PacketGroup[glyphCount];

		pupIndex = -1;
		pupCount = Constants.pupRawCacheSize;
		pupRaw = new CachedRawPacket[pupCount];

		store = new GlyphCache();
	}

	public static final synchronized void clearAll() {
		store.clear();
		clearPackets();
		clearPupRaw();
	}

	/**
	 * Resetting the index to -1 makes the next addPacket write slot 0 again.
	 */
	public static final synchronized void clearPackets() {
		packetIndex = -1;
		for (int i = 0; i < packetCount; i++) {
			packets[i] = null;
		}
		System.gc();
	}

	/**
	 * Clears three rings (raw packets, mobs and packet groups) but leaves the packet ring and the
	 * GlyphCache untouched; clearAll covers all of them.
	 */
	public static final synchronized void clearPupRaw() {
		pupIndex = -1;
		for (int i = 0; i < pupCount; i++) {
			pupRaw[i] = null;
		}

		mobIndex = -1;
		for (int i = 0; i < mobCount; i++) {
			mobs[i] = null;
		}

		glyphIndex = -1;
		for (int i = 0; i < glyphCount; i++) {
			glyphs[i] = null;
		}

		System.gc();
	}

	/**
	 * Loads the class by name on the first call and caches it in owner; if the class is missing,
	 * loadClass raises NoClassDefFoundError.
	 */
	public static synchronized Class getOwnerClass() {
		Class clz = null;
		if ((clz = owner) == null) {
			clz = owner = g.loadClass("net.belralia.client.caching.g");
		}
		return clz;
	}

	public static synchronized int getStoreCount() {
		return store.getCount();
	}

	/**
	 * Delegates to store.put, so this inserts p under key i and returns put's result; it does not
	 * merely test membership.
	 */
	public static synchronized boolean containsPacket(int i, PUPRawPacket p) {
		return store.put(i, p);
	}

	public static synchronized Glyph getGlyph(int i) {
		return store.getGlyph(i);
	}

	public static synchronized Glyph storeGlyph(Glyph glyph, int id) {
		return store.fillGlyph(glyph, id);
	}

	public static synchronized boolean isFull() {
		return store.hasEvictable();
	}

	public static synchronized int getCapacity() {
		return store.getEvictIndex();
	}

	public static synchronized void setCapacity(int i) {
		store.setEvictIndex(i);
	}

	public static synchronized int getSize() {
		return store.getCapacity();
	}

	public static synchronized PUPRawPacket getPacket(int i) {
		return store.getPacket(i);
	}

	public static synchronized int getLimit() {
		return store.getSpan();
	}

	public static synchronized void addPupRaw(CachedRawPacket cp) {
		// Pre-increment, then modulo: with pupCount 3, successive calls write slots 0, 1, 2, 0,
		// overwriting the oldest entry.
		pupIndex = ++pupIndex % pupCount;
		pupRaw[pupIndex] = cp;
	}

	public static synchronized CachedRawPacket getPupRaw(int i) {
		CachedRawPacket cp = null;
		int i1;
		if ((i1 = indexOf(i, pupRaw)) != -1) {
			cp = pupRaw[i1];
		}
		return cp;
	}

	public static synchronized void removePupRaw(int i) {
		int i1;
		if ((i1 = indexOf(i, pupRaw)) != -1) {
			pupRaw[i1] = null;
		}
	}

	public static synchronized void removeItem(PacketGroup pg) {
		int i;
		if ((i = indexOf(pg.id, glyphs)) != -1) {
			glyphs[i] = null;
		}
	}

	public static synchronized void addItem(PacketGroup pg) {
		glyphIndex = ++glyphIndex % glyphCount;
		glyphs[glyphIndex] = pg;
	}

	public static synchronized PacketGroup getItem(int i) {
		PacketGroup item = null;
		int i1;
		if ((i1 = indexOf(i, glyphs)) != -1) {
			item = glyphs[i1];
		}
		return item;
	}

	public static synchronized void addPacket(CachedPacket cp) {
		packetIndex = ++packetIndex % packetCount;
		CachedPacket c;
		if ((c = packets[packetIndex]) != null) {
			// Subtracts the size of the packet being overwritten before adding the new one's, so
			// GameStats.idleTime moves by the net change in getSize() totals.
			GameStats.idleTime = GameStats.idleTime - c.getSize();
		}
		packets[packetIndex] = cp;
		GameStats.idleTime = GameStats.idleTime + cp.getSize();
	}

	public static synchronized CachedPacket getPacketById(int i) {
		CachedPacket cp = null;
		int i1;
		if ((i1 = indexOf(i, packets)) != -1) {
			cp = packets[i1];
		}
		return cp;
	}

	public static synchronized void addMob(InventoryList inv) {
		mobIndex = ++mobIndex % mobCount;
		mobs[mobIndex] = inv;
	}

	public static synchronized InventoryList getMob(int i) {
		InventoryList inv = null;
		int i1;
		if ((i1 = indexOf(i, mobs)) != -1) {
			inv = mobs[i1];
		}
		return inv;
	}

	public static synchronized void removeMob(int i) {
		int i1;
		if ((i1 = indexOf(i, mobs)) != -1) {
			mobs[i1] = null;
		}
	}

	/**
	 * Returns the first slot whose non-null entry reports getCapacity() equal to id, or -1 when
	 * nothing matches or the array is null. If an id was added twice, the match at the lowest
	 * index wins, which after wrap-around need not be the newest.
	 */
	private static synchronized int indexOf(int id, Bounded[] b) {
		int i = -1;
		if (b != null) {
			for (int c = 0; c < b.length; c++) {
				if (b[c] != null && b[c].getCapacity() == id) {
					i = c;
					break;
				}
			}
		}
		return i;
	}

	private static Class loadClass(String cs) {
		try {
			return Class.forName(cs);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
