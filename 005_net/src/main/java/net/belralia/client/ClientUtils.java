/*
 * Static helpers for the client: formatting play time, wrapping text to a pixel width through a
 * TextMeasurer, building typed PupBundle segments from raw PUP packets, inflating GZIP payloads,
 * and reading and searching flat tables of five-int rows decoded from a ByteBuf. The methods share
 * no mutable state. Failures that the callers must see leave as unchecked throws through rethrow,
 * so a ProtocolException reaches the caller without being wrapped and without a throws clause. The
 * free-memory checks read Runtime or MemoryStats and change nothing.
 */
package net.belralia.client;

import com.tinyline.util.GZIPInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class ClientUtils {
    public static final int[] MUL_TABLE = new int[]{0, 1442840576, -1409286144,
            -16777216};
    /**
     * Maps a level index 0..7 to eight roughly even steps from 0 to 255; packTriple indexes it, so
     * any argument outside 0..7 throws ArrayIndexOutOfBoundsException.
     */
    private static int[] LEVEL_VALUES = new int[]{0, 36, 73, 109,
            146, 182, 219, 255};

    private ClientUtils() {
    }

    /**
     * Gives minutes and whole seconds as "MM:SS". Fractions of a second are truncated. For
     * example, 125500 ms gives 125.5 s, so minutes is 2 and seconds is 5.5, and the result is
     * "02:05". Minutes are padded to two digits but never cut, so 6000000 ms gives "100:00".
     */
    public static String formatTime(long ms) {
        double seconds = ms / 1000.0;
        int minutes = 0;
        if (seconds >= 60.0) {
            minutes = (int) Math.floor(seconds / 60.0);
            seconds -= minutes * 60.0;
        }

        StringBuffer buffer = new StringBuffer();
        if (minutes == 0) {
            buffer.append("00");
        } else if (minutes < 10) {
            buffer.append("0").append(minutes);
        } else {
            buffer.append(minutes);
        }

        buffer.append(":");
        // An exact 0.0 prints "00" directly. Any other value below 10 gets a leading "0" before
        // its truncated integer part.
        if (seconds == 0.0) {
            buffer.append("00");
        } else {
            if (seconds < 10.0) {
                buffer.append("0");
            }

            buffer.append((int) seconds);
        }

        return buffer.toString();
    }

    public static boolean hasFreeMemory() {
        boolean enough = true;
        // Shifting right by 10 converts bytes to KiB, so the result is false once less than 10 KiB
        // is free.
        if (Runtime.getRuntime().freeMemory() >> 10 < 10L) {
            enough = false;
        }

        return enough;
    }

    /**
     * Splits the text at spaces and newlines, then greedily joins words while they fit. A newline
     * always ends the current line, even an empty one. A null source yields an empty array, never
     * null.
     */
    public static String[] wrapText(String srcRaw, TextMeasurer measurer,
                                    int maxWidth) {
        Vector lines = new Vector();
        if (srcRaw != null) {
            int start = 0;
            boolean done = false;
            String line = "";
            char[] separator = new char[1];

            while (!done) {
                // next break is the nearer of a space or a newline
                int breakIndex = -1;
                int spaceIndex = srcRaw.indexOf(' ', start);
                int newlineIndex = srcRaw.indexOf('\n', start);
                if (spaceIndex != -1) {
                    breakIndex = spaceIndex;
                    separator[0] = ' ';
                    if (newlineIndex != -1 && newlineIndex < breakIndex) {
                        breakIndex = newlineIndex;
                        separator[0] = '\n';
                    }
                } else if (newlineIndex != -1) {
                    breakIndex = newlineIndex;
                    separator[0] = '\n';
                } else {
                    separator[0] = '\0';
                }

                String word;
                if (breakIndex == -1) {
                    word = srcRaw.substring(start);
                    done = true;
                } else {
                    word = srcRaw.substring(start, breakIndex);
                }

                // The extra 1 leaves room for the joining space. The test is strict, so a line
                // whose total width equals maxWidth is already too wide.
                if (measurer.measureWidth(line) + measurer.measureWidth(word) + 1 < maxWidth) {
                    line = line +
                            (line.length() != 0 ? " " : "") +
                            word;
                } else {
                    // A word that does not fit closes the current line as it stands, even when it
                    // is still empty, and starts the next line by itself; a single over-wide word
                    // is never split.
                    lines.addElement(line);
                    line = word;
                }

                // The word is placed first and the line is ended afterwards, so a word followed by
                // '\n' stays on the line it closes.
                if (separator[0] == '\n') {
                    lines.addElement(line);
                    line = "";
                }

                if (done) {
                    lines.addElement(line);
                }

                // Skips the separator. On the last pass breakIndex is -1, but done already ends
                // the loop.
                start = breakIndex + 1;
            }
        }

        String[] result = new String[lines.size()];

        for (int index = 0; index < result.length; ++index) {
            result[index] =
                    (String) lines.elementAt(index);
        }

        return result;
    }

    /**
     * Chooses the segment class by the packet subtype, 1 through 7. Any other subtype fails with
     * ProtocolException(-223).
     */
    public static PupBundle createPacket(PUPRawPacket src) {
        try {
            PupBundle bundle;
            switch (src.subtype) {
                case 1:
                    bundle = new DisplaySegment(src);
                    break;
                case 2:
                    bundle = new MenuSegment(src);
                    break;
                case 3:
                    bundle = new NativeScreenSegment(src);
                    break;
                case 4:
                    bundle = new ScrollArea(src);
                    break;
                case 5:
                    bundle = new ScrollBar(src);
                    break;
                case 6:
                    bundle = new ExternalAppSegment(src);
                    break;
                case 7:
                    bundle = new ReplaceableSegment(src);
                    break;
                default:
                    throw new ProtocolException(-223);
            }

            return bundle;
        } catch (Throwable thrown) {
            // Exceptions from the segment constructors pass through as well, unchanged and
            // unwrapped.
            throw rethrow(thrown);
        }
    }

    public static void checkMemory() {
        int threshold = GameConfig.bufferSize;
        if (MemoryStats.sampleFreeMemory() <= threshold) {
            // the low-memory error is switched off
            if (false) {
                throw new OutOfMemoryError();
            }
        }
    }

    public static String decodeUtf8(byte[] data) {
        String text = null;

        try {
            // Any exception, including a NullPointerException for null data, or an
            // OutOfMemoryError leaves text null. Callers must treat null as a failed decode.
            text = new String(data, "UTF-8");
        } catch (OutOfMemoryError err) {
        } catch (Exception err) {
        }

        return text;
    }

    /**
     * Inflates the whole stream into memory and returns the bytes. It returns null when the GZIP
     * class cannot be loaded, and throws ProtocolException(-26) when the data is corrupt or
     * truncated.
     */
    public static byte[] gunzip(byte[] compressed) {
        byte[] result = null;
        GZIPInputStream input = null;

        try {
            // The output grows as needed, so the 512-byte chunk only sets the read granularity,
            // not the maximum size.
            byte[] chunk = new byte[512];
            ByteArrayInputStream source = new
                    ByteArrayInputStream(compressed);
            input = new GZIPInputStream(source);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            int read;
            while ((read = input.read(chunk)) != -1) {
                output.write(chunk, 0, read);
            }

            result = output.toByteArray();
            output.close();
        } catch (NoClassDefFoundError err) {
            // no GZIP support: nothing is returned
        } catch (IOException err) {
            throw rethrow(new ProtocolException(-26));
        } finally {

            // Closing happens in finally so the stream is released on the error paths too; a
            // failure while closing is ignored so it cannot hide the result or the earlier
            // exception.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }

        }

        return result;
    }

    /**
     * Rows are five ints wide and column 1 holds the key. The method returns the flat index of the
     * first matching key cell, or -1. For example, a match in row 2 returns 2*5+1 = 11.
     */
    public static int findSlot(int target, int[] arr) {
        int slot = -1;

        for (int index = 0; index < arr.length; index += 5) {
            if (arr[index + 1] == target) {
                slot = index + 1;
                break;
            }
        }

        return slot;
    }

    /**
     * Searches the same column 1 as findSlot but returns column 0 of the first matching row, or -1
     * when nothing matches.
     */
    public static int findFirstByValue(int value, int[] table) {
        int found = -1;

        for (int index = 0; index < table.length; index += 5) {
            if (table[index + 1] == value) {
                found = table[index];
                break;
            }
        }

        return found;
    }

    /**
     * Builds count rows of five ints in the layout that findSlot and findFirstByValue search. The
     * fields are read in a fixed order, so they must match the writer bit for bit.
     */
    public static int[] readTable(int count, ByteBuf buf) {
        int[] table = new int[count * 5];

        for (int index = 0; index < table.length; index += 5) {
            // The widths are 2, 12 and 1 bits, then -13 twice, passed to readBits as they stand.
            // The 12-bit field fills column 1, the key that the finders compare.
            table[index] = buf.readBits(2);
            table[index + 1] = buf.readBits(12);
            table[index + 2] = buf.readBits(1);
            table[index + 3] = buf.readBits(-13);
            table[index + 4] = buf.readBits(-13);
        }

        return table;
    }

    /**
     * Places the three mapped levels in bits 16-23, 8-15 and 0-7. For example, (7, 0, 1) gives
     * 255<<16 | 0<<8 | 36 = 0xFF0024.
     */
    public static int packTriple(int r, int g, int b) {
        return LEVEL_VALUES[r] << 16 | LEVEL_VALUES[g] << 8 | LEVEL_VALUES[b];
    }

    /**
     * Sets every element to null so the objects it referred to are no longer held through this
     * array.
     */
    public static void clearArray(Object[] arr) {
        for (int index = 0; index < arr.length; ++index) {
            arr[index] = null;
        }

    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T erases to Throwable, so the cast does nothing at run time and the original object is
        // thrown. The RuntimeException return type only lets callers write "throw rethrow(x)".
        throw (T) thrown;
    }
}
