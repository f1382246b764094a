/*
 * Stores PayloadPackets in an RMS record store, one record per payload, serialized and parsed by
 * SegmentRouter through a 25600-byte buffer. Record 1 is reserved for an index of (payload id,
 * record id) pairs that lives in slotKeys while the store is open. open reloads the index from
 * record 1 or creates the store, and storePayload adds or overwrites records and slot pairs.
 * isValid writes the pairs back to record 1. Up to 50 payloads can be held.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.PacketBuffer;
import net.belralia.client.SegmentRouter;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.caching.RecordStore2;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

public final class RmsPayloadStore extends BaseRecordStore implements RecordStore2
{
    /**
     * Shared by writer for both serializing and reading payload records.
     */
    private byte[] buffer;
    private byte[] indexBuffer;
    /**
     * Flat pairs of payload id then record id, both narrowed to short; 100 entries hold 50 pairs.
     */
    private short[] slotKeys;
    private short slotCount;
    /**
     * Slot of the last filled entry in slotKeys, -1 when empty.
     */
    private int slotTop;
    private PacketBuffer indexWriter;
    private PacketBuffer writer;
    
    public RmsPayloadStore(final StorageSys system, final int limit, final String id) {
        super(system, limit, id);
    }
    
    public final boolean open() {
        boolean result = false;
        try {
            this.resetState();
            // As in RmsGlyphStore, an existing store is deleted when sys.isOpen() is true.
            if (BaseRecordStore.storeExists(this.name) && this.sys.isOpen()) {
                BaseRecordStore.deleteStore(this.name);
            }
            if (BaseRecordStore.storeExists(this.name)) {
                this.store = RecordStore.openRecordStore(this.name, false);
                // There is no recovery branch here; a failing load ends in an exception from
                // handleError.
                result = this.loadIndex(this.store);
            }
            else {
                this.store = RecordStore.openRecordStore(this.name, true);
                result = this.initStore(this.store);
            }
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return result;
    }
    
    public final void setEnabled(final boolean enabled) {
        try {
            BaseRecordStore.closeStore(this.store);
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
    }
    
    public final int storePayload(final PayloadPacket payloadPacket) {
        return this.writePayload(this.store, payloadPacket);
    }
    
    /**
     * Looks up the record for an id and parses it into a new PayloadPacket; an unknown id, or an
     * abort after the lookup, gives null.
     */
    public final PayloadPacket loadPayload(final int id) {
        PayloadPacket packet = null;
        try {
            final int recordId = BaseRecordStore.lookupIndex(id, this.slotKeys, this.slotCount);
            if (this.sys.isAborted()) {
                return null;
            }
            if (recordId != -1) {
                this.store.getRecord(recordId, this.buffer, 0);
                packet = new PayloadPacket(id);
                SegmentRouter.readPayload(this.writer, packet);
            }
        }
        catch (ProtocolException pex) {
            throw sneakyThrow(pex);
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return packet;
    }
    
    /**
     * The buffers are allocated once and kept; the slot table and index bytes are zeroed and both
     * writers are reset.
     */
    private void resetState() {
        if (this.buffer == null) {
            this.buffer = new byte[25600];
        }
        if (this.writer == null) {
            this.writer = new PacketBuffer(this.buffer);
        }
        else {
            this.writer.reset();
        }
        if (this.slotKeys == null) {
            this.slotKeys = new short[100];
        }
        else {
            for (int i = 0; i < this.slotKeys.length; ++i) {
                this.slotKeys[i] = 0;
            }
        }
        if (this.indexBuffer == null) {
            this.indexBuffer = new byte[200];
        }
        else {
            for (int j = 0; j < this.indexBuffer.length; ++j) {
                this.indexBuffer[j] = 0;
            }
        }
        if (this.indexWriter == null) {
            this.indexWriter = new PacketBuffer(this.indexBuffer);
        }
        else {
            this.indexWriter.reset();
        }
        this.slotCount = 0;
        this.slotTop = -1;
    }
    
    /**
     * SegmentRouter writes the payload into buffer and reports its length, and 0 means nothing is
     * stored and the index is left alone. A known id overwrites its record, while a new id adds a
     * record and a slot pair; the 51st new id fails with -163. Returns the length written.
     */
    private int writePayload(final RecordStore store, final PayloadPacket payloadPacket) {
        int length = 0;
        try {
            final int id = payloadPacket.sequence;
            length = SegmentRouter.writePayload(this.writer, payloadPacket);
            if (length == 0) {
                return 0;
            }
            final int recordId = BaseRecordStore.lookupIndex(id, this.slotKeys, this.slotCount);
            if (recordId != -1) {
                store.setRecord(recordId, this.buffer, 0, length);
            }
            else {
                if (this.slotCount == 50) {
                    throw new ProtocolException(-163);
                }
                final int newRecordId = store.addRecord(this.buffer, 0, length);
                // Slots are stored as (payload id, record id) pairs
                this.slotKeys[++this.slotTop] = (short)id;
                this.slotKeys[++this.slotTop] = (short)newRecordId;
                ++this.slotCount;
            }
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return length;
    }
    
    /**
     * A new store must give the empty index record id 1, or -164 is raised.
     */
    private boolean initStore(final RecordStore store) {
        boolean result = false;
        try {
            final byte[] record = new byte[0];
            if (store.addRecord(record, 0, record.length) != 1) {
                throw new ProtocolException(-164);
            }
            result = true;
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return result;
    }
    
    /**
     * With all 50 slots used this throws -163 instead of saving; otherwise saveIndex writes the
     * pairs to record 1.
     */
    public final void isValid() {
        try {
            if (this.slotCount == 50) {
                throw new ProtocolException(-163);
            }
            this.saveIndex(1, this.indexWriter, this.indexBuffer, this.slotKeys, this.slotCount, this.store);
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
    }
    
    private boolean loadIndex(final RecordStore store) {
        boolean result = false;
        try {
            this.slotCount = this.loadIndex(1, this.indexWriter, this.indexBuffer, this.slotKeys, store);
            // slotTop points at the last loaded entry so the next pair follows it; e.g. 3 loaded
            // slots give slotTop 5, and the next pair goes to entries 6 and 7.
            this.slotTop = 2 * this.slotCount - 1;
            result = true;
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return result;
    }
    
    public final boolean clear() {
        boolean result = false;
        try {
            // On abort nothing is deleted and false is returned.
            if (this.sys.isAborted()) {
                return false;
            }
            this.resetState();
            BaseRecordStore.closeStore(this.store);
            BaseRecordStore.deleteStore(this.name);
            this.store = RecordStore.openRecordStore(this.name, true);
            result = this.initStore(this.store);
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return result;
    }
    
    /**
     * Maps RMS errors to the -16x codes, checking subclasses before RecordStoreException. Only
     * non-RMS errors set a message, which defaults to a fixed text when blank.
     */
    protected final void handleError(final Exception ex) {
        if (ex instanceof ProtocolException) {
            throw sneakyThrow(ex);
        }
        final ProtocolException d = PoolRegistry.protocolError;
        int error;
        if (ex instanceof RecordStoreNotOpenException) {
            error = -161;
        }
        else if (ex instanceof RecordStoreFullException) {
            error = -163;
        }
        else if (ex instanceof InvalidRecordIDException) {
            error = -162;
        }
        else if (ex instanceof RecordStoreException) {
            error = -160;
        }
        else {
            error = -160;
            String message = ex.getMessage();
            if (message == null || message.trim().length() == 0) {
                message = "LTSStoreException";
            }
            d.setMessage(message);
        }
        d.setCode(error);
        throw sneakyThrow(d);
    }
    
    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }
}
