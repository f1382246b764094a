package net.belralia.client.comms;

import app.util.Task;

import java.io.UnsupportedEncodingException;

import net.belralia.client.Session;
import net.belralia.shared.BitWriter;
import net.belralia.shared.ProtocolException;

/**
 * Async request executor and packet encoder.
 */
public class RequestSender implements Task {

	private String url;
	private String name;
	private Session owner;

	public RequestSender() {
	}

	public RequestSender(String url, String name, Session owner) {
		this.url = url;
		this.name = name;
		this.owner = owner;
	}

	/**
	 * Builds an HTTP request.
	 * 
	 * @param host
	 *            Host name in HTTP format
	 * @param sessionId
	 *            Value sent in the LoadId header
	 * @return Byte array containing the request data formatted according the
	 *         HTTP protocol
	 * @exception ProtocolException
	 *                HTTP request creation failed
	 */
	public static byte[] buildHttpRequest(String host, long sessionId) throws ProtocolException {
		// Lines end in CRLF and an empty line ends the headers. sessionId is appended as decimal
		// text.
		final String EOL = "\r\n";
		final String COLON = ": ";
		StringBuffer sb = new StringBuffer();
		sb.append("GET").append(" ").append("/").append(" ").append("HTTP/1.1").append(EOL);
		sb.append("Host").append(COLON).append(host).append(EOL);
		sb.append("LoadId").append(COLON).append(sessionId).append(EOL);
		sb.append("Cache-Control").append(COLON).append("max-age=43200").append(EOL);
		sb.append("Connection").append(COLON).append("keep-alive").append(EOL);
		sb.append(EOL);
		byte[] b = null;
		try {
			// Header text is sent as US-ASCII bytes.
			b = sb.toString().getBytes("US-ASCII");
		} catch (UnsupportedEncodingException uee) {
			throw new ProtocolException(-19);
		}
		return b;
	}

	/**
	 * Encodes a load info packet.
	 * 
	 * @param clientId
	 *            Client identifier (not encoded)
	 * @return byte[] Encoded packet
	 * @exception ProtocolException
	 *                Packet encoding failed
	 */
	public synchronized static byte[] encodeSession(String clientId, int p1, long p2, long p3, int p4, boolean p5, int p6, int p7, short p8, boolean p9, boolean p10, int p11, int p12, int p13, byte p14, int p15, String p16, int p17, long p18, String p19, String p20, String p21, boolean p22, boolean p23, String p24, long p25, boolean p26, String p27, String p28, short p29, int p30, boolean p31, String p32, boolean p33, boolean p34, boolean p35, boolean p36, boolean p37, byte p38, String p39, boolean p40) throws ProtocolException {
		BitWriter b = BitWriter.getInstance();
		// The field order and bit widths here form the wire layout; moving or resizing any field
		// shifts everything after it. The first group is 4+4+4+4+4+1+12+12+1+1+1 = 48 bits.
		b.writeBits(2, 4);
		b.writeBits(p1, 4);
		b.writeBits(p11, 4);
		b.writeBits(p12, 4);
		b.writeBits(p13, 4);
		b.writeBits(p5 ? 1 : 0, 1);
		b.writeBits(p6, 12);
		b.writeBits(p7, 12);
		b.writeBits(p9 ? 1 : 0, 1);
		b.writeBits(p31 ? 1 : 0, 1);
		b.writeBits(p40 ? 1 : 0, 1);
		b.flushPending();
		b.writeLong(p2);
		b.writeBits(p10 ? 1 : 0, 1);
		b.writeBits(p8, 15);
		b.writeBits(p17, 8);
		b.writeLong(p18);

		// Each string's length is written here, while its bytes follow after all fixed fields, in
		// the same order. A null string gives length 0 and no bytes. p16 has an 8-bit length; the
		// other strings have 16.
		byte[] p16b = toUtf8Bytes(p16, -20);
		int p16len = p16b == null ? 0 : p16b.length;
		b.writeBits(p16len, 8);

		String p19n = p19;
		// The text "null", in any case and with surrounding spaces, is sent as an absent string.
		if(p19n != null && p19n.trim().equalsIgnoreCase("null")) p19n = null;
		byte[] p19b = toUtf8Bytes(p19n, -21);
		int p19len = p19b == null ? 0 : p19b.length;
		b.writeBits(p19len, 16);

		byte[] p20b = toUtf8Bytes(p20, -22);
		int p20len = p20b == null ? 0 : p20b.length;
		b.writeBits(p20len, 16);

		byte[] p21b = toUtf8Bytes(p21, -23);
		int p21len = p21b == null ? 0 : p21b.length;
		b.writeBits(p21len, 16);
		b.writeBits(p22 ? 1 : 0, 1);
		b.writeBits(p23 ? 1 : 0, 1);
		b.writeBits(p26 ? 1 : 0, 1);
		b.writeBits(p33 ? 1 : 0, 1);
		b.writeBits(p34 ? 1 : 0, 1);
		b.writeBits(p35 ? 1 : 0, 1);
		b.writeBits(p36 ? 1 : 0, 1);
		b.writeBits(p37 ? 1 : 0, 1);

		b.flushPending();
		// 2+20+20+20+2 bits make 64 bits, of which only the first 2 carry a value.
		b.writeBits(p38, 2);
		b.writeBits(0, 20);
		b.writeBits(0, 20);
		b.writeBits(0, 20);
		b.writeBits(0, 2);
		b.writeLong(p25);
		b.writeLong(p3);

		byte[] p24b = toUtf8Bytes(p24, -29);
		int p24len = p24b == null ? 0 : p24b.length;
		b.writeBits(p24len, 16);

		b.writeLong(p4);

		byte[] p27b = toUtf8Bytes(p27, -38);
		int p27len = p27b == null ? 0 : p27b.length;
		b.writeBits(p27len, 16);

		byte[] p28b = toUtf8Bytes(p28, -39);
		int p28len = p28b == null ? 0 : p28b.length;
		b.writeBits(p28len, 16);

		b.writeBits(p14, 8);
		b.writeBits(p15, 16);
		b.writeBits(p29, 16);
		b.writeLong(p30);

		byte[] p32b = toUtf8Bytes(p32, -40);
		int p32len = p32b == null ? 0 : p32b.length;
		b.writeBits(p32len, 16);

		byte[] p39b = toUtf8Bytes(p39, -58);
		int p39len = p39b == null ? 0 : p39b.length;
		b.writeBits(p39len, 16);

		// The order of these writes must match the order of the length fields above.
		if(p16len != 0) b.writeBytes(p16b, p16len);
		if(p19len != 0) b.writeBytes(p19b, p19len);
		if(p20len != 0) b.writeBytes(p20b, p20len);
		if(p21len != 0) b.writeBytes(p21b, p21len);
		if(p24len != 0) b.writeBytes(p24b, p24len);
		if(p27len != 0) b.writeBytes(p27b, p27len);
		if(p28len != 0) b.writeBytes(p28b, p28len);
		if(p32len != 0) b.writeBytes(p32b, p32len);
		if(p39len != 0) b.writeBytes(p39b, p39len);

		return b.toByteArray();
	}

	/**
	 * Encodes a bulk action packet.
	 * 
	 * @param requestId
	 *            Request identifier
	 * @param elapsed
	 *            Milliseconds since the session started
	 * @param count
	 *            Number of entries
	 * @param values
	 *            Entry values
	 * @param entrySize
	 *            Stride between entries in the value array
	 * @return byte[] Encoded bulk data
	 * @exception ProtocolException
	 *                Value array missing or too short
	 */
	public synchronized static byte[] encodeBulkData(int requestId, int elapsed, int count, int[] values, int entrySize) throws ProtocolException {
		// With count 0, values may be null or short and nothing is written after the count.
		if(count > 0) {
			if(values == null) throw new ProtocolException(-229);
			if(values.length < count * entrySize) throw new ProtocolException(-229);
		}
		BitWriter b = BitWriter.getInstance();
		b.writeBits(11, 4);
		b.writeBits(0, 3);
		b.writeBits(requestId, 9);
		b.writeLong(elapsed);
		b.writeBits(count, 8);
		if(values != null) {
			// Only indices i and i+1 of each stride are sent. For example, count 3 with entrySize
			// 4 sends indices 0, 1, 4, 5, 8 and 9.
			int cx = count * entrySize;
			// only the first two values of each entry are encoded
			for(int i = 0; i < cx; i += entrySize) {
				b.writeLong(values[i]);
				b.writeLong(values[i + 1]);
			}
		}
		return b.toByteArray();
	}

	/**
	 * Encodes a dual text entry packet.
	 * 
	 * @param p1
	 *            Message id
	 * @param p2
	 *            Message title
	 * @param p3
	 *            Message text
	 * @return byte[] Encoded reply
	 * @exception ProtocolException
	 *                Packet encoding failed
	 */
	public synchronized static byte[] encodeTextMessage(int p1, String p2, String p3) throws ProtocolException {
		BitWriter b = BitWriter.getInstance();
		b.writeBits(13, 4);
		// The sign of p1 is dropped before it is written into 10 bits.
		b.writeBits(Math.abs(p1), 10);
		b.flushPending();
		byte[] p2b = toUtf8Bytes(p2, -30);
		int p2len = p2b == null ? 0 : p2b.length;
		// Both lengths have 8 bits each and precede both texts.
		b.writeBits(p2len, 8);

		byte[] p3b = toUtf8Bytes(p3, -30);
		int p3len = p3b == null ? 0 : p3b.length;
		b.writeBits(p3len, 8);

		if(p2len != 0) b.writeBytes(p2b, p2len);
		if(p3len != 0) b.writeBytes(p3b, p3len);
		return b.toByteArray();
	}

	/**
	 * Encodes a control message.
	 * 
	 * @param commandId
	 *            Command id
	 * @param mode
	 *            Control mode
	 * @param flag
	 *            Control flag
	 * @param value
	 *            Control value
	 * @return byte[] Control message
	 */
	public static synchronized byte[] encodeControl(int commandId, int mode, boolean flag, int value) {
		BitWriter b = BitWriter.getInstance();
		// The layout is 4+1+2+1+16+16 = 40 bits.
		b.writeBits(1, 4);

		b.writeBits(flag ? 1 : 0, 1);
		b.writeBits(mode, 2);
		b.writeBits(0, 1);
		b.writeBits(commandId, 16);
		b.writeBits(value, 16);
		return b.toByteArray();
	}

	/**
	 * Encodes a data request.
	 * 
	 * @param reqType
	 * 			  Type of information query in question
	 * @param reqAction
	 *            Requested action
	 * @return byte[] Data request packet
	 */
	public static synchronized byte[] encodeRequest(int reqType, int reqAction) {
		BitWriter b = BitWriter.getInstance();
		b.writeBits(4, 4);
		b.writeBits(reqType, 3);
		b.writeBits(reqAction, 4);
		return b.toByteArray();
	}

	/**
	 * Encodes a ping packet.
	 * 
	 * @return byte[] ping packet
	 */
	public static synchronized byte[] encodePing() {
		BitWriter b = BitWriter.getInstance();
		b.writeBits(3, 4);
		return b.toByteArray();
	}

	/**
	 * Encodes a version request packet.
	 * 
	 * @param payloadFormat
	 *            Requested payload format
	 * @param versionInfo
	 *            Eight version values
	 * @return byte[] Encoded request
	 */
	public static synchronized byte[] encodeVersionRequest(int payloadFormat, long[] versionInfo) {
		BitWriter b = BitWriter.getInstance();
		b.writeBits(0, 4);
		b.writeBits(payloadFormat, 3);
		b.flushPending();
		// versionInfo needs at least 8 entries, or ArrayIndexOutOfBoundsException is thrown.
		b.writeLong(versionInfo[0]);
		b.writeLong(versionInfo[1]);
		b.writeLong(versionInfo[2]);
		b.writeLong(versionInfo[3]);
		b.writeLong(versionInfo[4]);
		b.writeLong(versionInfo[5]);
		b.writeLong(versionInfo[6]);
		b.writeLong(versionInfo[7]);
		return b.toByteArray();
	}

	/**
	 * Encodes a 16-bit value array without the reference flag.
	 * 
	 * @param values
	 *            Array of short values
	 * @return byte[] Encoded vector
	 */
	public static synchronized byte[] encodeShorts(int headerId, int count, short[] values) throws ProtocolException {
		return encodeShortArray2(headerId, count, values, false);
	}

	/**
	 * Encodes a 16-bit value array.
	 * 
	 * @param header
	 *            Packet header
	 * @param count
	 *            Number of values to encode
	 * @param values
	 *            Array of short values
	 * @param useRef
	 *            Indicator for referencing
	 * @return byte[] Encoded vector
	 */
	public static synchronized byte[] encodeShortArray2(int header, int count, short[] values, boolean useRef) throws ProtocolException {
		// count must be 1 to values.length. It is sent in 8 bits, one 16-bit word per value.
		if(count <= 0 || count > values.length) throw new ProtocolException(-36);
		BitWriter b = BitWriter.getInstance();
		b.writeBits(5, 4);
		b.writeBits(header, 3);
		b.writeBits(useRef ? 1 : 0, 1);
		b.writeBits(count, 8);
		for(int i = 0; i < count; i++) b.writeBits(values[i], 16);
		return b.toByteArray();
	}

	/**
	 * Encodes a list of strings.
	 * 
	 * @param p1
	 *            Value category id
	 * @param p2
	 *            Reference flag
	 * @param p3
	 *            Attached references
	 * @param valList
	 *            String values
	 * @return byte[] Encoded request
	 */
	public static synchronized byte[] encodeStringList(int p1, boolean p2, byte[] p3, String[] valList) throws ProtocolException {
		BitWriter b = BitWriter.getInstance();
		b.writeBits(9, 4);
		int vLen = valList == null ? 0 : valList.length;
		b.writeBits(p2 ? 1 : 0, 1);
		// Only 3 bits hold the string count.
		b.writeBits(vLen, 3);
		b.writeBits(p1, 16);
		// Each reference is sent as 4 bits, and their number is not written, so the receiver must
		// know it.
		if(p3 != null) for(int i = 0; i < p3.length; i++) b.writeBits(p3[i], 4);
		b.flushPending();

		byte[][] sbuf = new byte[vLen][];
		for(int i = 0; i < vLen; i++) {
			String s = valList[i];
			// A null element fails with -35; an empty string is sent with length 0.
			if(s == null) throw new ProtocolException(-35);
			sbuf[i] = toUtf8Bytes(s, -30);
		}
		for(int i = 0; i < vLen; i++) {
			byte[] buf = sbuf[i];
			int bufLen = buf == null ? 0 : buf.length;
			// All 16-bit lengths come first, then all string bytes in the same order.
			b.writeBits(bufLen, 16);
		}
		for(int i = 0; i < vLen; i++) {
			byte[] buf = sbuf[i];
			int bufLen = buf == null ? 0 : buf.length;
			if(bufLen != 0) b.writeBytes(buf, bufLen);
		}
		return b.toByteArray();
	}

	/**
	 * Encodes a simple command packet.
	 * 
	 * @param commandId
	 *            Command id
	 * @return byte[] Encoded request
	 */
	public static synchronized byte[] encodeCommand(int commandId) {
		BitWriter b = BitWriter.getInstance();
		b.writeBits(12, 4);
		b.writeBits(commandId, 4);
		return b.toByteArray();
	}

	/**
	 * Encodes (key, value) pairs: the stats table.
	 * 
	 * @param pairs
	 *            Keys (8 bits) and values (24 bits)
	 * @return byte[] Encoded packet
	 */
	public static synchronized byte[] encodePairs(int[][] pairs) {
		BitWriter b = BitWriter.getInstance();
		b.writeBits(8, 4);
		b.writeBits(0, 4);
		// Each pair takes 32 bits: an 8-bit key and a 24-bit value.
		b.writeBits(pairs.length, 8);
		for(int i = 0; i < pairs.length; i++) {
			b.writeBits(pairs[i][0], 8);
			b.writeBits(pairs[i][1], 24);
		}
		return b.toByteArray();
	}

	/**
	 * Encodes a position.
	 * 
	 * @param lat
	 *            Latitude
	 * @param lng
	 *            Longitude
	 * @return byte[] Encoded packet
	 */
	public static synchronized byte[] encodeCoordinates(double lat, double lng) {
		BitWriter b = BitWriter.getInstance();
		b.writeBits(12, 4);
		b.writeBits(0, 3);
		b.flushPending();
		// The raw IEEE 754 bits are sent; doubleToLongBits collapses every NaN to one canonical
		// value.
		b.writeLong(Double.doubleToLongBits(lat));
		b.writeLong(Double.doubleToLongBits(lng));
		return b.toByteArray();
	}

	/**
	 * Encodes a type query.
	 * 
	 * @param p1
	 *            Query type
	 * @return byte[] Encoded query
	 */
	public static synchronized byte[] encodeTypeQuery(int p1) {
		BitWriter b = BitWriter.getInstance();
		b.writeBits(14, 4);
		b.writeBits(p1, 3);
		return b.toByteArray();
	}

	/**
	 * Encodes a string pair query.
	 * 
	 * @param type
	 *            Type of data sent
	 * @param queryType
	 *            Search type
	 * @param url
	 *            Destination address
	 * @param text
	 *            Additional notes
	 * @return byte[] Encoded request
	 * @exception ProtocolException
	 *                Validation failed
	 */
	public static synchronized byte[] encodeStringPair(int type, int queryType, String url, String text) throws ProtocolException {
		// A url is required only for query type 0. For other types both lengths are sent as 0, and
		// url and text are ignored.
		if(queryType == 0 && (url == null || url.trim().length() == 0)) throw new ProtocolException(-41);
		BitWriter b = BitWriter.getInstance();
		b.writeBits(15, 4);
		b.writeBits(queryType, 4);
		b.writeBits(type, 16);
		byte[] urlBuf = null;
		int urlLen = 0;
		try {
			if(queryType == 0) {
				urlBuf = url.getBytes("UTF-8");
				urlLen = urlBuf.length;
			}
		} catch (UnsupportedEncodingException uee) {
			throw new ProtocolException(-30);
		}
		// The url and text lengths have 8 bits each.
		b.writeBits(urlLen, 8);
		byte[] textBuf = null;
		int textLen = 0;
		try {
			if(queryType == 0) {
				if(text != null) {
					textBuf = text.getBytes("UTF-8");
					textLen = textBuf.length;
				}
			}
		} catch (UnsupportedEncodingException uee) {
			throw new ProtocolException(-30);
		}
		b.writeBits(textLen, 8);
		if(urlBuf != null) b.writeBytes(urlBuf, urlBuf.length);
		if(textBuf != null) b.writeBytes(textBuf, textBuf.length);
		return b.toByteArray();
	}

	/**
	 * Converts a string to UTF-8 bytes.
	 * 
	 * @param s
	 *            String to convert, may be null
	 * @param errorCode
	 *            Error code used when the encoding is unsupported
	 * @return UTF-8 bytes or null for a null string
	 */
	private static byte[] toUtf8Bytes(String s, int errorCode) throws ProtocolException {
		byte[] bytes = null;
		try {
			// A null string yields null, which callers send as length 0.
			if(s != null) bytes = s.getBytes("UTF-8");
			return bytes;
		} catch (UnsupportedEncodingException uee) {
			throw new ProtocolException(errorCode);
		}
	}

	/**
	 * Sends the data to the URL address.
	 */
	public void execute() {
		try {
			// Any Exception or OutOfMemoryError ends the task without reporting it to the owner.
			owner.setHeader(url, name);
		} catch (OutOfMemoryError oome) {
			return;
		} catch (Exception ioe) {
			return;
		}
	}
}
