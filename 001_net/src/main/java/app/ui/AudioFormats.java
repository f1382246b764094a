package app.ui;

import javax.microedition.media.Manager;

// Utility class for enumerating available audio format capabilities. This information
// varies from device to device, and in the same device it may be different depending
// on whether streaming or microphone capture is being used.
public final class AudioFormats {
	private static final String[] streamProtocols = { "http", "rtsp", "capture" };
	private static String streamFormats;
	private static final String[] captureProtocols = { "capture" };
	private static String captureFormats;
	
	private AudioFormats() {
	}

	// Format a time in milliseconds as seconds for better display.
	// Examples: 0.00, 1.24, 234.00
	public static String formatDuration(long ms) {
		double seconds = ms / 1000.00d;

		String str = String.valueOf(seconds);
		String output = str;
		// truncate to 2 digits to save space
		int i = str.indexOf(".");
		if (i != -1) {
			StringBuffer b = new StringBuffer();
	
			// copy the integer part and the dot
			b.append(str.substring(0, i + 1));
			str = str.substring(i + 1);
			// pad a single decimal digit
			if (str.length() == 1) {
				b.append(str).append("0");
			} else {
				// copy up to 2 digits
				b.append(str.substring(0, 2));
			}
			output = b.toString();
		}
		
		return output;
	}

	// Whether the microphone can capture AMR audio
	public static boolean supportsAmr() {
		// The result is cached even when empty, so the device is queried at most once per run. A
		// device without capture gets "" and never reports AMR.
		if (captureFormats == null) {
			// only define if not set already
			StringBuffer b = new StringBuffer();
			int n = 0;

			for (int j = 0; j< captureProtocols.length; j++) {
				String proto = captureProtocols[j];

				// audio formats supported for the protocol
				String[] formats = Manager.getSupportedContentTypes(proto);
				if (formats.length > 0) {
					// find audio formats
					String s = filterAudioTypes(formats);
					if (s.length() > 0) {
						if (n > 0) {
							b.append("|");
						}
						b.append(proto).append(":");
						b.append(s);
						n++;
					}
				}
			}
			
			captureFormats = b.toString();
		}
		
		// This is a substring test on a string like "capture:amr,wav", so any listed subtype
		// containing "amr" counts.
		return captureFormats.indexOf("amr") != -1;
	}
	
	// Lists the supported audio formats for each playback protocol.
	public static String buildStreamFormats() {
		StringBuffer b = new StringBuffer();
		int n = 0;

		for (int j = 0; j< streamProtocols.length; j++) {
			String proto = streamProtocols[j];

			// audio formats supported for the protocol
			String[] formats = Manager.getSupportedContentTypes(proto);
			if (formats.length > 0) {
				// find audio formats
				String s = filterAudioTypes(formats);
				if (s.length() > 0) {
					if (n > 0) {
						b.append("|");
					}
					b.append(proto).append(":");
					b.append(s);
					n++;
				}
			}
		}

		streamFormats = b.toString();
		return streamFormats;
	}
	
	// Give the appropriate extension for content from a recording.
	public static String extensionFor(String contentType) {
		String suffix = null;
		
		if (contentType.endsWith("amr")) {
			suffix = "amr";
		} else if (contentType.endsWith("wav")) {
			suffix = "wav";
		} else {
			suffix = "dat";
		}

		return suffix;
	}
	
	// Extract audio mime types from protocol list
	private static String filterAudioTypes(String[] keys) {
		// short subtypes that must match exactly
		String[] match = { "aac", "au", "m4a" };
		// These are substring matches, so "mp" accepts mpeg, mp3 and mp4, and "mid" accepts midi.
		String[] includes = { "3gp", "amr", "mp", "mid", "wav" };
		
		// keep only audio types
		int n = 0;
		StringBuffer b = new StringBuffer();
		
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			
			// entries are "type/subtype"
			if (key.startsWith("audio")) {
				int slash = key.indexOf("/");
				if (slash != -1) {
					String subtype = key.substring(slash + 1);
					
					boolean show = false;
					if (!show) {
						for (int j = 0; j < match.length; j++) {
							if (subtype.equals(match[j])) {
								show = true;
								break;
							}
						}
					}
					
					if (!show) {
						for (int j = 0; j < includes.length; j++) {
							if (subtype.indexOf(includes[j]) != -1) {
								show = true;
								break;
							}
						}
					}

					if (show) {
						if (n > 0) {
							b.append(",");
						}
						b.append(subtype);
						n++;
					}
				}
			}
		}

		return b.toString();
	}
}
