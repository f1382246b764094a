package net.belralia.client.comms;

import messages.HeaderMessage;
import messages.Message;
import messages.SizeMessage;
import messages.StatusMessage;
import messages.TextPairMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import net.belralia.shared.ByteBuf;

/**
 * Media stream connection.
 */
public class MediaConnection {

	/**
	 * Connection URL.
	 */
	private String url;

	/**
	 * Underlying connection.
	 */
	private HttpConnection connection;

	/**
	 * Input stream of the current connection.
	 */
	private InputStream stream;

	/**
	 * Content type of the accessed media source.
	 */
	private String contentType;

	/**
	 * Media duration
	 */
	private long duration;

	public MediaConnection() {
	}

	/**
	 * Component constructor.
	 * @param url
	 *            Stream URL
	 */
	public MediaConnection(String url) {
		this.url = url;
	}

	/**
	 * Decodes a PUP message.
	 * @param s
	 *            Message stream
	 * 
	 * @return Response message
	 */
	public static Message decodeMessage(ByteBuf s) {
		// Fewer than 3 bytes returns null without reading anything, so the caller can retry once
		// more data arrives.
		int cx = s.available();
		if(cx < 3) return null;
		// The command is the third byte, peeked at bit offset 16 without consuming it.
		int cmd = s.peekBits(8, 16);
		Message resp = null;
		switch(cmd) {
		case 11:
			resp = decodeHeader(s);
			break;
		case 13:
			resp = decodeStatus(s);
			break;
		case 15:
			resp = decodeTextPair(s);
			break;
		case 16:
			resp = decodeSize(s);
			break;
		}
		// Only a decoded message consumes input. An incomplete message or unknown command returns
		// null and leaves the buffer where it was.
		if(resp != null) s.alignToByte();
		return resp;
	}

	/**
	 * Decodes a header message.
	 * @param s
	 *            Header stream
	 * 
	 * @return Header message
	 */
	private static HeaderMessage decodeHeader(ByteBuf s) {
		HeaderMessage resp = null;
		int cx = s.available();
		// 7 bytes is the 3-byte prefix plus one 32-bit value.
		if(cx >= 7) {
			resp = new HeaderMessage();
			s.readBits(24);
			resp.value = s.readBits(32);
		}
		return resp;
	}

	/**
	 * Decodes a status message.
	 * @param s
	 *            Status stream
	 * 
	 * @return Status message
	 */
	private static StatusMessage decodeStatus(ByteBuf s) {
		StatusMessage resp = null;
		int cx = s.available();
		// 11 bytes is the 3-byte prefix plus two 32-bit words. Both are read only to consume them,
		// so no stream values reach the message.
		if(cx >= 11) {
			resp = new StatusMessage();
			s.readBits(24);
			s.readBits(32);
			s.readBits(32);
		}
		return resp;
	}

	/**
	 * Decodes a list size.
	 * @param s
	 *            Size stream
	 * 
	 * @return List size message
	 */
	private static SizeMessage decodeSize(ByteBuf s) {
		SizeMessage resp = null;
		int cx = s.available();
		// Same 11-byte layout as a status message; the size is the second 32-bit word.
		if(cx >= 11) {
			resp = new SizeMessage();
			s.readBits(24);
			s.readBits(32);
			resp.size = s.readBits(32);
		}
		return resp;
	}

	/**
	 * Decodes a title-url pair.
	 * @param s
	 *            Pair stream
	 * 
	 * @return Pair message
	 */
	private static TextPairMessage decodeTextPair(ByteBuf s) {
		TextPairMessage resp = null;
		int cx = s.available();
		// 9 bytes covers the 3-byte prefix, one 32-bit word and the two one-byte lengths at bit
		// offsets 56 and 64.
		if(cx >= 9) {
			int l1 = s.peekBits(8, 56);
			int l2 = s.peekBits(8, 64);
			// The lengths are peeked so nothing is consumed until the whole pair is buffered. For
			// example, a title of 5 bytes and a url of 20 bytes need 34 bytes.
			if(cx >= 9 + (l1 + l2)) {
				resp = new TextPairMessage();
				s.readBits(24);
				s.readBits(32);
				l1 = s.readBits(8);
				l2 = s.readBits(8);
				try {
					byte[] sbuf = new byte[l1];
					s.readBytes(sbuf, sbuf.length);
					resp.title = new String(sbuf, 0, l1, "UTF-8");
					sbuf = new byte[l2];
					s.readBytes(sbuf, sbuf.length);
					resp.url = new String(sbuf, 0, l2, "UTF-8");
				} catch (UnsupportedEncodingException uee) {
					throw rethrow(uee);
				}
			}
		}
		return resp;
	}

	/**
	 * Opens the connection to the media stream.
	 * @param audioTypes
	 *            List of supported audio types
	 */
	public void open(String audioTypes) {
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("binu-audio-types", audioTypes);
			int responseCode = connection.getResponseCode();
			if(responseCode != HttpConnection.HTTP_OK) throw new IOException("HTTP response code: " + responseCode);
			// The stream is stored before the duration is parsed, so close2 can still release it
			// if parsing fails.
			stream = connection.openInputStream();
			contentType = connection.getType();
			connection.getLength();
			// A missing or non-numeric duration header makes parseLong throw
			// NumberFormatException, which this catch does not handle.
			duration = Long.parseLong(connection.getHeaderField("binu-audio-duration"));
		} catch (IOException ioe) {
			throw rethrow(ioe);
		}
	}

	/**
	 * Returns the stream.
	 * @return the {@link #stream}
	 */
	public InputStream getStream() {
		return stream;
	}

	/**
	 * Returns the content type.
	 * @return the {@link #contentType}
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Returns the duration.
	 * @return the {@link #duration}
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Shuts all currently-open resources.
	 */
	public void close2() {
		// Each field is nulled in finally, so a second call does nothing. Close errors are
		// ignored.
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException ioe) {
			} finally {
				stream = null;
			}
		}
		if(connection != null) {
			try {
				connection.close();
			} catch (IOException ioe) {
			} finally {
				connection = null;
			}
		}
	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so checked exceptions pass through
		// undeclared. This never returns; the return type only lets callers write "throw
		// rethrow(...)".
		throw (T) thrown;
	}
}
