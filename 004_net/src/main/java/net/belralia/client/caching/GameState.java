/*
 * Declares the contract for a stored game state. Setup goes through init, which takes uid, did, a
 * minimum time, an ErrorListener and a NavigationService, or through a no-argument init, and
 * initialised() and active() report status. Accessors share names with CacheEntry's fields: start
 * time, last access, expiry, type, flags, offset, count, level and bounds. There are also save,
 * load, clear and reset calls, byte usage figures, and checks of an int[][] table. Getters and
 * setters cover a dictionary packet, packet bundles, segments, images and payloads. Only the two
 * init methods and setFlag declare BufferException.
 */
package net.belralia.client.caching;

import net.belralia.client.CachedImage;
import net.belralia.client.NavigationService;
import net.belralia.client.PacketBundle;
import net.belralia.client.PupSegment;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.BufferException;

public interface GameState {
	public void init(String uid, int did, long minTime, ErrorListener errListener, NavigationService navigationService) throws BufferException;

	public void setFlag(boolean isFlagged) throws BufferException;

	public void init() throws BufferException;

	public boolean initialised();

	public int getTotal();

	public boolean active();

	public void close();

	public void setLevel(int newLevel);
	
	public void clearState();

	public long[] getRange();

	public void setBounds(double minRange, double maxRange);

	public long[] getTotals();

	public void toReady(boolean includeSegment);

	public long getStartTime();

	public long getLastAccess();

	public long getExpiry();

	public byte getType();

	public int getFlags();

	public void setOffset(int newOffset);

	public int getOffset();

	public void setCount(int newCount);

	public void update(int newLevel, long newStartTime, byte newType, int newCount, boolean newFlagged);

	public void save();

	public void load();

	public void clear();

	public boolean isEmpty();

	public boolean isSame(int[][] newTable);

	public boolean hasTable(int[][] newTable);

	public void reset();

	public long getTotalBytes();

	public long getUsedBytes();

	public long getFreeBytes();

	public long getMaxBytes();

	public DictionaryPacket getLatestDict(int dictHdrSize);

	public PacketBundle newBundle(int pageId);

	public PupSegment loadSeg(int segId);

	public CachedImage getImage(int segId);

	public PayloadPacket getPayload(int payType);

	public void setLatestDict(DictionaryPacket newDict);

	public void setBundle(PacketBundle newBundle);

	public void setSegment(boolean val, PupSegment newSegment);

	public void setPayload(PayloadPacket newPayload);
}
