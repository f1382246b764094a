package net.belralia.client;

/**
 * All fields are static and the class cannot be instantiated.
 */
public final class MemoryStats {

    public static int alertsReceived;
    public static int markTime;
    public static int bundlesReceived;
    public static int flagRequests;
    public static int primaryPacketCount;
    public static long receivedTime;
    public static int progressUpdates;
    public static long sentTime;
    public static int rawPacketsReceived;
    public static int secondaryPacketCount;
    public static int segmentsReceived;
    public static int dataCount;
    public static int evictRuns;
    public static int gcRuns;
    public static int glyphAllocations;
    public static int inflateCount;
    public static int inflateFailures;
    public static int outOfMemoryCount;
    public static int receivedCount;
    public static int receivedPackets;
    public static int recoveryCount;
    public static long evictTime;
    public static int renderCount;
    public static long gcTime;
    public static int responseCount;
    public static long writeTime;
    public static int sentCount;
    public static long inflateTimeMillis;
    public static int sentPackets;
    public static int writeRuns;
    public static long renderTime;
    public static long cachedBytes;
    public static long receivedBytes;
    public static long sentBytes;
    public static long markTotal = 0;
    /**
     * This stays -1 until markNow is first called.
     */
    public static long markStamp = -1;
    public static int memoryRecoveryCount;

    /**
     * -1 means no sample has been taken yet; the first sampleFreeMemory call replaces it.
     */
    private static long minFreeMemory = -1;
    private static long maxFreeMemory = -1;
    private static long startMillis;
    // Stats keys, as the server reads them
    private static int[][] statTable = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 },
            { 7, 0 }, { 20, 0 }, { 21, 0 }, { 22, 0 }, { 23, 0 }, { 24, 0 }, { 25, 0 }, { 26, 0 }, { 27, 0 },
            { 28, 0 }, { 29, 0 }, { 40, 0 }, { 41, 0 }, { 42, 0 }, { 43, 0 }, { 44, 0 }, { 45, 0 }, { 46, 0 },
            { 47, 0 }, { 48, 0 }, { 49, 0 }, { 60, 0 }, { 61, 0 }, { 62, 0 }, { 63, 0 }, { 64, 0 }, { 65, 0 },
            { 66, 0 }, { 67, 0 }, { 68, 0 }, { 80, 0 }, { 81, 0 }, { 82, 0 }, { 83, 0 }, { 84, 0 }, { 85, 0 },
            { 86, 0 }, { 87, 0 }, { 100, 0 }, { 101, 0 }, { 102, 0 }, { 103, 0 } };

    static {
        // Uptime in the snapshot is measured from class load.
        startMillis = System.currentTimeMillis();
    }

    private MemoryStats() {
    }

    /**
     * Only markTotal is cleared; markStamp keeps its last value.
     */
    public static void resetMarks() {
        markTotal = 0;
    }

    public static void markNow() {
        markStamp = System.currentTimeMillis();
    }

    // Samples free memory and tracks the lowest and highest values seen
    public static long sampleFreeMemory() {
        long free = Runtime.getRuntime().freeMemory();
        // freeMemory is never negative, so the -1 sentinel cannot clash with a real sample.
        if (minFreeMemory == -1) {
            minFreeMemory = free;
        } else if (free < minFreeMemory) {
            minFreeMemory = free;
        }
        if (maxFreeMemory == -1) {
            maxFreeMemory = free;
        } else if (free > maxFreeMemory) {
            maxFreeMemory = free;
        }
        return free;
    }

    // Fills the stats table with the counters and the storage figures given
    public static int[][] snapshot(int mainFree, int mainUsed, int spareUsed, int spareFree, int storedCount) {
        // Rows are filled by index, not by key: row 8 holds key 20 and row 18 holds key 40.
        // Inserting a row shifts every later value to a different key.
        try {
            statTable[0][1] = receivedPackets;
            // Long totals are cast to int, so they wrap once they pass Integer.MAX_VALUE, about 2
            // GB of bytes or about 24 days of millis.
            statTable[1][1] = (int) receivedBytes;
            statTable[2][1] = sentPackets;
            statTable[3][1] = (int) sentBytes;
            statTable[4][1] = sentCount;
            statTable[5][1] = (int) sentTime;
            statTable[6][1] = receivedCount;
            statTable[7][1] = (int) receivedTime;
            // Uptime in milliseconds since class load.
            statTable[8][1] = (int) (System.currentTimeMillis() - startMillis);
            statTable[9][1] = progressUpdates;
            statTable[10][1] = recoveryCount;
            statTable[11][1] = 0;
            statTable[12][1] = rawPacketsReceived;
            statTable[13][1] = 0;
            statTable[14][1] = glyphAllocations;
            statTable[15][1] = storedCount;
            statTable[16][1] = segmentsReceived;
            statTable[17][1] = alertsReceived;
            statTable[18][1] = mainFree;
            statTable[19][1] = mainUsed;
            statTable[20][1] = spareUsed;
            statTable[21][1] = spareFree;
            statTable[22][1] = evictRuns;
            statTable[23][1] = (int) evictTime;
            statTable[24][1] = gcRuns;
            statTable[25][1] = (int) gcTime;
            statTable[26][1] = writeRuns;
            statTable[27][1] = (int) writeTime;
            statTable[28][1] = (int) Runtime.getRuntime().totalMemory();
            statTable[29][1] = (int) Runtime.getRuntime().freeMemory();
            statTable[30][1] = (int) minFreeMemory;
            statTable[31][1] = (int) maxFreeMemory;
            // Out-of-memory and recovery counts are reported summed in one slot.
            statTable[32][1] = outOfMemoryCount + memoryRecoveryCount;
            statTable[33][1] = 0;
            statTable[34][1] = (int) cachedBytes;
            statTable[35][1] = 0;
            statTable[36][1] = 0;
            statTable[37][1] = renderCount;
            statTable[38][1] = (int) renderTime;
            statTable[39][1] = responseCount;
            statTable[40][1] = flagRequests;
            statTable[41][1] = dataCount;
            statTable[42][1] = inflateCount;
            statTable[43][1] = (int) inflateTimeMillis;
            statTable[44][1] = inflateFailures;
            statTable[45][1] = 0;
            statTable[46][1] = 0;
            // The last two rows are always reported as -1; rows 11, 13, 33, 35, 36, 45 and 46 are
            // always 0.
            statTable[47][1] = -1;
            statTable[48][1] = -1;
        } catch (Exception ignored) {
        }
        // The same array is returned on every call, so a result held from an earlier call is
        // overwritten by the next snapshot. After an exception it may be only partly updated.
        return statTable;
    }

}
