/*
 * Holds client settings as mostly public mutable fields that callers fill in, plus a version
 * triple fixed in the constructor and the default time zone's id and raw offset captured at
 * construction.
 */
package net.belralia.client;

import java.util.TimeZone;

public final class ClientConfig
{

  private int majorVersion;
  private int minorVersion;
  private int patchVersion;

  
  public long timeMillis;
  public int sequence;

  
  public String userName;
  public int deviceType;
  public int deviceVariant;

  
  public boolean fullscreen;
  public int maxPlayers;
  public int clientWidth;

  
  public String serverHost;
  public String serverUrl;

  
  public String timeZoneId;
  public int timeZoneOffset;

  
  public String sessionToken;
  public String accountName;
  public String password;
  public boolean rememberMe;
  public boolean soundEnabled;
  public String language;
  public boolean debugMode;
  public int retryLimit;
  public int pageSize;
  public String footerText;
  public String headerText;
  public String title;
  public String iconPath;
  public String bannerText;
  public String errorText;
  private TimeZone timeZone = TimeZone.getDefault();
  public boolean dirty;
  

  public ClientConfig()
  {
    timeZoneId = timeZone.getID();
    // getRawOffset is in milliseconds and ignores daylight saving time.
    timeZoneOffset = timeZone.getRawOffset();

    majorVersion = 1;
    minorVersion = 1;
    patchVersion = 5;

  }//end constructor


  public final int getMajorVersion() {
    return majorVersion;
  }
  public final int getMinorVersion() {
    return minorVersion;
  }
  public final int getPatchVersion() {
    return patchVersion;
  }

  public final String getVersionString() {
    // Joins the three parts with dots, giving 1.1.5 for the values set in the constructor.
    return new StringBuffer().append( majorVersion ).append( "." )
        .append( minorVersion ).append( "." ).append( patchVersion ).toString();
  }

}//end class ClientConfig
