/*
 * Process-wide static counters and timing values that other code updates directly. initStatsTable
 * builds a fixed table of code/value pairs, and getStats copies the counters and runtime memory
 * figures into its value column. sampleFreeMemory keeps the lowest and highest free-memory
 * readings seen. lastMarkTime is shared with InactivityTimer, which reads it to judge idleness.
 * The class is not instantiable.
 */
package net.belralia.client;

public final class GameStats {

    private GameStats() {}

    public static int hits;

    public static int misses;

    public static int loads;

    public static int evictions;

    public static int errors;

    public static long bytesIn;

    public static int packetsIn;

    public static long bytesOut;

    public static int packetsOut;

    public static int retries;

    public static int timeouts;

    public static int resets;

    public static int drops;

    public static int sends;

    public static int receives;

    public static int pings;

    public static int frames;

    public static int sprites;

    public static int sounds;

    public static int tiles;

    public static long uploadBytes;

    public static int uploads;

    public static long downloadBytes;

    public static int downloads;

    public static long diskBytes;

    public static int diskOps;

    public static long cpuTime;

    public static int gcCount;

    public static int frameCount;

    public static long memoryUsed;

    public static long idleTime;

    private static long busyTimeStart;

    private static long busyTime;

    /**
     * A value of -1 means "not recorded"; getStats reports these fields as they stand.
     */
    private static long minTime = -1L;

    private static long maxTime = -1L;

    /**
     * Holds the time of the last markStart call. -1 means no mark since InactivityTimer.start
     * cleared it.
     */
    public static long lastMarkTime = -1L;

    public static int fpsCounter;

    /**
     * A value of -1 means no sample has been taken yet, so the first sample sets both
     * minFreeMemory and maxFreeMemory.
     */
    private static long minFreeMemory = -1L;

    private static long maxFreeMemory = -1L;

    /**
     * Set when the class is initialised; getStats reports elapsed milliseconds from this point.
     */
    private static long startMillis = System.currentTimeMillis();

    private static int[][] statsTable;

    /**
     * Creates 49 rows of {code, value}, with codes in groups 0-7, 20-29, 40-49, 60-68, 80-87 and
     * 100-103. This must run before getStats, otherwise getStats's writes throw, the exception is
     * swallowed and getStats returns null.
     */
    public static void initStatsTable() {
        statsTable = (new int[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 },
                { 4, 0 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 20, 0 }, { 21, 0 },
                { 22, 0 }, { 23, 0 }, { 24, 0 }, { 25, 0 }, { 26, 0 },
                { 27, 0 }, { 28, 0 }, { 29, 0 }, { 40, 0 }, { 41, 0 },
                { 42, 0 }, { 43, 0 }, { 44, 0 }, { 45, 0 }, { 46, 0 },
                { 47, 0 }, { 48, 0 }, { 49, 0 }, { 60, 0 }, { 61, 0 },
                { 62, 0 }, { 63, 0 }, { 64, 0 }, { 65, 0 }, { 66, 0 },
                { 67, 0 }, { 68, 0 }, { 80, 0 }, { 81, 0 }, { 82, 0 },
                { 83, 0 }, { 84, 0 }, { 85, 0 }, { 86, 0 }, { 87, 0 },
                { 100, 0 }, { 101, 0 }, { 102, 0 }, { 103, 0 } });
    }

    public static void resetCounters() {
        // Clears only the idle and busy timing values; the event counters are left untouched.
        idleTime = busyTime = busyTimeStart = 0L;
    }

    public static void markStart() {
        lastMarkTime = System.currentTimeMillis();
    }

    /**
     * For example, samples of 500, 300 and 800 bytes leave minFreeMemory at 300 and maxFreeMemory
     * at 800. The current reading is returned either way.
     */
    public static long sampleFreeMemory() {
        long totalValue = Runtime.getRuntime().freeMemory();

        if (minFreeMemory == -1L) {
            minFreeMemory = totalValue;
        } else if (totalValue < minFreeMemory) {
            minFreeMemory = totalValue;
        }

        if (maxFreeMemory == -1L) {
            maxFreeMemory = totalValue;
        } else if (totalValue > maxFreeMemory) {
            maxFreeMemory = totalValue;
        }

        return totalValue;
    }

    /**
     * The row order is fixed. Each long counter is narrowed with an (int) cast, which keeps only
     * its low 32 bits. The caller's count1 to count4 fill rows 18 to 21, and count5 fills row 15.
     * The same shared array is returned on every call, so a later call overwrites what an earlier
     * caller holds.
     */
    public static int[][] getStats(int count1, int count2, int count3,
            int count4, int count5) {
        try {
            statsTable[0][1] = hits;
            statsTable[1][1] = misses;
            statsTable[2][1] = loads;
            statsTable[3][1] = evictions;
            statsTable[4][1] = errors;
            statsTable[5][1] = (int) bytesIn;
            statsTable[6][1] = packetsIn;
            statsTable[7][1] = (int) bytesOut;

            // This is uptime in milliseconds since class initialisation.
            statsTable[8][1] = (int) (System.currentTimeMillis() - startMillis);

            statsTable[9][1] = sends;
            statsTable[10][1] = receives;
            statsTable[11][1] = pings;
            statsTable[12][1] = packetsOut;
            statsTable[13][1] = retries;
            statsTable[14][1] = drops;
            statsTable[15][1] = count5;
            statsTable[16][1] = timeouts;
            statsTable[17][1] = resets;
            statsTable[18][1] = count1;
            statsTable[19][1] = count2;
            statsTable[20][1] = count3;
            statsTable[21][1] = count4;
            statsTable[22][1] = tiles;
            statsTable[23][1] = (int) uploadBytes;
            statsTable[24][1] = uploads;
            statsTable[25][1] = (int) downloadBytes;
            statsTable[26][1] = downloads;
            statsTable[27][1] = (int) diskBytes;

            statsTable[28][1] = (int) Runtime.getRuntime().totalMemory();
            statsTable[29][1] = (int) Runtime.getRuntime().freeMemory();
            statsTable[30][1] = (int) minFreeMemory;
            statsTable[31][1] = (int) maxFreeMemory;
            statsTable[32][1] = fpsCounter;
            statsTable[33][1] = 0;
            statsTable[34][1] = (int) idleTime;
            statsTable[35][1] = 0;
            statsTable[36][1] = 0;

            statsTable[37][1] = frameCount;
            statsTable[38][1] = (int) memoryUsed;
            statsTable[39][1] = frames;
            statsTable[40][1] = sprites;
            statsTable[41][1] = sounds;
            statsTable[42][1] = diskOps;
            statsTable[43][1] = (int) cpuTime;
            statsTable[44][1] = gcCount;

            statsTable[45][1] = 0;
            statsTable[46][1] = 0;
            statsTable[47][1] = (int) minTime;
            statsTable[48][1] = (int) maxTime;
        } catch (Exception ex) {
        }

        return statsTable;
    }
}
