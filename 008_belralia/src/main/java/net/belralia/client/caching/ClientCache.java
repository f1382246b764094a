/*
 * Contract for a client-side cache bound to a host, port and game id. It covers the cache's
 * lifecycle and status, a position, level, bonus and pending markers, counter persistence and
 * byte-usage figures. It also offers indexed get and put access to page lists, action updates,
 * action events, slots and blobs. Implementations may throw ProtocolException from open, close and
 * reset.
 */
package net.belralia.client.caching;

import net.belralia.client.ActionEvent;
import net.belralia.client.ActionUpdate;
import net.belralia.client.IndexTable;
import net.belralia.client.Slot;
import net.belralia.client.comms.protocol.pup.CachedBlob;
import net.belralia.client.comms.protocol.pup.PageListPacket;
import net.belralia.shared.ProtocolException;

public interface ClientCache {

   /**
    * open receives everything that identifies the connection and game together with a CacheElement
    * and an IndexTable.
    */
   public void open(String host, int port, long gameId, CacheElement element, IndexTable indexTable) throws ProtocolException;

   public void close(boolean flag) throws ProtocolException;

   public void reset() throws ProtocolException;

   public boolean isOpen();

   public int getStatus();

   public boolean isValid();

   public void invalidate();

   public void setStatus(int status);

   public void flush();

   public long[] getSizes();

   public void setPosition(double x, double y);

   public long[] getPosition();

   public void setMarked(boolean mark);

   public long getLifetime();

   public long getLoadedAt();

   public long getTime();

   public byte getKind();

   public int getAmount();

   public void setLevel(int level);

   public int getLevel();

   public void addBonus(int extra);

   public void update(int level, long gameId, byte kind, int value, boolean flag);

   public void beginPending();

   public void endPending();

   public void clearPending();

   public boolean isReady();

   public boolean loadCounters(int counters[][]);

   public boolean saveCounters(int counters[][]);

   public void resetCounters();

   public long getPacketBytes();

   public long getGlyphBytes();

   public long getUsedBytes();

   public long getFreeBytes();

   public PageListPacket getPageList(int index);

   public ActionUpdate getActionUpdate(int index);

   public ActionEvent getActionEvent(int index);

   public Slot getSlot(int index);

   public CachedBlob getBlob(int index);

   public void putPageList(PageListPacket messageList);

   public void putActionUpdate(ActionUpdate settings);

   /**
    * Unlike the other put methods, putActionEvent also takes a completion flag.
    */
   public void putActionEvent(boolean complete, ActionEvent results);

   public void putBlob(CachedBlob blob);

}
