package net.belralia.client;

import java.util.TimeZone;

public final class ClientConfig {
    public long lastUpdate;
    public int width;
    public int height;
    public int depth;
    public int colorDepth;
    public int fontSize;
    public int timeZoneOffset;
    public boolean sound;
    public boolean fullscreen;
    public boolean compressed;
    public boolean secure;
    public int port;
    public int retries;
    public boolean debugMode;
    public boolean legacyMode;
    public String title;
    public String serverName;
    public String serverHost;
    public String language;
    public String country;
    public String timeZoneId;
    public String userAgent;
    public String theme;
    public String skin;
    public String token;
    public String loginName;
    public String displayName;
    public String homePage;
    public String helpPage;
    public String logPath;
    private TimeZone defaultZone;
    private int majorVersion;
    private int minorVersion;
    private int buildVersion;

    public ClientConfig() {
        defaultZone = TimeZone.getDefault();
        timeZoneId = defaultZone.getID();
        timeZoneOffset = defaultZone.getRawOffset();
        majorVersion = 1;
        minorVersion = 1;
        buildVersion = 9;
    }
    
    public final int getMajorVersion() {
        return majorVersion;
    }
    
    public final int getMinorVersion() {
        return minorVersion;
    }
    
    public final int getBuildVersion() {
        return buildVersion;
    }
    
    public final String getVersionString() {
        String vers = new StringBuffer().append(majorVersion).append(".").append(
            minorVersion).append(".").append(buildVersion).toString();
        
        return vers;
    }
}
