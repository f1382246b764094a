/*
 * Builds outgoing binary messages and a dialog model. Each static encode method takes a BitWriter
 * from BitWriter.getInstance(), writes a leading 4-bit value that differs from every other
 * encoder's, follows it with fixed-width fields, and returns the resulting bytes. fromDialog turns
 * a ChatMessage's SettingItemPacket entries into Setting objects, stored in a fixed-size array
 * that addEntry fills.
 */
package net.belralia.client.comms;

import java.io.UnsupportedEncodingException;

import net.belralia.client.ChatMessage;
import net.belralia.client.Setting;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.client.comms.protocol.pup.SettingItemPacket;
import net.belralia.shared.BitWriter;
import net.belralia.shared.ClientException;

public class DialogPacket {

	// Title of this dialog
	public String title;

	/**
	 * Set from the constructor's label arguments; fromDialog always passes "Ok" and "Back".
	 */
	public String okLabel;

	public String backLabel;
	public String subtitle;
	/**
	 * Capacity of entries, fixed at construction; addEntry refuses entries beyond it.
	 */
	public int count;
	public Setting[] entries;
	/**
	 * Becomes true once fromDialog adds any highlighted setting.
	 */
	public boolean hasEntries;
	/**
	 * Slot of the last stored entry, starting at -1 in the five-argument constructor.
	 */
	private int index;

	public DialogPacket() {
	}

	/**
	 * Packs the account fields into a bit stream; the trailing strings
	 * must be ASCII with the given lengths.
	 */
	public static byte[] encodeAccount(int errorSlot, long ts, long acctId, boolean flagC, int levelA, int levelB, short numberOfClassifiers, boolean flagD, boolean flagE,
			int lengthA, int lengthB, int lengthC, String strA, int strALen, long longB, String labA, String labB, String labC, boolean flagAA, boolean flagBB,
			String strE, long longD, long longE) throws ClientException {
		// Fixed header first: two nibbles, three 4-bit lengths, flags and two 9-bit levels, then
		// byte-aligned longs, and finally the optional text bodies in the same order their 8-bit
		// lengths were written.
		BitWriter pb;
		(pb = BitWriter.getInstance()).writeBits(2, 4);
		pb.writeBits(10, 4);
		pb.writeBits(lengthA, 4);
		pb.writeBits(lengthB, 4);
		pb.writeBits(lengthC, 4);
		pb.writeBits(flagC ? 1 : 0, 1);
		pb.writeBits(levelA, 9);
		pb.writeBits(levelB, 9);
		pb.writeBits(flagD ? 1 : 0, 1);
		pb.writeLong(ts);
		pb.writeBits(flagE ? 1 : 0, 1);
		pb.writeBits(numberOfClassifiers, 15);
		pb.writeBits(strALen, 8);
		pb.writeLong(longB);
		// Lengths are taken from the trimmed strings and occupy 8 bits, so each must be 0–255. A
		// null string is sent as length 0 and its body is omitted.
		int alen = strA == null ? 0 : strA.trim().length();
		pb.writeBits(alen, 8);
		// A label whose trimmed text is "null" in any letter case is sent as absent; for example,
		// " NULL " yields length 0.
		if (labA != null && labA.trim().equalsIgnoreCase("null")) {
			labA = null;
		}
		int blen = labA == null ? 0 : labA.trim().length();
		pb.writeBits(blen, 8);
		int clen = labB == null ? 0 : labB.trim().length();
		int dlen = labC == null ? 0 : labC.trim().length();
		pb.writeBits(clen, 8);
		pb.writeBits(dlen, 8);
		pb.writeBits(flagAA ? 1 : 0, 1);
		pb.writeBits(flagBB ? 1 : 0, 1);
		// Pads to a byte boundary so the following longs and text bodies start on whole bytes.
		pb.alignToByte();
		pb.writeLong(longD);
		pb.writeLong(longE);
		pb.writeLong(acctId);
		int flen = strE == null ? 0 : strE.trim().length();
		pb.writeBits(flen, 8);
		// A body is written only for a non-zero length, and each body uses its own error code, so
		// a failure identifies which field was rejected.
		if (alen != 0) {
			DialogPacket.encodeText(strA.trim(), alen, pb, -20);
		}
		if (blen != 0) {
			DialogPacket.encodeText(labA.trim(), blen, pb, -21);
		}
		if (clen != 0) {
			DialogPacket.encodeText(labB.trim(), clen, pb, -22);
		}
		if (dlen != 0) {
			DialogPacket.encodeText(labC.trim(), dlen, pb, -23);
		}
		if (flen != 0) {
			DialogPacket.encodeText(strE.trim(), flen, pb, -29);
		}
		byte[] result;
		return result = pb.toByteArray();
	}

	/**
	 * Throws ClientException(errorCode) when data is null or its US-ASCII byte count differs from
	 * expected, and ClientException(-19) if the charset is unsupported; otherwise appends the raw
	 * bytes.
	 */
	private static void encodeText(String data, int expected, BitWriter buffer, int errorCode) throws ClientException {
		try {
			if (data != null) {
				byte[] b1;
				if ((b1 = data.getBytes("US-ASCII")).length != expected) {
					throw new ClientException(errorCode);
				}
				buffer.writeBytes(b1, b1.length);
			} else {
				throw new ClientException(errorCode);
			}
		} catch (UnsupportedEncodingException e) {
			throw new ClientException(-19);
		}
	}

	/**
	 * After the leading value come one flag bit, three zero bits and flg in 16 bits; for example,
	 * encodeFlag(5, true) sends flag 1 followed by 5.
	 */
	public static byte[] encodeFlag(int flg, boolean b) {
		BitWriter pb;
		(pb = BitWriter.getInstance()).writeBits(1, 4);
		pb.writeBits(b ? 1 : 0, 1);
		pb.writeBits(0, 3);
		pb.writeBits(flg, 16);
		pb.alignToByte();
		byte[] result;
		return result = pb.toByteArray();
	}

	public static byte[] encodePair(int first, int second) {
		BitWriter pb;
		(pb = BitWriter.getInstance()).writeBits(4, 4);
		// first must fit in 3 bits (0–7) and second in 4 bits (0–15).
		pb.writeBits(first, 3);
		pb.writeBits(second, 4);
		pb.alignToByte();
		byte[] result;
		return result = pb.toByteArray();
	}

	public static byte[] encodeEmpty() {
		BitWriter pb;
		(pb = BitWriter.getInstance()).writeBits(3, 4);
		pb.alignToByte();
		byte[] result;
		return result = pb.toByteArray();
	}

	/**
	 * data needs at least eight elements; only data[0] through data[7] are sent, after the 3-bit j
	 * and a byte alignment.
	 */
	public static byte[] encodeLongs(int j, long[] data) {
		BitWriter pb;
		(pb = BitWriter.getInstance()).writeBits(0, 4);
		pb.writeBits(j, 3);
		pb.alignToByte();
		pb.writeLong(data[0]);
		pb.writeLong(data[1]);
		pb.writeLong(data[2]);
		pb.writeLong(data[3]);
		pb.writeLong(data[4]);
		pb.writeLong(data[5]);
		pb.writeLong(data[6]);
		pb.writeLong(data[7]);
		byte[] result;
		return result = pb.toByteArray();
	}

	/**
	 * Four zero bits and an 8-bit row count come before the rows, so at most 255 rows can be sent.
	 * Each row is [key, value], with the key in 8 bits and the value in 24 bits (0–16777215); a
	 * row {20, 5} from PersistentState.loadMatrix becomes 20 followed by 5.
	 */
	public static byte[] encodeTable(int[][] data) {
		BitWriter pb;
		(pb = BitWriter.getInstance()).writeBits(8, 4);
		int len = data.length;
		pb.writeBits(0, 4);
		pb.writeBits(len, 8);
		for (int i = 0; i < len; i++) {
			int[] ref = data[i];
			pb.writeBits(ref[0], 8);
			pb.writeBits(ref[1], 24);
		}
		pb.alignToByte();
		byte[] result;
		return result = pb.toByteArray();
	}

	/**
	 * off is written only as a 3-bit field, and data is read from index 0 to len-1; len is limited
	 * to 9 bits (0–511).
	 */
	public static byte[] encodeShorts(int off, int len, short[] data) {
		BitWriter pb;
		(pb = BitWriter.getInstance()).writeBits(5, 4);
		pb.writeBits(off, 3);
		pb.writeBits(len, 9);
		for (int i = 0; i < len; i++) {
			pb.writeBits(data[i], 16);
		}
		pb.alignToByte();
		byte[] result;
		return result = pb.toByteArray();
	}

	/**
	 * Every length is written before any string body. Lengths are UTF-8 byte counts, not character
	 * counts ("é" counts as 2), and each must fit in 8 bits. The 3-bit count field limits data to
	 * seven strings, and null data sends a count of 0.
	 */
	public static byte[] encodeStrings(int id, boolean flag, String[] data) throws ClientException {
		BitWriter pb;
		(pb = BitWriter.getInstance()).writeBits(9, 4);
		int offset = 0;
		int len = data != null ? data.length : 0;
		pb.writeBits(flag ? 1 : 0, 1);
		pb.writeBits(len, 3);
		pb.writeBits(id, 16);
		while (offset < len) {
			try {
				pb.writeBits(data[offset].getBytes("UTF-8").length, 8);
				offset++;
			} catch (UnsupportedEncodingException e) {
				throw new ClientException(-19);
			}
		}
		offset = 0;
		while (offset < len) {
			try {
				byte[] by;
				int dlen = (by = data[offset].getBytes("UTF-8")).length;
				pb.writeBytes(by, dlen);
				offset++;
			} catch (UnsupportedEncodingException e) {
				throw new ClientException(-19);
			}
		}
		pb.alignToByte();
		byte[] result;
		return result = pb.toByteArray();
	}

	/**
	 * minID takes 7 bits and maxID 17 bits, separated by one zero bit.
	 */
	public static byte[] encodeRange(int minID, int maxID) {
		BitWriter pb;
		(pb = BitWriter.getInstance()).writeBits(7, 4);
		pb.writeBits(minID, 7);
		pb.writeBits(0, 1);
		pb.writeBits(maxID, 17);
		pb.alignToByte();
		byte[] result;
		return result = pb.toByteArray();
	}

	public static byte[] encodeSingle(int id) {
		BitWriter pb;
		(pb = BitWriter.getInstance()).writeBits(11, 4);
		pb.writeBits(0, 3);
		// id must fit in 9 bits (0–511).
		pb.writeBits(id, 9);
		pb.alignToByte();
		byte[] result;
		return result = pb.toByteArray();
	}

	/**
	 * Sends raw double bit patterns, the same representation that PersistentState.setPosition
	 * stores.
	 */
	public static byte[] encodePosition(double x, double y) {
		BitWriter pb;
		(pb = BitWriter.getInstance()).writeBits(12, 4);
		pb.writeBits(0, 3);
		pb.alignToByte();
		pb.writeLong(Double.doubleToLongBits(x));
		pb.writeLong(Double.doubleToLongBits(y));
		byte[] result;
		return result = pb.toByteArray();
	}

	/**
	 * The capacity is the total packet count, so packets that are not SettingItemPackets leave
	 * trailing null slots in entries. Each setting uses one of four factories, chosen by its
	 * highlighted and locked flags.
	 */
	public static DialogPacket fromDialog(ChatMessage dialog) {
		DialogPacket entries = new DialogPacket(dialog.sender, "Ok", "Back", dialog.getPackets().length, dialog.message);
		PUPRawPacket[] packets = dialog.getPackets();
		for (int i = 0; i < packets.length; i++) {
			try {
				PupPacket temp;
				if ((temp = packets[i].getPupPacket()) != null
						&& temp instanceof SettingItemPacket) {
					SettingItemPacket pkt;
					if ((pkt = (SettingItemPacket) temp).highlighted) {
						entries.hasEntries = true;
						if (pkt.locked) {
							entries.addEntry(Setting.createLockedHighlighted(pkt.id, pkt.name, pkt.value, pkt.detail));
						} else {
							entries.addEntry(Setting.createHighlighted(pkt.id, pkt.name, pkt.value, pkt.detail));
						}
					} else if (pkt.locked) {
						entries.addEntry(Setting.createLocked(pkt.id, pkt.name, pkt.value, pkt.detail));
					} else {
						entries.addEntry(Setting.createPlain(pkt.id, pkt.name, pkt.value, pkt.detail));
					}
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return entries;
	}

	/**
	 * index starts at -1 so the first addEntry fills slot 0; entries starts with count null slots.
	 */
	public DialogPacket(String title, String labelA, String labelB, int count, String message) {
		this.index = -1;
		this.title = title;
		this.okLabel = labelA;
		this.backLabel = labelB;
		this.count = count;
		this.subtitle = message;
		this.entries = new Setting[count];
		this.hasEntries = false;
	}

	public boolean hasSubtitle() {
		if (this.subtitle != null) {
			return true;
		}
		return false;
	}

	/**
	 * index advances even when the array is full, so every call past count returns false and
	 * stores nothing.
	 */
	public boolean addEntry(Setting setting) {
		boolean added = false;
		index++;
		if (index < count) {
			entries[index] = setting;
			added = true;
		}
		return added;
	}
}
