/*
 * Holds one cache entry's metadata and serialises it to and from a ByteBuffer. It can also move
 * the global ConfigSettings values and an int table through a buffer. The offset and the flag are
 * staged: setOffset, addOffset, markDirty and update change base, extra and dirty state. commit
 * copies these into offset and flagged, which are what getOffset, isFlagged and writeTo see. Every
 * read and write method calls buf.reset() before touching the buffer, and each reader must consume
 * fields in exactly the order its writer produced them.
 */
package net.belralia.client.caching;

import net.belralia.client.ByteBuffer;
import net.belralia.client.ConfigSettings;
import net.belralia.shared.BufferException;

public final class CacheEntry {
	private String key;

	/**
	 * Starts at 0; only update() and readFrom() change it.
	 */
	private long startTime;
	
	/**
	 * The last time this entry was accessed.
	 */
	
	private long lastAccess;
	
	/**
	 * Starts at 0; changed by setCount() or readFrom().
	 */
	private int count;

	/**
	 * Sum of the base and extra offsets, fixed by commit().
	 */

	private int offset;

	/**
	 * Copied from the dirty state by commit().
	 */

	private boolean flagged;

	/**
	 * Bounds, kept as raw double bits.
	 */

	private long minX;
	private long minY;

	/**
	 * Set by setLevel() or readFrom(); not touched by commit().
	 */
	private int level;

	private byte type;

	private int flags;
	
	
	/**
	 * Fixed at construction; neither writeTo nor readFrom carries it, so a loaded entry keeps the
	 * expiry it was built with.
	 */
	private long expiry;
	/**
	 * Volatile so a markExpired() on one thread is seen by isExpired() on another without locking;
	 * it is not serialised either.
	 */
	private volatile boolean expired;
	/**
	 * Read only by commit(). markDirty sets it and update clears it, so the next commit flags the
	 * entry only if markDirty ran after the last update.
	 */
	private volatile boolean dirty;
	
	
	/**
	 * Base offset, set through setOffset().
	 */

	private int baseOffset = 0;
	
	/**
	 * Extra offset, accumulated through addOffset().
	 */

	private int extraOffset;
	
	/**
	 * lastAccess is stamped with the current time here, and only readFrom replaces it afterwards.
	 */
	public CacheEntry(String key, long expiry) {
		this.key = key;
		this.expiry = expiry;
		
		this.startTime = 0;
		this.lastAccess = System.currentTimeMillis();
		this.count = 0;
		this.expired = false;
	}

	/**
	 * Return the start time set by update().
	 */

	public final long getStartTime() {
		return this.startTime;
	}

	/**
	 * Return the last access time of the cache entry.
	 */

	public final long getLastAccess() {
		return this.lastAccess;
	}

	/**
	 * Return the expiry given when this entry was created.
	 */

	public final long getExpiry() {
		return this.expiry;
	}

	public final int getCount() {
		return this.count;
	}
	
	/**
	 * Return if this entry has been marked expired.
	 */

	public final boolean isExpired() {
		return this.expired;
	}

	/**
	 * Mark this cache entry as expired.
	 */

	public final void markExpired() {
		this.expired = true;
	}

	public final long getMinX() {
		return this.minX;
	}

	public final long getMinY() {
		return this.minY;
	}

	/**
	 * Return if the cache entry has been flagged.
	 */

	public final boolean isFlagged() {
		return this.flagged;
	}

	public final int getLevel() {
		return this.level;
	}

	public final byte getType() {
		return this.type;
	}

	public final int getFlags() {
		return this.flags;
	}

	public final int getOffset() {
		return this.offset;
	}
	
	public final void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Set the start time, type and flags and clear the dirty state.
	 */

	public final synchronized void update(long startTime, byte type, int flags) {
		this.startTime = startTime;
		this.type = type;
		this.flags = flags;
		
		// After this, a commit() yields flagged false unless markDirty() is called first.
		this.dirty = false;
	}

	public final synchronized void markDirty() {
		this.dirty = true;
	}

	public final synchronized void setOffset(int offset) {
		this.baseOffset = offset;
	}


	/**
	 * Example: setOffset(100), addOffset(8), addOffset(4), then commit() gives offset 112. Until
	 * commit runs, getOffset and writeTo still use the previous value.
	 */
	public final synchronized void commit() {
		this.flagged = this.dirty;
		this.offset = (this.baseOffset + this.extraOffset);
	}
	
	public final synchronized void setCount(int count) {
		this.count = count;
	}

	/**
	 * Clears only the staged parts; the committed offset stays until the next commit(), which
	 * would then set it to 0.
	 */
	public final synchronized void reset() {
		this.baseOffset = 0;
		this.extraOffset = 0;
	}
	
	/**
	 * Calls add up, so extraOffset keeps growing until reset().
	 */
	public final synchronized void addOffset(int offset) {
		this.extraOffset += offset;
	}

	/**
	 * Keeps the exact bit patterns so writeTo and readFrom round-trip the doubles without loss.
	 * getMinX and getMinY return these bits, so use Double.longBitsToDouble to get the values
	 * back.
	 */
	public final void setBounds(double minX, double minY) {
		this.minX = Double.doubleToLongBits(minX);
		this.minY = Double.doubleToLongBits(minY);
	}

	/**
	 * Reads the marker and then the fields in writeTo's order. It always returns true, so the
	 * result carries no failure information, and expiry and expired are left as they were.
	 */
	public final synchronized boolean readFrom(ByteBuffer buf) {
		buf.reset();

		// entry marker written by writeTo
		buf.readInt();
		this.key = buf.readString();
		this.startTime = buf.readLong();
		this.lastAccess = buf.readLong();
		this.count = buf.readInt();
		this.offset = buf.readInt();
		this.flagged = buf.readBoolean();
		this.minX = buf.readLong();
		this.minY = buf.readLong();
		this.level = buf.readInt();
		this.type = buf.readByte();
		this.flags = buf.readInt();
		
		return true;
	}

	public final synchronized void writeTo(ByteBuffer buf) {
		buf.reset();

		// Marker that readFrom reads and discards without checking.
		buf.writeInt(28031984);
		buf.writeString(this.key);
		buf.writeLong(this.startTime);
		buf.writeLong(this.lastAccess);
		buf.writeInt(this.count);
		// The committed offset is written, not baseOffset or extraOffset, so staged changes made
		// since the last commit() are not saved.
		buf.writeInt(this.offset);
		buf.writeBoolean(this.flagged);
		buf.writeLong(this.minX);
		buf.writeLong(this.minY);
		buf.writeInt(this.level);
		buf.writeByte(this.type);
		buf.writeInt(this.flags);
	}

	/**
	 * Overwrites fourteen static ConfigSettings fields in writeConfig's order, which affects every
	 * reader of those settings, not just this entry. GlyphCache reads listLimit and itemsPerPage
	 * only in its constructor, so loading them later does not resize an existing cache.
	 */
	public final synchronized boolean readConfig(ByteBuffer buf) {
		buf.reset();

		ConfigSettings.volumeLevel = buf.readInt();
		ConfigSettings.listLimit = buf.readInt();
		ConfigSettings.itemsPerPage = buf.readInt();
		ConfigSettings.menuDepth = buf.readInt();
		ConfigSettings.historyDepth = buf.readInt();
		ConfigSettings.tabCount = buf.readInt();
		ConfigSettings.columnCount = buf.readInt();
		ConfigSettings.rowCount = buf.readInt();
		ConfigSettings.gridSize = buf.readInt();
		ConfigSettings.idleSeconds = buf.readInt();
		ConfigSettings.focusDelay = buf.readInt();
		ConfigSettings.scrollStep = buf.readInt();
		ConfigSettings.refreshInterval = buf.readInt();
		ConfigSettings.highlightCount = buf.readInt();
		
		return true;
	}

	public final synchronized void writeConfig(ByteBuffer buf) {
		buf.reset();

		buf.writeInt(ConfigSettings.volumeLevel);
		buf.writeInt(ConfigSettings.listLimit);
		buf.writeInt(ConfigSettings.itemsPerPage);
		buf.writeInt(ConfigSettings.menuDepth);
		buf.writeInt(ConfigSettings.historyDepth);
		buf.writeInt(ConfigSettings.tabCount);
		buf.writeInt(ConfigSettings.columnCount);
		buf.writeInt(ConfigSettings.rowCount);
		buf.writeInt(ConfigSettings.gridSize);
		buf.writeInt(ConfigSettings.idleSeconds);
		buf.writeInt(ConfigSettings.focusDelay);
		buf.writeInt(ConfigSettings.scrollStep);
		buf.writeInt(ConfigSettings.refreshInterval);
		buf.writeInt(ConfigSettings.highlightCount);
	}

	/**
	 * Expects the row count written by writeTable, then one value per row. Each of rows 0 to 48 is
	 * replaced by a new {id, value} pair. The ids come from this code in groups 0-7, 20-29, 40-49,
	 * 60-68, 80-87 and 100-103, since writeTable stores only column 1.
	 */
	public final synchronized void readTable(int[][] table, ByteBuffer buf) throws BufferException {
		buf.reset();

		int tLength = buf.readInt();
		// Rejects a mismatched count before any row of the caller's table is replaced.
		if (table.length != tLength) throw new BufferException(-37);

				table[0] = new int[] { 0, buf.readInt() };
				table[1] = new int[] { 1, buf.readInt() };
				table[2] = new int[] { 2, buf.readInt() };
				table[3] = new int[] { 3, buf.readInt() };
				table[4] = new int[] { 4, buf.readInt() };
				table[5] = new int[] { 5, buf.readInt() };
				table[6] = new int[] { 6, buf.readInt() };
				table[7] = new int[] { 7, buf.readInt() };

				table[8] = new int[] { 20, buf.readInt() };
				table[9] = new int[] { 21, buf.readInt() };
				table[10] = new int[] { 22, buf.readInt() };
				table[11] = new int[] { 23, buf.readInt() };
				table[12] = new int[] { 24, buf.readInt() };
				table[13] = new int[] { 25, buf.readInt() };
				table[14] = new int[] { 26, buf.readInt() };
				table[15] = new int[] { 27, buf.readInt() };
				table[16] = new int[] { 28, buf.readInt() };
				table[17] = new int[] { 29, buf.readInt() };

				table[18] = new int[] { 40, buf.readInt() };
				table[19] = new int[] { 41, buf.readInt() };
				table[20] = new int[] { 42, buf.readInt() };
				table[21] = new int[] { 43, buf.readInt() };
				table[22] = new int[] { 44, buf.readInt() };
				table[23] = new int[] { 45, buf.readInt() };
				table[24] = new int[] { 46, buf.readInt() };
				table[25] = new int[] { 47, buf.readInt() };
				table[26] = new int[] { 48, buf.readInt() };
				table[27] = new int[] { 49, buf.readInt() };

				table[28] = new int[] { 60, buf.readInt() };
				table[29] = new int[] { 61, buf.readInt() };
				table[30] = new int[] { 62, buf.readInt() };
				table[31] = new int[] { 63, buf.readInt() };
				table[32] = new int[] { 64, buf.readInt() };
				table[33] = new int[] { 65, buf.readInt() };
				table[34] = new int[] { 66, buf.readInt() };
				table[35] = new int[] { 67, buf.readInt() };
				table[36] = new int[] { 68, buf.readInt() };

				table[37] = new int[] { 80, buf.readInt() };
				table[38] = new int[] { 81, buf.readInt() };
				table[39] = new int[] { 82, buf.readInt() };
				table[40] = new int[] { 83, buf.readInt() };
				table[41] = new int[] { 84, buf.readInt() };
				table[42] = new int[] { 85, buf.readInt() };
				table[43] = new int[] { 86, buf.readInt() };
				table[44] = new int[] { 87, buf.readInt() };

				table[45] = new int[] { 100, buf.readInt() };
				table[46] = new int[] { 101, buf.readInt() };
				table[47] = new int[] { 102, buf.readInt() };
				table[48] = new int[] { 103, buf.readInt() };
	}

	/**
	 * Writes the row count and then column 1 of each row, so every row needs at least two columns.
	 */
	public final synchronized void writeTable(int[][] table, ByteBuffer buf) {
		buf.reset();

		int tLength = table.length;
		buf.writeInt(tLength);
		for (int i = 0; i < tLength; i++) {
			buf.writeInt(table[i][1]);
		}
	}
}
