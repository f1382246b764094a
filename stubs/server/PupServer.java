/*
 * Stand-in for the platform's PUP server, which can't be had. A plain test server, written from
 * what the client's own code sends and reads (net.belralia.platform.javame.CommsSocket,
 * net.belralia.client.comms.*, net.belralia.client.comms.protocol.pup.*), that serves the
 * pages of a small page file (see Pages) on 127.0.0.1.
 *
 *   java -cp target/classes server.PupServer [port, default 2468] [page file, default
 *        stubs/server/pages.txt]
 *
 * Each request received is logged on stdout, one line each ("recv login ...",
 * "recv navigate page=2", "recv text \"hello\"", ...); what is sent back is logged as
 * "sent ..." lines.
 *
 * The conversation, as the client's code has it:
 *  - the client opens a socket (CommsSocket) and, once connected, ConnectionManager.onFlag
 *    sends an HTTP request "GET / HTTP/1.1" ending in an empty line (RequestSender.buildHttpRequest)
 *    and the login packet (type 2, RequestSender.encodeSession);
 *  - the server answers with an HTTP response header ending in an empty line (CommsSession
 *    skips it) and then binary PUP packets; first the login reply (type 9) naming the start page;
 *  - the client asks for pages (type 5 header 3: NavigationManager.run / ConnectionManager.sendFlag),
 *    for objects or payloads it misses (type 5 headers 1, 0, 2, 4: ChannelPoller), goes back
 *    (type 5 header 5: SessionController.advanceLoad), reports a page shown (type 1:
 *    RequestSender.encodeControl), sends a form's text (type 9: RequestSender.encodeStringList),
 *    pings (type 3, 12, 14), timings (type 11), cache offsets (type 0), status of native screens
 *    (type 15), error reports (type 13) and, on the Heartbeat's stats timer, its stats (type 8:
 *    RequestSender.encodePairs).
 * Client packets carry no length: each one's length follows from its type and its fields.
 *
 * The answers: a page asked for is sent whole (see Layout: payloads, objects, the page, ended by
 * a type 15 packet with the page's id); a missing object or payload is sent again; back is
 * answered with the back stack (type 4) naming the page before, which the client then shows
 * from its cache or asks for; a form's text is answered with the form page's own content,
 * showing the text, under the form page's id (the page the client shows).
 * A native screen page (screen line) is sent as its NativeScreenSegment and a page end naming
 * the screen; the screen's result (type 15) is answered like a form's text, with the page's own
 * content showing the result. The file browser, microphone, camera and export screens upload
 * on a second connection to this server (FileSender: the address the segment names): it starts
 * with a binary message, not an HTTP request, and is logged as "recv upload name=... bytes=N".
 * A fetch of a replaceable slot is answered with the next of its display objects and the slot
 * naming it, in turn; the values of a form of several fields come as a form's text does.
 * An HTTP request for /media/<name> is answered with a generated sound (a second of a 440 Hz
 * tone, audio/x-wav) for MediaConnection, and the connection closed.
 *
 * The client reads the type 15 end packets as PUPUnMarshaller.unmarshalComponentEnd lays them
 * out only once CommsSession.dispatchCommand switches on the 3-bit code (messageType) and
 * matches the 12-bit id (flags); without that it stops with error -222.
 */
package server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PupServer {

    private final Pages pages;
    /** Fresh-id counters for made pages, kept across connections: objects, payloads. */
    private final int[] counters = new int[2];
    /**
     * The payloads sent into each client cache this server filled, by the cache's stamp (the
     * client sends it at login): a client that comes back with one keeps its RMS caches, and
     * pages leave out the payloads it holds.
     */
    private final Map<Long, Map<Integer, byte[]>> caches = new HashMap<Long, Map<Integer, byte[]>>();

    private PupServer(Pages pages) {
        this.pages = pages;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2468;
        String file = args.length > 1 ? args[1] : "stubs/server/pages.txt";
        Pages book = Pages.load(file);
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 5);
        Layout.address = "127.0.0.1:" + port;
        log("listening on 127.0.0.1:" + port + " with " + book.pages.size() + " pages from " + file);
        PupServer server = new PupServer(book);
        int n = 0;
        while (true) {
            final Socket s = ss.accept();
            final int id = ++n;
            final Connection c = server.new Connection(s, id);
            Thread t = new Thread(c, "conn-" + id);
            t.setDaemon(true);
            t.start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c == '\n') {
                b.append("\\n");
            } else if (c < 32) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private final class Connection implements Runnable {
        private final Socket socket;
        private final int no;
        private DataInputStream in;
        private OutputStream out;
        private int width = 176;
        /** Page the client shows, and the pages before it (for back). */
        private int current = -1;
        private final List<Integer> history = new ArrayList<Integer>();
        /** The payloads in the client's cache, by id. */
        private Map<Integer, byte[]> sentPayloads = new HashMap<Integer, byte[]>();
        /** Asked for the client's position: its next type 12 packet carries it. */
        private boolean locating;
        /** The page the client last reported shown, and the one it is sent again after a resume. */
        private int shownPage = -1, resumed = -1;
        /** Objects and payloads sent on this connection, by id, to answer fetch requests. */
        private final Map<Integer, List<byte[]>> objects = new HashMap<Integer, List<byte[]>>();
        /** Replaceable slots sent on this connection (Layout.Built.slots), and how often each was fetched. */
        private final Map<Integer, Map<Integer, List<byte[]>>> slots = new HashMap<Integer, Map<Integer, List<byte[]>>>();
        private final Map<Integer, Integer> turns = new HashMap<Integer, Integer>();

        Connection(Socket socket, int no) {
            this.socket = socket;
            this.no = no;
        }

        public void run() {
            log("connect #" + no + " from " + socket.getRemoteSocketAddress());
            try {
                socket.setTcpNoDelay(true);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                in.mark(1);
                int head = in.read();
                in.reset();
                if (head == 0) {
                    upload();
                    return;
                }
                String request = readHttpRequest();
                if (request != null && request.startsWith("GET /media/")) {
                    media(request);
                    return;
                }
                while (true) {
                    int first = in.read();
                    if (first < 0) {
                        break;
                    }
                    packet(first);
                }
                log("disconnect #" + no);
            } catch (EOFException e) {
                log("disconnect #" + no);
            } catch (IOException e) {
                log("disconnect #" + no + " (" + e.getMessage() + ")");
            } catch (RuntimeException e) {
                log("error #" + no + " " + e);
                e.printStackTrace(System.out);
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        /** RequestSender.buildHttpRequest: request line and headers up to an empty line. */
        private String readHttpRequest() throws IOException {
            StringBuilder line = new StringBuilder();
            String requestLine = null;
            String host = null;
            String loadId = null;
            while (true) {
                int c = in.read();
                if (c < 0) {
                    throw new EOFException();
                }
                if (c == '\n') {
                    String l = line.toString();
                    line.setLength(0);
                    if (l.endsWith("\r")) {
                        l = l.substring(0, l.length() - 1);
                    }
                    if (l.length() == 0) {
                        break;
                    }
                    if (requestLine == null) {
                        requestLine = l;
                    } else if (l.startsWith("Host:")) {
                        host = l.substring(5).trim();
                    } else if (l.startsWith("LoadId:")) {
                        loadId = l.substring(7).trim();
                    }
                } else {
                    line.append((char) c);
                }
            }
            log("recv http " + quote(requestLine) + " host=" + host + " loadId=" + loadId);
            return requestLine;
        }

        /**
         * MediaConnection.open: a GET with the player types the client takes; the answer is a
         * second of a 440 Hz tone as audio/x-wav (8 kHz, 8 bits, mono) with its duration in
         * the binu-audio-duration header, which the client reads.
         */
        private void media(String request) throws IOException {
            int rate = 8000;
            byte[] wav = new byte[44 + rate];
            java.nio.ByteBuffer w = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            w.put("RIFF".getBytes("US-ASCII")).putInt(36 + rate).put("WAVEfmt ".getBytes("US-ASCII"))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                    .putShort((short) 1).putShort((short) 8).put("data".getBytes("US-ASCII")).putInt(rate);
            for (int i = 0; i < rate; i++) {
                w.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
            }
            String h = "HTTP/1.1 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: " + wav.length
                    + "\r\nbinu-audio-duration: 1\r\nConnection: close\r\n\r\n";
            out.write(h.getBytes("US-ASCII"));
            out.write(wav);
            out.flush();
            log("sent media " + quote(request.split(" ")[1]) + " audio/x-wav bytes=" + wav.length);
        }

        /** One message of the upload connection: its 16-bit length counts the whole message. */
        private DataInputStream message() throws IOException {
            int length = in.readUnsignedShort();
            byte[] m = new byte[length - 2];
            in.readFully(m);
            return new DataInputStream(new java.io.ByteArrayInputStream(m));
        }

        /**
         * The upload connection (FileSender, messages written by RecordCache): a header (type 10:
         * version 8, 64, token, size 64, file name, chunk size 32, chunk count 16; strings are a
         * 16-bit length and UTF-8), answered with 11 (go on, with an index) or, for an empty file,
         * 13; each chunk (12: index 32, chunk number 32, length 32, bytes) answered with 13; the
         * end (14: index 32, file name) answered with 15 (title, text), which the client shows
         * and hands on as "text:title" to its screen's result.
         */
        private void upload() throws IOException {
            DataInputStream m = message();
            int type = m.readUnsignedByte();
            m.readUnsignedByte();
            m.readLong();
            String token = m.readUTF();
            long size = m.readLong();
            String name = m.readUTF();
            int chunkSize = m.readInt();
            int chunks = m.readShort();
            log("recv upload-start type=" + type + " name=" + quote(name) + " size=" + size + " token=" + quote(token)
                    + " chunks=" + chunks + "x" + chunkSize);
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
            send(Packets.uploadMessage(size > 0 ? 11 : 13, 1, 0, null, null));
            while (true) {
                m = message();
                type = m.readUnsignedByte();
                m.readUnsignedByte();
                int index = m.readInt();
                if (type == 12) {
                    int number = m.readInt();
                    byte[] b = new byte[m.readInt()];
                    m.readFully(b);
                    data.write(b);
                    send(Packets.uploadMessage(13, index, number, null, null));
                } else if (type == 14) {
                    name = m.readUTF();
                    break;
                } else {
                    throw new IOException("unknown upload message " + type);
                }
            }
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(data.toByteArray());
            log("recv upload name=" + name + " bytes=" + data.size() + " crc=" + Long.toHexString(crc.getValue())
                    + " token=" + token + " text=" + quote(new String(data.toByteArray(), "UTF-8")));
            send(Packets.uploadMessage(15, 1, 0, name, "received " + data.size() + " bytes"));
            log("sent upload-done " + quote(name));
        }

        private byte[] read(int first, int total) throws IOException {
            byte[] b = new byte[total];
            b[0] = (byte) first;
            in.readFully(b, 1, total - 1);
            return b;
        }

        private int u16(byte[] b, int at) {
            return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
        }

        private void packet(int first) throws IOException {
            int type = first >> 4;
            switch (type) {
                case 0: { // cache offsets: RequestSender.encodeVersionRequest, 1 + 8 longs
                    BitIn r = new BitIn(read(first, 65));
                    r.u(4);
                    int kind = r.u(3);
                    log("recv cache-offsets kind=" + kind);
                    break;
                }
                case 1: { // page shown: RequestSender.encodeControl, 5 bytes
                    BitIn r = new BitIn(read(first, 5));
                    r.u(4);
                    boolean history = r.flag();
                    int mode = r.u(2);
                    r.u(1);
                    int page = r.u(16);
                    int channel = r.u(16);
                    if (mode == 0) {
                        log("recv shown page=" + page + (history ? " (from history)" : ""));
                        shownPage = page;
                        shown(page, history);
                    } else {
                        // mode 1: an object's action (NavigationManager.applyChange...), 2: a menu opened
                        log("recv object-action mode=" + mode + " object=" + page + " value=" + channel);
                    }
                    break;
                }
                case 2:
                    login(first);
                    break;
                case 3: // RequestSender.encodePing, 1 byte
                    log("recv ping");
                    break;
                case 4: { // RequestSender.encodeRequest, 2 bytes
                    BitIn r = new BitIn(read(first, 2));
                    r.u(4);
                    request(r.u(3), r.u(4));
                    break;
                }
                case 5:
                    shorts(first);
                    break;
                case 8: { // RequestSender.encodePairs: the stats table, count 8, (key 8, value 24) each
                    byte[] head = read(first, 2);
                    byte[] body = new byte[4 * (head[1] & 0xFF)];
                    in.readFully(body);
                    Map<Integer, Integer> v = new HashMap<Integer, Integer>();
                    for (int i = 0; i < body.length; i += 4) {
                        v.put(body[i] & 0xFF, ((body[i + 1] & 0xFF) << 16) | u16(body, i + 2));
                    }
                    // keys as MemoryStats.snapshot fills them
                    log("recv stats n=" + (head[1] & 0xFF) + " received-packets=" + v.get(0) + " received-bytes=" + v.get(1)
                            + " sent-packets=" + v.get(2) + " sent-bytes=" + v.get(3) + " uptime-ms=" + v.get(20)
                            + " renders=" + v.get(80));
                    break;
                }
                case 9:
                    stringList(first);
                    break;
                case 11: { // RequestSender.encodeBulkData: 2 + 8 + 1 + 16 per entry
                    byte[] head = read(first, 11);
                    int count = head[10] & 0xFF;
                    in.readFully(new byte[16 * count]);
                    log("recv timings id=" + (((head[0] & 0x01) << 8) | (head[1] & 0xFF)) + " entries=" + count);
                    break;
                }
                case 12:
                    if (locating) { // RequestSender.encodeCoordinates: 1 + two doubles
                        BitIn r = new BitIn(read(first, 17));
                        r.bits(8);
                        double lat = Double.longBitsToDouble(r.longValue());
                        log("recv position lat=" + lat + " lon=" + Double.longBitsToDouble(r.longValue()));
                        locating = false;
                    } else { // RequestSender.encodeCommand, 1 byte (the same first byte)
                        log("recv command " + (first & 0x0F));
                    }
                    break;
                case 13: { // RequestSender.encodeTextMessage: error report
                    byte[] head = read(first, 4);
                    int code = ((head[0] & 0x0F) << 6) | ((head[1] & 0xFF) >> 2);
                    byte[] a = new byte[head[2] & 0xFF];
                    byte[] b = new byte[head[3] & 0xFF];
                    in.readFully(a);
                    in.readFully(b);
                    log("recv error-report code=-" + code + " " + quote(new String(a, "UTF-8")) + " "
                            + quote(new String(b, "UTF-8")));
                    break;
                }
                case 14: // RequestSender.encodeTypeQuery, 1 byte
                    log("recv query " + ((first >> 1) & 7));
                    break;
                case 15: { // RequestSender.encodeStringPair: native screen result
                    byte[] head = read(first, 5);
                    int status = first & 0x0F;
                    int id = u16(head, 1);
                    byte[] a = new byte[head[3] & 0xFF];
                    byte[] b = new byte[head[4] & 0xFF];
                    in.readFully(a);
                    in.readFully(b);
                    String sent = new String(a, "UTF-8");
                    log("recv screen-result id=" + id + " status=" + status + " " + quote(sent)
                            + " " + quote(new String(b, "UTF-8")));
                    result(id, status == 0 ? sent : status == 6 ? "(cancelled)" : "(status " + status + ")");
                    break;
                }
                default:
                    throw new IOException("unknown packet type " + type + " (first byte " + first + ")");
            }
        }

        /** RequestSender.encodeSession: 88 fixed bytes, then nine strings. */
        private void login(int first) throws IOException {
            byte[] head = read(first, 88);
            int[] lens = {head[25] & 0xFF, u16(head, 26), u16(head, 28), u16(head, 30), u16(head, 57),
                u16(head, 67), u16(head, 69), u16(head, 84), u16(head, 86)};
            String[] s = new String[lens.length];
            for (int i = 0; i < lens.length; i++) {
                byte[] b = new byte[lens[i]];
                in.readFully(b);
                s[i] = new String(b, "UTF-8");
            }
            BitIn r = new BitIn(head);
            r.u(4);
            int kind = r.u(4);
            int major = r.u(4), minor = r.u(4), patch = r.u(4);
            boolean fresh = r.flag();
            int hintW = r.u(12), hintH = r.u(12);
            r = new BitIn(head);
            r.bits(59 * 8);
            long screenWidth = r.longValue();
            if (screenWidth > 0 && screenWidth < 4096) {
                width = (int) screenWidth;
            }
            boolean resuming = (head[32] & 0x40) != 0;
            // bytes 6-13: the stamp of its caches (CacheManager2.getTotalBytes); 14-15: a flag, then
            // their entry count
            r = new BitIn(head);
            r.bits(6 * 8);
            long stamp = r.longValue();
            int cachedEntries = u16(head, 14) & 0x7FFF;
            int active = u16(head, 74);
            // strings: device locale, start page, user agent, player types, time zone,
            // home page, support url, licence, download source
            log("recv login kind=" + kind + " version=" + major + "." + minor + "." + patch
                    + " width=" + screenWidth + " hints=" + hintW + "x" + hintH
                    + " new=" + fresh + " resuming=" + resuming + " cache=" + stamp + "/" + cachedEntries
                    + " active=" + active + " start=" + quote(s[1]) + " home=" + quote(s[5]) + " agent=" + quote(s[2])
                    + " locale=" + quote(s[0]) + " tz=" + quote(s[4]));
            // when resuming, bytes 74-75 name the page the client was showing
            int start = resuming && pages.find(active) != null ? active : pages.startPage(s[1]);
            send(Packets.httpHeader());
            // status 1: logged in; cache reason 1: the client empties its caches, 0: it keeps
            // them (CacheManager2.store), when this server has served it before
            int reason = 0;
            synchronized (caches) {
                sentPayloads = caches.get(stamp);
                if (sentPayloads == null) {
                    reason = 1;
                    caches.put(stamp, sentPayloads = new HashMap<Integer, byte[]>());
                }
            }
            send(Packets.loginReply(1, reason, 0L, start, 0, 0));
            log("sent login-reply status=1 cache-reason=" + reason + " start-page=" + start);
            if ((head[32] & 0x80) != 0) {
                // the client has a location provider (bit before resuming): ask for its position,
                // type 5 code 1 (CommsSession -> ConnectionManager.onLocationRequest)
                send(new byte[] {0x52});
                locating = true;
                log("sent location-request");
            }
            current = -1;
            history.clear();
        }

        /** RequestSender.encodeShortArray2: type 5, header 3, flag 1, count 8, 16 bits each. */
        private void shorts(int first) throws IOException {
            int count = in.readUnsignedByte();
            byte[] body = new byte[2 * count];
            in.readFully(body);
            int header = (first >> 1) & 7;
            boolean flag = (first & 1) != 0;
            int[] ids = new int[count];
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < count; i++) {
                ids[i] = u16(body, 2 * i);
                list.append(i == 0 ? "" : ",").append(ids[i]);
            }
            switch (header) {
                case 3: // ConnectionManager.sendFlag: open a page
                    log("recv navigate page=" + ids[0] + (flag ? " (from history)" : ""));
                    navigate(ids[0], flag);
                    break;
                case 5: // ConnectionManager.sendActiveCommand: back from the page shown
                    log("recv back from page=" + ids[0]);
                    back(ids[0]);
                    break;
                case 1: // ChannelPoller: objects missing
                    log("recv fetch objects=" + list);
                    for (int id : ids) {
                        if (slot(id)) {
                            continue;
                        }
                        List<byte[]> o = objects.get(id);
                        if (o != null) {
                            for (byte[] p : o) {
                                send(p);
                            }
                        }
                    }
                    break;
                case 0: // ChannelPoller: payloads missing
                    log("recv fetch payloads=" + list);
                    for (int id : ids) {
                        byte[] p;
                        synchronized (sentPayloads) {
                            p = sentPayloads.get(id);
                        }
                        if (p != null) {
                            send(p);
                        }
                    }
                    break;
                case 2:
                    log("recv fetch dictionaries=" + list + " (none served)");
                    break;
                case 4:
                    log("recv fetch glyphs=" + list + " (none served)");
                    break;
                default:
                    log("recv shorts header=" + header + " flag=" + flag + " values=" + list);
            }
        }

        /** RequestSender.encodeStringList: a form's result (NavigationManager.navigateData). */
        private void stringList(int first) throws IOException {
            byte[] head = read(first, 3);
            boolean ok = (first & 0x08) != 0;
            int n = first & 0x07;
            int id = u16(head, 1);
            byte[] kinds = new byte[(n + 1) / 2];
            in.readFully(kinds);
            byte[] lens = new byte[2 * n];
            in.readFully(lens);
            String[] values = new String[n];
            for (int i = 0; i < n; i++) {
                byte[] b = new byte[u16(lens, 2 * i)];
                in.readFully(b);
                values[i] = new String(b, "UTF-8");
            }
            if (fields(id, ok, kinds, values)) {
                return;
            }
            String text = n > 0 ? values[0] : "";
            if (ok) {
                log("recv text " + quote(text) + " page=" + id);
            } else {
                log("recv text-cancelled " + quote(text) + " page=" + id);
            }
            Pages.Page page = pages.find(id);
            if (page == null || page.form == null) {
                log("  no form page " + id);
                return;
            }
            // the answer: the page's own content under the form's id (the page the client
            // shows: ConnectionManager.onAttach shows a page equal to its active one)
            result(id, ok ? text : "(cancelled)");
        }

        /** The page's own content under its id, %s showing what a form or native screen sent. */
        private void result(int id, String received) throws IOException {
            Pages.Page page = pages.find(id);
            if (page == null) {
                log("  no page " + id);
                return;
            }
            Layout.Ids ids;
            synchronized (counters) {
                ids = new Layout.Ids(id, true, counters);
                Layout.Built b = Layout.page(page, width, received, ids);
                ids.save(counters);
                sendPage(b, "page=" + id + " with " + quote(received));
            }
        }

        private void shown(int page, boolean fromHistory) {
            if (page != current) {
                if (!fromHistory && current != -1) {
                    history.add(current);
                }
                current = page;
            }
        }

        private void navigate(int id, boolean fromHistory) throws IOException {
            Pages.Page page = pages.find(id);
            if (page == null) {
                log("  no page " + id + ", sending nothing");
                return;
            }
            shown(id, fromHistory);
            if (page.screen != null) {
                Layout.Built b = Layout.screen(page, new Layout.Ids(id, false, null));
                sendPage(b, Pages.SCREENS.get(page.screen.kind) + " screen page=" + id);
            } else if (page.form != null) {
                Layout.Built b = Layout.form(page, new Layout.Ids(id, false, null));
                sendPage(b, "form page=" + id);
            } else if (page.fields != null) {
                Layout.Built b = Layout.fields(page, new Layout.Ids(id, false, null));
                sendPage(b, "fields form page=" + id);
            } else {
                Layout.Built b = Layout.page(page, width, null, new Layout.Ids(id, false, null));
                sendPage(b, "page=" + id);
            }
            commands(page);
        }

        private void back(int from) throws IOException {
            if (history.isEmpty()) {
                send(Packets.backstack(from, new int[0]));
                log("sent backstack current=" + from + " (nothing before it)");
                return;
            }
            int previous = history.remove(history.size() - 1);
            send(Packets.backstack(from, new int[] {previous}));
            log("sent backstack current=" + from + " back-to=" + previous);
        }

        private void sendPage(Layout.Built b, String what) throws IOException {
            objects.putAll(b.objects);
            slots.putAll(b.slots);
            int cached = 0;
            for (byte[] p : b.packets) {
                boolean kept = false;
                synchronized (sentPayloads) {
                    for (Map.Entry<Integer, byte[]> e : b.payloads.entrySet()) {
                        if (e.getValue() == p) {
                            kept = java.util.Arrays.equals(p, sentPayloads.get(e.getKey()));
                            sentPayloads.put(e.getKey(), p);
                        }
                    }
                }
                if (kept) {
                    cached++;
                } else {
                    send(p);
                }
            }
            StringBuilder texts = new StringBuilder();
            for (String t : b.texts) {
                texts.append(texts.length() == 0 ? "" : ", ").append(quote(t));
            }
            log("sent " + what + " (" + (b.packets.size() - cached) + " packets, " + cached
                    + " payloads left to the client's cache; texts: " + texts + ")");
        }

        private void send(byte[] data) throws IOException {
            synchronized (this) {
                out.write(data);
                out.flush();
            }
        }

        /**
         * RequestSender.encodeRequest, sent by RequestController.execute once the client has
         * paused and recreated the stores a reset named (type c, action 0) or, recovering from an
         * error of its own, those of its recovery (type 2, action 10 and others): it stays paused,
         * dropping what comes, until the server's resume (type 10, 0xA8).
         */
        private void request(int type, int action) throws IOException {
            log("recv request type=" + type + " action=" + action);
            if (type == 1 || type == 2 || type == 4) {
                // CacheManager2.setLimit empties the client's payload store for these
                synchronized (sentPayloads) {
                    sentPayloads.clear();
                }
            }
            send(Packets.reset(0, true));
            log("sent resume");
            if (shownPage != -1) {
                // it has emptied what it showed: take it back to its page (type 11)
                resumed = shownPage;
                send(Packets.push(shownPage));
                log("sent push page=" + shownPage);
            }
        }

        /** What a page's playlist, push and reset lines send after it. */
        private void commands(Pages.Page page) throws IOException {
            boolean again = page.id == resumed;
            resumed = -1;
            if (page.playlist != null) {
                send(Packets.playlist(page.playlist));
                log("sent playlist " + java.util.Arrays.toString(page.playlist));
            }
            if (page.push != null && !again) {
                later(page.push[1], Packets.push(page.push[0]), "push page=" + page.push[0]);
            }
            if (page.reset != null && !again) {
                later(page.reset[1], Packets.reset(page.reset[0], false), "reset stores=" + page.reset[0]);
            }
        }

        private void later(final int seconds, final byte[] packet, final String what) {
            Thread t = new Thread("later-" + no) {
                public void run() {
                    try {
                        Thread.sleep(seconds * 1000L);
                        send(packet);
                        log("sent " + what);
                    } catch (Exception e) {
                        log("  not sent: " + what + " (" + e + ")");
                    }
                }
            };
            t.setDaemon(true);
            t.start();

        }

        /**
         * A fetch of a replaceable slot (the client asks for it each time its page is shown):
         * answered with the next of its display objects and the slot naming it, in turn.
         */
        private boolean slot(int id) throws IOException {
            Map<Integer, List<byte[]>> slot = slots.get(id);
            if (slot == null) {
                return false;
            }
            Integer n = turns.get(id);
            int turn = n == null ? 0 : n;
            turns.put(id, turn + 1);
            int objectId = new ArrayList<Integer>(slot.keySet()).get(turn % slot.size());
            for (byte[] p : slot.get(objectId)) {
                send(p);
            }
            log("sent slot=" + id + " object=" + objectId + " (turn " + (turn + 1) + ")");
            return true;
        }

        /**
         * The values of a form of several fields (FieldForm), sent as the one-field form's text
         * (with each field's kind): logged, and answered with the page's own content, %s showing
         * the values a line each.
         */
        private boolean fields(int id, boolean ok, byte[] kinds, String[] values) throws IOException {
            Pages.Page page = pages.find(id);
            if (page == null || page.fields == null) {
                return false;
            }
            StringBuilder line = new StringBuilder();
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                int kind = (kinds[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
                String name = kind < Pages.FIELDS.size() && Pages.FIELDS.get(kind).length() > 0 ? Pages.FIELDS.get(kind) : "kind" + kind;
                line.append(' ').append(name).append('=').append(quote(values[i]));
                shown.append(i == 0 ? "" : "\n").append(values[i]);
            }
            log("recv fields" + (ok ? "" : "-cancelled") + " page=" + id + line);
            result(id, ok ? shown.toString() : "(cancelled)");
            return true;
        }
    }
}
