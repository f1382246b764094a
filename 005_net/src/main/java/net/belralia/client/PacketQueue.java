package net.belralia.client;

import net.belralia.client.comms.protocol.pup.AdvertEntry;
import net.belralia.client.comms.protocol.pup.AdvertPlaylistPacket;

/**
 * Holds the advert playlist the server last sent, for ConnectionManager.
 */
final class PacketQueue {

	private AdvertPlaylistPacket playlist;

	public synchronized void clear() {
		this.playlist = null;
	}

	public synchronized void addPlaylist(AdvertPlaylistPacket playlist) {
		this.playlist = playlist;
	}

	/**
	 * The entry for a scene, while the playlist runs: timeout seconds from
	 * the session's start, loopCount times over.
	 */
	public synchronized AdvertEntry nextEntry(int sceneId, long startTime) {
		if (this.playlist == null) {
			return null;
		}
		long runs = this.playlist.loopCount > 0 ? this.playlist.loopCount : 1;
		if (this.playlist.timeout > 0
				&& System.currentTimeMillis() - startTime > this.playlist.timeout * 1000L * runs) {
			return null;
		}
		for (int i = 0; i < this.playlist.entryCount; i++) {
			if (this.playlist.entries[i].sceneId == sceneId) {
				return this.playlist.entries[i];
			}
		}
		return null;
	}
}
