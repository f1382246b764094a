package net.belralia.client;

public final class MemoryStats {

    public static int flagA;
    public static int markTime;
    public static int flagC;
    public static int flagD;
    public static int flagE;
    public static long flagF;
    public static int flagG;
    public static long flagH;
    public static int flagI;
    public static int flagJ;
    public static int flagK;
    public static int flagL;
    public static int flagM;
    public static int flagN;
    public static int flagO;
    public static int flagP;
    public static int flagQ;
    public static int flagR;
    public static int flagS;
    public static int flagT;
    public static int flagU;
    public static long flagV;
    public static int flagW;
    public static long flagX;
    public static int flagY;
    public static long flagZ;
    public static int flagAA;
    public static long flagAB;
    public static int flagAC;
    public static int flagAD;
    public static long flagAE;
    public static long markTotal = 0;
    public static long markStamp = -1;
    public static int flagAH;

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
