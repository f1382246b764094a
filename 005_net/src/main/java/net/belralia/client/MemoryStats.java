package net.belralia.client;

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
    public static long markStamp = -1;
    public static int memoryRecoveryCount;

    private static long minFreeMemory = -1;
    private static long maxFreeMemory = -1;

    static {
        System.currentTimeMillis();
    }

    private MemoryStats() {
    }

    public static void resetMarks() {
        markTotal = 0;
    }

    public static void markNow() {
        markStamp = System.currentTimeMillis();
    }

    // Samples free memory and tracks the lowest and highest values seen
    public static long sampleFreeMemory() {
        long free = Runtime.getRuntime().freeMemory();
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

}
