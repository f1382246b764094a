/*
 * Stand-in for the phone's media devices (MMAPI Manager): its microphone, camera and speaker.
 * MicroEmulator 2.0.4's own Manager has no capture device (createPlayer(String) is null) and
 * plays only on a javax.sound line; this class, in target/classes ahead of the MicroEmulator jar
 * on the class path, is the one the MIDlet gets. The microphone hears the sound file named by
 * the system property capture.audio.file (its type from the name: .wav audio/x-wav, .amr
 * audio/amr), the camera sees the image file named by capture.image.file; without the property
 * the phone has no such device. The speaker plays what javax.sound can read (WAV, AU).
 * Only the members the client calls.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class Manager {

    public static String[] getSupportedContentTypes(String protocol) {
        String sound = System.getProperty("capture.audio.file");
        if ("capture".equals(protocol)) {
            return sound == null ? new String[0] : new String[] {type("audio/", sound)};
        }
        return "http".equals(protocol) ? new String[] {"audio/x-wav", "audio/basic"} : new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://audio")) {
            String file = device("capture.audio.file", locator);
            return new DevicePlayer("RecordControl", type("audio/", file), read(new FileInputStream(file)),
                    Player.TIME_UNKNOWN);
        }
        if (locator.startsWith("capture://image") || locator.startsWith("capture://video")) {
            String file = device("capture.image.file", locator);
            return new DevicePlayer("VideoControl", type("image/", file), read(new FileInputStream(file)),
                    Player.TIME_UNKNOWN);
        }
        throw new MediaException("no device for " + locator);
    }

    /** The speaker: the sound is read from the stream; its length is javax.sound's reading of it. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        byte[] sound = read(stream);
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(sound));
            long duration = (long) (in.getFrameLength() * 1000000L / in.getFormat().getFrameRate());
            return new DevicePlayer("VolumeControl", type, sound, duration);
        } catch (UnsupportedAudioFileException e) {
            throw new MediaException("cannot play " + type);
        }
    }

    private static String device(String property, String locator) throws MediaException {
        String file = System.getProperty(property);
        if (file == null) {
            throw new MediaException("no device for " + locator);
        }
        return file;
    }

    private static String type(String kind, String file) {
        String extension = file.substring(file.lastIndexOf('.') + 1).toLowerCase();
        return kind + (extension.equals("wav") ? "x-wav" : extension.equals("jpg") ? "jpeg" : extension);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            all.write(buffer, 0, n);
        }
        in.close();
        return all.toByteArray();
    }
}
