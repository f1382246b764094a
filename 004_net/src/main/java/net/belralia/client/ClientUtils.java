package net.belralia.client;

import com.tinyline.util.GZIPInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

/**
 * Various client-side helper functions.
 *
 * Contains static functions for commonly used operations.
 */
public final class ClientUtils {
	
	/**
	 * Maps a 3-bit channel level (0..7) to an 8-bit intensity spread evenly over 0..255; an index
	 * outside 0..7 throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] stepTable = { 0x00, 0x24, 0x49, 0x6d, 0x92, 0xb6, 0xdb, 0xff };
	
	/**
	 * Only the top byte of each entry is set; the lower 24 bits are always zero.
	 */
	public static final int[] blendTable = { 0x00, 0x56000000, 0xAC000000, 0xFF000000 };

	private ClientUtils() {
		
	}
	
	/**
	 * Trims the input and returns an empty string for null. Only newline, CR, comma and percent
	 * are escaped among ASCII characters, so spaces, '&' and '=' pass through unchanged. Any
	 * exception becomes BufferException(-19).
	 */
	public static String urlEncode(String s) throws BufferException {
		StringBuffer enc = new StringBuffer();
		
		try {
			if (s != null) {
				char hexDigit[] = {
					'0', '1', '2', '3', '4', '5', '6', '7',
					'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
				};
				
				int i;
				s = s.trim();
				int length = s.length();
				char c;
				
				for (i = 0; i < length; i++) {
					c = s.charAt(i);
					// char is unsigned, so "c <= 0" only matches NUL, which is sent through the
					// UTF-8 path and comes out as %00.
					if (c <= 0 || c > 127) {
						byte[] bytes = new String(new char[] { c }).getBytes("UTF-8");
						for (int bi = 0; bi < bytes.length; bi++) {
							enc.append('%');
							// The byte is signed, but both nibbles are masked after the shift, so
							// sign extension does no harm: 'é' encodes as C3 A9 and gives
							// "%C3%A9".
							int v = bytes[bi];
							enc.append(hexDigit[(v >> 4) & 0x0f]);
							enc.append(hexDigit[v & 0x0f]);
						}
					} else {
						switch (c) {
						case '\n':
							enc.append("%0A");
							break;

						case '\r':
							enc.append("%0D");
							break;
								
						case ',':
							enc.append("%2C");
							break;
	
						case '%':
							enc.append("%25");
							break;
								
						default:
							enc.append(c);
							break;
						}
					}
				}
			}
		}
		catch (Exception ex) {
			throw new BufferException(-19);
		}

		return enc.toString();
	}
	
	/**
	 * Factory function that creates the appropriate subclass for a raw packet.
	 *
	 * This function parses the subtype byte of a raw packet, instantiates the appropriate subclass,
	 * and returns it. For example, if the raw packet contained a MenuSegment, this
	 * function would instantiate and return a MenuSegment.
	 * @see PacketBundle
	 * @param packet The raw packet data.
	 * @return The newly instantiated PacketBundle subclass.
	 * @exception BufferException If the subtype is invalid or the packet data is corrupted
	 *            in some way.
	 */
	public static PacketBundle fromRawPacket(PUPRawPacket packet) throws BufferException {
		// Subtypes 1..7 map to fixed classes; any other value throws BufferException(-223).
		switch (packet.packetSubtype) {
		case 1:
			return new DisplaySegment(packet);

		case 2:
			return new MenuSegment(packet);

		case 3:
			return new Endpoint(packet);
		
		case 4:
			return new ExternalAppSegment(packet);
		
		case 5:
			return new ScrollArea(packet);
			
		case 6:
			return new ScrollBar(packet);
		
		case 7:
			return new ReplaceableSegment(packet);
		
		default:
			throw new BufferException(-223);
		}
	}
	
	public static void checkTime() {	
		if (Stats.sampleMemory() <= ConfigSettings.bufferSize) {
			if (false) {
				throw new OutOfMemoryError();
			}
		}
	}
	
	/**
	 * Returns null instead of throwing on any failure, including null input and OutOfMemoryError,
	 * so callers must allow for a null string.
	 */
	public static String decodeUtf8(byte[] chars) {
		String value = null;
		try {
			value = new String(chars, "UTF-8");
		} catch (OutOfMemoryError oom) {

		} catch (Exception ex) {

		}
		
		return value;
	}
	
	/**
	 * Returns null when the gzip class cannot be loaded, and throws BufferException(-26) on
	 * corrupt data. Output is gathered in 512-byte reads.
	 */
	public static byte[] gunzip(byte[] gzipData) throws BufferException {
		byte[] raw = null;
		byte[] buffer = new byte[512];
		
		GZIPInputStream gzipStream = null;
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(gzipData);
			gzipStream = new GZIPInputStream(inputStream);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int bytesRead;
			while ((bytesRead = gzipStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			raw = outputStream.toByteArray();
			outputStream.close();
		} catch (NoClassDefFoundError ncdf) {
			// gzip is not supported
		} catch (IOException ioex) {
			throw new BufferException(-26);
		} finally {
			if (gzipStream != null) {
				try {
					gzipStream.close();
				} catch (IOException ioex) {
					// ignore
				}
			}
		}
		
		return raw;
	}

	/**
	 * The table holds rows of five ints and is matched on column 1 of each row. Returns the index
	 * of that column (row start + 1), not the row start, or -1 if nothing matches. The length is
	 * expected to be a multiple of five.
	 */
	public static int findSlot(int id, int[] subtable) {
		int pos = -1;

		for (int i = 0; i < subtable.length; i += 5) {
			if (subtable[i + 1] == id) {
				pos = i + 1;
				break;
			}
		}

		return pos;
	}

	/**
	 * Returns column 0 of the first row whose column 1 equals value, or -1 if no row matches.
	 */
	public static int findKeyByValue(int value, int[] subtable) {
		int key = -1;

		for (int i = 0; i < subtable.length; i += 5) {
			if (subtable[i + 1] == value) {
				key = subtable[i];
				break;
			}
		}

		return key;
	}

	/**
	 * Reads a table of five-value entries from the given buffer.
	 * @param segmentCount The number of entries in the table.
	 * @param buffer The buffer to read.
	 * @return The table, five ints per entry.
	 * @exception BufferException If the data cannot be read.
	 */
	public static int[] readTable(int segmentCount, ByteBuf buffer) throws BufferException {
		// Each row is read as 2, 12, 1, -13 and -13 bits, in this order; reordering shifts every
		// later field. A segmentCount of 0 gives an empty table.
		int[] table = new int[segmentCount * 5];
		for (int i = 0; i < table.length; i += 5) {
			table[i] = (int) buffer.readBits(2);
			table[i + 1] = (int) buffer.readBits(12);
			table[i + 2] = (int) buffer.readBits(1);
			table[i + 3] = (int) buffer.readBits(-13);
			table[i + 4] = (int) buffer.readBits(-13);
		}
		return table;
	}
	
	/**
	 * Each argument is a level from 0 to 7. For example, (7, 0, 3) gives 0xFF0000 | 0x000000 |
	 * 0x6D = 0xFF006D.
	 */
	public static int packColor(int r, int g, int b) {
		return (stepTable[r] << 16) |
		(stepTable[g] << 8) |
	    stepTable[b];
	}
	
	public static void clearArray(Object[] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = null;
		}
	}
	
	/**
	 * Breaks on spaces and newlines and returns an empty array for null. A single word wider than
	 * maxWidth is not split.
	 */
	public static String[] wrapText(String lead, TextMeasurer measurer, int maxWidth) {
		Vector lines = new Vector();
		char[] delimiter = new char[1];
		
		if (lead != null) {
			int begin = 0;
			int lastIndex = -1;
			
			String line = "";
			String arg = lead;
			boolean done = false;

			while (!done) {
				int argWidth;
				int lineWidth;
				// Find the next break character (space or line break). Keep track
				// of the character used as a break.
				int end = lastIndex;
				// end stays at lastIndex (-1) when no break is left, and this marks the final
				// chunk.
				int nextBreak = arg.indexOf(' ', begin);
				int nextLineBreak = arg.indexOf('\n', begin);
				if (nextBreak != -1) {
					end = nextBreak;
					delimiter[0] = ' ';
					// The earlier of the space and the newline decides both where the chunk ends
					// and which delimiter applies.
					if (nextLineBreak != -1 && nextLineBreak < end) {
						end = nextLineBreak;
						delimiter[0] = '\n';
					}
				} else {
					if (nextLineBreak != -1) {
						end = nextLineBreak;
						delimiter[0] = '\n';
					} else {
						delimiter[0] = 0;
					}	
				}
				
				String chunk;
				
				// If this is our last line, grab it all.
				if (end == lastIndex) {
					chunk = lead.substring(begin);
					done = true;
				} else {
					chunk = lead.substring(begin, end);
				}
				
				// We have to figure out if we can fit the current word + the chunk onto the current line. If
				// so, continue appending words. If not, we have to move to the next line. Make sure that
				// the current line is pushed onto the stack.
				if ((lineWidth = measurer.measureWidth(line) + (argWidth = measurer.measureWidth(chunk)) + 1) < maxWidth) {
					line = line + (line.length() != 0 ? " " : "") + chunk;
				} else {
					lines.addElement(line);
					line = chunk;
				}
				
				// Newlines force the current chunk to start a whole new line.
				if (delimiter[0] == '\n') {
					lines.addElement(line);
					line = "";
				}
				
				if (done) {
					lines.addElement(line);
				}
				// Skips over the delimiter itself.
				begin = end + 1;
			}
		}
		
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) lines.elementAt(i);
		}
		
		return result;
	}
	
}
