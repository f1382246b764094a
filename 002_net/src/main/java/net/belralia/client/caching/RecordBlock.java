/*
 * Serializes one cache block as a 4-byte int equal to the index length plus 4, then the EntryIndex
 * bytes, then the used part of data. fromBytes reads back the layout toBytes writes. Failures
 * surface as BitReadException code -101 when writing and -100 when reading.
 */
package net.belralia.client.caching;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.belralia.shared.BitReadException;

final class RecordBlock
{
    public EntryIndex index;
    public int length;
    public byte[] data;

    public RecordBlock()
    {
    }

    public final byte[] toBytes()
    {
        DataOutputStream dos = null;
        byte bytes[] = null;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            byte[] indexData = index.toBytes();

            // The stored length counts its own 4 bytes: a 20-byte index gives 24, and a record of
            // 4 + 20 + 100 bytes reads back as a 20-byte index and 100 data bytes.
            int len = indexData.length + 4;

            dos.writeInt(len);
            dos.write(indexData);
            dos.write(data, 0, length);

            bytes = baos.toByteArray();
        }
        catch (OutOfMemoryError e)
        {
            // Out-of-memory is passed through as is instead of being turned into code -101.
            throw e;
        }
        catch (Exception e)
        {
            throw new BitReadException(-101);
        }
        finally
        {
            try
            {
                dos.close();
            }
            catch (IOException e)
            {
            }
        }

        return bytes;
    }

    public final void fromBytes(byte[] bytes)
    {
        index = new EntryIndex();

        // A null or empty record, such as initStore writes, becomes an empty index and empty data.
        // length is left unchanged, so it stays 0 on a new block.
        if (bytes == null || bytes.length == 0)
        {
            data = new byte[0];
        }
        else
        {
            DataInputStream dis = null;

            try
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                dis = new DataInputStream(bais);

                int len = dis.readInt();

                byte[] indexData = new byte[len - 4];
                dis.read(indexData);

                index.load(indexData);

                // Everything after the index is data, so length equals the whole buffer and a
                // reloaded block has no spare capacity.
                data = new byte[bytes.length - indexData.length - 4];
                dis.read(data);
                length = data.length;
            }
            catch (Exception e)
            {
                throw new BitReadException(-100);
            }
            finally
            {
                try
                {
                    dis.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

}
