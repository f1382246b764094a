/*
 * Audio sink that the client names by class; it holds a player reference and a playing flag, which
 * reset drops and clears, and receives player events as a listener.
 */
package net.belralia.platform.javame;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import net.belralia.client.AudioSink;

public class AudioEngine implements PlayerListener, AudioSink {

	private Player player;
	private boolean playing;

	public final void reset() {
		player = null;
		playing = false;
	}

	public void playerUpdate (Player player, String str, Object obj) {
		
		try {
			// The end of playback is recognised but needs no handling.
			str.equals("endOfMedia");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
