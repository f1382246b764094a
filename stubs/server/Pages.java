/*
 * Stand-in for the platform's PUP server, which can't be had: part of a plain test server
 * (see PupServer). Reads the small page file (pages.txt) and lays each page out as the
 * packets the client draws: text payloads, display objects with text runs and rectangles,
 * one scroll area holding the text runs, the page itself with its key map and its
 * selectable areas, or a form or another native screen.
 *
 * Page file, one item a line ('#' starts a comment):
 *   home <page id>                       page sent after login (else the page named by the
 *                                        login's start page, else the first page)
 *   page <id 1-160> [name]               starts a page
 *   rect <x> <y> <w> <h> <rgb>           filled rectangle; rgb = three digits 0-7
 *   text <x> <y> <w> <rgb> <style> <words...>            text run (inside the scroll area)
 *   link <key> <page> <x> <y> <w> <rgb> <style> <words...> text run that opens <page> with
 *                                        key <key> (0-9), or with Fire when it has the focus
 *   key <key> <page>                     key <key> (0-11) opens <page>, with no text run
 *   back <code>                          key code that goes back (0-9, 10 '*', 11 '#',
 *                                        12 left soft key, 13 right soft key)
 *   form <title> | <ok label> | <cancel label> | <field label> | <initial text> | <max length>
 *                                        the page is a text entry screen; once the text is
 *                                        sent, the page's own rect/text/link lines are shown,
 *                                        with %s replaced by the text received
 *   screen <kind> <param> | <title> | <back label> | <select label>
 *                                        the page is a native screen (NativeScreenSegment):
 *                                        kind browse (file browser and upload; param: 0 all
 *                                        roots, 1 photos, 2 videos, 3 recordings), capture
 *                                        (camera), record (microphone; param: seconds), export;
 *                                        their uploads come to this server. Once the screen's
 *                                        result comes, the page's own rect/text/link lines are
 *                                        shown, with %s replaced by the result
 *   app <key> <kind> <name> [| <text>]   key <key> runs an external app (ExternalAppSegment):
 *                                        kind url (name: the URL), exit, clear, tel (name: a
 *                                        number), sms (name: a number, text: the message),
 *                                        alert (name: title, text: message), play (name: a
 *                                        media URL)
 *   feedback <vibrate> <flash> <sound> <pattern>   sent after the page: device feedback
 *                                        (0/1 each; pattern: 16 bits in hex, 500 ms a bit)
 *   playlist <delay> <gap> [<advert id> <enabled> <interval>]...   sent after the page: the
 *                                        advert playlist (AdvertPlaylistPacket): seconds from
 *                                        the session's start to the first advert, least seconds
 *                                        between adverts, and per advert (id 1-7, which is also
 *                                        the advert's page id) 0/1 and its own least interval
 *   advert <key> <advert id>             the link of key <key> carries the advert id: while
 *                                        that advert is due, following it shows the advert's page
 *   push <page> <seconds>                that long after the page, the server pushes <page>
 *                                        (type 11): the client goes there unasked
 *   reset <code 1-5> <seconds>           that long after the page, the server orders a reset
 *                                        (type 10) of the stores the code names; the client's
 *                                        request that follows is answered with a resume
 *   end <segment index>                  the page's end carries this index (default 0; 12-16
 *                                        open a native screen: on a drawn page, a client error)
 *   scrollbar <x> <y> <w> <h> <rgb> <position> <content height>
 *                                        a scroll bar (ScrollBar) among the scroll area's items:
 *                                        its track a w x h rectangle, its thumb <position> below
 *                                        the track's top; the scroll area's content is <content
 *                                        height> tall (the client draws the thumb view height
 *                                        squared / content height long)
 *   slot <x> <y> <w> <h> <rgb> [<rgb>...]  a replaceable slot (ReplaceableSegment) placed at x, y:
 *                                        each time the page is shown the client asks for the slot
 *                                        again, and the server names the next of these display
 *                                        objects (each a w x h rectangle of one colour), in turn
 *   fields <title> | <ok label> | <cancel label>
 *                                        the page is a form of several fields (FieldForm), given
 *                                        by the field lines after it; once its values are sent,
 *                                        the page's own lines are shown, %s showing the values
 *   field <kind> <max length> | <label> | <initial value>
 *                                        a field of that form; kind text, date, time or datetime
 *                                        (a date is yyyy-mm-dd, a time hh:mm:ss)
 *   picture <x> <y> <kind> <w> <h> <rgb>  a picture of w x h pixels in one colour, made by this
 *                                        server as a payload of kind png, jpeg or packed (gzip of
 *                                        3-bit channels), in a display object of its own at x y;
 *                                        kind missing names a payload id that is never sent
 *   glyphs <x> <y> <w> <rgb> <words...>   text drawn from glyphs this server renders and sends
 *                                        (type 1, and a type 2 dictionary), in a MenuSegment
 *                                        placed in the scroll area
 *   menu <key> <x> <y> <w> <rgb> <words...>  the same, and key <key> opens it as a pop-up menu
 *                                        (key map action 1 on the object)
 *   item <key> <page>                    a key of the last menu's own key map, opening <page>
 * style: words joined by '+': plain bold italic underline small large mono prop
 * In the words and in app names, %a stands for this server's address (127.0.0.1:port).
 * In the words, \n starts a new line.
 */
package server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Pages {

    static final class Text {
        int x, y, w;
        int[] rgb;
        int size, style, face;
        String words;
        int key = -1, target = -1;
    }

    static final class Form {
        String title, ok, cancel, label, initial;
        int max;
    }

    static final class Screen {
        int kind, param;
        String title, label, extra;
    }

    static final class App {
        int key, kind;
        String name, text;
    }

    static final class Picture {
        int x, y, kind, w, h;
        int[] rgb;
    }

    static final class Glyphs {
        int x, y, w, key = -1;
        int[] rgb;
        String words;
        final List<int[]> items = new ArrayList<int[]>();
    }

    static final class Page {
        int id;
        String name;
        final List<int[]> rects = new ArrayList<int[]>();
        final List<Text> texts = new ArrayList<Text>();
        final List<int[]> keys = new ArrayList<int[]>();
        final List<App> apps = new ArrayList<App>();
        Form form;
        Screen screen;
        int[] feedback;
        /** The lines playlist, advert (key to advert id), push, reset and end. */
        int[] playlist, push, reset;
        final Map<Integer, Integer> adverts = new LinkedHashMap<Integer, Integer>();
        int end;
        int[] bar;
        List<int[]> slot;
        Fields fields;
        final List<Picture> pictures = new ArrayList<Picture>();
        final List<Glyphs> glyphs = new ArrayList<Glyphs>();
    }

    /** A form of several fields: title, labels, and per field its kind, max length, label, initial value. */
    static final class Fields {
        String title, ok, cancel;
        final List<Object[]> fields = new ArrayList<Object[]>();
    }

    /** Field kinds by the input type the client reads (Timetable.isDateKind: 6-8 are dates). */
    static final List<String> FIELDS = java.util.Arrays.asList("text", "", "", "", "", "", "date", "time", "datetime");

    /** Screen kinds by their segment type (NativeScreenSegment.segmentType 1-4), app kinds by appType. */
    static final List<String> SCREENS = java.util.Arrays.asList("form", "browse", "capture", "record", "export");
    static final List<String> PICTURES = java.util.Arrays.asList("packed", "png", "jpeg", "missing");
    static final List<String> APPS = java.util.Arrays.asList("url", "exit", "clear", "tel", "sms", "alert", "play");

    final Map<Integer, Page> pages = new LinkedHashMap<Integer, Page>();
    int home = -1;

    static Pages load(String path) throws IOException {
        Pages book = new Pages();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            Page page = null;
            String line;
            int no = 0;
            while ((line = r.readLine()) != null) {
                no++;
                String s = line.trim();
                if (s.length() == 0 || s.startsWith("#")) {
                    continue;
                }
                String[] f = s.split("\\s+");
                try {
                    if (f[0].equals("home")) {
                        book.home = Integer.parseInt(f[1]);
                    } else if (f[0].equals("page")) {
                        page = new Page();
                        page.id = Integer.parseInt(f[1]);
                        if (page.id < 1 || page.id > 160) {
                            throw new IllegalArgumentException("page id must be 1-160");
                        }
                        page.name = f.length > 2 ? f[2] : null;
                        book.pages.put(page.id, page);
                    } else if (page == null) {
                        throw new IllegalArgumentException("item before the first page");
                    } else if (f[0].equals("rect")) {
                        int[] rgb = rgb(f[5]);
                        page.rects.add(new int[] {num(f[1]), num(f[2]), num(f[3]), num(f[4]), rgb[0], rgb[1], rgb[2]});
                    } else if (f[0].equals("text")) {
                        page.texts.add(text(f, 1, s));
                    } else if (f[0].equals("link")) {
                        Text t = text(f, 3, s);
                        t.key = num(f[1]);
                        t.target = num(f[2]);
                        page.texts.add(t);
                        page.keys.add(new int[] {t.key, 0, t.target});
                    } else if (f[0].equals("key")) {
                        page.keys.add(new int[] {num(f[1]), 0, num(f[2])});
                    } else if (f[0].equals("back")) {
                        page.keys.add(new int[] {num(f[1]), 2, 2});
                    } else if (f[0].equals("form")) {
                        String[] p = s.substring(4).split("\\|");
                        Form form = new Form();
                        form.title = p[0].trim();
                        form.ok = p[1].trim();
                        form.cancel = p[2].trim();
                        form.label = p[3].trim();
                        form.initial = p[4].trim();
                        form.max = Integer.parseInt(p[5].trim());
                        page.form = form;
                    } else if (f[0].equals("screen")) {
                        String[] p = s.substring(6).split("\\|");
                        String[] k = p[0].trim().split("\\s+");
                        Screen screen = new Screen();
                        screen.kind = SCREENS.indexOf(k[0]);
                        if (screen.kind < 1) {
                            throw new IllegalArgumentException("unknown screen " + k[0]);
                        }
                        screen.param = num(k[1]);
                        screen.title = p[1].trim();
                        screen.label = p[2].trim();
                        screen.extra = p[3].trim();
                        page.screen = screen;
                    } else if (f[0].equals("app")) {
                        App app = new App();
                        app.key = num(f[1]);
                        app.kind = APPS.indexOf(f[2]);
                        if (app.kind < 0) {
                            throw new IllegalArgumentException("unknown app " + f[2]);
                        }
                        String[] p = s.substring(s.indexOf(f[2], 4) + f[2].length()).split("\\|");
                        app.name = p[0].trim();
                        app.text = p.length > 1 ? p[1].trim() : null;
                        page.apps.add(app);
                    } else if (f[0].equals("feedback")) {
                        page.feedback = new int[] {num(f[1]), num(f[2]), num(f[3]), Integer.parseInt(f[4], 16)};
                    } else if (f[0].equals("playlist")) {
                        page.playlist = new int[f.length - 1];
                        for (int i = 1; i < f.length; i++) {
                            page.playlist[i - 1] = num(f[i]);
                        }
                        if (f.length < 3 || (f.length - 3) % 3 != 0 || f.length > 3 + 3 * 7) {
                            throw new IllegalArgumentException("playlist: delay, gap, then 1-7 adverts of three numbers");
                        }
                    } else if (f[0].equals("advert")) {
                        page.adverts.put(num(f[1]), num(f[2]));
                    } else if (f[0].equals("push")) {
                        page.push = new int[] {num(f[1]), num(f[2])};
                    } else if (f[0].equals("reset")) {
                        page.reset = new int[] {num(f[1]), num(f[2])};
                    } else if (f[0].equals("end")) {
                        page.end = num(f[1]);
                    } else if (f[0].equals("scrollbar")) {
                        int[] rgb = rgb(f[5]);
                        page.bar = new int[] {num(f[1]), num(f[2]), num(f[3]), num(f[4]), rgb[0], rgb[1], rgb[2],
                            num(f[6]), num(f[7])};
                    } else if (f[0].equals("slot")) {
                        page.slot = new ArrayList<int[]>();
                        page.slot.add(new int[] {num(f[1]), num(f[2]), num(f[3]), num(f[4])});
                        for (int i = 5; i < f.length; i++) {
                            page.slot.add(rgb(f[i]));
                        }
                    } else if (f[0].equals("fields")) {
                        String[] p = s.substring(6).split("\\|");
                        page.fields = new Fields();
                        page.fields.title = p[0].trim();
                        page.fields.ok = p[1].trim();
                        page.fields.cancel = p[2].trim();
                    } else if (f[0].equals("field")) {
                        String[] p = s.substring(5).split("\\|");
                        String[] k = p[0].trim().split("\\s+");
                        int kind = FIELDS.indexOf(k[0]);
                        if (kind < 0 || k[0].length() == 0 || page.fields == null) {
                            throw new IllegalArgumentException("unknown field " + k[0] + " or no fields line before it");
                        }
                        page.fields.fields.add(new Object[] {kind, num(k[1]), p[1].trim(), p[2].trim()});
                    } else if (f[0].equals("picture")) {
                        Picture pic = new Picture();
                        pic.x = num(f[1]);
                        pic.y = num(f[2]);
                        pic.kind = PICTURES.indexOf(f[3]);
                        if (pic.kind < 0) {
                            throw new IllegalArgumentException("unknown picture kind " + f[3]);
                        }
                        pic.w = num(f[4]);
                        pic.h = num(f[5]);
                        pic.rgb = rgb(f[6]);
                        page.pictures.add(pic);
                    } else if (f[0].equals("glyphs") || f[0].equals("menu")) {
                        int at = f[0].equals("menu") ? 2 : 1;
                        Glyphs g = new Glyphs();
                        g.key = at == 2 ? num(f[1]) : -1;
                        g.x = num(f[at]);
                        g.y = num(f[at + 1]);
                        g.w = num(f[at + 2]);
                        g.rgb = rgb(f[at + 3]);
                        String rest = s;
                        for (int i = 0; i <= at + 3; i++) {
                            rest = rest.trim().substring(f[i].length());
                        }
                        g.words = rest.trim().replace("\\n", "\n");
                        page.glyphs.add(g);
                    } else if (f[0].equals("item")) {
                        if (page.glyphs.isEmpty() || page.glyphs.get(page.glyphs.size() - 1).key < 0) {
                            throw new IllegalArgumentException("item before a menu line");
                        }
                        page.glyphs.get(page.glyphs.size() - 1).items.add(new int[] {num(f[1]), 0, num(f[2])});
                    } else {
                        throw new IllegalArgumentException("unknown item " + f[0]);
                    }
                } catch (RuntimeException e) {
                    throw new IOException(path + ":" + no + ": " + e.getMessage() + ": " + line, e);
                }
            }
        } finally {
            r.close();
        }
        if (book.pages.isEmpty()) {
            throw new IOException(path + ": no page");
        }
        return book;
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    private static int[] rgb(String s) {
        if (s.length() != 3) {
            throw new IllegalArgumentException("colour must be three digits 0-7: " + s);
        }
        int[] c = new int[3];
        for (int i = 0; i < 3; i++) {
            c[i] = s.charAt(i) - '0';
            if (c[i] < 0 || c[i] > 7) {
                throw new IllegalArgumentException("colour must be three digits 0-7: " + s);
            }
        }
        return c;
    }

    /** Reads x y w rgb style words..., starting at field {@code at}. */
    private static Text text(String[] f, int at, String line) {
        Text t = new Text();
        t.x = num(f[at]);
        t.y = num(f[at + 1]);
        t.w = num(f[at + 2]);
        t.rgb = rgb(f[at + 3]);
        for (String st : f[at + 4].split("\\+")) {
            if (st.equals("bold")) t.style |= 1;
            else if (st.equals("italic")) t.style |= 2;
            else if (st.equals("underline")) t.style |= 4;
            else if (st.equals("small")) t.size = 1;
            else if (st.equals("large")) t.size = 2;
            else if (st.equals("mono")) t.face = 1;
            else if (st.equals("prop")) t.face = 2;
            else if (!st.equals("plain")) throw new IllegalArgumentException("unknown style " + st);
        }
        // the words are the rest of the line after the style field
        String rest = line;
        for (int i = 0; i <= at + 4; i++) {
            rest = rest.trim();
            rest = rest.substring(f[i].length());
        }
        t.words = rest.trim().replace("\\n", "\n");
        return t;
    }

    Page find(int id) {
        return pages.get(id);
    }

    Page findByName(String name) {
        if (name == null) {
            return null;
        }
        for (Page p : pages.values()) {
            if (name.equals(p.name)) {
                return p;
            }
        }
        return null;
    }

    int startPage(String startName) {
        if (home != -1 && pages.containsKey(home)) {
            return home;
        }
        Page p = findByName(startName);
        if (p != null) {
            return p.id;
        }
        return pages.keySet().iterator().next();
    }
}
