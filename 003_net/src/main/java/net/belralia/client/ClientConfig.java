/*
 * Holds client-wide tuning values as mutable static fields with their defaults. getValue and
 * setValue expose 15 of them through small integer keys: 0 to 3, 6 to 9, 11 and 13 to 18. Any
 * other key gives -1 or false, and the remaining fields are reached only directly.
 */
package net.belralia.client;

public final class ClientConfig {
    private ClientConfig() {
    }

    public static int bufferSizeSmall = 5 * 1024;
    public static int bufferSizeLarge = 200 * 1024;
    public static int cacheSizeLarge = 200 * 1024;
    public static int retryCount = 5;
    public static int spriteCacheSize = 12 * 1024;
    public static int tileCacheSize = 200 * 1024;
    public static int maxPlayers = 10;
    public static int sendQueueA = 2;
    public static int sendQueueB = 2;
    public static int recvQueueA = 2;
    public static int recvQueueB = 2;
    public static int minLevel = 1;
    public static int minZoom = 1;
    /**
     * 24 * 60 * 60 * 1000 is evaluated in int arithmetic as 86,400,000, a day in milliseconds,
     * which fits in an int before widening to long.
     */
    public static long cacheExpiryMs = 24 * 60 * 60 * 1000;
    public static int defaultMode = 0;
    /**
     * Keeps the low 24 bits; e.g. 0x12345678 masked gives 0x345678.
     */
    public static int colorMask = 0x00FFFFFF;
    public static int timeoutA = 100;
    public static int timeoutB = 10;
    public static int pollA = 5;
    public static int pollB = 5;
    public static int pingInterval = 10;
    public static int maxRetries = 4;
    public static int chatLimit = 10;
    public static int itemLimit = 10;
    public static int idleSeconds = 60;
    public static int maxPacketSize = 1500;
    public static int questLimit = 10;
    public static int tradeLimit = 20;
    public static int guildLimit = 50;
    public static int partyLimit = 10;
    public static int defaultVolume = 75;

    /**
     * Returns -1 for an unmapped key, which cannot be told apart from a mapped field that was set
     * to -1.
     */
    public static int getValue(int key) {
        switch (key) {
            case 0:
                return defaultVolume;
            case 1:
                return maxPacketSize;
            case 2:
                return timeoutA;
            case 3:
                return timeoutB;
            case 6:
                return pollA;
            case 7:
                return pollB;
            case 8:
                return pingInterval;
            case 9:
                return maxRetries;
            case 11:
                return chatLimit;
            case 13:
                return itemLimit;
            case 14:
                return idleSeconds;
            case 15:
                return questLimit;
            case 16:
                return tradeLimit;
            case 17:
                return guildLimit;
            case 18:
                return partyLimit;
        }
        return -1;
    }

    /**
     * Stores the value without any range check and returns true for a mapped key; an unmapped key
     * changes nothing and returns false.
     */
    public static boolean setValue(int key, int val) {
        switch (key) {
            case 0:
                defaultVolume = val;
                return true;
            case 1:
                maxPacketSize = val;
                return true;
            case 2:
                timeoutA = val;
                return true;
            case 3:
                timeoutB = val;
                return true;
            case 6:
                pollA = val;
                return true;
            case 7:
                pollB = val;
                return true;
            case 8:
                pingInterval = val;
                return true;
            case 9:
                maxRetries = val;
                return true;
            case 11:
                chatLimit = val;
                return true;
            case 13:
                itemLimit = val;
                return true;
            case 14:
                idleSeconds = val;
                return true;
            case 15:
                questLimit = val;
                return true;
            case 16:
                tradeLimit = val;
                return true;
            case 17:
                guildLimit = val;
                return true;
            case 18:
                partyLimit = val;
                return true;
        }
        return false;
    }
}
