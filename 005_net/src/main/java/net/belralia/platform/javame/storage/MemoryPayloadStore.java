/*
 * Keeps payload packets in a Hashtable keyed by their sequence number. open must run first because
 * it creates the table, and clear empties it; setEnabled and isValid do nothing. Failures other
 * than ProtocolException are turned into the shared registry error with code -140.
 */
package net.belralia.platform.javame.storage;

import java.util.Hashtable;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.caching.RecordStore2;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

public final class MemoryPayloadStore extends BaseRecordStore implements RecordStore2
{
    private Hashtable payloads;
    
    public MemoryPayloadStore(final StorageSys system, final int limit, final String id) {
        super(system, limit, id);
    }
    
    public final boolean open() {
        boolean result = false;
        try {
            this.payloads = new Hashtable(50);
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
            this.payloads.clear();
            result = true;
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return result;
    }
    
    public final void setEnabled(final boolean enabled) {
    }
    
    public final int storePayload(final PayloadPacket payloadPacket) {
        try {
            // A sequence already present is replaced even when 50 payloads are held; only a new
            // key beyond 50 fails with -143.
            final Integer value = new Integer(payloadPacket.sequence);
            if (this.payloads.containsKey(value)) {
                this.payloads.put(value, payloadPacket);
            }
            else {
                if (this.payloads.size() == 50) {
                    throw new ProtocolException(-143);
                }
                this.payloads.put(value, payloadPacket);
            }
        }
        catch (ProtocolException pex) {
            throw sneakyThrow(pex);
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        // Every path that does not throw returns 0.
        return 0;
    }
    
    public final PayloadPacket loadPayload(final int id) {
        PayloadPacket payloadPacket = null;
        try {
            final Integer key = new Integer(id);
            if (this.payloads.containsKey(key)) {
                payloadPacket = (PayloadPacket)this.payloads.get(key);
            }
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return payloadPacket;
    }
    
    public final void isValid() {
    }
    
    /**
     * A ProtocolException passes through unchanged. Anything else fills in
     * PoolRegistry.protocolError, one object shared by every caller, with the exception's message
     * (or a fixed text when that is blank) and code -140, then throws it.
     */
    protected final void handleError(final Exception ex) {
        if (ex instanceof ProtocolException) {
            throw sneakyThrow(ex);
        }
        final ProtocolException d = PoolRegistry.protocolError;
        String message = ex.getMessage();
        if (message == null || message.trim().length() == 0) {
            message = "PayloadStoreException";
        }
        d.setMessage(message);
        d.setCode(-140);
        throw sneakyThrow(d);
    }
    
    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        // The cast to T is unchecked, so t is thrown as it is; the RuntimeException return type
        // only lets callers write throw sneakyThrow(...) so the compiler sees the path end.
        throw (T)t;
    }
}
