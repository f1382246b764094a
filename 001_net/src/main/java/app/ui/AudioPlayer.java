package app.ui;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.task.Listener;
import net.belralia.client.ClientConfig;
import net.belralia.platform.javame.ImageLoader;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

// Downloads and plays back an audio clip. Shows a logo and commands
// which change depending on state.
public final class AudioPlayer extends PlayerCanvas2 {
	// this object downloads the attachment
	private MediaDownloader downloader;
	
	// Create new audio player that will fetch from the given source.
	public AudioPlayer(binu device, Listener jobQueue, ClientConfig props, MidletPlatform titler, String source) {
		// Failures are reported rather than thrown, so downloader or logo can stay unset when this
		// constructor returns.
		super("Audio Playback", device, jobQueue, titler, props.getDisplayMode());
		
		try {
			downloader = new MediaDownloader(source);
			
			// logo
			Image icon = null;
			int size = 0;
			if (looping) {
				icon = ImageLoader.loadNamedImage("aud_ms.png");
				size = 48;
			} else {
				icon = ImageLoader.loadNamedImage("aud_m.png");
				size = 64;
			}
			
			// Crops the first square tile from the icon strip: 48 px when looping, otherwise 64
			// px.
			logo = Image.createImage(icon, 0, 0, size, size, 0);
		} catch (OutOfMemoryError noMem) {
			reportError(noMem);
		} catch (SecurityException secError) {
			reportError(secError);
		} catch (Exception other) {
			reportError(other);
		}
	}
	
	// Handle the left button.
	protected final void onLeftKey() {
		// The command id of the selected sprite is used directly as the next state.
		int cmd = selectByCommand(0).commandId;
		handleState(cmd);
	}
	
	// The right button does nothing here.
	protected final void onRightKey() {
	}

	// Open the download and start playback
	public synchronized final void startPlayback() {
		try {
			if (player == null) {
				// get a Player that can be started from the download
				String formats = AudioFormats.buildStreamFormats();
				// The download must be opened with the formats the device accepts before its
				// content type, duration and stream can be read.
				downloader.open(formats);
	
				// get information about the amount of audio to play
				String contentType = downloader.getContentType();
				knownDuration = downloader.getDuration();
	
				player = Manager.createPlayer(downloader.getStream(), contentType);
				player.addPlayerListener(this);
				// The player must be realized before its controls can be fetched.
				player.realize();
				
				// set volume level: range 0 (min) to 100 (max)
				VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
				vc.setLevel(50);
	
				// fill player's buffer before trying to play
				player.prefetch();
			}

			// start if prefetched
			if (player.getState() == Player.PREFETCHED) {
				player.start();
			}
		} catch (Exception other) {
			other.printStackTrace();
			// showError closes and drops the download, so the screen cannot resume playback after
			// this.
			showError(other);
			return;
		}
	}

	// Stop the download before reporting the error.
	protected final void showError(Throwable other) {
		// shutdown download
		if (downloader != null) {
			downloader.close2();
			// Nulling the field makes a second showError skip the close.
			downloader = null;
		}
		
		super.showError(other);
	}

	// Playback only, nothing to capture
	public final void startCapture() {
	}

	public final void startRecording() {
	}

	public final void release() {
	}

	// Create the screen buttons from the control bar image.
	protected final void buildLayout() {
		Image src = null;
		int size = 0;
		if (looping) {
			src = ImageLoader.loadNamedImage("aud_ctrlbr_s.png");
			size = 24;
		} else {
			src = ImageLoader.loadNamedImage("aud_ctrlbr.png");
			size = 48;
		}
		
		Image aId = Image.createImage(src, 0, 0, size, size, 0);
		Image rId = Image.createImage(src, size * 1, 0, size, size, 0);
		Image sId = Image.createImage(src, size * 2, 0, size, size, 0);
		
		items = new ImageSprite[3];
		items[0] = new ImageSprite(255, true, true, 0, aId);
		items[1] = new ImageSprite(255, true, false, 1, rId);
		items[2] = new ImageSprite(255, true, false, 3, sId);
	}

	// Position the buttons in the footer, each centered vertically
	protected final void updateLayout() {
		int leftCol = 0;

		int top = canvasHeight - footerHeight;
		int center = items[0].bounds.height;
		int middle = (footerHeight - center) >> 1;

		items[0].setPosition(leftCol, top + middle);

		// items[1] and items[2] are centred at the same place, so resetCursor shows only the one
		// that fits the state.
		center = items[1].bounds.width;
		middle = (footerHeight - items[1].bounds.height) >> 1;
		items[1].setPosition((canvasWidth - center) >> 1, top + middle);

		center = items[2].bounds.width;
		middle = (footerHeight - items[2].bounds.height) >> 1;
		items[2].setPosition((canvasWidth - center) >> 1, top + middle);
	}

	// Get secondary label for given state
	protected final void measure() {
		switch (stateCode) {
		case 1:
			hintText = device.getString(401);
			break;
		case 5:
			hintText = device.getString(403);
			break;
		case 6:
			hintText = device.getString(404);
			break;
		default:
			hintText = null;
		}
	}

	// Mark the buttons visible and highlighted for the current state.
	protected final void resetCursor() {
		clearSelection();
		
		ImageSprite current;
		items[0].visible = true;		
		
		switch (stateCode) {
		case 1:
			items[0].bordered = true;
			break;
		case 2:
			items[0].bordered = true;
			break;
		case 5:
		case 6:
		case 7:
			current = items[2];
			current.bordered = true;
			current.visible = true;
			break;
		case 0:
		case 4:
			current = items[1];
			current.visible = true;
			current.bordered = true;
		}
	}
	
	// Release resources and return to the main canvas
	protected final void initContent() {
		// Resources are released before switching screens.
		cleanup();
		device.showMainCanvas();
	}
}
