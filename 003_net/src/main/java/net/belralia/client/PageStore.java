/*
 * Storage contract CommsController uses to map key codes to slot indexes, test, release or
 * prefetch pending work, mark locations loaded and register cached packets.
 */
package net.belralia.client;

public interface PageStore {
	void bind(ClientController c);

	PageEntry getPage(int idx, int offset);

	int getSlotIndex(int opcode);

	boolean isReady();

	void release();

	void prefetch();

	String getLabel();

	String getPath();

	void compact();

	void storeEntry(int k, String v);

	void setLoaded(String v, boolean b);

	String getKey(int k);

	void clearAll();

	boolean tryLoad(int idx, PageContent page);

	void setTimeout(long ms);

	void flush();

	void addEntry(CachedPacket pa);

	void close();
}
