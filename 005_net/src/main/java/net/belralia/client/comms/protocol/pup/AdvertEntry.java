package net.belralia.client.comms.protocol.pup;

/**
 * One entry of an AdvertPlaylistPacket: the scene shown and where.
 */
public final class AdvertEntry
{
	public int sceneId;
	public int x;
	public int y;
}
