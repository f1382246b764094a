/*
 * Stand-in for the platform's PUP server, which can't be had: part of a plain test server
 * (see PupServer). Lays out the page content the server draws itself: pictures (made here in
 * one colour and encoded as PNG, JPEG or gzip of packed pixels, each a payload shown by a
 * display object holding an image sequence), and text drawn from glyphs this server renders
 * from a font (type 1 glyph packets, a type 2 dictionary per text, and a MenuSegment holding
 * glyph attributes and a glyph sequence per line), which a key may open as a pop-up menu with
 * its own key map.
 */
package server;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

final class Content {

    /** Glyph index of character c (printable ASCII): FIRST_GLYPH + c. */
    static final int FIRST_GLYPH = 100;
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private static byte[][] glyphs;
    private static int lineHeight;

    private Content() {
    }

    /**
     * Adds the page's pictures (as objects placed in {@code entries}) and glyph texts (as objects
     * placed in the scroll area's {@code items}) to {@code b}; returns the keys that open menus.
     * The glyph packets go in {@code b.payloads} under -1 - their index, so that a client whose
     * cache holds them (by its stamp) is not sent them again.
     */
    static List<int[]> add(Layout.Built b, Pages.Page page, Layout.Ids ids, List<int[]> entries, List<int[]> items) {
        List<int[]> keys = new ArrayList<int[]>();
        for (Pages.Picture p : page.pictures) {
            int payloadId = ids.payload();
            if (p.kind != 3) {
                byte[] payload = Packets.imagePayload(payloadId, p.kind, p.w, p.h, true, picture(p));
                b.packets.add(payload);
                b.payloads.put(payloadId, payload);
            }
            int id = ids.object();
            object(b, id, Packets.displayObject(id, p.w, p.h, 1),
                    Packets.imageSequence(0, 0, new int[] {payloadId}, true), Packets.end(1, id, 0));
            entries.add(new int[] {0, id, 0, p.x, p.y});
        }
        if (page.glyphs.isEmpty()) {
            return keys;
        }
        font();
        for (int c = 32; c < 127; c++) {
            b.packets.add(glyphs[c - 32]);
            b.payloads.put(-1 - (FIRST_GLYPH + c), glyphs[c - 32]);
        }
        for (Pages.Glyphs g : page.glyphs) {
            int id = ids.object();
            // the dictionary: the text's characters, each once; the lines index into it
            StringBuilder chars = new StringBuilder();
            String[] lines = g.words.split("\n");
            List<byte[]> parts = new ArrayList<byte[]>();
            parts.add(Packets.glyphAttributes(0, 0, lineHeight, g.rgb));
            for (String line : lines) {
                int[] entries2 = new int[line.length()];
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i) < 32 || line.charAt(i) > 126 ? '?' : line.charAt(i);
                    if (chars.indexOf("" + c) < 0) {
                        chars.append(c);
                    }
                    entries2[i] = chars.indexOf("" + c);
                }
                parts.add(Packets.glyphSequence(entries2));
            }
            int[] words = new int[chars.length()];
            for (int i = 0; i < words.length; i++) {
                words[i] = FIRST_GLYPH + chars.charAt(i);
            }
            b.packets.add(Packets.dictionary(id, words));
            int[] sizes = new int[(parts.size() + 14) / 15];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = Math.min(15, parts.size() - 15 * i);
            }
            parts.add(0, Packets.menuSegment(id, id, g.w, lines.length * lineHeight, sizes));
            if (!g.items.isEmpty()) {
                parts.add(Packets.keyMap(g.items.toArray(new int[0][])));
            }
            parts.add(Packets.end(2, id, 0));
            object(b, id, parts.toArray(new byte[0][]));
            items.add(new int[] {0, id, 0, g.x, g.y});
            if (g.key >= 0) {
                keys.add(new int[] {g.key, 1, id});
            }
        }
        return keys;
    }

    private static void object(Layout.Built b, int id, byte[]... packets) {
        List<byte[]> list = new ArrayList<byte[]>();
        for (byte[] p : packets) {
            list.add(p);
            b.packets.add(p);
        }
        b.objects.put(id, list);
    }

    /** The picture's bytes: PNG or JPEG by ImageIO, or gzip of 3-bit red, green, blue a pixel. */
    private static byte[] picture(Pages.Picture p) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (p.kind == 0) {
                BitOut bits = new BitOut();
                for (int i = 0; i < p.w * p.h; i++) {
                    bits.bits(p.rgb[0], 3).bits(p.rgb[1], 3).bits(p.rgb[2], 3);
                }
                GZIPOutputStream z = new GZIPOutputStream(out);
                z.write(bits.toBytes());
                z.close();
            } else {
                BufferedImage im = new BufferedImage(p.w, p.h, BufferedImage.TYPE_INT_RGB);
                int rgb = level(p.rgb[0]) << 16 | level(p.rgb[1]) << 8 | level(p.rgb[2]);
                for (int y = 0; y < p.h; y++) {
                    for (int x = 0; x < p.w; x++) {
                        im.setRGB(x, y, rgb);
                    }
                }
                ImageIO.write(im, p.kind == 1 ? "png" : "jpeg", out);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A colour level 0-7 as the client's ClientUtils.packTriple spreads it over 0-255. */
    private static int level(int v) {
        return Math.round(v * 255 / 7f);
    }

    /** Renders printable ASCII into glyph packets: 2-bit alpha, cropped to the inked box. */
    private static synchronized void font() {
        if (glyphs != null) {
            return;
        }
        BufferedImage im = new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = im.createGraphics();
        g.setFont(FONT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontMetrics fm = g.getFontMetrics();
        lineHeight = fm.getHeight();
        byte[][] made = new byte[95][];
        for (int c = 32; c < 127; c++) {
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, 0, 40, 40);
            g.setColor(java.awt.Color.WHITE);
            g.drawString("" + (char) c, 2, fm.getAscent());
            int x0 = 40, y0 = 40, x1 = -1, y1 = -1;
            for (int y = 0; y < 40; y++) {
                for (int x = 0; x < 40; x++) {
                    if ((im.getRGB(x, y) & 0xFF) >= 64) {
                        x0 = Math.min(x0, x);
                        y0 = Math.min(y0, y);
                        x1 = Math.max(x1, x);
                        y1 = Math.max(y1, y);
                    }
                }
            }
            if (x1 < 0) { // a space: one clear pixel
                x0 = x1 = 2;
                y0 = y1 = 0;
            }
            int w = x1 - x0 + 1, h = y1 - y0 + 1;
            int[] alpha = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    alpha[y * w + x] = (im.getRGB(x0 + x, y0 + y) & 0xFF) >> 6;
                }
            }
            made[c - 32] = Packets.glyph(FIRST_GLYPH + c, fm.charWidth(c), w, h, Math.max(0, x0 - 2), y0, alpha);
        }
        g.dispose();
        glyphs = made;
    }
}
