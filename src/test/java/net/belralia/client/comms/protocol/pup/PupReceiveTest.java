package net.belralia.client.comms.protocol.pup;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import net.belralia.client.ClientUtils;
import net.belralia.client.DisplaySegment;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.CommsListener;
import net.belralia.client.comms.CommsSession;
import net.belralia.shared.BitWriter;
import net.belralia.shared.ProtocolException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Bytes in, packets out, the way CommsSession reads them off the socket. */
public class PupReceiveTest {

    @BeforeClass
    public static void pools() {
        PoolRegistry.init();
    }

    static byte[] rectangle() {
        BitWriter w = BitWriter.getInstance();
        w.writeBits(3, 4); w.writeBits(1, 3); w.writeBits(1, 4);
        w.writeBits(10, 13); w.writeBits(20, 13); w.writeBits(100, 12); w.writeBits(30, 12);
        w.writeBits(5, 4); w.writeBits(0, 4); w.writeBits(7, 3); w.writeBits(0, 3); w.writeBits(0, 3); w.writeBits(0, 2);
        return w.toByteArray();
    }

    static byte[] text(String s) {
        BitWriter w = BitWriter.getInstance();
        w.writeBits(3, 4); w.writeBits(5, 3);
        w.writeBits(4, 13); w.writeBits(50, 13); w.writeBits(120, 12); w.writeBits(0, 12);
        w.writeBits(0, 2); w.writeBits(0, 9); w.writeBits(1, 3); w.writeBits(0, 2);
        w.writeBits(s.length(), 7); w.writeBits(0, 2);
        for (int i = 0; i < s.length(); i++) w.writeBits(s.charAt(i), 16);
        return w.toByteArray();
    }

    static byte[] displaySegment() {
        BitWriter w = BitWriter.getInstance();
        w.writeBits(8, 4); w.writeBits(1, 3);
        w.writeBits(42, 12); w.writeBits(16, 12); w.writeBits(24, 12); w.writeBits(3, 12); w.writeBits(2, 9);
        return w.toByteArray();
    }

    /** Feeds the bytes in two parts and reads every whole packet out. */
    static Vector receive(byte[] all, int split) {
        PUPUnMarshaller in = new PUPUnMarshaller(1024, 512);
        Vector packets = new Vector();
        in.feed(all, split);
        drain(in, packets);
        byte[] rest = new byte[all.length - split];
        System.arraycopy(all, split, rest, 0, rest.length);
        in.feed(rest, rest.length);
        drain(in, packets);
        return packets;
    }

    static void drain(PUPUnMarshaller in, Vector packets) {
        PUPPacket p;
        while (in.fill() && (p = PUPPacket.make(in.getByteBuf())) != null) {
            in.setLength(p.length);
            packets.addElement(p);
        }
    }

    static byte[] concat(byte[][] parts) {
        int n = 0;
        for (int i = 0; i < parts.length; i++) n += parts[i].length;
        byte[] all = new byte[n];
        n = 0;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, all, n, parts[i].length);
            n += parts[i].length;
        }
        return all;
    }

    @Test
    public void decodesRectangleTextAndSegmentFromSplitStream() {
        byte[] all = concat(new byte[][] { rectangle(), text("Hello"), displaySegment() });
        Vector packets = receive(all, 9);
        assertEquals(3, packets.size());

        RectanglePacket rp = (RectanglePacket) ((PUPRawPacket) packets.elementAt(0)).decode();
        assertEquals(1, rp.rectangles.length);
        assertEquals(10, rp.rectangles[0].x);
        assertEquals(20, rp.rectangles[0].y);
        assertEquals(100, rp.rectangles[0].width);
        assertEquals(30, rp.rectangles[0].height);
        assertEquals(5, rp.rectangles[0].arcSize);
        assertEquals(0xFF0000, rp.rectangles[0].color);

        RawTextPacket tp = (RawTextPacket) ((PUPRawPacket) packets.elementAt(1)).decode();
        assertEquals(4, tp.originX);
        assertEquals(50, tp.originY);
        assertTrue(tp.bold);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tp.characterCount; i++) sb.append((char) tp.characters[i]);
        assertEquals("Hello", sb.toString());

        PUPRawPacket raw = (PUPRawPacket) packets.elementAt(2);
        PupBundle seg = ClientUtils.createPacket(raw);
        assertTrue(seg instanceof DisplaySegment);
        assertEquals(42, seg.pupId);
        assertEquals(16, seg.x);
        assertEquals(24, seg.y);
        assertEquals(2, seg.getPackets().length);
    }

    @Test
    public void signedOriginsAndEmptyStream() {
        BitWriter w = BitWriter.getInstance();
        w.writeBits(3, 4); w.writeBits(1, 3); w.writeBits(1, 4);
        w.writeBits(-7 & 0x1FFF, 13); w.writeBits(0, 13); w.writeBits(1, 12); w.writeBits(1, 12);
        w.writeBits(0, 22);
        Vector packets = receive(w.toByteArray(), 0);
        RectanglePacket rp = (RectanglePacket) ((PUPRawPacket) packets.elementAt(0)).decode();
        assertEquals(-7, rp.rectangles[0].x);
        assertEquals(0, receive(new byte[0], 0).size());
    }

    @Test
    public void malformedInputRaisesProtocolException() {
        // more bytes than the ring holds
        PUPUnMarshaller small = new PUPUnMarshaller(8, 8);
        try {
            small.feed(new byte[16], 16);
            fail();
        } catch (ProtocolException e) {
            assertEquals(-5, e.getCode());
        }
        // a segment subtype the client has no class for
        PUPRawPacket raw = new PUPRawPacket();
        raw.initFields(1, 8, 0, displaySegment());
        try {
            ClientUtils.createPacket(raw);
            fail();
        } catch (ProtocolException e) {
            assertEquals(-223, e.getCode());
        }
        // a native screen whose title length runs past the packet
        BitWriter w = BitWriter.getInstance();
        w.writeBits(0x83, 8); w.writeBits(0, 4); w.writeBits(9, 12);
        w.writeBits(200, 8); w.writeBits(0, 24); w.writeBits(0, 8);
        raw.initFields(9, 8, 3, w.toByteArray());
        try {
            new NativeScreenSegment(raw);
            fail();
        } catch (ProtocolException e) {
            assertEquals(-48, e.getCode());
        }
    }

    /** A fragment of a data payload (type 0, kind 3); the group's first names how many fragments it has. */
    static byte[] fragment(int group, int index, int count, String data) {
        BitWriter w = BitWriter.getInstance();
        w.writeBits(0, 4); w.writeBits(data.length(), 12); w.writeBits(group, 16); w.writeBits(1, 1);
        w.writeBits(index, 7);
        if (index == 0) {
            w.writeBits(count, 7); w.writeBits(3, 4); w.writeBits(0, 5);
        }
        for (int i = 0; i < data.length(); i++) w.writeBits(data.charAt(i), 8);
        return w.toByteArray();
    }

    @Test
    public void fragmentGroupsReachTheListenerWhole() throws Exception {
        final Vector payloads = new Vector();
        CommsListener listener = (CommsListener) Proxy.newProxyInstance(CommsListener.class.getClassLoader(),
                new Class[] { CommsListener.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("onDataPacket")) {
                            payloads.addElement(new String(((PayloadPacket) args[0]).payload));
                        }
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        CommsSession session = new CommsSession("127.0.0.1", 0, 0, 0, null, listener);
        Field state = CommsSession.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(session, 1);
        session.beginSession();
        byte[] all = concat(new byte[][] { "HTTP/1.1 200 OK\r\n\r\n".getBytes(),
                fragment(5, 0, 2, "abc"), fragment(5, 1, 0, "de"), fragment(6, 0, 1, "fg") });
        session.receiveBytes(all, all.length);
        assertEquals(2, payloads.size());
        assertEquals("abcde", payloads.elementAt(0));
        // a group of one fragment is whole when it arrives
        assertEquals("fg", payloads.elementAt(1));
    }
}
