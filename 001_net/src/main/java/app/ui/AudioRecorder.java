/*
 * Records microphone audio into an in-memory buffer, lets the user play it back from that buffer,
 * and uploads it as a file through a StreamTask queued on the session's listener. startCapture
 * opens a capture player whose events arrive in playerUpdate and move the screen through its state
 * codes, while handleState turns a chosen state into an action. The calls have an order:
 * startCapture must run before startRecording so recordControl is set, and release must run before
 * playback or sending so contentType is known. cleanup and finishPlayback share the teardown of
 * the capture player, the tick timer and the record control.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

import app.io.StreamTask;
import app.task.Listener;
import net.belralia.client.AppCore;
import net.belralia.client.ClientConfig;
import net.belralia.client.CommandSet;
import net.belralia.client.NativeScreenSegment;
import net.belralia.platform.javame.ImageLoader;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

// Captures audio from the device microphone, plays it back and hands the
// recording off for sending.
public final class AudioRecorder extends PlayerCanvas2 implements
		CommandListener {
	/**
	 * Capture player, kept apart from the inherited playback player; playerUpdate tells their
	 * events apart by comparing against this.player.
	 */
	private Player player2;
	private RecordControl recordControl;
	/**
	 * Holds the recorded bytes; reset and reused for each new recording, and dropped only by
	 * finishRecording.
	 */
	private ByteArrayOutputStream recordBuffer; // audio data
	/**
	 * Set only by release() after the commit; playback and the upload filename both read it.
	 */
	private String contentType;
	private int recordId;
	private NativeScreenSegment source; // requested source field
	private Image idleIcon;
	private Image activeIcon;
	/**
	 * Recording length in milliseconds, handed to the tick task as its duration.
	 */
	private long durationMs;
	private CommandSet commandSet;
	/**
	 * Timer and task that repaint once a second while recording; the task is also published
	 * through the inherited tickTask field.
	 */
	private Timer timer2;
	private RepaintTimerTask task2;

	// Create a recorder for the given source field.
	public AudioRecorder(int recordId, long sessionId, binu device, MidletPlatform platform, Listener jobs, ClientConfig settings,
			NativeScreenSegment source) {
		super(source.name, device, jobs, platform, settings.getDisplayMode());
		try {
			this.recordId = recordId;
			this.source = source;
			// The source resolution becomes milliseconds, e.g. a resolution of 30 gives 30000.
			this.durationMs = source.resolution * 1000;

			Image icon = null;
			int size = 0;
			if (looping) {
				icon = ImageLoader.loadNamedImage("aud_ms.png");
				size = 48;
			} else {
				icon = ImageLoader.loadNamedImage("aud_m.png");
				size = 64;
			}

			// split the icon strip into the two state icons
			activeIcon = Image.createImage(icon, 0, 0, size, size, 0);
			// The icon strip holds the active icon in its first square and the idle icon in the
			// second; logo starts out as the active one.
			idleIcon = Image.createImage(icon, size * 1, 0, size, size, 0);
			logo = this.activeIcon;

			commandSet = new CommandSet(sessionId, recordId, source, device, platform, this, this);
			// Menu commands from the command set are routed to commandAction.
			setCommandListener(this);
		} catch (OutOfMemoryError noMem) {
			reportError(noMem);
		} catch (SecurityException secError) {
			reportError(secError);
		} catch (Exception other) {
			reportError(other);
		}
	}

	// Handle button presses and menu commands
	public final void commandAction(Command cmd, Displayable d) {
		try {
			// Each menu command maps to a state code: return to 6, send to 5, options to 7.
			if (cmd == commandSet.getReturnCommand()) {
				handleState(6);
			} else if (cmd == commandSet.getSendCommand()) {
				handleState(5);
			} else if (cmd == commandSet.getOptionsCommand()) {
				handleState(7);
			}
		} catch (OutOfMemoryError noMem) {
			reportError(noMem);
		} catch (SecurityException secError) {
			reportError(secError);
		} catch (Exception other) {
			reportError(other);
		}
	}

	public final void playerUpdate(Player player, String event, Object data) {
		if (player.equals(this.player)) {
			// events of the playback player
			super.playerUpdate(player, event, data);
		} else {
			// report record capture progress/errors to user
			if (event.equals("deviceUnavailable")) {
				// Device loss, player errors and record errors all go to state 2, where only exit
				// options remain.
				setState(2);
			} else if (event.equals("error")) {
				setState(2);
			} else if (event.equals("started")) {
				commands.setMode(14);
				theme.apply(commands);
			} else if (event.equals("recordStarted")) {
				// display initial time as the duration
				durationText = String.valueOf(source.resolution);

				// dynamically update the time as it elapses
				long duration = durationMs;
				// The first tick runs at once and then every 1000 ms; finishPlayback cancels this
				// timer.
				timer2 = new Timer();
				tickTask = task2 = new RepaintTimerTask(this, duration, 1000);
				timer2.schedule(task2, 0, 1000);
				setState(3);
			} else if (event.equals("recordStopped")) {
				// Stopping the recording tears down the capture player and timer, but recordBuffer
				// is kept for playback and sending.
				finishPlayback();
				setState(4);
			} else if (event.equals("recordError")) {
				setState(2);
			}
		}
	}

	// Carry out the action for the given state
	protected final void handleState(int newState) {
		switch (newState) {
		case 7:
			commandSet.showOptions();
			break;
		case 6:
			// return to this canvas
			System.gc();
			platform.getDisplay().setCurrent(this);
			break;
		case 5:
			// hand the recording off for sending
			platform.getDisplay().setCurrent(this);

			// cleanup stops capture before the upload; recordBuffer is not cleared by it, so the
			// bytes are still there to send.
			cleanup();
			setState(8);

			// The extension comes from the recorded content type, e.g. "audio/amr" gives
			// "audio.amr" and any unmatched type gives "audio.dat".
			String suffix = AudioFormats.extensionFor(contentType);
			String filename = "audio." + suffix;
			commandSet.setFileName(filename);
			AppCore core = device.getSession();
			Listener jobs = core
					.getListener();

			core.prepare();
			StreamTask task =new StreamTask(
					commandSet.getUploadTarget(), recordBuffer, -1, filename, commandSet
							.getUploadKey(), commandSet.getUploadValue(), jobs, commandSet);
			commandSet.setTask(task);
			jobs.enqueue(task);
			break;
		case 4:
			// show the size of the recording
			try {
				String info;
				long len = recordBuffer.size();
				// The size is shown in bytes when small enough, otherwise in kilobytes by a shift
				// of 10, e.g. 51200 bytes shows as 50.
				if (MediaDownloader.isSmallEnough(len)) {
					String mask = device.getString(405);
					info = MidletPlatform.formatMessage(mask, new Long[] { new Long(len) });
				} else {
					String mask = device.getString(406);
					info = MidletPlatform.formatMessage(mask, new Integer[] { new Integer(
							(int) len >> 10) });
				}
				commandSet.showDetails(source.name, info);
			} catch (OutOfMemoryError noMem) {
				reportError(noMem);
			} catch (SecurityException secError) {
				reportError(secError);
			} catch (Exception other) {
				reportError(other);
			}
			break;
		case 3:
			// In state 3 this ends the recording through release; in state 7 it stops playback
			// instead.
			if (stateCode == 3) {
				release();
			} else if (stateCode == 7) { // stop playback
				stopPlayer();
			}
			break;
		case 2:
			// show only exit options
			commands.setMode(13);
			theme.apply(commands);
			break;
		default:
			super.handleState(newState);
		}
	}

	// Open a player for the microphone so we can read from it.
	public synchronized final void startCapture() {
		try {
			String locator = "capture://audio";

			// use amr if available
			if (AudioFormats.supportsAmr()) {
				locator += "?encoding=amr";
			}

			player2 = Manager.createPlayer(locator);
			player2.addPlayerListener(this);
			player2.realize();

			// The record control has to be fetched here because startRecording uses it.
			recordControl = (RecordControl) ((Controllable) player2)
					.getControl("RecordControl");
			player2.start();
		} catch (OutOfMemoryError noMem) {
			reportError(noMem);
		} catch (SecurityException secError) {
			reportError(secError);
		} catch (Exception other) {
			reportError(other);
		}
	}

	// Start storing audio data from the microphone.
	public synchronized final void startRecording() {
		try {
			if (recordBuffer != null) {
				// Reusing the buffer discards the previous recording before the new one is written
				// into it.
				recordBuffer.reset();
				System.gc();
			} else {
				recordBuffer = new ByteArrayOutputStream();
			}
			recordControl.setRecordStream(recordBuffer);
			recordControl.startRecord();
		} catch (OutOfMemoryError noMem) {
			reportError(noMem);
		} catch (SecurityException secError) {
			reportError(secError);
		} catch (Exception other) {
			reportError(other);
		}
	}

	// Finish the recording and remember its content type.
	public synchronized final void release() {
		try {
			recordControl.commit();
			// The content type is read only after commit, once the recording is final.
			contentType = recordControl.getContentType();
		} catch (OutOfMemoryError noMem) {
			reportError(noMem);
		} catch (SecurityException secError) {
			reportError(secError);
		} catch (Exception other) {
			reportError(other);
		}
	}

	// Plays back the last recording
	public synchronized final void startPlayback() {
		try {
			// Playback reads a copy of the recorded bytes, so the buffer itself stays untouched.
			ByteArrayInputStream stream = new ByteArrayInputStream(recordBuffer
					.toByteArray());
			player = Manager.createPlayer(stream, contentType);
			player.addPlayerListener(this);
			player.start();
		} catch (Exception e) {
			showError(e);
			return;
		}
	}

	// Swap logo to indicate current state
	public final void setState(int newState) {
		// Only state 7 shows the active icon; every other state, recording included, shows the
		// idle one.
		if (newState == 7) {
			logo = activeIcon;
		} else {
			logo = idleIcon;
		}

		super.setState(newState);
	}

	// Handle the left button.
	protected final void onLeftKey() {
		int cmd = selectByCommand(0).commandId;
		handleState(cmd);
	}

	// Handle the right soft button.
	protected final void onRightKey() {
		// The right key acts on the send button, items[4].
		int cmd = selectByCommand(4).commandId;
		handleState(cmd);
	}

	// Get secondary label for given state
	protected final void measure() {
		switch (stateCode) {
		case 1:
			hintText = device.getString(401);
			break;
		// recording
		case 3:
			hintText = device.getString(402);
			break;
		case 7:
		case 4:
			// In playback and after recording, the hint shows the recorded content type.
			hintText = contentType;
			break;
		case 8:
			hintText = device.getString(407);
			break;
		default:
			hintText = null;
		}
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
		Image stopId = Image.createImage(src, size * 3, 0, size, size, 0);
		Image sendId = Image.createImage(src, size * 4, 0, size, size, 0);

		items = new ImageSprite[5];
		items[0] = new ImageSprite(255, true, true, 0, aId);
		items[1] = new ImageSprite(255, true, false, 1, rId);
		items[2] = new ImageSprite(255, true, false, 3, sId);
		items[3] = new ImageSprite(255, true, false, 2, stopId);
		items[4] = new ImageSprite(255, true, false, 4, sendId);
	}

	// Position the buttons in the footer, each centered vertically
	protected final void updateLayout() {
		int leftCol = 0;
		// In state 4, items[1] sits left of the midline, items[3] starts at it and items[4] sits
		// flush right, e.g. width 240 with 48-pixel buttons gives x positions 72, 120 and 192.
		int midCol = canvasWidth >> 1;
		int rightCol = canvasWidth;

		int top = canvasHeight - footerHeight;
		int center = items[0].bounds.height;
		int middle = (footerHeight - center) >> 1;

		items[0].setPosition(leftCol, top + middle);
		switch (stateCode) {
		case 4:
			// three buttons
			center = items[1].bounds.width;
			middle = (footerHeight - items[1].bounds.height) >> 1;
			items[1].setPosition(midCol - center, top + middle);

			middle = (footerHeight - items[3].bounds.height) >> 1;
			items[3].setPosition(midCol, top + middle);

			center = items[4].bounds.width;
			middle = (footerHeight - items[4].bounds.height) >> 1;
			items[4].setPosition(rightCol - center, top + middle);
			break;
		case 0:
			// start
			center = items[3].bounds.width;
			middle = (footerHeight - items[3].bounds.height) >> 1;
			// Single buttons are centered, e.g. (240 - 48) >> 1 = 96.
			items[3].setPosition((canvasWidth - center) >> 1, top + middle);
			break;
		case 3:
		case 7:
			// stop
			center = items[2].bounds.width;
			middle = (footerHeight - items[2].bounds.height) >> 1;
			items[2].setPosition((canvasWidth - center) >> 1, top + middle);
			break;
		}
	}

	// Mark the buttons visible and highlighted for the current state.
	protected final void resetCursor() {
		clearSelection();

		ImageSprite current;
		items[0].visible = true;
		// items[0] is always visible; states 2, 8 and 1 highlight it, 3 and 7 show stop, 0 shows
		// record, and 4 shows the three review buttons.
		switch (stateCode) {
		case 2:
		case 8:
			items[0].bordered = true;
			break;
		case 1:
			items[0].bordered = true;
			break;
		case 3:
		case 7:
			current = items[2];
			current.bordered = true;
			current.visible = true;
			break;
		case 0:
			current = items[3];
			current.bordered = true;
			current.visible = true;
			break;
		case 4:
			current = items[1];
			current.visible = true;
			current.bordered = true;

			current = items[3];
			current.visible = true;

			current = items[4];
			current.visible = true;
			break;
		}
	}

	// Leave the screen without a result.
	protected final void initContent() {
		// Mode 6 with no action or mime type leaves the screen without a result.
		finishRecording(6, null, null);
	}

	// Discard the recording, release resources and pass the result on.
	public final void finishRecording(int mode, String action, String mime) {
		// throw away binary data
		if (recordBuffer != null) {
			// Dropping the buffer before cleanup lets its memory be reclaimed; device.handleAction
			// then receives the result under this recordId.
			recordBuffer = null;
		}
		cleanup();
		device.handleAction(recordId, mode, action, mime);
	}

	// Release the player and recording resources
	protected final void cleanup() {
		super.cleanup();
		finishPlayback();
		System.gc(); // free buffer if possible
	}

	private synchronized void finishPlayback() {
		try {
			if (timer2 != null) {
				timer2.cancel();
				timer2 = null;
				task2 = null;
			}
			// tickTask is cleared even when no timer was running.
			tickTask = null;

			if (player2 != null) {
				// The listener is removed before close, so closing the capture player sends no
				// more events to playerUpdate.
				player2.removePlayerListener(this);
				player2.close();
				player2 = null;
			}

			// Once this is cleared, another recording needs a new startCapture first.
			recordControl = null;
			System.gc();
		} catch (OutOfMemoryError noMem) {
			reportError(noMem);
		} catch (SecurityException secError) {
			reportError(secError);
		} catch (Exception other) {
			reportError(other);
		}
	}
}
