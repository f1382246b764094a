/*
 * A glyph store that keeps nothing: open and clear report success, isValid reports 0 persisted,
 * and setEnabled does nothing. Its constructor sets sys, name and limit directly after the base
 * constructor.
 */
package net.belralia.platform.javame.storage;

import net.belralia.client.caching.IndexStore;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.shared.ProtocolException;

public final class NullGlyphStore extends BaseRecordStore implements IndexStore
{
    public NullGlyphStore(final StorageSys system, final int limit, final String id) {
        super(system, limit, id);
        this.sys = system;
        this.name = id;
        this.limit = limit;
    }
    
    public final boolean open() {
        return true;
    }
    
    public final boolean clear() {
        return true;
    }
    
    public final void setEnabled(final boolean enabled) {
    }
    
    public final int isValid() {
        return 0;
    }
    
    /**
     * A ProtocolException passes through; anything else becomes the shared
     * PoolRegistry.protocolError with code -102, using a fixed text when the message is blank.
     */
    protected final void handleError(final Exception ex) {
        if (ex instanceof ProtocolException) {
            throw sneakyThrow(ex);
        }
        final ProtocolException d = PoolRegistry.protocolError;
        String message = ex.getMessage();
        if (message == null || message.trim().length() == 0) {
            message = "GlyphStoreException";
        }
        d.setMessage(message);
        d.setCode(-102);
        throw sneakyThrow(d);
    }
    
    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }
}
