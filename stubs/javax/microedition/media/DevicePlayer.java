/*
 * Stand-in for the Players of the phone's media devices (MMAPI), handed out by the stand-in
 * Manager: the microphone (its RecordControl writes what it hears, the sound file, into the
 * record stream at commit), the camera (its VideoControl's snapshot is the image file) and the
 * speaker (it plays the sound for the sound's length, on a javax.sound line where the machine
 * has one; its VolumeControl keeps the level). Events go to the listeners on a thread of the
 * player's own, in the order they happen, as a phone sends them. Only the members the client
 * calls, and those the interfaces need.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

final class DevicePlayer implements Player, RecordControl, VideoControl, VolumeControl, Runnable {

    private final String control;
    private final String type;
    private final byte[] media;
    private final long duration;
    private final Vector listeners = new Vector();
    private final Vector events = new Vector();
    private int state = UNREALIZED;
    /** Media time (microseconds) at the last start or stop, and when (ms) the last start was. */
    private long time;
    private long startedAt;
    private OutputStream recordStream;
    private boolean recording;
    private int level = 100;
    private boolean muted;
    private Clip line;

    DevicePlayer(String control, String type, byte[] media, long duration) {
        this.control = control;
        this.type = type;
        this.media = media;
        this.duration = duration;
        Thread sender = new Thread(this, "player events");
        sender.setDaemon(true);
        sender.start();
    }

    private synchronized void post(String event, Object data) {
        events.addElement(new Object[] {event, data});
        notifyAll();
    }

    /** Sends the events in turn; ends the sound when its length has played. */
    public void run() {
        try {
            for (String event = ""; !event.equals(PlayerListener.CLOSED);) {
                Object[] next;
                Object[] to;
                synchronized (this) {
                    while (events.isEmpty()) {
                        boolean playing = state == STARTED && duration != TIME_UNKNOWN;
                        long left = playing ? (duration - getMediaTime()) / 1000 : 0;
                        if (playing && left <= 0) {
                            time = duration;
                            state = PREFETCHED;
                            sound(false);
                            post(PlayerListener.END_OF_MEDIA, new Long(time));
                        } else {
                            wait(left);
                        }
                    }
                    next = (Object[]) events.elementAt(0);
                    events.removeElementAt(0);
                    to = listeners.toArray();
                }
                // as a phone's media system, the event comes a moment after the call that caused it
                Thread.sleep(50);
                event = (String) next[0];
                for (int i = 0; i < to.length; i++) {
                    ((PlayerListener) to[i]).playerUpdate(this, event, next[1]);
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /** The machine's audio line, where it has one; else the speaker is silent. */
    private void sound(boolean on) {
        try {
            if (on) {
                line = AudioSystem.getClip();
                line.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(media)));
                line.setMicrosecondPosition(time);
                line.start();
            } else if (line != null) {
                line.close();
                line = null;
            }
        } catch (Exception e) {
            line = null;
        }
    }

    public synchronized void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            startedAt = System.currentTimeMillis();
            if (control.equals("VolumeControl")) {
                sound(true);
            }
            post(PlayerListener.STARTED, new Long(time));
        }
    }

    public synchronized void stop() {
        if (state == STARTED) {
            time = getMediaTime();
            state = PREFETCHED;
            sound(false);
            post(PlayerListener.STOPPED, new Long(time));
        }
    }

    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            stop();
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
        }
    }

    public synchronized long setMediaTime(long now) {
        time = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        return time;
    }

    public synchronized long getMediaTime() {
        long now = time + (state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000 : 0);
        return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String name) {
        return control.equals(name) ? this : null;
    }

    // RecordControl: the microphone

    public void setRecordStream(OutputStream stream) {
        recordStream = stream;
    }

    public synchronized void startRecord() {
        if (!recording) {
            recording = true;
            post("recordStarted", new Long(getMediaTime()));
        }
    }

    /** Ends the recording: what the microphone heard, the sound file, goes into the record stream. */
    public synchronized void commit() throws IOException {
        if (recording) {
            recording = false;
            post("recordStopped", new Long(getMediaTime()));
        }
        recordStream.write(media);
        recordStream.flush();
    }

    // VideoControl: the camera

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setVisible(boolean visible) {
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public byte[] getSnapshot(String imageType) {
        return (byte[]) media.clone();
    }

    // VolumeControl: the speaker

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }
}
