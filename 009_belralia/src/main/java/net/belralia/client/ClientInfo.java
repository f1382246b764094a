/*
 * Holds the client's session, display, locale, network and version details. The time zone values
 * are captured once, from the JVM default, when the object is constructed.
 */
package net.belralia.client;

import java.util.TimeZone;

public final class ClientInfo
{

	private TimeZone timeZone = TimeZone.getDefault();

	private int majorVersion;

	private int minorVersion;

	private int patchVersion;

	public long sessionId;

	public String userName;

	public int clientType;

	public boolean debugMode;

	public int screenWidth;

	public int screenHeight;

	public String language;

	public String country;

	public String timeZoneId;

	public int rawOffset;

	public String platform;

	public boolean fullscreen;

	public String osName;

	public boolean soundEnabled;

	public boolean musicEnabled;

	public int displayDepth;

	public int quality;

	public String host;

	public int port;

	public String proxyHost;

	public String userAgent;

	public String locale;

	public String token;

	public ClientInfo()
	{
		// The ID and raw offset are snapshots taken at construction. A later change to the default
		// zone does not update them.
		timeZoneId = timeZone.getID();
		rawOffset = timeZone.getRawOffset();
		// The version is fixed at 1.1.2 here, and no setters change it.
		majorVersion = 1;
		minorVersion = 1;
		patchVersion = 2;
	}

	public final int getMajorVersion()
	{
		return majorVersion;
	}

	public final int getMinorVersion()
	{
		return minorVersion;
	}

	public final int getPatchVersion()
	{
		return patchVersion;
	}

	/**
	 * Joins the three parts with dots, giving "1.1.2" for the values set in the constructor.
	 */
	public final String getVersionString()
	{
		return (new StringBuffer()).append(majorVersion).append(".").append(
				minorVersion).append(".").append(patchVersion).toString();
	}
}
