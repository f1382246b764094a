package net.belralia.client;

import java.util.TimeZone;

public final class DeviceProfile {

    private TimeZone timeZone = TimeZone.getDefault();

    public String userAgent;
    public String deviceLocale;
    public String homePage;
    public String startPage;
    public String supportUrl;
    public int widthHint;
    public int heightHint;
    public int fallbackPort;
    public boolean imagesSupported;
    public boolean pointerSupported;
    public int networkType;
    public int carrierCode;
    public int screenWidth;
    public int screenHeight;
    public String commsClassName;
    public String storageClassName;
    public String locationClassName;
    public String audioClassName;
    public boolean enabledByDefault;
    public boolean disabledByDefault;
    public boolean fileApiSupported;
    public boolean videoCaptureSupported;
    public boolean audioCaptureSupported;
    public String downloadUserAgent;
    public String downloadSource;
    public String playerTypes;
    public String recordTypes;
    public int rawOffset;
    public boolean smsSupported;
    public boolean pimSupported;
    public byte signType;
    public String timeZoneId;
    public boolean otaInstall;
    public boolean mauiPlatform;
    public long deviceId;
    public String serverAddress;
    // thread priorities of the comms and storage workers, and whether the cache offsets are reported
    public int commsPriority = Thread.NORM_PRIORITY;
    public int storagePriority = Thread.MIN_PRIORITY;
    public boolean reportCacheOffsets;

    private int layoutMode;
    private int bandwidthMode;

    private int major;
    private int minor;
    private int patch;

    /**
     * The time zone id and raw offset are captured once, from the default zone, when the profile
     * is built.
     */
    public DeviceProfile() {
        this.timeZoneId = timeZone.getID();
        this.rawOffset = timeZone.getRawOffset();
        this.major = 1;
        this.minor = 2;
        this.patch = 5;
    }

    public final int getMajor() {
        return major;
    }

    public final int getMinor() {
        return minor;
    }

    public final int getPatch() {
        return patch;
    }

    /**
     * With the constructor values this yields "1.2.5".
     */
    public final String getVersionString() {
        StringBuffer buf = new StringBuffer();
        buf.append(major);
        buf.append(".");
        buf.append(minor);
        buf.append(".");
        buf.append(patch);
        return buf.toString();
    }

    /**
     * Writes buffer and unit sizes into GameConfig statics, so every later reader of those fields
     * sees the result of the last call.
     */
    public final void updateLayout(int width, int height, long available) {
        this.widthHint = width;
        this.heightHint = height;

        // Layout mode follows the larger screen dimension
        int ref = heightHint > widthHint ? heightHint : widthHint;
        // Example: 240x320 gives ref 320 and mode 4, 128x160 gives 160 and mode 3, and 480x640
        // gives 640 and mode 5.
        if (ref <= 200) {
            layoutMode = 3;
        } else if (ref >= 400) {
            layoutMode = 5;
        } else {
            layoutMode = 4;
        }

        // Bandwidth mode follows the available amount in kilobytes
        long kb = available >> 10;
        // The shift divides by 1024 rounding down. 2,097,152 bytes gives 2048 KB and still mode 1;
        // one more KB gives mode 2.
        if (kb <= 750) {
            bandwidthMode = 0;
        } else if (kb <= 2048) {
            bandwidthMode = 1;
        } else {
            bandwidthMode = 2;
        }

        // Only mode 0 shrinks the huge and medium buffers; other modes leave them at whatever
        // values they already hold.
        if (bandwidthMode == 0) {
            GameConfig.largeBufferSize = 16384;
            GameConfig.hugeBufferSize = 16384;
            GameConfig.mediumBufferSize = 8192;
        } else if (bandwidthMode == 1) {
            GameConfig.largeBufferSize = 32752;
        } else {
            GameConfig.largeBufferSize = 32752;
        }

        // Mode 3 leaves baseUnit and unitSize untouched, so compact layouts keep the previous
        // GameConfig values.
        if (layoutMode == 4) {
            GameConfig.baseUnit = GameConfig.tripleBaseUnit;
            GameConfig.unitSize = GameConfig.doubleUnitSize;
        } else if (layoutMode == 5) {
            GameConfig.baseUnit = GameConfig.fiveBaseUnit;
            GameConfig.unitSize = GameConfig.fiveUnitSize;
        }
    }

    /**
     * This is false until updateLayout has run, because layoutMode starts at 0.
     */
    public final boolean isCompactMode() {
        return layoutMode == 3;
    }
}
