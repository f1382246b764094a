/*
 * Stand-in for the platform's PUP server, which can't be had: part of a plain test server
 * (see PupServer). Encoders of the server-to-client PUP packets, each laid out as the client
 * decodes it; the client class that reads each layout is named above it. Every packet starts
 * with its 4-bit type, which PUPPacket.make switches on.
 */
package server;

import java.util.List;

final class Packets {

    private Packets() {
    }

    /** The answer to the client's "GET / HTTP/1.1" request: CommsSession.receiveBytes skips up to CRLF CRLF. */
    static byte[] httpHeader() {
        String h = "HTTP/1.1 200 OK\r\n"
                + "Server: stand-in-pup-server\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Connection: keep-alive\r\n"
                + "\r\n";
        try {
            return h.getBytes("US-ASCII");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Type 9, the login reply: PUPUnMarshaller.unmarshalLoginReply, read by CommsSession case 9
     * into ConnectionManager.onRecord(status, cacheReason, stamp, startPage, flags, limit, message).
     * 16 bytes: type 4, status 4, cache reason 4, pad 4, stamp 64, start page 16, flags 8,
     * payload limit 16, message length 8 (message bytes follow only when status is 3).
     */
    static byte[] loginReply(int status, int cacheReason, long stamp, int startPage, int flags, int limit) {
        return new BitOut().bits(9, 4).bits(status, 4).bits(cacheReason, 4).bits(0, 4)
                .longValue(stamp).bits(startPage, 16).bits(flags, 8).bits(limit, 16).bits(0, 8).toBytes();
    }

    /**
     * Type 0, a payload (here UTF-8 text, payload type 3): PayloadPacket; CommsSession case 0,
     * PacketDispatcher.handleFragment/dispatchFragment (types 3 and 4 go to onDataPacket).
     * Header: type 4, byte count 12, id 16, extended 1 (0), payload type 4, reserved 3.
     */
    static byte[] textPayload(int id, String text) {
        byte[] b = BitOut.utf8(text);
        if (b.length > 4095) {
            throw new IllegalArgumentException("payload too long");
        }
        return new BitOut().bits(0, 4).bits(b.length, 12).bits(id, 16).bits(0, 1).bits(3, 4).bits(0, 3)
                .bytes(b).toBytes();
    }

    /**
     * Type 8 subtype 1, a display object: DisplaySegment (8 bytes): type 4, subtype 3, id 12,
     * width 12, height 12, sequence 12 (0 marks it disabled), packet count 9. The packets follow
     * as type 3 packets (PacketDispatcher.deliverReply) and a type 15 end closes it.
     */
    static byte[] displayObject(int id, int width, int height, int packetCount) {
        return new BitOut().bits(8, 4).bits(1, 3).bits(id, 12).bits(width, 12).bits(height, 12)
                .bits(1, 12).bits(packetCount, 9).toBytes();
    }

    /**
     * Type 3 subtype 1, rectangles: RectanglePacket. count 4; each: x -13, y -13, w 12, h 12,
     * arc 4, four corner flags, red 3, green 3, blue 3, pad 2. Drawn by ScreenRenderer.renderClipped.
     */
    static byte[] rectangles(List<int[]> rects) {
        BitOut o = new BitOut().bits(3, 4).bits(1, 3).bits(rects.size(), 4);
        for (int[] r : rects) {
            // r = x, y, w, h, red, green, blue
            o.bits(r[0], 13).bits(r[1], 13).bits(r[2], 12).bits(r[3], 12).bits(0, 4).bits(0, 4)
                    .bits(r[4], 3).bits(r[5], 3).bits(r[6], 3).bits(0, 2);
        }
        return o.toBytes();
    }

    /**
     * Type 3 subtype 5, a text run: RawTextPacket. origin x -13, y -13, wrap width 12,
     * reserved 12, size 2 (0 medium, 1 small, 2 large), colour 9, style 3 (1 bold, 2 italic,
     * 4 underline), face 2, payload count 7, reserved 2, payload ids 16 each.
     */
    static byte[] textRun(int x, int y, int width, int size, int[] rgb, int style, int face, int[] payloadIds) {
        BitOut o = new BitOut().bits(3, 4).bits(5, 3).bits(x, 13).bits(y, 13).bits(width, 12).bits(0, 12)
                .bits(size, 2).bits(rgb[0], 3).bits(rgb[1], 3).bits(rgb[2], 3).bits(style, 3).bits(face, 2)
                .bits(payloadIds.length, 7).bits(0, 2);
        for (int id : payloadIds) {
            o.bits(id, 16);
        }
        return o.toBytes();
    }

    /** One 41-bit entry of a placement table: ClientUtils.readTable (kind 2, id 12, relative 1, x -13, y -13). */
    private static void entry(BitOut o, int[] e) {
        o.bits(e[0], 2).bits(e[1], 12).bits(e[2], 1).bits(e[3], 13).bits(e[4], 13);
    }

    /**
     * Type 8 subtype 4, a scroll area: ScrollArea. id 12, view width 12, view height 12, 2, 12,
     * cell width 12, item count 7, content width 16, content height 16, then the items.
     * Text runs are drawn only inside one (ScreenRenderer.layoutSequence clips to it).
     */
    static byte[] scrollArea(int id, int width, int height, int contentWidth, int contentHeight, List<int[]> items) {
        BitOut o = new BitOut().bits(8, 4).bits(4, 3).bits(id, 12).bits(width, 12).bits(height, 12)
                .bits(0, 2).bits(0, 12).bits(width, 12).bits(items.size(), 7).bits(contentWidth, 16)
                .bits(contentHeight, 16);
        for (int[] e : items) {
            entry(o, e);
        }
        return o.toBytes();
    }

    /**
     * Type 8 subtype 3, a native screen (form, segment type 0): NativeScreenSegment. byte of type
     * and subtype, segment type 4, id 12, lengths of title, text, label, extra (8 each),
     * field count 3, pad 5, then the four strings. Its fields follow as type 3 subtype 4 packets.
     */
    static byte[] formScreen(int id, String title, String text, String okLabel, String cancelLabel, int fields) {
        byte[] t = BitOut.utf8(title), x = BitOut.utf8(text), l = BitOut.utf8(okLabel), e = BitOut.utf8(cancelLabel);
        return new BitOut().bits(8, 4).bits(3, 3).bits(0, 1).bits(0, 4).bits(id, 12)
                .bits(t.length, 8).bits(x.length, 8).bits(l.length, 8).bits(e.length, 8)
                .bits(fields, 3).bits(0, 5).bytes(t).bytes(x).bytes(l).bytes(e).toBytes();
    }

    /**
     * Type 8 subtype 3, a native screen other than a form: NativeScreenSegment with segment type
     * 1 file browser, 2 camera, 3 microphone, 4 export. byte of type and subtype, segment type 4,
     * id 12, lengths of title, text, label, extra, detail, note (8 each), 16 reserved, then for
     * type 1 the start folder 4 + 4 (paramA), type 3 the seconds 8 (paramB), type 4 8 reserved;
     * then the six strings. FileBrowser takes label and extra as its back and select commands,
     * AlertManager detail and note as the upload address (host:port) and its token.
     */
    static byte[] nativeScreen(int type, int id, String title, String label, String extra, String detail,
            String note, int param) {
        byte[] t = BitOut.utf8(title), l = BitOut.utf8(label), e = BitOut.utf8(extra), d = BitOut.utf8(detail),
                n = BitOut.utf8(note);
        BitOut o = new BitOut().bits(8, 4).bits(3, 3).bits(0, 1).bits(type, 4).bits(id, 12)
                .bits(t.length, 8).bits(0, 8).bits(l.length, 8).bits(e.length, 8).bits(d.length, 8)
                .bits(n.length, 8).bits(0, 16);
        if (type == 1) {
            o.bits(param, 4).bits(0, 4);
        } else if (type == 3 || type == 4) {
            o.bits(type == 3 ? param : 0, 8);
        }
        return o.bytes(t).bytes(l).bytes(e).bytes(d).bytes(n).toBytes();
    }

    /**
     * Type 8 subtype 6, an external app: ExternalAppSegment. type 4, subtype 3, id 12, app type 3
     * (0 URL, 1 exit, 2 clear, 3 call, 4 SMS, 5 alert; SegmentRouter.handleAction), name length 10,
     * text length 10, version 8, pad 6, name, text. Ended by a type 15 end of code 6.
     */
    static byte[] externalApp(int id, int kind, String name, String text) {
        byte[] a = BitOut.utf8(name), b = BitOut.utf8(text);
        return new BitOut().bits(8, 4).bits(6, 3).bits(id, 12).bits(kind, 3).bits(a.length, 10)
                .bits(b.length, 10).bits(0, 8).bits(0, 6).bytes(a).bytes(b).toBytes();
    }

    /**
     * Type 5 code 4, device feedback: PUPUnMarshaller.unmarshalControlInstruction, read by
     * CommsSession into ConnectionManager.onState, MidletPlatform.configure and FeedbackPlayer.play.
     * type 4, code 3, pad 1, vibrate 1, flash 1, sound 1, pad 5, pattern 16.
     */
    static byte[] feedback(int[] f) {
        return new BitOut().bits(5, 4).bits(4, 3).bits(0, 1).bits(f[0], 1).bits(f[1], 1).bits(f[2], 1)
                .bits(0, 5).bits(f[3], 16).toBytes();
    }

    /**
     * A message of the upload connection (FileSender: MediaConnection.decodeMessage): length 16
     * (the whole message), type 8, then the fields: 11 go on with the index 32; 13 chunk taken,
     * index 32, count 32; 15 done, index 32, title length 8, text length 8, title, text; 16 failed,
     * index 32, code 32.
     */
    static byte[] uploadMessage(int type, int index, int value, String title, String text) {
        byte[] a = BitOut.utf8(title), b = BitOut.utf8(text);
        BitOut o = new BitOut();
        int length = type == 11 ? 7 : type == 15 ? 9 + a.length + b.length : 11;
        o.bits(length, 16).bits(type, 8).bits(index, 32);
        if (type == 15) {
            o.bits(a.length, 8).bits(b.length, 8).bytes(a).bytes(b);
        } else if (type != 11) {
            o.bits(value, 32);
        }
        return o.toBytes();
    }

    /**
     * Type 3 subtype 4, a text entry field: TextEntryFieldPacket. numeric 1, password 1,
     * single (InputBox) 1, max length 16, label length 8, initial text length 16, input type 4,
     * centred 1, reserved 1, label, initial text.
     */
    static byte[] textEntryField(String label, String initial, int maxLength) {
        byte[] l = BitOut.utf8(label), p = BitOut.utf8(initial);
        return new BitOut().bits(3, 4).bits(4, 3).bits(0, 1).bits(0, 1).bits(1, 1).bits(maxLength, 16)
                .bits(l.length, 8).bits(p.length, 16).bits(0, 4).bits(0, 1).bits(0, 1)
                .bytes(l).bytes(p).toBytes();
    }

    /**
     * Type 15, the end of an object or a page: PUPUnMarshaller.unmarshalComponentEnd.
     * type 4, code 3 (0 ends a page: PacketDispatcher.completeRequest; 1-7 end an object:
     * cancelReply), id 12, segment index 5 (0 a drawn page; 16 a form, SessionController).
     */
    static byte[] end(int code, int id, int index) {
        return new BitOut().bits(15, 4).bits(code, 3).bits(id, 12).bits(index, 5).toBytes();
    }

    /**
     * Type 8 subtype 0, a page: ImpressionPacket. id 12, keep-history flag 1, locked 1 (not kept
     * in the client's cache once shown), entry count 7, then the 41-bit placement entries.
     */
    static byte[] page(int id, boolean keepHistory, boolean locked, List<int[]> entries) {
        BitOut o = new BitOut().bits(8, 4).bits(0, 3).bits(id, 12).flag(keepHistory).flag(locked)
                .bits(entries.size(), 7);
        for (int[] e : entries) {
            entry(o, e);
        }
        return o.toBytes();
    }

    /**
     * Type 7, a page's key map: NavigationMap. type 4, 16, 1, has-extras 1, code mask 24
     * (code c is bit 0x800000 >> c), extended count 8, offset width - 4 (4 bits), then for each
     * code in the mask, lowest first: action type 2 (0 open page, 1 object, 2 built-in), offset.
     */
    static byte[] keyMap(int[][] codeActions) {
        int mask = 0;
        for (int[] ca : codeActions) {
            mask |= 0x800000 >> ca[0];
        }
        BitOut o = new BitOut().bits(7, 4).bits(0, 16).bits(0, 1).bits(0, 1).bits(mask, 24).bits(0, 8).bits(12 - 4, 4);
        for (int code = 0; code < 24; code++) {
            for (int[] ca : codeActions) {
                if (ca[0] == code) {
                    o.bits(ca[1], 2).bits(ca[2], 12);
                    break;
                }
            }
        }
        return o.toBytes();
    }

    /**
     * Type 6, a page's selectable areas: GeometryPacket, read by GeometryState.loadGeometry.
     * type 4, 3, outline width 2, 14, area count 9, total extra points 13, outline colour 9;
     * each area: code 8 (looked up in the key map on Fire), focusable 1, x -13, y -13, point
     * count 4, then per point: 0 horizontal / 1 vertical 1, delta -13.
     */
    static byte[] areas(List<int[]> boxes, int[] rgb) {
        // box = code, x, y, w, h : drawn as a closed rectangle of 3 extra points
        BitOut o = new BitOut().bits(6, 4).bits(0, 3).bits(1, 2).bits(0, 14).bits(boxes.size(), 9)
                .bits(boxes.size() * 3, 13).bits(rgb[0], 3).bits(rgb[1], 3).bits(rgb[2], 3);
        for (int[] b : boxes) {
            o.bits(b[0], 8).bits(1, 1).bits(b[1], 13).bits(b[2], 13).bits(3, 4);
            o.bits(0, 1).bits(b[3], 13);
            o.bits(1, 1).bits(b[4], 13);
            o.bits(0, 1).bits(-b[3], 13);
        }
        return o.toBytes();
    }

    /**
     * Type 4, the back stack: BackstackPacket, read by ConnectionManager.onClose. type 4,
     * count 4, current page 12, pages 12 each (the client pops the last one and opens it).
     */
    static byte[] backstack(int current, int[] pages) {
        BitOut o = new BitOut().bits(4, 4).bits(pages.length, 4).bits(current, 12);
        for (int p : pages) {
            o.bits(p, 12);
        }
        return o.toBytes();
    }

    /**
     * Type 12, the advert playlist: AdvertPlaylistPacket, kept by ConnectionManager.onErrorPacket
     * in PacketQueue. type 4, entry count 3, reserved 1, delay before the first advert (s) 16,
     * least gap between adverts (s) 16; each entry: advert id 3 (also the advert's page),
     * enabled 16 (0 off), its own least interval (s) 16.
     */
    static byte[] playlist(int[] p) {
        int n = (p.length - 2) / 3;
        BitOut o = new BitOut().bits(12, 4).bits(n, 3).bits(0, 1).bits(p[0], 16).bits(p[1], 16);
        for (int i = 2; i < p.length; i += 3) {
            o.bits(p[i], 3).bits(p[i + 1], 16).bits(p[i + 2], 16);
        }
        return o.toBytes();
    }

    /**
     * Type 7, a key map whose entries carry an advert id: keyMap's layout with has-extras 1 and
     * 3 bits after each entry's offset (NavigationMap.extras; 0 none), which
     * NavigationManager.showLinked looks up in the playlist.
     */
    static byte[] advertKeyMap(int[][] codeActions, java.util.Map<Integer, Integer> adverts) {
        int mask = 0;
        for (int[] ca : codeActions) {
            mask |= 0x800000 >> ca[0];
        }
        BitOut o = new BitOut().bits(7, 4).bits(0, 16).bits(0, 1).bits(1, 1).bits(mask, 24).bits(0, 8).bits(12 - 4, 4);
        for (int code = 0; code < 24; code++) {
            for (int[] ca : codeActions) {
                if (ca[0] == code) {
                    Integer advert = ca[1] == 0 ? adverts.get(code) : null;
                    o.bits(ca[1], 2).bits(ca[2], 12).bits(advert == null ? 0 : advert, 3);
                    break;
                }
            }
        }
        return o.toBytes();
    }

    /**
     * Type 11, a page push: PUPUnMarshaller.unmarshalImpressionPush, read by CommsSession into
     * ConnectionManager.onMessage, which takes the client to the page (NavigationManager.onSelect).
     * type 4, page 12, text length 8, text (unused by the client).
     */
    static byte[] push(int page) {
        return new BitOut().bits(11, 4).bits(page, 12).bits(0, 8).toBytes();
    }

    /**
     * Type 10, the reset exchange: PUPUnMarshaller.unmarshalResetCommand. type 4, resume 1,
     * code 3. 0xA0|c (c 1-5): the client pauses, recreates the cache stores c names
     * (CacheManager2.setLimit) and asks on (RequestSender.encodeRequest type c action 0);
     * 0xA8 resumes it (ConnectionManager.onIdle), the answer to that request and to the
     * request its recovery from an error sends.
     */
    static byte[] reset(int code, boolean resume) {
        return new BitOut().bits(10, 4).bits(resume ? 1 : 0, 1).bits(code, 3).toBytes();

    }

    /**
     * Type 8 subtype 5, a scroll bar: ScrollBar (9 bytes). type 4, subtype 3, id 12, flag 1
     * (1: width 12 and height 7 follow; 0, sent here: width 7 and height 12), thumb position -13
     * (added to the bar's top: LayoutItem.placeBar), thumb size 12, packet count 7. Its first
     * packet is a type 3 subtype 1 rectangle, the track (AbstractRenderer.drawGlyphPacket).
     */
    static byte[] scrollBar(int id, int width, int height, int position, int size, int packetCount) {
        return new BitOut().bits(8, 4).bits(5, 3).bits(id, 12).bits(0, 1).bits(width, 7).bits(height, 12)
                .bits(position, 13).bits(size, 12).bits(packetCount, 7).toBytes();
    }

    /**
     * Type 8 subtype 7, a replaceable slot: ReplaceableSegment (5 bytes). type 4, subtype 3,
     * id 12, the id of the display object drawn in its place 12, 3, 6. No packets follow; a
     * type 15 end of code 7 closes it.
     */
    static byte[] replaceable(int id, int replacementId) {
        return new BitOut().bits(8, 4).bits(7, 3).bits(id, 12).bits(replacementId, 12).bits(0, 3).bits(0, 6)
                .toBytes();
    }

    /**
     * Type 3 subtype 4, a field of a form of several fields: TextEntryFieldPacket as
     * {@link #textEntryField}, with the single (InputBox) flag clear, so that the client opens a
     * FieldForm (Timetable.fromPackets), and the input type: 0 any text, 6 date, 7 time,
     * 8 date and time (a DateField: Timetable.isDateKind, MidletPlatform.mapGameAction).
     */
    static byte[] formField(String label, String initial, int maxLength, int inputType) {
        byte[] l = BitOut.utf8(label), p = BitOut.utf8(initial);
        return new BitOut().bits(3, 4).bits(4, 3).bits(0, 1).bits(0, 1).bits(0, 1).bits(maxLength, 16)
                .bits(l.length, 8).bits(p.length, 16).bits(inputType, 4).bits(0, 1).bits(0, 1)
                .bytes(l).bytes(p).toBytes();
    }

    /**
     * Type 0, a picture payload: PayloadPacket with payload type 0 (gzip of packed pixels,
     * CachedImage.inflate through ClientUtils.gunzip), 1 (PNG) or 2 (JPEG) bytes, which
     * PacketDispatcher.dispatchFragment hands to onStatusPacket. Header: type 4, byte count 12,
     * id 16, extended 1 (0), payload type 4, width 9, height 9, 3 bits a channel 1 (else 2),
     * alpha 1, reserved 7.
     */
    static byte[] imagePayload(int id, int kind, int width, int height, boolean threeBits, byte[] data) {
        if (data.length > 4095) {
            throw new IllegalArgumentException("picture payload too long");
        }
        return new BitOut().bits(0, 4).bits(data.length, 12).bits(id, 16).bits(0, 1).bits(kind, 4)
                .bits(width, 9).bits(height, 9).flag(threeBits).bits(0, 1).bits(0, 7).bytes(data).toBytes();
    }

    /**
     * Type 3 subtype 0, pictures in a row: ImageSequencePacket, drawn by
     * AbstractRenderer.drawSpriteSeq. origin x -13, y -13, entry count 7, escaped count 7,
     * side by side 1 (else one under the other), then each entry 0xFF and a payload id 16.
     */
    static byte[] imageSequence(int x, int y, int[] payloadIds, boolean sideBySide) {
        BitOut o = new BitOut().bits(3, 4).bits(0, 3).bits(x, 13).bits(y, 13).bits(payloadIds.length, 7)
                .bits(payloadIds.length, 7).flag(sideBySide);
        for (int id : payloadIds) {
            o.bits(0xFF, 8).bits(id, 16);
        }
        return o.toBytes();
    }

    /**
     * Type 1, a glyph: PUPGlyphPacket, kept by ConnectionManager.onRawPacket in GlyphCache.
     * type 4, glyph index 16, advance 6, width 6, height 6, left bearing 5, top bearing 5,
     * then 2 bits a pixel (alpha 0-3), rows first, padded to a byte.
     */
    static byte[] glyph(int index, int advance, int width, int height, int left, int top, int[] alpha) {
        BitOut o = new BitOut().bits(1, 4).bits(index, 16).bits(advance, 6).bits(width, 6).bits(height, 6)
                .bits(left, 5).bits(top, 5);
        for (int a : alpha) {
            o.bits(a, 2);
        }
        return o.toBytes();
    }

    /**
     * Type 2, a glyph dictionary: DictionaryPacket, kept by CacheManager2.addPacket (RMS "BiNuSS").
     * type 4, id 12, start index 8, count 8, glyph indexes 16 each.
     */
    static byte[] dictionary(int id, int[] glyphIndexes) {
        BitOut o = new BitOut().bits(2, 4).bits(id, 12).bits(0, 8).bits(glyphIndexes.length, 8);
        for (int g : glyphIndexes) {
            o.bits(g, 16);
        }
        return o.toBytes();
    }

    /**
     * Type 8 subtype 2, a glyph text object: MenuSegment. type 4, subtype 3, id 16, dictionary
     * id 12 (the count AbstractRenderer.renderObject looks the dictionary up by), width 12,
     * height 12, segment count 8, packets in each segment 4 each. Its packets follow as type 3.
     */
    static byte[] menuSegment(int id, int dictionary, int width, int height, int[] segmentSizes) {
        BitOut o = new BitOut().bits(8, 4).bits(2, 3).bits(id, 16).bits(dictionary, 12).bits(width, 12)
                .bits(height, 12).bits(segmentSizes.length, 8);
        for (int n : segmentSizes) {
            o.bits(n, 4);
        }
        return o.toBytes();
    }

    /**
     * Type 3 subtype 3, glyph attributes: GlyphAttributesPacket as AbstractRenderer.renderObject
     * reads it (7 bytes). x -13, y -13, line advance 6, vertical 1 (each glyph sequence one line
     * lower), colour 9.
     */
    static byte[] glyphAttributes(int x, int y, int lineAdvance, int[] rgb) {
        return new BitOut().bits(3, 4).bits(3, 3).bits(x, 13).bits(y, 13).bits(lineAdvance, 6).bits(1, 1)
                .bits(rgb[0], 3).bits(rgb[1], 3).bits(rgb[2], 3).bits(0, 7).toBytes();
    }

    /**
     * Type 3 subtype 2, a line of glyphs: PUPGlyphSeqPacket, drawn by AbstractRenderer.drawGlyphSeq.
     * count 9, escaped count 9 (here 0), sign bits 5 (0: no kerning), then each entry a dictionary
     * index 8 (an entry 0xFF would be followed by a glyph index 16).
     */
    static byte[] glyphSequence(int[] dictionaryIndexes) {
        BitOut o = new BitOut().bits(3, 4).bits(2, 3).bits(dictionaryIndexes.length, 9).bits(0, 9).bits(0, 5);
        for (int e : dictionaryIndexes) {
            o.bits(e, 8);
        }
        return o.toBytes();
    }
}
