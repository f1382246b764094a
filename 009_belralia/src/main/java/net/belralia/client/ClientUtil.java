/*
 * Static helpers for the client: word-wrapping text to a measured width, pulling values out of
 * "key=value" lists, percent-encoding strings, turning raw packets into typed message objects,
 * gunzipping and UTF-8 decoding byte arrays, and small bit and color calculations. The int-array
 * helpers share one layout of five-int records. readEntries builds these records, and
 * findIndexById and findIdByIndex search them by the second field. No state is kept apart from the
 * two constant tables, and checkMemory only reads GameClient's static state and mode.
 */
package net.belralia.client;

import com.tinyline.util.GZIPInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

public final class ClientUtil
{
    /**
     * Four values that set only the top byte, rising from 0 to 0xff.
     */
    public static final int colorMasks[] = {
        0, 0x56000000, 0xac000000, 0xff000000
    };

	/**
	 * Eight-step ramp from 0 to 0xff used by packColor, so every channel index must be 0..7.
	 */
	private static int[] brightnessRamp = { 0, 0x24, 0x49, 0x6d, 0x92, 0xb6, 0xdb, 0xff };

    private ClientUtil()
	{
    }

    /**
     * Splits s at spaces and newlines and fills lines greedily. A word joins the current line only
     * if word width + line width + 1 (room for the joining space) is below breakWidth; otherwise
     * the line is emitted and the word starts a new one. With one unit per char and breakWidth 8,
     * "aa bb cc" gives "aa bb" (2+2+1=5<8), then "cc" (2+5+1=8 is not below 8). A null s yields an
     * empty array.
     */
    public static String[] wrapText(String s, TextMeasure measure, int breakWidth)
	{
        Vector vector = new Vector();
        if (s != null)
		{
			int pos = 0;
			boolean endReached = false;
			String line = "";
			char[] separator = new char[1];
			while (!endReached)
			{
				String str = s;
				// The nearer of the next space or newline ends the word, and separator records
				// which one it was so that a newline can force a break.
				int spacePos = str.indexOf(' ', pos);
				int newlinePos = str.indexOf('\n', pos);
				int idx = -1;
				if (spacePos != -1)
				{
					idx = spacePos;
					separator[0] = ' ';
					if (newlinePos != -1 && newlinePos < idx)
					{
						idx = newlinePos;
						separator[0] = '\n';
					}
				} else
				if (newlinePos != -1)
				{
					idx = newlinePos;
					separator[0] = '\n';
				} else
				{
					separator[0] = '\0';
				}
				String word;
				if (idx == -1)
				{
					word = s.substring(pos);
					endReached = true;
				} else
				{
					word = s.substring(pos, idx);
				}
				int wordWidth = measure.stringWidth(word);
				int lineWidth = measure.stringWidth(line);
				if(wordWidth + lineWidth + 1 < breakWidth){
					line += line.length() != 0 ? " " : "";
					line += word;
				}else{
					// Emits the current line as it stands, which is the empty string if nothing
					// has been added yet.
					vector.addElement(line);
					line = word;
				}

				// A newline ends the line right after its word is placed, so "a\nb" yields "a" and
				// "b" whatever the width.
				if(separator[0] == '\n'){
					vector.addElement(line);
					line = "";
				}

				// The last line is always emitted, so input ending in '\n' yields a trailing empty
				// line when breakWidth exceeds 1.
				if(endReached){
					vector.addElement(line);
				}
				pos = idx + 1;
			}
        }
        String result[] = new String[vector.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (String)vector.elementAt(i);

        return result;
    }

    /**
     * Collects the text after each '=' up to the next space, each value followed by one space;
     * "a=x b=y" gives "x y ". A null input returns a fixed default list. The result is also
     * printed to standard output.
     */
    public static String parseEncodings(String encoding)
	{
        if ( encoding == null )
        {
            return "audio/x-tone-seq audio/midi";
        }

        StringBuffer sb = new StringBuffer();
        int start = 0;
        while ( true )
        {
            int eq = encoding.indexOf( "=", start );
            if ( eq == -1 )
            {
                break;
            }
            int space = encoding.indexOf( " ", eq + 1 );
            if ( space == -1 )
            {
                sb.append( encoding.substring( eq + 1 ) ).append( " " );
                break;
            }
            sb.append( encoding.substring( eq + 1, space ) ).append( " " );
            start = space;
        }

        encoding =  sb.toString();
        String t = "Encodings = " + encoding ;
        System.out.println(t);
        return encoding;
    }

    /**
     * Trims s, then percent-encodes LF, CR, '%' and ','. Every char outside 1..127 becomes its
     * UTF-8 bytes in uppercase hex, so 'é' becomes %C3%A9, and char 0 becomes %00. Other ASCII,
     * spaces included, is copied unchanged. Null gives an empty string, and any exception becomes
     * ClientException -19.
     */
    public static String urlEncode(String s) throws ClientException
	{
		StringBuffer stringbuffer = new StringBuffer();
        try
		{
            if (s != null)
			{
                char ac[] = "0123456789ABCDEF".toCharArray();
                s = s.trim();
                int i = s.length();
                char ac1[] = new char[1];
                for (int k = 0; k < i; k++)
				{
                    ac1[0] = s.charAt(k);
                    if (ac1[0] > '\0' && ac1[0] <= '\177')
					{
                        switch (ac1[0])
						{
                        case 10:
                            stringbuffer.append("%0A");
                            break;

                        case 13:
                            stringbuffer.append("%0D");
                            break;

                        case 37:
                            stringbuffer.append("%25");
                            break;

                        case 44:
                            stringbuffer.append("%2C");
                            break;

                        default:
                            stringbuffer.append(ac1[0]);
                            break;
                        }
                    } else
					{
                        // non-ASCII: percent-encode each UTF-8 byte
                        byte abyte0[];
                        int l = (abyte0 = (new String(ac1)).getBytes("UTF-8")).length;
                        for (int i1 = 0; i1 < l; i1++)
						{
                            stringbuffer.append('%');
                            // Shifting a signed byte sign-extends it, so the & 0xf mask is what
                            // keeps the high nibble in 0..15.
                            stringbuffer.append(ac[abyte0[i1] >> 4 & 0xf]);
                            stringbuffer.append(ac[abyte0[i1] & 0xf]);
                        }
                    }
				}
			}
		}
		catch (Exception exception)
		{
			throw new ClientException(-19);
		}
		return stringbuffer.toString();
	}

    /**
     * Maps packet types 1..7 to their message classes; type 0 or any other value throws
     * ClientException -223.
     */
    public static PacketGroup createMessage(PUPRawPacket rawpupreply) throws ClientException
	{
        switch (rawpupreply.type)
		{
        case 1:
            return new AckMessage(rawpupreply);

        case 2:
            return new StatusEntry(rawpupreply);

        case 3:
            return new ChatMessage(rawpupreply);

        case 4:
            return new ProgressEntry(rawpupreply);

        case 5:
            return new ItemUpdate(rawpupreply);

        case 6:
            return new MessageEntry(rawpupreply);

        case 7:
            return new FlagUpdate(rawpupreply);

        case 0:
        default:
            throw new ClientException(-223);
        }
    }

    public static void checkMemory()
	{
        int i;
        // Memory is sampled only while the client is in state 12 and mode 0 or 1.
        if ((i = GameClient.getState()) == 12)
		{
            int j = GameClient.getMode();
            if (j == 0 || j == 1)
			{
                int k = Constants.memoryThreshold;
                long l;
                if ((l = GameStats.sampleFreeMemory()) <= (long)k)
				{
					// out-of-memory simulation, switched off
					if (false)
						throw new OutOfMemoryError();
				}
            }
        }
    }

    /**
     * Returns null instead of throwing when decoding fails, including on OutOfMemoryError.
     */
    public static String decodeUtf8(byte abyte0[])
	{
		String obj = null;
        try
		{
			obj = new String(abyte0, "UTF-8");
        }
        catch (OutOfMemoryError error)
		{
        }
        catch (Exception exception)
		{
        }
        return obj;
    }

    /**
     * Inflates the whole array in 512-byte reads. An IOException becomes ClientException -26, and
     * if the GZIP class cannot be loaded the method returns null. The stream is closed in every
     * case, with close errors ignored.
     */
    public static byte[] gunzip(byte abyte0[]) throws ClientException
	{
        byte abyte1[] = null;
        GZIPInputStream gzipinputstream = null;
        try
		{
            byte abyte2[] = new byte[512];
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            gzipinputstream = new GZIPInputStream(bytearrayinputstream);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            int i;
            while ((i = gzipinputstream.read(abyte2)) != -1)
                bytearrayoutputstream.write(abyte2, 0, i);
            abyte1 = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
        }
        catch (NoClassDefFoundError _ex) { }
        catch (IOException _ex)
		{
            throw new ClientException(-26);
        }
        finally
		{
            if (gzipinputstream != null)
                try
				{
                    gzipinputstream.close();
                }
                catch (IOException _ex) { }
        }
        return abyte1;
    }

    /**
     * Scans the five-int records and returns the array position of the matching second field (k +
     * 1), not the start of the record. For records {7,42,..} and {8,99,..}, i = 99 gives 6.
     * Returns -1 when nothing matches.
     */
    public static int findIndexById(int i, int ai[])
	{
        int j = -1;
        for (int k = 0; k < ai.length; k += 5)
		{
            if (ai[k + 1] != i)
                continue;
            j = k + 1;
            break;
        }
        return j;
    }

    /**
     * Same scan as findIndexById, but returns the record's first field; with the records above, 99
     * gives 8.
     */
    public static int findIdByIndex(int i, int[] ai){
        int result = -1;
        for(int k = 0; k < ai.length; k += 5){
            if(ai[k + 1] == i){
                result = ai[k];
                break;
            }
        }
        return result;
    }


    /**
     * Reads i records of five ints each from byteBuf, in the layout the two lookups above expect;
     * i = 0 yields an empty array.
     */
    public static int[] readEntries(int i, ByteBuf byteBuf)
	{
        int ai[] = new int[i * 5];
        for (int j = 0; j < ai.length; j += 5)
		{
            ai[j] = byteBuf.read(2);
            ai[j + 1] = byteBuf.read(12);
            ai[j + 2] = byteBuf.read(1);
            ai[j + 3] = byteBuf.read(-11);
            ai[j + 4] = byteBuf.read(-11);
        }
        return ai;
    }

    /**
     * Packs three ramp indices into 0xRRGGBB, e.g. (7, 0, 3) gives 0xff0000 + 0x6d = 0xff006d. An
     * index outside 0..7 throws ArrayIndexOutOfBoundsException.
     */
    public static int packColor(int i, int j, int k)
	{
        return (brightnessRamp[i] << 16) + (brightnessRamp[j] << 8) + brightnessRamp[k];
    }

    /**
     * Positions count down from bit 23 (0x800000) as position 0. Returns -2 if position i is clear
     * in j; otherwise returns how many set positions come before i. For j = 0xC00000, i = 1 gives
     * 1 and i = 2 gives -2.
     */
    public static int countSetBitsBelow(int i, int j)
	{
        int result;
        if ((0x800000 >> i & j) == 0)
		{
			result = -2;
        } else
        {
			result = 0;
            for (int k = 0; k < i; k++)
                if ((0x800000 >> k & j) != 0)
                    result++;
        }
        return result;
    }

    /**
     * Counts set bits in the low 24 bits only, so 0x1000001 gives 1.
     */
    public static int popCount(int i)
    {
		int result = 0;
		int l = 1;
		for(int bit = 0; bit < 24; bit++){
			if ((i & l) != 0){
				result++;
			}
			l <<= 1;
		}
		return result;
    }

    public static void clearArray(Object aobj[])
	{
        for (int i = 0; i < aobj.length; i++)
            aobj[i] = null;
    }
}
