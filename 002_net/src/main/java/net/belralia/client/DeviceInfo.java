/*
 * Public record of device and locale attributes filled in by its users; only the time-zone fields
 * are set here.
 */
package net.belralia.client;

import java.util.TimeZone;

public final class DeviceInfo {
    public int deviceWidth;
    public int deviceHeight;
    public int colorCount;
    public long timestamp;
    public String locale;
    public int version;
    public boolean debugMode;
    public int networkType;
    public int batteryLevel;
    public String imei;
    public String model;
    public String zoneId;
    public int zoneOffset;
    public String vendor;
    public int heapSize;
    public int sessionId;
    public String userAgent;
    public String platform;
    public String language;
    public String country;
    private TimeZone zone = TimeZone.getDefault();

    /**
     * The ID and raw offset come from the default time zone when the object is built; the raw
     * offset is in milliseconds and excludes daylight saving.
     */
    public DeviceInfo() {
        this.zoneId = this.zone.getID();
        this.zoneOffset = this.zone.getRawOffset();
    }
}
