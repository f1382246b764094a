package net.belralia.client;

public final class Stats {
    public static int sentCount;
    public static int receivedCount;
    public static int ackCount;
    public static int retryCount;
    public static int errorCount;
    public static long startTime;
    public static int frameCount;
    public static long lastTime;
    public static int dropCount;
    public static int skipCount;
    public static int cacheHits;
    public static int cacheMisses;
    public static int pageCount;
    public static int byteCount;
    public static int packetCount;
    public static int segmentCount;
    public static int sentTotal;
    public static int recvTotal;
    public static int sendBytes;
    public static int textCount;
    public static long memoryUsed;
    public static int imageCount;
    public static long downloadTime;
    public static int connectCount;
    public static long idleTime;
    public static int pingCount;
    public static long busyTime;
    public static int resetCount;
    public static int openCount;
    public static long uptime;
    public static long sessionTime;
    private static long statStart;
    private static long statEnd;
    private static long minSent = -1L;
    private static long maxSent = -1L;
    public static long lastSendTime = -1L;
    public static int lastError;
    private static long minMemory = -1L;
    private static long maxMemory = -1L;
    private static long startMillis = System.currentTimeMillis();
    private static int[][] statTable;

    static {
        statTable = buildTable();
    }

    private Stats() {
    }

    public static int[][] getStatTable() {
        return statTable;
    }

    public static void resetSession() {
        statEnd = 0;
        statStart = 0;
        sessionTime = 0;
    }

    public static void markSendTime() {
        lastSendTime = System.currentTimeMillis();
    }

    public static long sampleMemory() {
        long rt = Runtime.getRuntime().freeMemory();
        if(minMemory != -1L) {
            if(rt < minMemory) {
                minMemory = rt;
            }
        } else {
            minMemory = rt;
        }

        if(maxMemory != -1L) {
            if(rt > maxMemory) {
                maxMemory = rt;
            }
        } else {
            maxMemory = rt;
        }

        return rt;
    }

    public static int[][] snapshot(int evt, int mu, int vst, int pt, int zw) {
        try {
            statTable[0][1] = sentCount;
            statTable[1][1] = receivedCount;
            statTable[2][1] = ackCount;
            statTable[3][1] = retryCount;
            statTable[4][1] = errorCount;
            statTable[5][1] = (int)startTime;
            statTable[6][1] = frameCount;
            statTable[7][1] = (int)lastTime;
            statTable[8][1] = (int) (System.currentTimeMillis() - startMillis);
            statTable[9][1] = byteCount;
            statTable[10][1] = packetCount;
            statTable[11][1] = segmentCount;
            statTable[12][1] = dropCount;
            statTable[13][1] = skipCount;
            statTable[14][1] = pageCount;
            statTable[15][1] = zw;
            statTable[16][1] = cacheHits;
            statTable[17][1] = cacheMisses;
            statTable[18][1] = evt;
            statTable[19][1] = mu;
            statTable[20][1] = vst;
            statTable[21][1] = pt;
            statTable[22][1] = textCount;
            statTable[23][1] = (int)memoryUsed;
            statTable[24][1] = imageCount;
            statTable[25][1] = (int)downloadTime;
            statTable[26][1] = connectCount;
            statTable[27][1] = (int)idleTime;
            statTable[28][1] = (int)Runtime.getRuntime().totalMemory();
            statTable[29][1] = (int)Runtime.getRuntime().freeMemory();
            statTable[30][1] = (int)minMemory;
            statTable[31][1] = (int)maxMemory;
            statTable[32][1] = lastError;
            statTable[33][1] = 0;
            statTable[34][1] = (int)sessionTime;
            statTable[35][1] = 0;
            statTable[36][1] = 0;
            statTable[37][1] = openCount;
            statTable[38][1] = (int)uptime;
            statTable[39][1] = sentTotal;
            statTable[40][1] = recvTotal;
            statTable[41][1] = sendBytes;
            statTable[42][1] = pingCount;
            statTable[43][1] = (int)busyTime;
            statTable[44][1] = resetCount;
            statTable[45][1] = 0;
            statTable[46][1] = 0;
            statTable[47][1] = (int)minSent;
            statTable[48][1] = (int)maxSent;
        } catch(Exception e) {}

        return statTable;
    }

    private static int[][] buildTable() {
        int[][] tmp = new int[49][2];
        try {
            tmp[0] = new int[] {0, 0};
            tmp[1] = new int[] {1, 0};
            tmp[2] = new int[] {2, 0};
            tmp[3] = new int[] {3, 0};
            tmp[4] = new int[] {4, 0};
            tmp[5] = new int[] {5, 0};
            tmp[6] = new int[] {6, 0};
            tmp[7] = new int[] {7, 0};
            tmp[8] = new int[] {20, 0};
            tmp[9] = new int[] {21, 0};
            tmp[10] = new int[] {22, 0};
            tmp[11] = new int[] {23, 0};
            tmp[12] = new int[] {24, 0};
            tmp[13] = new int[] {25, 0};
            tmp[14] = new int[] {26, 0};
            tmp[15] = new int[] {27, 0};
            tmp[16] = new int[] {28, 0};
            tmp[17] = new int[] {29, 0};
            tmp[18] = new int[] {40, 0};
            tmp[19] = new int[] {41, 0};
            tmp[20] = new int[] {42, 0};
            tmp[21] = new int[] {43, 0};
            tmp[22] = new int[] {44, 0};
            tmp[23] = new int[] {45, 0};
            tmp[24] = new int[] {46, 0};
            tmp[25] = new int[] {47, 0};
            tmp[26] = new int[] {48, 0};
            tmp[27] = new int[] {49, 0};
            tmp[28] = new int[] {60, 0};
            tmp[29] = new int[] {61, 0};
            tmp[30] = new int[] {62, 0};
            tmp[31] = new int[] {63, 0};
            tmp[32] = new int[] {64, 0};
            tmp[33] = new int[] {65, 0};
            tmp[34] = new int[] {66, 0};
            tmp[35] = new int[] {67, 0};
            tmp[36] = new int[] {68, 0};
            tmp[37] = new int[] {80, 0};
            tmp[38] = new int[] {81, 0};
            tmp[39] = new int[] {82, 0};
            tmp[40] = new int[] {83, 0};
            tmp[41] = new int[] {84, 0};
            tmp[42] = new int[] {85, 0};
            tmp[43] = new int[] {86, 0};
            tmp[44] = new int[] {87, 0};
            tmp[45] = new int[] {100, 0};
            tmp[46] = new int[] {101, 0};
            tmp[47] = new int[] {102, 0};
            tmp[48] = new int[] {103, 0};
        } catch(OutOfMemoryError oom) {}

        return tmp;
    }
}
