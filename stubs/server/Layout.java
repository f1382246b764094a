/*
 * Stand-in for the platform's PUP server, which can't be had: part of a plain test server
 * (see PupServer). Turns a page of the page file into the packets that make it on the client,
 * in the order the client's PacketDispatcher needs them:
 *   text payloads (type 0) before the objects that show them (ObjectManager and
 *     AbstractRenderer look them up by id);
 *   each object: its header (type 8, subtype 1 display object, 3 form, 4 scroll area), its
 *     drawing packets (type 3) and its end (type 15, code = subtype), which hands the object
 *     to ConnectionManager.onNotice and the client's cache;
 *   the page: its header (type 8 subtype 0: placements of the objects), its key map (type 7)
 *     and selectable areas (type 6), and its end (type 15 code 0, with the segment index:
 *     0 a drawn page, 16 a form), which ConnectionManager.onAttach shows when it is the page
 *     the client asked for.
 * A native screen page is its NativeScreenSegment object and a page ended with the segment
 * index SessionController.onPacketReceived opens it by: 15 file browser, 14 camera,
 * 13 microphone, 12 export. External apps (ExternalAppSegment) are objects the key map names.
 * A scroll bar (subtype 5) is an item of the scroll area; a replaceable slot (subtype 7) a page
 * entry of kind 2; a form of several fields a form page whose fields are not flagged single.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Layout {

    /** Packets of one page, and the objects and payloads in it by id (for fetch requests). */
    static final class Built {
        final List<byte[]> packets = new ArrayList<byte[]>();
        final Map<Integer, List<byte[]>> objects = new LinkedHashMap<Integer, List<byte[]>>();
        final Map<Integer, byte[]> payloads = new LinkedHashMap<Integer, byte[]>();
        final List<String> texts = new ArrayList<String>();
        /** Replaceable slots by id: the answer to each fetch of the slot, by the object it names, in turn. */
        final Map<Integer, Map<Integer, List<byte[]>>> slots = new LinkedHashMap<Integer, Map<Integer, List<byte[]>>>();
    }

    /** Hands out object and payload ids: fixed ones for file pages, fresh ones for made pages. */
    static final class Ids {
        private int nextObject;
        private int nextPayload;
        private final int page;
        private final boolean fresh;
        private int objectCount;
        private int payloadCount;

        Ids(int page, boolean fresh, int[] counters) {
            this.page = page;
            this.fresh = fresh;
            if (fresh) {
                nextObject = counters[0];
                nextPayload = counters[1];
            }
        }

        int object() {
            if (fresh) {
                return 3000 + (nextObject++ % 1000);
            }
            if (objectCount >= 16) {
                throw new IllegalStateException("too many objects on page " + page);
            }
            return 256 + page * 16 + objectCount++;
        }

        int payload() {
            if (fresh) {
                return 20000 + (nextPayload++ % 40000);
            }
            if (payloadCount >= 64) {
                throw new IllegalStateException("too many text runs on page " + page);
            }
            return page * 64 + payloadCount++;
        }

        void save(int[] counters) {
            if (fresh) {
                counters[0] = nextObject;
                counters[1] = nextPayload;
            }
        }
    }

    /** This server's address, host:port, for %a in the page file and the upload address. */
    static String address;

    private Layout() {
    }

    /** The native screen of a page that has a screen line; the upload token names the page. */
    static Built screen(Pages.Page page, Ids ids) {
        Built b = new Built();
        Pages.Screen f = page.screen;
        int id = ids.object();
        object(b, id,
                Packets.nativeScreen(f.kind, id, f.title, f.label, f.extra, address, "page-" + page.id, f.param),
                Packets.end(3, id, 0));
        List<int[]> entries = new ArrayList<int[]>();
        entries.add(new int[] {0, id, 0, 0, 0});
        b.packets.add(Packets.page(page.id, false, true, entries));
        b.packets.add(Packets.end(0, page.id, 16 - f.kind));
        return b;
    }

    private static void object(Built b, int id, byte[]... packets) {
        List<byte[]> list = new ArrayList<byte[]>();
        for (byte[] p : packets) {
            list.add(p);
            b.packets.add(p);
        }
        b.objects.put(id, list);
    }

    /** The form screen of a page that has a form line. */
    static Built form(Pages.Page page, Ids ids) {
        Built b = new Built();
        Pages.Form f = page.form;
        int formId = ids.object();
        object(b, formId,
                Packets.formScreen(formId, f.title, "", f.ok, f.cancel, 1),
                Packets.textEntryField(f.label, f.initial, f.max),
                Packets.end(3, formId, 0));
        List<int[]> entries = new ArrayList<int[]>();
        entries.add(new int[] {0, formId, 0, 0, 0});
        b.packets.add(Packets.page(page.id, false, true, entries));
        b.packets.add(Packets.end(0, page.id, 16));
        return b;
    }

    /**
     * A drawn page: the page's rectangles, text runs and links, on a screen {@code width} wide;
     * {@code received}, when not null, replaces %s in the text runs. A page made from received
     * text is locked (the client asks for it again next time).
     */
    static Built page(Pages.Page page, int width, String received, Ids ids) {
        Built b = new Built();
        List<int[]> entries = new ArrayList<int[]>();

        // the rectangles: one display object at 0,0 holding rectangle packets of up to 15 each
        if (!page.rects.isEmpty()) {
            int decorId = ids.object();
            List<byte[]> parts = new ArrayList<byte[]>();
            int n = (page.rects.size() + 14) / 15;
            parts.add(Packets.displayObject(decorId, width, 0, n));
            for (int i = 0; i < page.rects.size(); i += 15) {
                parts.add(Packets.rectangles(page.rects.subList(i, Math.min(i + 15, page.rects.size()))));
            }
            parts.add(Packets.end(1, decorId, 0));
            object(b, decorId, parts.toArray(new byte[0][]));
            entries.add(new int[] {0, decorId, 0, 0, 0});
        }

        // the text runs: a display object each with one text run of one payload, placed in a
        // scroll area covering the screen (ScreenRenderer draws text only inside one)
        List<int[]> items = new ArrayList<int[]>();
        List<int[]> boxes = new ArrayList<int[]>();
        int bottom = 0;
        List<byte[]> payloadPackets = new ArrayList<byte[]>();
        List<Object[]> textObjects = new ArrayList<Object[]>();
        for (Pages.Text t : page.texts) {
            String words = (received != null ? t.words.replace("%s", received) : t.words).replace("%a", address);
            int payloadId = ids.payload();
            byte[] payload = Packets.textPayload(payloadId, words);
            payloadPackets.add(payload);
            b.payloads.put(payloadId, payload);
            b.texts.add(words);
            int textId = ids.object();
            textObjects.add(new Object[] {textId, new byte[][] {
                Packets.displayObject(textId, t.w, 0, 1),
                Packets.textRun(0, 0, t.w, t.size, t.rgb, t.style, t.face, new int[] {payloadId}),
                Packets.end(1, textId, 0)}});
            items.add(new int[] {0, textId, 0, t.x, t.y});
            int lineHeight = t.size == 1 ? 14 : t.size == 2 ? 22 : 17;
            bottom = Math.max(bottom, t.y + lineHeight);
            if (t.key >= 0) {
                int charWidth = t.size == 1 ? 6 : t.size == 2 ? 9 : 7;
                int w = Math.min(t.w, words.length() * charWidth + 4);
                boxes.add(new int[] {t.key, t.x - 2, t.y - 1, w + 2, lineHeight + 1});
            }
        }
        b.packets.addAll(payloadPackets);
        for (Object[] o : textObjects) {
            object(b, (Integer) o[0], (byte[][]) o[1]);
        }
        scrollBar(page, b, ids, items);
        List<int[]> objectKeys = Content.add(b, page, ids, entries, items);
        if (!items.isEmpty()) {
            int areaId = ids.object();
            int height = Math.max(bottom + 4, 320);
            object(b, areaId,
                    Packets.scrollArea(areaId, width, height, width, page.bar != null ? page.bar[8] : height, items),
                    Packets.end(4, areaId, 0));
            entries.add(new int[] {0, areaId, 0, 0, 0});
        }

        // external apps: objects the key map names (action type 1)
        List<int[]> keys = new ArrayList<int[]>(page.keys);
        keys.addAll(objectKeys);
        for (Pages.App app : page.apps) {
            int appId = ids.object();
            object(b, appId,
                    Packets.externalApp(appId, app.kind, app.name.replace("%a", address), app.text),
                    Packets.end(6, appId, 0));
            keys.add(new int[] {app.key, 1, appId});
        }

        slot(page, b, ids, entries);
        // the page, its key map and its selectable areas
        b.packets.add(Packets.page(page.id, false, received != null, entries));
        if (!keys.isEmpty()) {
            b.packets.add(page.adverts.isEmpty() ? Packets.keyMap(keys.toArray(new int[0][]))
                    : Packets.advertKeyMap(keys.toArray(new int[0][]), page.adverts));
        }
        if (!boxes.isEmpty()) {
            b.packets.add(Packets.areas(boxes, new int[] {7, 0, 0}));
        }
        b.packets.add(Packets.end(0, page.id, page.end));
        if (page.feedback != null) {
            b.packets.add(Packets.feedback(page.feedback));
        }
        return b;
    }

    /**
     * The scroll bar of a page that has a scrollbar line, placed among the scroll area's items:
     * its track is its first packet, a rectangle; its thumb the client draws.
     */
    private static void scrollBar(Pages.Page page, Built b, Ids ids, List<int[]> items) {
        if (page.bar == null) {
            return;
        }
        int[] f = page.bar;
        int barId = ids.object();
        List<int[]> track = new ArrayList<int[]>();
        track.add(new int[] {0, 0, f[2], f[3], f[4], f[5], f[6]});
        object(b, barId,
                Packets.scrollBar(barId, f[2], f[3], f[7], f[3] * f[3] / f[8], 1),
                Packets.rectangles(track),
                Packets.end(5, barId, 0));
        items.add(new int[] {0, barId, 0, f[0], f[1]});
    }

    /**
     * The replaceable slot of a page that has a slot line: its display objects (a rectangle
     * each), and the slot, naming the first, placed on the page as a kind 2 entry (the client's
     * attach instruction). The answer to each fetch of the slot is one of the objects and the
     * slot naming it, in turn (PupServer).
     */
    private static void slot(Pages.Page page, Built b, Ids ids, List<int[]> entries) {
        if (page.slot == null) {
            return;
        }
        int[] box = page.slot.get(0);
        int slotId = ids.object();
        Map<Integer, List<byte[]>> turns = new LinkedHashMap<Integer, List<byte[]>>();
        for (int[] c : page.slot.subList(1, page.slot.size())) {
            int objectId = ids.object();
            List<int[]> r = new ArrayList<int[]>();
            r.add(new int[] {0, 0, box[2], box[3], c[0], c[1], c[2]});
            object(b, objectId, Packets.displayObject(objectId, box[2], box[3], 1), Packets.rectangles(r),
                    Packets.end(1, objectId, 0));
            List<byte[]> answer = new ArrayList<byte[]>(b.objects.get(objectId));
            answer.add(Packets.replaceable(slotId, objectId));
            answer.add(Packets.end(7, slotId, 0));
            turns.put(objectId, answer);
        }
        object(b, slotId, Packets.replaceable(slotId, turns.keySet().iterator().next()), Packets.end(7, slotId, 0));
        b.slots.put(slotId, turns);
        entries.add(new int[] {2, slotId, 0, box[0], box[1]});
    }

    /** The form of several fields of a page that has a fields line (the client opens a FieldForm). */
    static Built fields(Pages.Page page, Ids ids) {
        Built b = new Built();
        Pages.Fields f = page.fields;
        int formId = ids.object();
        List<byte[]> parts = new ArrayList<byte[]>();
        parts.add(Packets.formScreen(formId, f.title, "", f.ok, f.cancel, f.fields.size()));
        for (Object[] field : f.fields) {
            parts.add(Packets.formField((String) field[2], (String) field[3], (Integer) field[1], (Integer) field[0]));
        }
        parts.add(Packets.end(3, formId, 0));
        object(b, formId, parts.toArray(new byte[0][]));
        List<int[]> entries = new ArrayList<int[]>();
        entries.add(new int[] {0, formId, 0, 0, 0});
        b.packets.add(Packets.page(page.id, false, true, entries));
        b.packets.add(Packets.end(0, page.id, 16));
        return b;
    }
}
