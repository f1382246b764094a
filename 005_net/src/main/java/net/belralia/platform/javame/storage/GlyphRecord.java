/*
 * Holds one glyph record as a table of up to 50 (id, offset, length) int triples plus the byte
 * area the offsets point into. load parses the serialized form: a skipped leading int, the entry
 * count, the triples and then the data. addEntry appends triples after those already present.
 */
package net.belralia.platform.javame.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import net.belralia.shared.ProtocolException;

final class GlyphRecord
{
    public int count;
    public byte[] data;
    public int dataLength;
    /**
     * Three ints per entry; the 150 slots fit exactly the 50 entries addEntry allows.
     */
    public int[] entries;
    private int lastIndex;
    
    public GlyphRecord(final int n) {
        this.count = 0;
        this.lastIndex = -1;
        this.entries = new int[150];
    }
    
    public final void addEntry(final int id, int offset, final int length) throws ProtocolException {
        if (this.count == 50) {
            throw new ProtocolException(-105);
        }
        this.entries[++this.lastIndex] = id;
        this.entries[++this.lastIndex] = offset;
        this.entries[++this.lastIndex] = length;
        ++this.count;
    }
    
    public final void load(final byte[] buf, final int length) throws ProtocolException {
        if (buf == null || length == 0) {
            this.data = new byte[0];
            return;
        }
        DataInputStream dataInputStream = null;
        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(buf);
            (dataInputStream = new DataInputStream(in)).readInt();
            this.count = dataInputStream.readInt();
            // E.g. count 3 and length 544 give headerSize 40, so 544 - 40 - 4 = 500 data bytes.
            int headerSize = 4 + 12 * this.count;
            for (int n3 = this.count * 3, i = 0; i < n3; i += 3) {
                this.entries[++this.lastIndex] = dataInputStream.readInt();
                this.entries[++this.lastIndex] = dataInputStream.readInt();
                this.entries[++this.lastIndex] = dataInputStream.readInt();
            }
            dataInputStream.read(this.data = new byte[length - headerSize - 4]);
            this.dataLength = this.data.length;
        }
        catch (Exception ex) {
            // Any read failure, including a count too large for the entries table, becomes code
            // -100.
            throw new ProtocolException(-100, ex.getMessage());
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (IOException ex2) {}
        }
    }
}
