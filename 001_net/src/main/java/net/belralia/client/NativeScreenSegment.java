/*
 * Decodes one screen-segment record from a raw packet by reading a bit-packed header and then a
 * series of length-prefixed strings. The header holds 8 skipped bits, a 4-bit type, a 12-bit item
 * id and four 8-bit string lengths. Type 0 then has 3 flag bits and 5 padding bits. The other
 * types have two extra string lengths, 16 skipped bits and a type-specific byte. makeRaw peeks at
 * the same header layout to measure a record, then cuts that record from a shared buffer into its
 * own raw packet.
 */
package net.belralia.client;

import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupLog;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

public final class NativeScreenSegment extends PageItem {

	public int segmentType;
	public String name;
	public String description;
	public String path;
	public String url;
	public String extraA;
	public String extraB;
	public int subtype;
	public int resolution;

	/**
	 * The pooled ByteBuf is released whether or not decoding succeeds. If a ClientException
	 * occurs, it is logged and fields not yet read keep their defaults.
	 */
	public NativeScreenSegment(PUPRawPacket raw) {
		super(3);
		ByteBuf buf = null;
		try {
			byte[] data = raw.getData();
			rawData = data;
			(buf = CacheRegistry.obtainByteBuf()).setData(data);
			buf.readBits(8);
			segmentType = buf.readBits(4);
			itemId = buf.readBits(12);
			int nameSize = buf.readBits(8);
			int descSize = buf.readBits(8);
			int pathSize = buf.readBits(8);
			int urlSize = buf.readBits(8);
			int extraASize = 0;
			int extraBSize = 0;
			// Header lengths in bytes: type 0 is 1+2+4+1 = 8, types 1 and 3 are 8+2+2+0... more
			// exactly 8+2+2+1 = 12, and type 2 is 11 because it has no trailing byte. These are
			// the headerSize values that makeRaw uses.
			if (segmentType == 0) {
				int flags = buf.readBits(3);
				buf.readBits(5);
				setFlags(flags);
			} else {
				extraASize = buf.readBits(8);
				extraBSize = buf.readBits(8);
				buf.readBits(16);
				if (segmentType == 1) {
					subtype = buf.readBits(4);
					buf.readBits(4);
				} else if (segmentType == 3) {
					resolution = buf.readBits(8);
				}
				setFlags(0);
			}

			// Strings follow the header in a fixed order: name, description, path, url, then the
			// two extras for non-zero types. A zero length leaves that field null.
			if (nameSize > 0) {
				byte[] bytes = new byte[nameSize];
				buf.readBytes(bytes, nameSize);
				name = ItemFactory.decodeString(bytes);
			}
			if (descSize > 0) {
				byte[] bytes = new byte[descSize];
				buf.readBytes(bytes, descSize);
				description = ItemFactory.decodeString(bytes);
			}
			if (pathSize > 0) {
				byte[] bytes = new byte[pathSize];
				buf.readBytes(bytes, pathSize);
				path = ItemFactory.decodeString(bytes);
			}
			if (urlSize > 0) {
				byte[] bytes = new byte[urlSize];
				buf.readBytes(bytes, urlSize);
				url = ItemFactory.decodeString(bytes);
			}
			if (segmentType != 0) {
				if (extraASize > 0) {
					byte[] bytes = new byte[extraASize];
					buf.readBytes(bytes, extraASize);
					extraA = ItemFactory.decodeString(bytes);
				}
				if (extraBSize > 0) {
					byte[] bytes = new byte[extraBSize];
					buf.readBytes(bytes, extraBSize);
					extraB = ItemFactory.decodeString(bytes);
				}
			}
		} catch (ClientException ce) {
			PupLog.report(ce, "NativeScreenSegment.extractFromRaw");
			return;
		} finally {
			CacheRegistry.releaseByteBuf(buf);
		}
	}

	public NativeScreenSegment() {
		super(3);
	}

	public static PUPRawPacket makeRaw(int segmentId, int itemCount, ByteBuf src, int newWidth) {
		PUPRawPacket ret = null;
		try {
			if (newWidth > 7) {
				// peekBits takes a width and a bit offset and matches the field positions that the
				// constructor reads sequentially, without consuming src.
				int type = src.peekBits(4, 8);
				int nameSize = src.peekBits(8, 24);
				int descSize = src.peekBits(8, 32);
				int pathSize = src.peekBits(8, 40);
				int urlSize = src.peekBits(8, 48);
				int headerSize = 0;
				boolean hasExtra = false;
				switch (type) {
				case 0:
					headerSize = 8;
					hasExtra = false;
					break;
				case 1:
					headerSize = 12;
					hasExtra = true;
					break;
				case 2:
					headerSize = 11;
					hasExtra = true;
					break;
				case 3:
					headerSize = 12;
					hasExtra = true;
					break;
				default:
					break;
				}

				// Example: type 1 with string lengths 5, 0, 10 and 20 and extras 3 and 0 needs
				// 12+35+3 = 50 bytes. If newWidth is under 50, the method returns null and src is
				// left unread.
				int totalNeeded = headerSize + (nameSize + descSize + pathSize + urlSize);
				if (hasExtra) {
					totalNeeded += src.peekBits(8, 56) + src.peekBits(8, 64);
				}

				if (newWidth >= totalNeeded) {
					// The 12-bit field at bit 12, which is the item id, is passed as the first
					// argument to init.
					int width = src.peekBits(12, 12);
					byte[] data = new byte[totalNeeded];
					src.readBytes(data, totalNeeded);
					PUPRawPacket raw = new PUPRawPacket();
					raw.init(width, segmentId, itemCount, data);
					ret = raw;
				}
			}
		} catch (ClientException ce) {
			PupLog.report(ce, "NativeScreenSegment.makeRaw");
		}

		return ret;
	}
}
