/*
 * Caches page lists, action updates and action events in one RMS record store. For each kind it
 * keeps an in-memory array of key/record id pairs, which every load and save searches. open or
 * reset must run first: they clear the buffers, then either read the three indexes from records 1
 * to 3 or create those records in a new store. Saves serialize into one shared 2048-byte buffer,
 * then overwrite the record of a known key or add a record and append a pair; flush writes the
 * indexes back to records 1 to 3. Caught exceptions go to handleException, which throws them on as
 * ProtocolExceptions.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.ActionEvent;
import net.belralia.client.ActionUpdate;
import net.belralia.client.AppState;
import net.belralia.client.ByteReader;
import net.belralia.client.caching.DefinitionCache;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.PacketManager;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PageListPacket;
import net.belralia.shared.ProtocolException;

/**
 * Record store backed cache for page lists, action updates and action events.
 * Each kind keeps an in-memory index of key/record id pairs; records 1 to 3
 * of the store hold these indexes.
 */

public final class RecordStoreCache extends StoreBase implements DefinitionCache {
   /**
    * Page id and record id pairs at even and odd slots. 1024 shorts give room for 512 pairs.
    * pageIndexPos is the last slot written (-1 when empty) and pageCount the number of pairs. The
    * update and event fields below use the same layout.
    */
   private short[] pageIndex;
   /**
    * Passed with pageIndexStream to readIndex and writeIndex as the buffer for record 1; the
    * update and event buffers below serve records 2 and 3.
    */
   private byte[] pageIndexData;
   private short pageCount;
   private int pageIndexPos;
   private ByteReader pageIndexStream;
   private short[] updateIndex;
   private byte[] updateIndexData;
   private short updateCount;
   private int updateIndexPos;
   private ByteReader updateIndexStream;
   private short[] eventIndex;
   private byte[] eventIndexData;
   private short eventCount;
   private int eventIndexPos;
   private ByteReader eventIndexStream;
   /**
    * One 2048-byte buffer shared by every load and save of all three kinds. Its content is valid
    * only until the next such call.
    */
   private byte[] recordData;
   private ByteReader recordStream;

   public RecordStoreCache(final StorageSys parentSys, final int storeId, final String className) {
      super(parentSys, storeId, className);
   }

   /**
    * Buffers are cleared before the store is touched. If a reset is required, an existing store is
    * deleted, so the later check sees no store and a fresh one is created with records 1 to 3
    * reserved.
    */
   public final boolean open() {
      boolean opened = false;

      try {
         resetBuffers();
         if (StoreBase.storeExists(storeName) && sys.isResetRequired()) {
            StoreBase.deleteStore(storeName);
         }

         if (StoreBase.storeExists(storeName)) {
            store = RecordStore.openRecordStore(storeName, false);
            opened = this.loadIndexes(store);
         } else {
            store = RecordStore.openRecordStore(storeName, true);
            opened = this.initStore(store);
         }
      } catch (Exception e) {
         // handleException always throws, so failures leave this method as ProtocolExceptions
         // rather than as a false return.
         this.handleException(e);
      }

      return opened;
   }

   public final boolean reset() {
      boolean cleared = false;

      try {
         // In read-only state the method returns false before any buffer or record is changed.
         if (AppState.isReadOnly()) {
            return false;
         }

         // The order matters: buffers are cleared, the store is closed before it is deleted, then
         // it is recreated and refilled with the three empty index records.
         resetBuffers();
         StoreBase.closeStore(store);
         StoreBase.deleteStore(storeName);
         store = RecordStore.openRecordStore(storeName, true);
         this.initStore(store);
         cleared = true;
      } catch (Exception e) {
         this.handleException(e);
      }

      return cleared;
   }

   /**
    * Closes the store and deletes it unless keep is true.
    */
   public final void close(boolean keep) {
      try {
         StoreBase.closeStore(store);
         if (keep) {
            return;
         }

         StoreBase.deleteStore(storeName);
      } catch (Exception e) {
         this.handleException(e);
      }

   }

   public final PageListPacket loadPageList(int pageId) {
      PageListPacket page = null;

      try {
         // A result of -1 means the page id is not in the index.
         int recordId = StoreBase.findRecordId(pageId, pageIndex, pageCount);
         if (sys.isCacheDisabled()) {
            return null;
         }

         if (recordId != -1) {
            // Record layout: id, status and count as ints, then count values stored as shorts and
            // widened back to int here.
            store.getRecord(recordId, recordData, 0);
            page = new PageListPacket();
            // The stream is rewound so reading starts at byte 0 of the record just copied into
            // recordData.
            this.recordStream.reset();
            page.id = this.recordStream.readInt();
            page.status = this.recordStream.readInt();
            int count;
            int[] values = new int[count = this.recordStream.readInt()];

            for(int index = 0; index < count; ++index) {
               values[index] = this.recordStream.readShort();
            }

            page.values = values;
         }
      } catch (Exception e) {
         this.handleException(e);
      }

      return page;
   }

   public final ActionUpdate loadUpdate(final int messageId) {
      ActionUpdate update = null;

      try {
         int recordId = StoreBase.findRecordId(messageId, updateIndex, updateCount);
         if (sys.isCacheDisabled()) {
            return null;
         }

         if (recordId != -1) {
            store.getRecord(recordId, recordData, 0);
            // Parsing of the stored update is delegated entirely to PacketManager.readData.
            update = PacketManager.readData(this.recordStream);
         }
      } catch (Exception e) {
         this.handleException(e);
      }

      return update;
   }

   public final ActionEvent loadEvent(final int executionId) {
      ActionEvent event = null;

      try {
         int recordId = StoreBase.findRecordId(executionId, eventIndex, eventCount);
         if (sys.isCacheDisabled()) {
            return null;
         }

         if (recordId != -1) {
            store.getRecord(recordId, recordData, 0);
            // The execution id is not stored in the record, so it is given to the event here.
            event = new ActionEvent(executionId);
            boolean read = PacketManager.readEvent(this.recordStream, event);
            // A record that readEvent cannot parse yields null rather than a partly filled event.
            if (!read) {
               event = null;
            }
         }
      } catch (Exception e) {
         this.handleException(e);
      }

      return event;
   }

   /**
    * Arrays and streams are allocated on the first call and zeroed on later ones, so pairs from a
    * previous store never survive a reopen. Counts return to 0 and positions to -1.
    */
   private void resetBuffers() {
      if (recordData == null) {
         recordData = new byte[2048];
      }

      if (this.recordStream == null) {
         this.recordStream = new ByteReader(recordData);
      } else {
         this.recordStream.reset();
      }

      if (pageIndex == null) {
         pageIndex = new short[1024];
      } else {
         for(int index = 0; index < pageIndex.length; ++index) {
            pageIndex[index] = 0;
         }
      }

      if (pageIndexData == null) {
         pageIndexData = new byte[2048];
      } else {
         for(int index = 0; index < pageIndexData.length; ++index) {
            pageIndexData[index] = 0;
         }
      }

      if (pageIndexStream == null) {
         pageIndexStream = new ByteReader(pageIndexData);
      } else {
         pageIndexStream.reset();
      }

      pageCount = 0;
      pageIndexPos = -1;
      if (updateIndex == null) {
         updateIndex = new short[1024];
      } else {
         for(int index = 0; index < updateIndex.length; ++index) {
            updateIndex[index] = 0;
         }
      }

      if (updateIndexData == null) {
         updateIndexData = new byte[2048];
      } else {
         for(int index = 0; index < updateIndexData.length; ++index) {
            updateIndexData[index] = 0;
         }
      }

      if (updateIndexStream == null) {
         updateIndexStream = new ByteReader(updateIndexData);
      } else {
         updateIndexStream.reset();
      }

      updateCount = 0;
      updateIndexPos = -1;
      if (eventIndex == null) {
         eventIndex = new short[1024];
      } else {
         for(int index = 0; index < eventIndex.length; ++index) {
            eventIndex[index] = 0;
         }
      }

      if (eventIndexData == null) {
         eventIndexData = new byte[2048];
      } else {
         for(int index = 0; index < eventIndexData.length; ++index) {
            eventIndexData[index] = 0;
         }
      }

      if (eventIndexStream == null) {
         eventIndexStream = new ByteReader(eventIndexData);
      } else {
         eventIndexStream.reset();
      }

      eventCount = 0;
      eventIndexPos = -1;
   }

   public final int savePageList(final PageListPacket page) {
      int size = 0;

      try {
         int pageId = page.id;
         this.recordStream.reset();
         // 12 header bytes plus 2 per value must fit in the buffer. For example, 1018 values need
         // 12 + 2036 = 2048 bytes and fit; 1019 need 2050, so nothing is written and 0 is
         // returned.
         if ((long)(12 + (page.values.length << 1)) <= 2048L) {
            this.recordStream.writeInt(page.id);
            this.recordStream.writeInt(page.status);
            int count = page.values.length;
            this.recordStream.writeInt(count);

            for(int index = 0; index < count; ++index) {
               this.recordStream.writeShort(page.values[index]);
            }

            size = this.recordStream.getPosition();
         }

         if (size != 0) {
            int recordId;
            // Upsert: a known page id has its record overwritten in place, and the index does not
            // change.
            if ((recordId = StoreBase.findRecordId(pageId, pageIndex, pageCount)) != -1) {
               store.setRecord(recordId, recordData, 0, size);
            } else {
               // the index holds at most 512 key/record id pairs
               if (pageCount == 512) {
                  throw new ProtocolException(-123);
               }

               recordId = store.addRecord(recordData, 0, size);
               // The key and the record id are stored as shorts in two consecutive slots after the
               // last pair.
               pageIndex[++pageIndexPos] = (short)pageId;
               pageIndex[++pageIndexPos] = (short)recordId;
               ++pageCount;
            }
         }
      } catch (Exception e) {
         this.handleException(e);
      }

      return size;
   }

   public final int saveUpdate(final ActionUpdate update) {
      int size = 0;

      try {
         int messageId = update.id;
         this.recordStream.reset();
         // Layout: header length and bytes, a flag plus optional start packet, a flag plus
         // optional end packet, then the packet count and each packet as length and bytes.
         if (update.getSerializedSize() <= 2048L) {
            byte[] bytes;
            this.recordStream.writeInt((bytes = update.getHeader()).length);
            this.recordStream.writeBytes(bytes, 0, bytes.length);
            boolean present;
            this.recordStream.writeBoolean(present = update.hasStartPacket());
            if (present) {
               this.recordStream.writeInt((bytes = update.startPacket.getBytes()).length);
               this.recordStream.writeBytes(bytes, 0, bytes.length);
            }

            this.recordStream.writeBoolean(present = update.hasEndPacket());
            if (present) {
               this.recordStream.writeInt((bytes = update.endPacket.getBytes()).length);
               this.recordStream.writeBytes(bytes, 0, bytes.length);
            }

            PUPRawPacket[] packets = update.getPackets();
            this.recordStream.writeInt(packets.length);

            for(int index = 0; index < packets.length; ++index) {
               this.recordStream.writeInt((bytes = packets[index].getBytes()).length);
               this.recordStream.writeBytes(bytes, 0, bytes.length);
            }

            size = this.recordStream.getPosition();
         }

         if (size != 0) {
            int cellIdx;
            // Same upsert as for pages. The 512-pair limit is checked before addRecord, so a full
            // index adds no record.
            if ((cellIdx = StoreBase.findRecordId(messageId, updateIndex, updateCount)) != -1) {
               store.setRecord(cellIdx, recordData, 0, size);
            } else {
               if (updateCount == 512) {
                  throw new ProtocolException(-123);
               }

               cellIdx = store.addRecord(recordData, 0, size);
               updateIndex[++updateIndexPos] = (short)messageId;
               updateIndex[++updateIndexPos] = (short)cellIdx;
               ++updateCount;
            }
         }
      } catch (Exception e) {
         this.handleException(e);
      }

      return size;
   }

   public final int saveEvent(final ActionEvent cell) {
      int size = 0;

      try {
         int executionId = cell.id;
         this.recordStream.reset();
         // Size estimate from the body and the optional packets. If it exceeds 2048, nothing is
         // written and 0 is returned.
         long estimatedSize = 8L + cell.body.getBytes().length;
         if (cell.hasStartPacket()) {
            estimatedSize = estimatedSize + 5L + cell.startPacket.getBytes().length;
         }

         if (cell.hasEndPacket()) {
            estimatedSize = estimatedSize + 5L + cell.endPacket.getBytes().length;
         }

         estimatedSize += 1L;

         if (estimatedSize <= 2048L) {
            // Layout: source id, target id, body length and bytes, optional start and end packets
            // each behind a flag, then state as a single byte.
            this.recordStream.writeInt(cell.sourceId);
            this.recordStream.writeInt(cell.targetId);
            byte[] bytes;
            this.recordStream.writeInt((bytes = cell.body.getBytes()).length);
            this.recordStream.writeBytes(bytes, 0, bytes.length);
            boolean present;
            this.recordStream.writeBoolean(present = cell.hasStartPacket());
            if (present) {
               this.recordStream.writeInt((bytes = cell.startPacket.getBytes()).length);
               this.recordStream.writeBytes(bytes, 0, bytes.length);
            }

            this.recordStream.writeBoolean(present = cell.hasEndPacket());
            if (present) {
               this.recordStream.writeInt((bytes = cell.endPacket.getBytes()).length);
               this.recordStream.writeBytes(bytes, 0, bytes.length);
            }

            this.recordStream.writeByte((byte)cell.state);
            size = this.recordStream.getPosition();
         }

         if (size != 0) {
            int cellIdx;
            if ((cellIdx = StoreBase.findRecordId(executionId, eventIndex, eventCount)) != -1) {
               // The length written is the stream position, the same value just stored in size.
               store.setRecord(cellIdx, recordData, 0, this.recordStream.getPosition());
            } else {
               if (eventCount == 512) {
                  throw new ProtocolException(-123);
               }

               cellIdx = store.addRecord(recordData, 0, this.recordStream.getPosition());
               eventIndex[++eventIndexPos] = (short)executionId;
               eventIndex[++eventIndexPos] = (short)cellIdx;
               ++eventCount;
            }
         }
      } catch (Exception e) {
         this.handleException(e);
      }

      return size;
   }

   /**
    * All three capacity checks run before any write. A full index raises code -123, which is also
    * the code for a full record store, and no index is written.
    */
   public final void flush() {
      try {
         if (pageCount == 512) {
            throw new ProtocolException(-123);
         }

         if (updateCount == 512) {
            throw new ProtocolException(-123);
         }

         if (eventCount == 512) {
            throw new ProtocolException(-123);
         }

         // Each index goes to its fixed record: pages to 1, updates to 2, events to 3.
         this.writeIndex(1, this.pageIndexStream, this.pageIndexData, pageIndex, pageCount, store);
         this.writeIndex(2, this.updateIndexStream, this.updateIndexData, updateIndex, updateCount, store);
         this.writeIndex(3, this.eventIndexStream, this.eventIndexData, eventIndex, eventCount, store);
      } catch (Exception e) {
         this.handleException(e);
      }

   }

   /**
    * In a new RMS store the first three added records get ids 1, 2 and 3. A different id raises a
    * distinct code for each of the three slots.
    */
   private boolean initStore(final RecordStore recordStore) {
      boolean created = false;

      try {
         byte[] empty = new byte[0];
         int recordId;
         if ((recordId = recordStore.addRecord(empty, 0, empty.length)) != 1) {
            throw new ProtocolException(-127);
         } else if ((recordId = recordStore.addRecord(empty, 0, empty.length)) != 2) {
            throw new ProtocolException(-129);
         } else if ((recordId = recordStore.addRecord(empty, 0, empty.length)) != 3) {
            throw new ProtocolException(-128);
         } else {
            created = true;
         }
      } catch (Exception e) {
         this.handleException(e);
      }

      return created;
   }

   private boolean loadIndexes(final RecordStore recordStore) {
      try {
         boolean loaded = false;
         try {
            this.pageCount = this.readIndex(1, this.pageIndexStream, this.pageIndexData, this.pageIndex, recordStore);
            // The position is set to the last slot in use. For example, 3 pairs give 5, so the
            // next pair goes into slots 6 and 7.
            this.pageIndexPos = 2 * this.pageCount - 1;
            this.updateCount = this.readIndex(2, this.updateIndexStream, this.updateIndexData, this.updateIndex, recordStore);
            this.updateIndexPos = 2 * this.updateCount - 1;
            this.eventCount = this.readIndex(3, this.eventIndexStream, this.eventIndexData, this.eventIndex, recordStore);
            this.eventIndexPos = 2 * this.eventCount - 1;
            loaded = true;
         } catch (ProtocolException e) {
            // Code -101 from reading an index is reported as -126. Other protocol errors pass
            // through unchanged.
            if (e.getCode() == -101) {
               throw new ProtocolException(-126);
            } else {
               throw e;
            }
         } catch (Exception e) {
            this.handleException(e);
         }
         return loaded;
      } catch (final Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Always throws. A ProtocolException is rethrown as is; any other exception sets a code on the
    * shared error object from PoolRegistry, and that object is thrown.
    */
   protected final void handleException(Exception e) {
      try {
         if (e instanceof ProtocolException) {
            throw (ProtocolException)e;
         } else {
            ProtocolException error = PoolRegistry.sharedError;
            int code = -120;
            // The three specific RMS exceptions extend RecordStoreException, so they must be
            // tested before it or they would all get -120.
            if (e instanceof RecordStoreNotOpenException) {
               code = -121;
            } else if (e instanceof RecordStoreFullException) {
               code = -123;
            } else if (e instanceof InvalidRecordIDException) {
               code = -122;
            } else if (e instanceof RecordStoreException) {
               code = -120;
            } else {
               // Only exceptions from outside RMS carry a message onto the shared error, with a
               // fixed text when theirs is null or blank.
               String message;
               if ((message = e.getMessage()) == null || message.trim().length() == 0) {
                  message = "SessionStoreException";
               }

               error.setMessage(message);
            }

            error.setCode(code);

            throw error;
         }

      } catch (final Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
      // The unchecked cast lets any Throwable leave without a throws clause. The method never
      // returns, so callers write throw rethrow(...) to end their path.
      throw (T) thrown;
   }
}
