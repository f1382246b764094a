/*
 * Persists one session's header, the global cache Settings and a rule table in a MIDP record
 * store, using three fixed records. Record 1 holds the header fields behind a format marker,
 * record 2 holds fifteen Settings ints, and record 3 holds the rule values. load must run first:
 * it creates the layout for a new or blank store, or reads the header and pushes record 2 into
 * Settings. After that, each mutator updates one field and rewrites the whole header at once.
 * Failures are mostly swallowed, so callers learn of problems only through load's boolean or a
 * null rule table.
 */
package net.belralia.client.caching;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.rms.RecordStore;

import app.render.SceneRenderer;
import net.belralia.client.Settings;
import net.belralia.shared.BitReadException;

public final class SessionRecord extends AbstractRecordStore
{
    /**
     * Written into the header and replaced by the stored value on load.
     */
    private String name2;
    private long timestamp;
    private int state;
    private int hits;
    private int bytes;
    /**
     * Set by state 11, markDirty and clearAndMarkDirty; cleared by state 9. Persisted in the
     * header.
     */
    private boolean dirty;
    private Date accessDate;
    /**
     * Set by markLocked and cleared after getStats reports it, so one read consumes the flag.
     */
    private boolean locked;
    private int retries;
    private int errors;
    private boolean enabled;
    private boolean verified;
    /**
     * Only given in the constructor; it is not part of the stored header.
     */
    private long ttl;
    /**
     * volatile so that markStale from one thread is seen by isStale in another; load clears it
     * after a successful open.
     */
    private volatile boolean stale;
    
    public final boolean isStale() {
        return this.stale;
    }
    
    public final void markStale() {
        this.stale = true;
    }
    
    public SessionRecord(final StorageSys sys, final String storeName, final String name2, final long ttl) {
        super(sys, 0, storeName);
        this.name2 = name2;
        this.ttl = ttl;
        this.state = 0;
    }
    
    public final long getTimestamp() {
        return this.timestamp;
    }
    
    public final long getTtl() {
        return this.ttl;
    }
    
    public final int getState() {
        return this.state;
    }
    
    /**
     * Returns {hits, bytes, dirty, locked}, with the flags as 0 or 1. The snapshot is taken before
     * locked is cleared and written back.
     */
    public final int[] getStats() {
        final int[] array = new int[4];
        array[0] = this.hits;
        array[1] = this.bytes;
        array[2] = (this.dirty ? 1 : 0);
        array[3] = (this.locked ? 1 : 0);
        try {
            this.locked = false;
            this.writeRecord();
        }
        catch (Exception ex) {}
        return array;
    }
    
    public final Date getAccessDate() {
        return this.accessDate;
    }
    
    /**
     * Returns true only when the store was newly laid out or the header and Settings record were
     * both read. On any exception it returns false, and stale keeps its old value.
     */
    public final boolean load() {
        boolean nullInitialized = false;
        try {
            final boolean[] array = new boolean[1];
            this.recordStore = SceneRenderer.openStore(this.name, array);
            // The out flag from openStore marks a store that needs the three records created; they
            // are written with default fields and the current Settings.
            if (array[0]) {
                nullInitialized = this.storeAll();
            }
            else {
                final byte[] record = this.recordStore.getRecord(1);
                // A header without the marker means the store holds nothing usable, so it is
                // deleted and rebuilt from defaults.
                if (isBlank(record)) {
                    this.recordStore.closeRecordStore();
                    SceneRenderer.deleteStore(this.name);
                    this.recordStore = RecordStore.openRecordStore(this.name, true);
                    nullInitialized = this.storeAll();
                }
                else if (!(nullInitialized = this.readRecord(this.recordStore))) {
                    writeStats(this.recordStore);
                }
            }
            this.stale = false;
        }
        catch (Exception ex) {}
        return nullInitialized;
    }
    
    /**
     * initRecords either returns true or throws, so this returns true or propagates the exception
     * to load.
     */
    private boolean storeAll() {
        this.initRecords(this.recordStore);
        writeStats(this.recordStore);
        return true;
    }
    
    public final synchronized void setState(final int state) {
        try {
            this.state = state;
            // Only states 11 and 9 touch the dirty flag; every state is stored as given and
            // written to the header.
            switch (state) {
                case 11: {
                    this.dirty = true;
                    break;
                }
                case 9: {
                    this.dirty = false;
                    break;
                }
            }
            this.writeRecord();
        }
        catch (Exception ex) {}
    }
    
    public final synchronized void closeStore() {
        try {
            this.recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    public final synchronized void clearAndMarkDirty() {
        try {
            this.resetCounts();
            this.dirty = true;
            this.writeRecord();
        }
        catch (Exception ex) {}
    }
    
    public final synchronized void resetCounters() {
        try {
            this.resetCounts();
            this.writeRecord();
        }
        catch (Exception ex) {}
    }
    
    public final synchronized void markDirty() {
        try {
            this.dirty = true;
            this.writeRecord();
        }
        catch (Exception ex) {}
    }
    
    public final synchronized void setTimestamp(final long timestamp) {
        try {
            this.timestamp = timestamp;
            this.accessDate = new Date();
            this.writeRecord();
        }
        catch (Exception ex) {}
    }
    
    public final synchronized void markLocked() {
        try {
            this.locked = true;
            this.writeRecord();
        }
        catch (Exception ex) {}
    }
    
    public final synchronized void addBytes(final int n) {
        try {
            this.bytes += n;
            this.writeRecord();
        }
        catch (Exception ex) {}
    }
    
    /**
     * The count is not written here; it reaches the store with the next header write from any
     * other mutator.
     */
    public final synchronized void incrementHits() {
        ++this.hits;
    }
    
    /**
     * Writes the current static Settings into record 2, replacing whatever was stored there.
     */
    public final synchronized void flush() {
        try {
            writeStats(this.recordStore);
        }
        catch (Exception ex) {}
    }
    
    public final void saveRules(final int[][] array) {
        DataOutputStream dataOutputStream = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            final int length = array.length;
            dataOutputStream.writeInt(length);
            for (int i = 0; i < length; ++i) {
                // Only the second column of each row is stored. loadRules rebuilds the first
                // column from the position of the value.
                dataOutputStream.writeInt(array[i][1]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            this.recordStore.setRecord(3, byteArray, 0, byteArray.length);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                dataOutputStream.close();
            }
            catch (IOException ex2) {}
        }
    }
    
    public final synchronized int[][] loadRules() {
        DataInputStream dataInputStream = null;
        int[][] array = null;
        try {
            final byte[] record;
            if ((record = this.recordStore.getRecord(3)) != null && record.length > 0) {
                // The stored count sizes the outer array. The 49 slots are then filled with fixed
                // keys paired with the stored values in order: 0–7, 20–29, 40–49, 60–68, 80–87 and
                // 100–103. A count below 49 makes the fill throw, and null is returned; a larger
                // count leaves later slots as zero pairs.
                final int int1 = (dataInputStream = new DataInputStream(new ByteArrayInputStream(record))).readInt();
                array = new int[int1][2];
                array[0] = new int[] { 0, dataInputStream.readInt() };
                array[1] = new int[] { 1, dataInputStream.readInt() };
                array[2] = new int[] { 2, dataInputStream.readInt() };
                array[3] = new int[] { 3, dataInputStream.readInt() };
                array[4] = new int[] { 4, dataInputStream.readInt() };
                array[5] = new int[] { 5, dataInputStream.readInt() };
                array[6] = new int[] { 6, dataInputStream.readInt() };
                array[7] = new int[] { 7, dataInputStream.readInt() };
                array[8] = new int[] { 20, dataInputStream.readInt() };
                array[9] = new int[] { 21, dataInputStream.readInt() };
                array[10] = new int[] { 22, dataInputStream.readInt() };
                array[11] = new int[] { 23, dataInputStream.readInt() };
                array[12] = new int[] { 24, dataInputStream.readInt() };
                array[13] = new int[] { 25, dataInputStream.readInt() };
                array[14] = new int[] { 26, dataInputStream.readInt() };
                array[15] = new int[] { 27, dataInputStream.readInt() };
                array[16] = new int[] { 28, dataInputStream.readInt() };
                array[17] = new int[] { 29, dataInputStream.readInt() };
                array[18] = new int[] { 40, dataInputStream.readInt() };
                array[19] = new int[] { 41, dataInputStream.readInt() };
                array[20] = new int[] { 42, dataInputStream.readInt() };
                array[21] = new int[] { 43, dataInputStream.readInt() };
                array[22] = new int[] { 44, dataInputStream.readInt() };
                array[23] = new int[] { 45, dataInputStream.readInt() };
                array[24] = new int[] { 46, dataInputStream.readInt() };
                array[25] = new int[] { 47, dataInputStream.readInt() };
                array[26] = new int[] { 48, dataInputStream.readInt() };
                array[27] = new int[] { 49, dataInputStream.readInt() };
                array[28] = new int[] { 60, dataInputStream.readInt() };
                array[29] = new int[] { 61, dataInputStream.readInt() };
                array[30] = new int[] { 62, dataInputStream.readInt() };
                array[31] = new int[] { 63, dataInputStream.readInt() };
                array[32] = new int[] { 64, dataInputStream.readInt() };
                array[33] = new int[] { 65, dataInputStream.readInt() };
                array[34] = new int[] { 66, dataInputStream.readInt() };
                array[35] = new int[] { 67, dataInputStream.readInt() };
                array[36] = new int[] { 68, dataInputStream.readInt() };
                array[37] = new int[] { 80, dataInputStream.readInt() };
                array[38] = new int[] { 81, dataInputStream.readInt() };
                array[39] = new int[] { 82, dataInputStream.readInt() };
                array[40] = new int[] { 83, dataInputStream.readInt() };
                array[41] = new int[] { 84, dataInputStream.readInt() };
                array[42] = new int[] { 85, dataInputStream.readInt() };
                array[43] = new int[] { 86, dataInputStream.readInt() };
                array[44] = new int[] { 87, dataInputStream.readInt() };
                array[45] = new int[] { 100, dataInputStream.readInt() };
                array[46] = new int[] { 101, dataInputStream.readInt() };
                array[47] = new int[] { 102, dataInputStream.readInt() };
                array[48] = new int[] { 103, dataInputStream.readInt() };
            }
        }
        catch (Exception ex) {
            // An empty or unreadable record 3 yields null, so callers must handle a missing table.
            array = null;
            ex.printStackTrace();
        }
        finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            catch (IOException ex2) {}
        }
        return array;
    }
    
    private void resetCounts() {
        this.hits = 0;
        this.bytes = 0;
    }
    
    private void writeRecord() throws Exception {
        this.writeHeader(this.recordStore);
    }
    
    /**
     * Creates records 1 to 3 in a new store, resets the header fields to defaults and writes the
     * header.
     */
    private boolean initRecords(final RecordStore recordStore) {
        try {
            final byte[] array = new byte[0];
            if (recordStore.addRecord(array, 0, array.length) != 1) {
                throw new BitReadException(-109);
            }
            if (recordStore.addRecord(array, 0, array.length) != 2) {
                throw new BitReadException(-109);
            }
            if (recordStore.addRecord(array, 0, array.length) != 3) {
                throw new BitReadException(-109);
            }
            // ttl, locked, retries, errors, enabled and verified are not reset here, so their
            // current values go into the new header.
            this.timestamp = 0L;
            this.state = 0;
            this.hits = 0;
            this.bytes = 0;
            this.dirty = false;
            this.accessDate = null;
            this.writeHeader(recordStore);
            return true;
        }
        catch (Exception ex) {
            // Any failure, including the -109 thrown above for an unexpected record id, leaves as
            // code -14.
            throw new BitReadException(-14);
        }
    }
    
    // A header record that does not start with the format marker counts as blank.
    private static boolean isBlank(final byte[] buf) throws Exception {
        boolean b = true;
        DataInputStream dataInputStream = null;
        if (buf == null) {
            return b;
        }
        try {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(buf));
            // A non-empty record shorter than four bytes makes readInt throw, and the exception is
            // rethrown rather than counted as blank.
            if (buf != null && buf.length != 0 && dataInputStream.readInt() == 28031973) {
                b = false;
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (IOException ex2) {}
        }
        return b;
    }
    
    private boolean readRecord(final RecordStore recordStore) throws Exception {
        DataInputStream dataInputStream = null;
        try {
            final byte[] record = recordStore.getRecord(1);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            // Skips the format marker, which isBlank has already checked.
            dataInputStream.readInt();
            this.name2 = dataInputStream.readUTF();
            this.timestamp = dataInputStream.readLong();
            this.state = dataInputStream.readInt();
            this.hits = dataInputStream.readInt();
            this.bytes = dataInputStream.readInt();
            this.dirty = dataInputStream.readBoolean();
            // The access date is stored as a presence flag followed by its millisecond time only
            // when present; writeHeader must keep the same order.
            if (dataInputStream.readBoolean()) {
                this.accessDate = new Date(dataInputStream.readLong());
            }
            else {
                this.accessDate = null;
            }
            this.locked = dataInputStream.readBoolean();
            this.retries = dataInputStream.readInt();
            this.errors = dataInputStream.readInt();
            this.enabled = dataInputStream.readBoolean();
            this.verified = dataInputStream.readBoolean();
            // The return value comes from record 2 alone: false when that record is empty.
            return readStats(recordStore);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (IOException ex2) {}
        }
    }
    
    private void writeHeader(final RecordStore recordStore) throws Exception {
        DataOutputStream dataOutputStream = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The field order must match readRecord exactly, since the record has no field tags.
            dataOutputStream.writeInt(28031973);
            dataOutputStream.writeUTF(this.name2);
            dataOutputStream.writeLong(this.timestamp);
            dataOutputStream.writeInt(this.state);
            dataOutputStream.writeInt(this.hits);
            dataOutputStream.writeInt(this.bytes);
            dataOutputStream.writeBoolean(this.dirty);
            if (this.accessDate == null) {
                dataOutputStream.writeBoolean(false);
            }
            else {
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeLong(this.accessDate.getTime());
            }
            dataOutputStream.writeBoolean(this.locked);
            dataOutputStream.writeInt(this.retries);
            dataOutputStream.writeInt(this.errors);
            dataOutputStream.writeBoolean(this.enabled);
            dataOutputStream.writeBoolean(this.verified);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore.setRecord(1, byteArray, 0, byteArray.length);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            try {
                dataOutputStream.close();
            }
            catch (IOException ex2) {}
        }
    }
    
    // Errors of the session record are ignored.
    @Override
    protected final void handleError(final Exception ex) {
    }
    
    /**
     * Overwrites fifteen global Settings values in a fixed order, the same order writeStats uses.
     * An empty or missing record leaves Settings unchanged and returns false.
     */
    private static boolean readStats(final RecordStore recordStore) throws Exception {
        DataInputStream dataInputStream = null;
        boolean b = false;
        try {
            final byte[] record;
            if ((record = recordStore.getRecord(2)) != null && record.length != 0) {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                Settings.lowMemoryThreshold = dataInputStream.readInt();
                Settings.minResourceQueueWaitTime = dataInputStream.readInt();
                Settings.glyphCacheMaxSize = dataInputStream.readInt();
                Settings.maxRawGlyphSubCaches = dataInputStream.readInt();
                Settings.maxDictionaryCacheSize = dataInputStream.readInt();
                Settings.maxPageCacheSize = dataInputStream.readInt();
                Settings.maxSegmentCacheSize = dataInputStream.readInt();
                Settings.maxImageCacheSize = dataInputStream.readInt();
                Settings.localImageCacheMaxSize = dataInputStream.readInt();
                Settings.l2ImageQueueMaxSize = dataInputStream.readInt();
                Settings.l2SessionQueueMaxSize = dataInputStream.readInt();
                Settings.resourceQueueMaxPayloadRequests = dataInputStream.readInt();
                Settings.resourceQueueMaxSegmentRequests = dataInputStream.readInt();
                Settings.resourceQueueMaxGlyphRequests = dataInputStream.readInt();
                Settings.resourceQueueMaxDictionaryRequests = dataInputStream.readInt();
                b = true;
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            catch (IOException ex2) {}
        }
        return b;
    }
    
    private static void writeStats(final RecordStore recordStore) {
        DataOutputStream dataOutputStream = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(Settings.lowMemoryThreshold);
            dataOutputStream.writeInt(Settings.minResourceQueueWaitTime);
            dataOutputStream.writeInt(Settings.glyphCacheMaxSize);
            dataOutputStream.writeInt(Settings.maxRawGlyphSubCaches);
            dataOutputStream.writeInt(Settings.maxDictionaryCacheSize);
            dataOutputStream.writeInt(Settings.maxPageCacheSize);
            dataOutputStream.writeInt(Settings.maxSegmentCacheSize);
            dataOutputStream.writeInt(Settings.maxImageCacheSize);
            dataOutputStream.writeInt(Settings.localImageCacheMaxSize);
            dataOutputStream.writeInt(Settings.l2ImageQueueMaxSize);
            dataOutputStream.writeInt(Settings.l2SessionQueueMaxSize);
            dataOutputStream.writeInt(Settings.resourceQueueMaxPayloadRequests);
            dataOutputStream.writeInt(Settings.resourceQueueMaxSegmentRequests);
            dataOutputStream.writeInt(Settings.resourceQueueMaxGlyphRequests);
            dataOutputStream.writeInt(Settings.resourceQueueMaxDictionaryRequests);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore.setRecord(2, byteArray, 0, byteArray.length);
        }
        catch (Exception ex) {
            // Unlike the other writers, this reports failures by throwing a BitReadException with
            // code -11 and the cause's message.
            throw new BitReadException(-11, ex.getMessage());
        }
        finally {
            try {
                dataOutputStream.close();
            }
            catch (IOException ex2) {}
        }
    }
}
