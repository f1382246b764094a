/*
 * Declares the operations a client-side store must provide: entry lookup, counts, names, flags,
 * saving, timing, flushing, adding PacketGroup entries and closing.
 */
package net.belralia.client;

public interface ClientCache {

	void setClient(GameClient client);

	ClientInfo getEntry(int id, int type);

	int getCount(int id);

	String getName();

	String getVersion();

	void reload();

	void setEntryName(int id, String name);

	void setFlag(String name, boolean value);

	String getLabel(int id);

	void save();

	boolean handleMessage(int id, ChatMessage chatMessage);

	void setTime(long time);

	void flushCache();

	void addEntry(PacketGroup packetGroup);

	void closeCache();
}
