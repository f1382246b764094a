package net.belralia.platform.javame.storage;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.belralia.client.GameConfig;
import net.belralia.client.caching.CacheListener;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.caching.ResourceCache;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** The caches StorageSys keeps in RMS, as ConnectionManager creates and drives it. */
public class StorageSysTest {

    static final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    final StringBuffer errors = new StringBuffer();

    @Before
    public void emulatorRms() {
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getRecordStoreManager") ? rms : null;
                    }
                }));
        rms.deleteStores();
        PoolRegistry.init();
        ResourceCache.initCaches();
    }

    CacheManager open() throws Exception {
        CacheManager cache = (CacheManager) Class.forName("net.belralia.platform.javame.storage.StorageSys").newInstance();
        cache.load("1.0.0", false, Thread.MIN_PRIORITY, 0L, new CacheListener() {
            public void onBegin() {}
            public void onOutOfMemory2(OutOfMemoryError e) { errors.append(e); }
            public void onError(ProtocolException e) { errors.append(e.getCode()); }
            public void onException2(Exception e) {
                errors.append(e instanceof ProtocolException ? "" + ((ProtocolException) e).getCode() : e.toString());
            }
            public void onEnd() {}
        }, null);
        cache.setReady(false);
        cache.open();
        cache.compact();
        return cache;
    }

    static PayloadPacket payload(int id, String text) {
        PayloadPacket p = new PayloadPacket(id);
        p.type = 0;
        p.payloadType = 3;
        p.payload = text.getBytes();
        p.payloadLength = p.payload.length;
        return p;
    }

    @Test
    public void payloadSurvivesCloseAndReopen() throws Exception {
        CacheManager cache = open();
        cache.addRawPacket(payload(700, "kept in RMS"));
        Thread.sleep(1500); // the storage thread writes its queue every third 250 ms turn
        cache.setEnabled(false);
        assertEquals("", errors.toString());

        CacheManager again = open();
        PayloadPacket back = again.getRawPacket(700);
        assertNotNull(back);
        assertEquals("kept in RMS", new String(back.payload));
        assertNull(again.getRawPacket(701));
        again.setEnabled(false);
    }

    @Test
    public void fullPayloadStoreIsReported() throws Exception {
        int limit = GameConfig.writeBufferBytes;
        GameConfig.writeBufferBytes = 16;
        try {
            CacheManager cache = open();
            cache.addRawPacket(payload(900, "more than sixteen bytes of payload"));
            Thread.sleep(1500);
            cache.setEnabled(false);
            assertTrue(errors.toString(), errors.toString().startsWith("-144"));
        } finally {
            GameConfig.writeBufferBytes = limit;
        }
    }
}
