/*
 * Holds one game's saved state and serialises it through a ByteReader, together with the global
 * CacheLimits settings and a table of counters. Each of these methods resets the reader before
 * reading or writing. Pending work is staged in pending, bonus and saving, and only commit copies
 * it into ready and extent, which are the fields writeState persists. The methods that change this
 * staged data, and all serialisation methods, are synchronized, so a commit sees a consistent set.
 * Each read method must consume fields in exactly the order its write counterpart emits them.
 */
package net.belralia.client.caching;

import net.belralia.client.ByteReader;
import net.belralia.client.CacheLimits;
import net.belralia.shared.ProtocolException;

/**
 * The GameState class holds the stored state of a game and reads and writes it,
 * the cache settings and the counters.
 */
 
public final class GameState {

   private String               name;

   /**
    * timestamp starts at 0 and is set by update, while the constructor sets loadedAt to the
    * current time; readState replaces both.
    */
   private long            timestamp,
                           loadedAt;      /**< When was it initialized? */
   private int             flags;
   /**
    * Only markDirty changes this flag after construction, setting it to true.
    */
   private volatile boolean dirty;

   /**
    * These hold the raw IEEE bits of the doubles passed to setMin, not numeric values; use
    * Double.longBitsToDouble to get the doubles back. Example: 1.0 is stored as
    * 0x3FF0000000000000.
    */
   private long            minX, minY;

   private boolean	ready;

   private int             level;
   private byte               kind;
   private int             amount;

   private long            lifetime;

   /**
    * markSaving sets this and update clears it, and commit copies its current value into ready.
    */
   private volatile boolean saving;
   private int            pending = 0,
                           bonus;
   private int             extent;        /**< pending + bonus at the last commit */

   public GameState ( String name, long lifetime ) {
      this.name = name;
      this.lifetime = lifetime;
      this.timestamp = 0;
      this.loadedAt = System.currentTimeMillis();
      this.flags = 0;
      this.dirty = false;
   }

   /* Public Methods */

   public final long getTime() {
      return timestamp;
   }

   public final long getLoadedAt() {
      return loadedAt;
   }

   public final long getLifetime() {
      return lifetime;
   }

   public final int getFlags() {
      return flags;
   }

   public final boolean isDirty() {
      return dirty;
   }

   public final void markDirty() {
      dirty = true;
   }

   public final long getMinX() {
      return minX;
   }

   public final long getMinY() {
      return minY;
   }

   public final boolean isReady() {
      return ready;
   }

   public final int getLevel() {
      return level;
   }

   public final void setLevel (int level) {
      this.level = level;
   }

   public final byte getKind() {
      return kind;
   }

   public final int getAmount() {
      return amount;
   }

   public final int getExtent() {
      return extent;
   }

   /**
    * Because saving is cleared here, a commit that follows update leaves ready false until
    * markSaving is called again.
    */
   public final synchronized void update (long time, byte kind, int amount) {
      timestamp = time;
      this.kind = kind;
      this.amount = amount;
      saving = false;
   }

   public final synchronized void markSaving() {
      saving = true;
   }

   public final synchronized void setPending (int pending) {
      this.pending = pending;
   }

   /**
    * Example: with pending 3 and bonus 2, extent becomes 5. Later changes to pending or bonus do
    * not affect extent until the next commit.
    */
   public final synchronized void commit() {
      ready = saving;
      extent = pending + bonus;
   }

   public final synchronized void setFlags (int flags) {
      this.flags = flags;
   }

   /**
    * extent and ready keep their committed values until the next commit.
    */
   public final synchronized void resetPending() {
      this.pending = 0;
      this.bonus = 0;
   }

   public final synchronized void addBonus (int extra) {
      bonus += extra;
   }

   /**
    * This method is not synchronized, unlike the other setters, and the doubles are stored as
    * their bit patterns.
    */
   public final void setMin (double x, double y) {
      minX = Double.doubleToLongBits(x);
      minY = Double.doubleToLongBits(y);
   }

   /**
    * Fields are read in the same order writeState writes them, and the method returns true without
    * checking anything.
    */
   public final synchronized boolean readState (ByteReader reader) {

      reader.reset();

      // Stored marker, not checked
      reader.readInt();

      this.name = reader.readString();
      this.timestamp = reader.readLong();
      this.loadedAt = reader.readLong();
      this.flags = reader.readInt();
      this.extent = reader.readInt();
      this.ready = reader.readBoolean();

      this.minX = reader.readLong();
      this.minY = reader.readLong();

      this.level = reader.readInt();
      this.kind = reader.readByte();
      this.amount = reader.readInt();
      return true;
   }

   public final synchronized void writeState (ByteReader bytes) {

      bytes.reset();

      // A fixed marker int comes first; readState reads it and discards it.
      bytes.writeInt(28031982);
      bytes.writeString(this.name);
      bytes.writeLong(this.timestamp);
      bytes.writeLong(this.loadedAt);
      bytes.writeInt(this.flags);
      bytes.writeInt(this.extent);
      bytes.writeBoolean(this.ready);
      bytes.writeLong(this.minX);
      bytes.writeLong(this.minY);
      bytes.writeInt(this.level);
      bytes.writeByte(this.kind);
      bytes.writeInt(this.amount);
      return;
   }

   /**
    * The fourteen ints go straight into static CacheLimits fields, so loading changes settings for
    * all users of CacheLimits, in the order writeSettings writes them.
    */
   public final synchronized boolean readSettings (ByteReader reader) {

      reader.reset();

      CacheLimits.limit0 = reader.readInt();
      CacheLimits.glyphSlots = reader.readInt();
      CacheLimits.glyphSubcaches = reader.readInt();
      CacheLimits.limit3 = reader.readInt();
      CacheLimits.limit4 = reader.readInt();
      CacheLimits.limit5 = reader.readInt();
      CacheLimits.limit6 = reader.readInt();
      CacheLimits.limit7 = reader.readInt();
      CacheLimits.limit8 = reader.readInt();
      CacheLimits.limit9 = reader.readInt();
      CacheLimits.limit10 = reader.readInt();
      CacheLimits.limit11 = reader.readInt();
      CacheLimits.limit12 = reader.readInt();
      CacheLimits.limit13 = reader.readInt();
      return true;
   }

   public final synchronized void writeSettings (ByteReader bytes) {

      bytes.reset();
      bytes.writeInt(CacheLimits.limit0);
      bytes.writeInt(CacheLimits.glyphSlots);
      bytes.writeInt(CacheLimits.glyphSubcaches);
      bytes.writeInt(CacheLimits.limit3);
      bytes.writeInt(CacheLimits.limit4);
      bytes.writeInt(CacheLimits.limit5);
      bytes.writeInt(CacheLimits.limit6);
      bytes.writeInt(CacheLimits.limit7);
      bytes.writeInt(CacheLimits.limit8);
      bytes.writeInt(CacheLimits.limit9);
      bytes.writeInt(CacheLimits.limit10);
      bytes.writeInt(CacheLimits.limit11);
      bytes.writeInt(CacheLimits.limit12);
      bytes.writeInt(CacheLimits.limit13);
      return;
   }

   public final synchronized void readCounters (int[][] counters, ByteReader reader) throws ProtocolException {
      int intCount;

      reader.reset();

      // The stored count must equal counters.length, otherwise ProtocolException(-37) is thrown.
      // Rows 0 through 48 are then replaced with new {id, value} pairs whose ids come from this
      // fixed list, for example row 8 gets id 20 and row 48 gets id 103.
      if ( counters.length == (intCount = reader.readInt()) ) {
         counters[0] = new int[]{0, reader.readInt()};
         counters[1] = new int[]{1, reader.readInt()};
         counters[2] = new int[]{2, reader.readInt()};
         counters[3] = new int[]{3, reader.readInt()};
         counters[4] = new int[]{4, reader.readInt()};
         counters[5] = new int[]{5, reader.readInt()};
         counters[6] = new int[]{6, reader.readInt()};
         counters[7] = new int[]{7, reader.readInt()};
         counters[8] = new int[]{20, reader.readInt()};
         counters[9] = new int[]{21, reader.readInt()};
         counters[10] = new int[]{22, reader.readInt()};
         counters[11] = new int[]{23, reader.readInt()};
         counters[12] = new int[]{24, reader.readInt()};
         counters[13] = new int[]{25, reader.readInt()};
         counters[14] = new int[]{26, reader.readInt()};
         counters[15] = new int[]{27, reader.readInt()};
         counters[16] = new int[]{28, reader.readInt()};
         counters[17] = new int[]{29, reader.readInt()};
         counters[18] = new int[]{40, reader.readInt()};
         counters[19] = new int[]{41, reader.readInt()};
         counters[20] = new int[]{42, reader.readInt()};
         counters[21] = new int[]{43, reader.readInt()};
         counters[22] = new int[]{44, reader.readInt()};
         counters[23] = new int[]{45, reader.readInt()};
         counters[24] = new int[]{46, reader.readInt()};
         counters[25] = new int[]{47, reader.readInt()};
         counters[26] = new int[]{48, reader.readInt()};
         counters[27] = new int[]{49, reader.readInt()};
         counters[28] = new int[]{60, reader.readInt()};
         counters[29] = new int[]{61, reader.readInt()};
         counters[30] = new int[]{62, reader.readInt()};
         counters[31] = new int[]{63, reader.readInt()};
         counters[32] = new int[]{64, reader.readInt()};
         counters[33] = new int[]{65, reader.readInt()};
         counters[34] = new int[]{66, reader.readInt()};
         counters[35] = new int[]{67, reader.readInt()};
         counters[36] = new int[]{68, reader.readInt()};
         counters[37] = new int[]{80, reader.readInt()};
         counters[38] = new int[]{81, reader.readInt()};
         counters[39] = new int[]{82, reader.readInt()};
         counters[40] = new int[]{83, reader.readInt()};
         counters[41] = new int[]{84, reader.readInt()};
         counters[42] = new int[]{85, reader.readInt()};
         counters[43] = new int[]{86, reader.readInt()};
         counters[44] = new int[]{87, reader.readInt()};
         counters[45] = new int[]{100, reader.readInt()};
         counters[46] = new int[]{101, reader.readInt()};
         counters[47] = new int[]{102, reader.readInt()};
         counters[48] = new int[]{103, reader.readInt()};
      } else {
         throw new ProtocolException(-37);
      }
   }

   public final synchronized void writeCounters (int[][] counters, ByteReader bytes) {

      bytes.reset();

      // Only the count and column 1 of each row are written. The ids are not stored, because
      // readCounters rebuilds them from the row position, so a round trip needs rows in that same
      // order.
      int counterCount = counters.length;
      bytes.writeInt(counterCount);

      for ( int i = 0; i < counterCount; i++ ) {
         bytes.writeInt(counters[i][1]);
      }
   }
}
