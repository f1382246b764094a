/*
 * Holds one cached record (owner name, id, timestamps, a count, a slot count, a flag and a
 * position) and serializes it, the global settings in Constants, and an integer table to and from
 * a PacketBuffer. Each load method resets the buffer and reads fields in exactly the order its
 * matching save method writes them, so each pair must change together. A pending mark and a
 * running counter are staged, and only commitPending copies them into flagged and slotCount;
 * setLastSeen discards a pending mark. Most mutators are synchronized on the instance, and dirty
 * and pending are volatile for readers outside the lock.
 */
package net.belralia.client.caching;

import net.belralia.client.Constants;
import net.belralia.client.PacketBuffer;

public final class PersistentState {

	/**
	 * Set only by markDirty; nothing after construction clears it, and load and save neither read
	 * nor write it.
	 */
	private volatile boolean dirty;
	/**
	 * Staged flag: markPending sets it, setLastSeen clears it, and it reaches flagged only through
	 * commitPending.
	 */
	private volatile boolean pending;

	/**
	 * counter accumulates through addCounter and becomes visible as slotCount only after
	 * commitPending; count is set directly by setCount and is persisted.
	 */
	private int slotCount, counter, count;
	private String ownerName;
	/**
	 * posX and posY hold raw IEEE 754 bit patterns of doubles, not numeric coordinates; created
	 * holds the construction time until load overwrites it.
	 */
	private long id, created, lastSeen, posX, posY;
	private boolean flagged;

	/**
	 * lastSeen starts at 0 and created at the current wall-clock milliseconds; slotCount, counter,
	 * positions and flagged keep the Java defaults of zero and false.
	 */
	public PersistentState(String cs, long id) {
		this.ownerName = cs;
		this.id = id;
		this.lastSeen = 0L;
		this.created = System.currentTimeMillis();
		this.count = 0;
		this.dirty = false;
	}
	
	public final long getLastSeen() {
		return lastSeen;
	}

	public final long getCreated() {
		return created;
	}

	public final long getId() {
		return id;
	}

	public final int getCount() {
		return count;
	}

	public final boolean isDirty() {
		return dirty;
	}

	public final void markDirty() {
		this.dirty = true;
	}

	public final long getPosX() {
		return posX;
	}

	public final long getPosY() {
		return posY;
	}

	public final boolean isFlagged() {
		return flagged;
	}

	public final int getSlotCount() {
		return slotCount;
	}

	/**
	 * Recording a sighting drops any pending mark, so a later commitPending sets flagged to false
	 * unless markPending is called again in between.
	 */
	public final synchronized void setLastSeen(long ts) {
		this.lastSeen = ts;
		pending = false;
	}

	public final synchronized void markPending() {
		this.pending = true;
	}

	/**
	 * For example, addCounter(3), addCounter(2), markPending(), commitPending() leaves slotCount
	 * at 5 and flagged true. The counter is not reset here, so call clearCounter or resetCounter
	 * to start the next round from zero.
	 */
	public final synchronized void commitPending() {
		this.flagged = pending;
		this.slotCount = this.counter;
	}

	public final synchronized void setCount(int value) {
		this.count = value;
	}

	public final synchronized void clearCounter() {
		this.counter = 0;
	}

	public final synchronized void resetCounter() {
		this.counter = 0;
	}

	public final synchronized void addCounter(int i) {
		this.counter = this.counter + i;
	}

	/**
	 * Stores exact bit patterns so the position survives save and load without rounding;
	 * Double.longBitsToDouble(getPosX()) returns the original x, and 1.0, for example, is stored
	 * as 0x3FF0000000000000.
	 */
	public final void setPosition(double x, double y) {
		this.posX = Double.doubleToLongBits(x);
		this.posY = Double.doubleToLongBits(y);
	}

	/**
	 * Reads the layout written by save: marker int, owner name, lastSeen, created, count,
	 * slotCount, flagged, posX, posY. id, counter, pending and dirty are not part of the record,
	 * and the method returns true whenever the reads complete.
	 */
	public final synchronized boolean load(PacketBuffer buffer) {
		buffer.reset();
		// skip the format marker written by save
		buffer.readInt();
		ownerName = buffer.readString();
		lastSeen = buffer.readLong();
		created = buffer.readLong();
		count = buffer.readInt();
		slotCount = buffer.readInt();
		flagged = buffer.readBoolean();
		posX = buffer.readLong();
		posY = buffer.readLong();
		return true;
	}

	public final synchronized void save(PacketBuffer buffer) {
		buffer.reset();
		// Must stay the first field written: load discards exactly one int before the owner name,
		// so moving it would shift every later field.
		buffer.writeInt(28031977);
		buffer.writeString(ownerName);
		buffer.writeLong(lastSeen);
		buffer.writeLong(created);
		buffer.writeInt(count);
		buffer.writeInt(slotCount);
		buffer.writeBoolean(flagged);
		buffer.writeLong(posX);
		buffer.writeLong(posY);
	}
	
	/**
	 * Overwrites fifteen static Constants ints in the order saveSettings writes them. Four of them
	 * size the caches that g.init allocates, so values loaded after init only take effect at the
	 * next init call.
	 */
	public final synchronized boolean loadSettings(PacketBuffer buffer) {
		buffer.reset();
		Constants.configValue0 = buffer.readInt();
		Constants.configValue1 = buffer.readInt();
		Constants.configValue2 = buffer.readInt();
		Constants.configValue3 = buffer.readInt();
		Constants.pupRawCacheSize = buffer.readInt();
		Constants.mobCacheSize = buffer.readInt();
		Constants.glyphCacheSize = buffer.readInt();
		Constants.packetCacheSize = buffer.readInt();
		Constants.configValue8 = buffer.readInt();
		Constants.configValue9 = buffer.readInt();
		Constants.configValue10 = buffer.readInt();
		Constants.configValue11 = buffer.readInt();
		Constants.configValue12 = buffer.readInt();
		Constants.configValue13 = buffer.readInt();
		Constants.configValue14 = buffer.readInt();
		return true;
	}

	public final synchronized void saveSettings(PacketBuffer buffer) {
		buffer.reset();
		buffer.writeInt(Constants.configValue0);
		buffer.writeInt(Constants.configValue1);
		buffer.writeInt(Constants.configValue2);
		buffer.writeInt(Constants.configValue3);
		buffer.writeInt(Constants.pupRawCacheSize);
		buffer.writeInt(Constants.mobCacheSize);
		buffer.writeInt(Constants.glyphCacheSize);
		buffer.writeInt(Constants.packetCacheSize);
		buffer.writeInt(Constants.configValue8);
		buffer.writeInt(Constants.configValue9);
		buffer.writeInt(Constants.configValue10);
		buffer.writeInt(Constants.configValue11);
		buffer.writeInt(Constants.configValue12);
		buffer.writeInt(Constants.configValue13);
		buffer.writeInt(Constants.configValue14);
	}

	/**
	 * Only the values are stored, so each key is reattached by position: the ninth value (row 8)
	 * gets key 20, and row 45 gets key 100. Keys come in runs 0–7, 20–29, 40–49, 60–68, 80–87 and
	 * 100–103, 49 rows in all. The stored size sets the array length, and rows 0–48 are then
	 * filled in that fixed order.
	 */
	public final synchronized int[][] loadMatrix(PacketBuffer buffer) {
		buffer.reset();
		int size = buffer.readInt();
		int[][] result = new int[size][2];
		result[0] = new int[] { 0, buffer.readInt() };
		result[1] = new int[] { 1, buffer.readInt() };
		result[2] = new int[] { 2, buffer.readInt() };
		result[3] = new int[] { 3, buffer.readInt() };
		result[4] = new int[] { 4, buffer.readInt() };
		result[5] = new int[] { 5, buffer.readInt() };
		result[6] = new int[] { 6, buffer.readInt() };
		result[7] = new int[] { 7, buffer.readInt() };
		result[8] = new int[] { 20, buffer.readInt() };
		result[9] = new int[] { 21, buffer.readInt() };
		result[10] = new int[] { 22, buffer.readInt() };
		result[11] = new int[] { 23, buffer.readInt() };
		result[12] = new int[] { 24, buffer.readInt() };
		result[13] = new int[] { 25, buffer.readInt() };
		result[14] = new int[] { 26, buffer.readInt() };
		result[15] = new int[] { 27, buffer.readInt() };
		result[16] = new int[] { 28, buffer.readInt() };
		result[17] = new int[] { 29, buffer.readInt() };
		result[18] = new int[] { 40, buffer.readInt() };
		result[19] = new int[] { 41, buffer.readInt() };
		result[20] = new int[] { 42, buffer.readInt() };
		result[21] = new int[] { 43, buffer.readInt() };
		result[22] = new int[] { 44, buffer.readInt() };
		result[23] = new int[] { 45, buffer.readInt() };
		result[24] = new int[] { 46, buffer.readInt() };
		result[25] = new int[] { 47, buffer.readInt() };
		result[26] = new int[] { 48, buffer.readInt() };
		result[27] = new int[] { 49, buffer.readInt() };
		result[28] = new int[] { 60, buffer.readInt() };
		result[29] = new int[] { 61, buffer.readInt() };
		result[30] = new int[] { 62, buffer.readInt() };
		result[31] = new int[] { 63, buffer.readInt() };
		result[32] = new int[] { 64, buffer.readInt() };
		result[33] = new int[] { 65, buffer.readInt() };
		result[34] = new int[] { 66, buffer.readInt() };
		result[35] = new int[] { 67, buffer.readInt() };
		result[36] = new int[] { 68, buffer.readInt() };
		result[37] = new int[] { 80, buffer.readInt() };
		result[38] = new int[] { 81, buffer.readInt() };
		result[39] = new int[] { 82, buffer.readInt() };
		result[40] = new int[] { 83, buffer.readInt() };
		result[41] = new int[] { 84, buffer.readInt() };
		result[42] = new int[] { 85, buffer.readInt() };
		result[43] = new int[] { 86, buffer.readInt() };
		result[44] = new int[] { 87, buffer.readInt() };
		result[45] = new int[] { 100, buffer.readInt() };
		result[46] = new int[] { 101, buffer.readInt() };
		result[47] = new int[] { 102, buffer.readInt() };
		result[48] = new int[] { 103, buffer.readInt() };
		return result;
	}

	/**
	 * Writes the row count followed by column 1 of each row. Column 0, the key, is dropped, so
	 * rows must be in the fixed order that loadMatrix assumes.
	 */
	public final synchronized void saveMatrix(int[][] i, PacketBuffer buffer) {
		buffer.reset();
		int len = i.length;
		buffer.writeInt(len);
		for (int c = 0; c < len; c++) {
			buffer.writeInt(i[c][1]);
		}
	}
}
