/*
 * Global mutable settings held in public static ints, with getSetting and setSetting mapping
 * numeric codes to fourteen of them. Codes are sparse: 1, 4, 5, 10, 12 and anything outside 0 to
 * 18 have no field, so getSetting returns -1 and setSetting returns false for them. Values are
 * stored as given, with no range check.
 */
package net.belralia.client;

public final class ConfigSettings {

    /**
     * The fields from here to colorMask have no code in either switch; they are reachable only by
     * name.
     */
    public static int readTimeout = 15000;
    public static int writeTimeout = 15000;
    public static int cacheTtl = 72000000;
    public static int cacheTtlMax = 72000000;
    public static int sessionLimit = 72000000;
    public static int maxCacheSize = 216000000;
    public static int bufferSize = 5120;
    public static int maxMemory = 1048576;
    public static int maxRetries = 10;
    public static int maxHeap = 1048576;
    public static int retryDelay = 5;
    public static int chunkSize = 12288;
    public static int storageLimit = 1048576;
    public static int retryCount = 5;
    public static int smallChunkSize = 12288;
    public static int quotaBytes = 1048576;
    public static int pollInterval = 10;
    public static int queueDepthA = 2;
    public static int queueDepthB = 2;
    public static int threadsA = 2;
    public static int threadsB = 2;
    public static int thumbnailCount = 100;
    public static int minLevel = 1;
    public static int defaultLevel = 1;
    public static int flagZero = 0;
    public static int colorMask = 16777215;

    /**
     * Every field in this group has a code: volumeLevel, listed last, takes code 0, and the rest
     * take 2 to 18 in declaration order.
     */
    public static int listLimit = 100;
    public static int itemsPerPage = 10;
    public static int menuDepth = 5;
    public static int historyDepth = 5;
    public static int tabCount = 10;
    public static int columnCount = 4;
    public static int rowCount = 10;
    public static int gridSize = 10;
    public static int idleSeconds = 60;
    public static int focusDelay = 10;
    public static int scrollStep = 20;
    public static int refreshInterval = 50;
    public static int highlightCount = 10;
    public static int volumeLevel = 75;

    /**
     * The class is used only through its statics.
     */
    private ConfigSettings() {
    }

    /**
     * Returns -1 for an unmapped code, which cannot be told apart from a field that was set to -1;
     * for example getSetting(13) returns gridSize, 10 by default, while getSetting(4) returns -1.
     */
    public static int getSetting(int code) {
        int value = -1;

        switch (code) {
            case 0:
                value = volumeLevel;
                break;
            case 2:
                value = listLimit;
                break;
            case 3:
                value = itemsPerPage;
                break;
            case 6:
                value = menuDepth;
                break;
            case 7:
                value = historyDepth;
                break;
            case 8:
                value = tabCount;
                break;
            case 9:
                value = columnCount;
                break;
            case 11:
                value = rowCount;
                break;
            case 13:
                value = gridSize;
                break;
            case 14:
                value = idleSeconds;
                break;
            case 15:
                value = focusDelay;
                break;
            case 16:
                value = scrollStep;
                break;
            case 17:
                value = refreshInterval;
                break;
            // This is the last case, so the missing break simply falls to the end of the switch.
            case 18:
                value = highlightCount;
        }
        return value;
    }

    /**
     * Writes the field for a known code and returns true; for example setSetting(13, 12) makes
     * getSetting(13) return 12, while setSetting(4, 12) changes nothing and returns false.
     */
    public static boolean setSetting(int code, int value) {
        boolean accepted = true;
        switch (code) {
            case 0:
                volumeLevel = value;
                break;
            case 2:
                listLimit = value;
                break;
            case 3:
                itemsPerPage = value;
                break;
            case 6:
                menuDepth = value;
                break;
            case 7:
                historyDepth = value;
                break;
            case 8:
                tabCount = value;
                break;
            case 9:
                columnCount = value;
                break;
            case 11:
                rowCount = value;
                break;
            case 13:
                gridSize = value;
                break;
            case 14:
                idleSeconds = value;
                break;
            case 15:
                focusDelay = value;
                break;
            case 16:
                scrollStep = value;
                break;
            case 17:
                refreshInterval = value;
                break;
            case 18:
                highlightCount = value;
                break;
            default:
                accepted = false;
        }

        return accepted;
    }

}
