/*
 * Holds a media player and an active flag that each tick clears, and listens for player events,
 * where any exception raised while checking the event is caught and printed.
 */
package net.belralia.platform.javame;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import net.belralia.client.Tickable;

public class AudioEngine implements PlayerListener, Tickable
{
	private Player player;
	private boolean active;
	
	public final void tick()
	{
		player = null;
		active = false;
	}
	
	public void playerUpdate(Player player, String event, Object eventData)
	{
		try
		{
			if (event.equals(PlayerListener.END_OF_MEDIA))
			{
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
