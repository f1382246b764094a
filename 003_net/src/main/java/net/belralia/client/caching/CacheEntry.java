/*
 * Holds one cache entry's metadata: name, size, creation and last-access times, a numeric state,
 * hit and count counters, a flag, a dirty bit and two coordinates kept as raw double bits.
 * Mutators are synchronized and change these fields directly, and setState can also clear counters
 * or the flag. writeTo and readFrom turn the entry into a fixed field sequence in a PacketBuffer
 * and back, so both must keep the same order. readSettings and writeSettings move fifteen static
 * ClientConfig values in the same way. readCounts and writeCounts move a table of counter values
 * whose ids are implied by position.
 */
package net.belralia.client.caching;

import java.util.Date;

import net.belralia.client.ClientConfig;
import net.belralia.client.PacketBuffer;

public final class CacheEntry {
	private String name;
	private long lastAccess;
	private long created;
	private int state;
	private int hits;
	private int count;
	private boolean flag;
	private Date date;
	private boolean dirty;
	private long coordX;
	private long coordY;
	private long size;
	/**
	 * Volatile so that a close() on one thread is seen by isClosed() on another without taking the
	 * lock.
	 */
	private volatile boolean closed;



	public CacheEntry(String name, long size) {
		this.name = name;
		this.size = size;
		// lastAccess stays 0 until setTime or readFrom sets it, while created is taken from the
		// wall clock in milliseconds.
		this.lastAccess = 0;
		this.created = System.currentTimeMillis();
		this.state = 0;
		this.hits = 0;
		this.count = 0;
		this.flag = false;
		this.closed = false;
		this.date = null;
	}

	public final long getLastAccess() {
		return this.lastAccess;
	}

	public final long getCreated() {
		return this.created;
	}

	public final long getSize() {
		return this.size;
	}

	public final int getState() {
		return this.state;
	}

	public final boolean isClosed() {
		return this.closed;
	}

	public final void close() {
		this.closed = true;
	}

	public final Date getDate() {
		return this.date;
	}

	public final long getCoordX() {
		return this.coordX;
	}

	public final long getCoordY() {
		return this.coordY;
	}

	/**
	 * Returns a fresh snapshot {hits, count, flag, dirty} with booleans as 1 or 0. Reading it
	 * clears dirty, so a second call returns 0 in slot 3 until markDirty runs again.
	 */
	public final int[] getStatus() {
		int[] status = new int[4];
		status[0] = this.hits;
		status[1] = this.count;
		status[2] = this.flag ? 1 : 0;
		status[3] = this.dirty ? 1 : 0;
		this.dirty = false;
		return status;
	}

	public final synchronized void setState(int state) {
		this.state = state;

		// Only three codes have side effects: 7 zeroes hits and count, 9 clears the flag, and 11
		// sets it. Any other value is only stored, so setState(9) followed by setState(3) leaves
		// the flag false.
		switch (state) {
			case 7:

				clearCounters();
				break;

			case 9:

				flag = false;
				break;

			case 11:

				flag = true;
		}
	}

	public final synchronized void resetAndMark() {
		clearCounters();
		this.flag = true;
	}

	public final synchronized void resetCounters() {
		clearCounters();
	}

	public final synchronized void markFlag() {
		this.flag = true;
	}

	public final synchronized void clearFlag() {
		this.flag = false;
	}

	/**
	 * lastAccess takes the caller's time, but date is always the current clock, so the two can
	 * differ.
	 */
	public final synchronized void setTime(long time) {
		this.lastAccess = time;

		this.date = new Date();
	}

	public final synchronized void markDirty() {
		this.dirty = true;
	}

	public final synchronized void addCount(int amount) {
		this.count += amount;
	}

	public final synchronized void incrementHits() {
		this.hits += 1;
	}

	// Coordinates are kept as the raw bits of the doubles
	public final void setCoords(double x, double y) {
		// getCoordX and getCoordY return these bit patterns; Double.longBitsToDouble recovers the
		// value, e.g. 1.0 is stored as 0x3FF0000000000000.
		this.coordX = Double.doubleToLongBits(x);
		this.coordY = Double.doubleToLongBits(y);
	}

	public final synchronized boolean readFrom(PacketBuffer buffer) {
		// Rewinds so reading starts at the marker int that writeTo puts first; it is read and
		// discarded without being compared.
		buffer.reset();

		// format marker written by writeTo
		buffer.readInt();

		this.name = buffer.readString();
		this.lastAccess = buffer.readLong();
		this.created = buffer.readLong();
		this.state = buffer.readInt();
		this.hits = buffer.readInt();
		this.count = buffer.readInt();
		this.flag = buffer.readBoolean();

		// The presence boolean decides whether a long follows, so a null date costs one boolean
		// and no timestamp.
		boolean hasDate = buffer.readBoolean();

		if (hasDate) {
			this.date = new Date(buffer.readLong());
		} else {
			this.date = null;
		}
		this.dirty = buffer.readBoolean();
		this.coordX = buffer.readLong();
		this.coordY = buffer.readLong();
		// Always returns true; the result does not depend on what was read.
		return true;
	}

	/**
	 * Layout: marker int, name, lastAccess, created, state, hits, count, flag, date-present
	 * boolean plus an optional millisecond long, dirty, coordX, coordY.
	 */
	public final synchronized void writeTo(PacketBuffer buffer) {
		buffer.reset();
		buffer.writeInt(28031976);

		buffer.writeString(this.name);
		buffer.writeLong(this.lastAccess);
		buffer.writeLong(this.created);
		buffer.writeInt(this.state);
		buffer.writeInt(this.hits);
		buffer.writeInt(this.count);
		buffer.writeBoolean(this.flag);
		if (this.date == null) {
			buffer.writeBoolean(false);
		} else {
			buffer.writeBoolean(true);
			buffer.writeLong(this.date.getTime());
		}
		buffer.writeBoolean(this.dirty);
		buffer.writeLong(this.coordX);
		buffer.writeLong(this.coordY);
	}

	/**
	 * Writes into static ClientConfig fields, so every entry and every reader of ClientConfig sees
	 * the new values. There is no marker here, and the fifteen ints must come in exactly the order
	 * writeSettings uses.
	 */
	public final synchronized boolean readSettings(PacketBuffer buffer) {
		buffer.reset();

		net.belralia.client.ClientConfig.defaultVolume = buffer.readInt();
		net.belralia.client.ClientConfig.maxPacketSize = buffer.readInt();
		net.belralia.client.ClientConfig.timeoutA = buffer.readInt();
		net.belralia.client.ClientConfig.timeoutB = buffer.readInt();
		net.belralia.client.ClientConfig.pollA = buffer.readInt();
		net.belralia.client.ClientConfig.pollB = buffer.readInt();
		net.belralia.client.ClientConfig.pingInterval = buffer.readInt();
		net.belralia.client.ClientConfig.maxRetries = buffer.readInt();
		net.belralia.client.ClientConfig.chatLimit = buffer.readInt();
		net.belralia.client.ClientConfig.itemLimit = buffer.readInt();
		net.belralia.client.ClientConfig.idleSeconds = buffer.readInt();
		net.belralia.client.ClientConfig.questLimit = buffer.readInt();
		net.belralia.client.ClientConfig.tradeLimit = buffer.readInt();
		net.belralia.client.ClientConfig.guildLimit = buffer.readInt();
		net.belralia.client.ClientConfig.partyLimit = buffer.readInt();
		return true;
	}

	public final synchronized void writeSettings(PacketBuffer buffer) {
		buffer.reset();
		buffer.writeInt(ClientConfig.defaultVolume);
		buffer.writeInt(ClientConfig.maxPacketSize);
		buffer.writeInt(ClientConfig.timeoutA);
		buffer.writeInt(ClientConfig.timeoutB);
		buffer.writeInt(ClientConfig.pollA);
		buffer.writeInt(ClientConfig.pollB);
		buffer.writeInt(ClientConfig.pingInterval);
		buffer.writeInt(ClientConfig.maxRetries);
		buffer.writeInt(ClientConfig.chatLimit);
		buffer.writeInt(ClientConfig.itemLimit);
		buffer.writeInt(ClientConfig.idleSeconds);
		buffer.writeInt(ClientConfig.questLimit);
		buffer.writeInt(ClientConfig.tradeLimit);
		buffer.writeInt(ClientConfig.guildLimit);
		buffer.writeInt(ClientConfig.partyLimit);
	}

	// Each row is a pair of counter id and stored value
	public final synchronized int[][] readCounts(PacketBuffer buffer) {
		buffer.reset();

		int length = buffer.readInt();
		int[][] counts = new int[length][2];

		counts[0] = new int[]{0, buffer.readInt()};
		counts[1] = new int[]{1, buffer.readInt()};
		counts[2] = new int[]{2, buffer.readInt()};
		counts[3] = new int[]{3, buffer.readInt()};
		counts[4] = new int[]{4, buffer.readInt()};
		counts[5] = new int[]{5, buffer.readInt()};
		counts[6] = new int[]{6, buffer.readInt()};
		counts[7] = new int[]{7, buffer.readInt()};
		counts[8] = new int[]{20, buffer.readInt()};
		counts[9] = new int[]{21, buffer.readInt()};
		counts[10] = new int[]{22, buffer.readInt()};
		counts[11] = new int[]{23, buffer.readInt()};
		counts[12] = new int[]{24, buffer.readInt()};
		counts[13] = new int[]{25, buffer.readInt()};
		counts[14] = new int[]{26, buffer.readInt()};
		counts[15] = new int[]{27, buffer.readInt()};
		counts[16] = new int[]{28, buffer.readInt()};
		counts[17] = new int[]{29, buffer.readInt()};
		counts[18] = new int[]{40, buffer.readInt()};
		counts[19] = new int[]{41, buffer.readInt()};
		counts[20] = new int[]{42, buffer.readInt()};
		counts[21] = new int[]{43, buffer.readInt()};
		counts[22] = new int[]{44, buffer.readInt()};
		counts[23] = new int[]{45, buffer.readInt()};
		counts[24] = new int[]{46, buffer.readInt()};
		counts[25] = new int[]{47, buffer.readInt()};
		counts[26] = new int[]{48, buffer.readInt()};
		counts[27] = new int[]{49, buffer.readInt()};
		counts[28] = new int[]{60, buffer.readInt()};
		counts[29] = new int[]{61, buffer.readInt()};
		counts[30] = new int[]{62, buffer.readInt()};
		counts[31] = new int[]{63, buffer.readInt()};
		counts[32] = new int[]{64, buffer.readInt()};
		counts[33] = new int[]{65, buffer.readInt()};
		counts[34] = new int[]{66, buffer.readInt()};
		counts[35] = new int[]{67, buffer.readInt()};
		counts[36] = new int[]{68, buffer.readInt()};
		counts[37] = new int[]{80, buffer.readInt()};
		counts[38] = new int[]{81, buffer.readInt()};
		counts[39] = new int[]{82, buffer.readInt()};
		counts[40] = new int[]{83, buffer.readInt()};
		counts[41] = new int[]{84, buffer.readInt()};
		counts[42] = new int[]{85, buffer.readInt()};
		counts[43] = new int[]{86, buffer.readInt()};
		counts[44] = new int[]{87, buffer.readInt()};
		counts[45] = new int[]{100, buffer.readInt()};
		counts[46] = new int[]{101, buffer.readInt()};
		counts[47] = new int[]{102, buffer.readInt()};
		counts[48] = new int[]{103, buffer.readInt()};
		return counts;
	}

	/**
	 * Only column 1 is written. The ids are lost and readCounts rebuilds them from position, so
	 * rows must follow readCounts' id order to round-trip.
	 */
	public final synchronized void writeCounts(int[][] counts, PacketBuffer buffer) {
		buffer.reset();

		int length = counts.length;

		buffer.writeInt(length);
		for (int index = 0; index < length; index++) {
			buffer.writeInt(counts[index][1]);
		}
	}

	/**
	 * Not synchronized itself; every caller is a synchronized method, so it runs under the entry's
	 * lock.
	 */
	private void clearCounters() {
		this.hits = 0;
		this.count = 0;
	}
}
