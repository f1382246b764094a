package net.belralia.client.comms.protocol.pup;

/**
 * One entry of an AdvertPlaylistPacket, as PacketQueue schedules it.
 */
public final class AdvertEntry
{
	public int sceneId;
	public int x;
	public int y;
}
