/*
 * Holds client tunables as static fields. Some have fixed defaults, and others are filled from
 * MIDlet application properties by loadSettings, which must run before those limits are read or
 * they stay 0. getSetting and setSetting reach fifteen of the limits by numeric id, so callers can
 * read or change them without naming the field.
 */
package net.belralia.client;

import javax.microedition.midlet.MIDlet;

public final class Settings {
	public static int rawBufferSize = 5120;
	public static int glyphCacheBytes = 204800;
	public static int pageCacheBytes = 204800;
	public static int retryCount = 5;
	public static int smallBufferSize = 12288;
	public static int imageCacheBytes = 204800;
	public static int timeoutSeconds = 10;
	public static int requestLimitA = 2;
	public static int requestLimitB = 2;
	public static int requestLimitC = 2;
	public static int requestLimitD = 2;
	public static int pollIntervalMs = 100;
	public static int traceLevel = 1;
	public static int logEnabled = 1;
	/**
	 * 86400000 ms is 24 × 60 × 60 × 1000, one day.
	 */
	public static long cacheExpiryMs = 86400000L;
	/**
	 * loadSettings replaces both splash values when a matching property parses as hex.
	 */
	public static int splashBackground = 0x000000;
	public static int splashText = 0xFFFFFF;

	// Limits read from MIDlet properties by loadSettings
	public static int glyphCacheMaxSize;            // default 100
	public static int maxRawGlyphSubCaches;         // default 10
	/**
	 * loadSettings defaults to 5 for the dictionary and page caches, 10 for segments, and 4 for
	 * images.
	 */
	public static int maxDictionaryCacheSize;
	public static int maxPageCacheSize;
	public static int maxSegmentCacheSize;
	public static int maxImageCacheSize;
	public static int localImageCacheMaxSize;       // default 10
	public static int l2ImageQueueMaxSize;          // default 10
	public static int l2SessionQueueMaxSize;        // default 60
	/**
	 * loadSettings defaults this to 1500.
	 */
	public static int minResourceQueueWaitTime;
	public static int lowMemoryThreshold;           // default 75

	/**
	 * loadSettings defaults to 10 payload, 20 segment, 50 glyph and 10 dictionary requests.
	 */
	public static int resourceQueueMaxPayloadRequests;
	public static int resourceQueueMaxSegmentRequests;
	public static int resourceQueueMaxGlyphRequests;
	public static int resourceQueueMaxDictionaryRequests;

	private Settings() {
	}

	/**
	 * Ids 0x04, 0x05, 0x0A, 0x0C, negatives and anything above 0x12 are unmapped and return -1,
	 * which a caller cannot tell apart from a stored -1.
	 */
	public static int getSetting(int id) {
		int result = -1;
		switch (id) {
			case 0x00:
				result = lowMemoryThreshold;
				break;
			case 0x01:
				result = minResourceQueueWaitTime;
				break;
			case 0x02:
				result = glyphCacheMaxSize;
				break;
			case 0x03:
				result = maxRawGlyphSubCaches;
				break;
			case 0x06:
				result = maxDictionaryCacheSize;
				break;
			case 0x07:
				result = maxPageCacheSize;
				break;
			case 0x08:
				result = maxSegmentCacheSize;
				break;
			case 0x09:
				result = maxImageCacheSize;
				break;
			case 0x0B:
				result = localImageCacheMaxSize;
				break;
			case 0x0D:
				result = l2ImageQueueMaxSize;
				break;
			case 0x0E:
				result = l2SessionQueueMaxSize;
				break;
			case 0x0F:
				result = resourceQueueMaxPayloadRequests;
				break;
			case 0x10:
				result = resourceQueueMaxSegmentRequests;
				break;
			case 0x11:
				result = resourceQueueMaxGlyphRequests;
				break;
			case 0x12:
				result = resourceQueueMaxDictionaryRequests;
		}

		return result;
	}

	/**
	 * Uses the same id table as getSetting; an unmapped id returns false and changes nothing.
	 */
	public static boolean setSetting(int id, int value) {
		boolean success = true;
		switch (id) {
			case 0x00:
				lowMemoryThreshold = value;
				break;
			case 0x01:
				minResourceQueueWaitTime = value;
				break;
			case 0x02:
				glyphCacheMaxSize = value;
				break;
			case 0x03:
				maxRawGlyphSubCaches = value;
				break;
			case 0x06:
				maxDictionaryCacheSize = value;
				break;
			case 0x07:
				maxPageCacheSize = value;
				break;
			case 0x08:
				maxSegmentCacheSize = value;
				break;
			case 0x09:
				maxImageCacheSize = value;
				break;
			case 0x0B:
				localImageCacheMaxSize = value;
				break;
			case 0x0D:
				l2ImageQueueMaxSize = value;
				break;
			case 0x0E:
				l2SessionQueueMaxSize = value;
				break;
			case 0x0F:
				resourceQueueMaxPayloadRequests = value;
				break;
			case 0x10:
				resourceQueueMaxSegmentRequests = value;
				break;
			case 0x11:
				resourceQueueMaxGlyphRequests = value;
				break;
			case 0x12:
				resourceQueueMaxDictionaryRequests = value;
				break;
			default:
				success = false;
				break;
		}
		return success;
	}

	public static void loadSettings(MIDlet midlet) {
		// The fallback key is read first. Its value, or the built-in default, becomes the default
		// for the primary key, so the primary property wins whenever it parses.
		Settings.splashBackground = readIntSetting(midlet, "SplashBackground",
			readIntSetting(midlet, "SplashBackgroundFallback", Settings.splashBackground));
		Settings.splashText = readIntSetting(midlet, "SplashText",
			readIntSetting(midlet, "SplashTextFallback", Settings.splashText));

		Settings.glyphCacheMaxSize = ArrayUtil.readIntProperty(midlet, "GlyphCacheMaxSize", 100);
		Settings.maxRawGlyphSubCaches = ArrayUtil.readIntProperty(midlet, "MaxRawGlyphSubCaches", 10);
		Settings.lowMemoryThreshold = ArrayUtil.readIntProperty(midlet, "LowMemoryThreshold", 75);
		Settings.minResourceQueueWaitTime = ArrayUtil.readIntProperty(midlet, "MinResourceQueueWaitTime", 1500);
		Settings.maxDictionaryCacheSize = ArrayUtil.readIntProperty(midlet, "MaxDictionaryCacheSize", 5);
		Settings.maxPageCacheSize = ArrayUtil.readIntProperty(midlet, "MaxPageCacheSize", 5);
		Settings.maxSegmentCacheSize = ArrayUtil.readIntProperty(midlet, "MaxSegmentCacheSize", 10);
		Settings.maxImageCacheSize = ArrayUtil.readIntProperty(midlet, "MaxImageCacheSize", 4);
		Settings.localImageCacheMaxSize = ArrayUtil.readIntProperty(midlet, "LocalImageCacheMaxSize", 10);
		Settings.l2ImageQueueMaxSize = ArrayUtil.readIntProperty(midlet, "L2ImageQueueMaxSize", 10);
		Settings.l2SessionQueueMaxSize = ArrayUtil.readIntProperty(midlet, "L2SessionQueueMaxSize", 60);
		Settings.resourceQueueMaxPayloadRequests = ArrayUtil.readIntProperty(midlet, "ResourceQueueMaxPayloadRequests", 10);
		Settings.resourceQueueMaxSegmentRequests = ArrayUtil.readIntProperty(midlet, "ResourceQueueMaxSegmentRequests", 20);
		Settings.resourceQueueMaxGlyphRequests = ArrayUtil.readIntProperty(midlet, "ResourceQueueMaxGlyphRequests", 50);
		Settings.resourceQueueMaxDictionaryRequests = ArrayUtil.readIntProperty(midlet, "ResourceQueueMaxDictionaryRequests",
			10);
	}

	/**
	 * Parses the value as hexadecimal, so "FF8000" gives 0xFF8000; a "0x" prefix does not parse.
	 * An unparsable value returns defaultValue silently, while a missing key prints a message and
	 * returns defaultValue.
	 */
	private static int readIntSetting(MIDlet midlet, String key, int defaultValue) {
		int result = defaultValue;
		String value;
		if ((value = midlet.getAppProperty(key)) != null) {
			try {
				result = Integer.parseInt(value, 0x10);
			} catch (NumberFormatException nfe) {
				result = defaultValue;
			}
		} else {
			System.out.println(new StringBuffer().append("Failed to read parameter ")
				.append(key).toString());
		}

		return result;
	}
}
