/*
 * Builds a slot-based entry from an EntryForm. parse decodes each raw packet, turns every
 * text-entry field into an EntryField, and stores it through addPlayer, which fills players in
 * order up to the slot count. Any read-only field marks the whole entry complete. isErrorCode is a
 * standalone range check on integer codes.
 */
package net.belralia.shared;

import net.belralia.client.EntryField;
import net.belralia.client.EntryForm;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.TextEntryFieldPacket;

public class GameEntry {

	public String name;
	public String address;
	public String label;
	public String token;
	public int slots;
	public EntryField[] players;
	public boolean complete;

	private int cursor;

	private GameEntry() {
	}

	public boolean hasToken() {
		if (token != null) {
			return true;
		}
		return false;
	}

	public GameEntry(String name, String label, String address, int slots,
			String token) {
		this.cursor = -1;
		this.name = name;
		this.address = address;
		this.label = label;
		this.slots = slots;
		this.token = token;
		this.players = new EntryField[slots];
		this.complete = false;
	}

	/**
	 * cursor starts at -1, so the first call writes index 0; it advances even when full, so once
	 * all slots are taken every later call returns false without storing.
	 */
	public boolean addPlayer(EntryField player) {
		boolean result = false;
		cursor++;
		if (cursor < slots) {
			this.players[cursor] = player;
			result = true;
		}
		return result;
	}

	public static boolean isErrorCode(int code) {
		// Accepts -200 through -298; for example -250 is true, while -299 and -199 are false.
		if (code <= -200 && code > -299) {
			return true;
		}
		return false;
	}

	public static GameEntry parse(EntryForm o) {
		// Slots equal the packet count, so packets that are not text-entry fields leave trailing
		// null slots.
		GameEntry result = new GameEntry(o.name, o.label, o.address, o.getPackets().length, o.token);
		PUPRawPacket[] raws = o.getPackets();
		for (int ii = 0; ii < raws.length; ii++) {
			try {
				PUPPacket p = raws[ii].decodePayload();
				if ((p != null) && (p instanceof TextEntryFieldPacket)) {
					TextEntryFieldPacket tefp = (TextEntryFieldPacket) p;
					if (tefp.readOnly) {
						result.complete = true;
						if (tefp.masked) {
							result.addPlayer(EntryField.createReadOnlyMasked(tefp.text,
									tefp.maxLength, tefp.label,
									tefp.multiline, tefp.format, tefp.numeric));
						} else {
							result.addPlayer(EntryField.createReadOnly(tefp.text,
									tefp.maxLength, tefp.label,
									tefp.multiline, tefp.format, tefp.numeric));
						}
					} else {
						if (tefp.masked) {
							result.addPlayer(EntryField.createMasked(tefp.text,
									tefp.maxLength, tefp.label,
									tefp.multiline, tefp.format, tefp.numeric));
						} else {
							result.addPlayer(EntryField.create(tefp.text,
									tefp.maxLength, tefp.label,
									tefp.multiline, tefp.format, tefp.numeric));
						}
					}
				}
			} catch (Exception exc) {
				throw exc;
			}
		}

		return result;
	}

}
