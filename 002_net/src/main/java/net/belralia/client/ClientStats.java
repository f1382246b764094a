package net.belralia.client;

public final class ClientStats
{

    public static int framesDrawn;
    public static int framesSkipped;
    public static int cacheHits;
    public static int cacheMisses;
    public static int errorCount;
    public static long totalBytes;
    public static int requestCount;
    public static long lastRequestTime;
    public static int tilesLoaded;
    public static int tilesFailed;
    public static int tilesCached;
    public static int tilesDropped;
    public static int tilesPending;

    public static int packetsReceived;
    public static int packetsSent;
    public static int packetsDropped;

    public static int sessionCount;
    public static int restartCount;
    public static int pauseCount;

    public static int pageLoads;
    public static long pageBytes;
    public static int pageErrors;
    public static long pageTime;
    public static int pageRetries;

    public static long imageBytes;
    public static int imageCount;
    public static long imageTime;
    public static int imageErrors;

    public static int gcCount;
    public static long gcTime;
    public static long bytesRead;
    
    private static long intervalStart;
    private static long intervalBytes;

    private static long minLatency = -1L;
    private static long maxLatency = -1L;
    public static long lastActivity = -1L;
    public static int lowMemoryCount;
    private static long minFreeMemory = -1L;
    private static long maxFreeMemory = -1L;
    private static long startTime = System.currentTimeMillis();

    private static int[][] statTable;

    private ClientStats() { }

    public static void initTable()
    {
        statTable = new int[49][2];

        statTable[0][0] = 0;
        statTable[1][0] = 1;
        statTable[2][0] = 2;
        statTable[3][0] = 3;
        statTable[4][0] = 4;
        statTable[5][0] = 5;
        statTable[6][0] = 6;
        statTable[7][0] = 7;

        statTable[8][0] = 20;
        statTable[9][0] = 21;
        statTable[10][0] = 22;
        statTable[11][0] = 23;
        statTable[12][0] = 24;
        statTable[13][0] = 25;
        statTable[14][0] = 26;
        statTable[15][0] = 27;
        statTable[16][0] = 28;
        statTable[17][0] = 29;

        statTable[18][0] = 40;
        statTable[19][0] = 41;
        statTable[20][0] = 42;
        statTable[21][0] = 43;
        statTable[22][0] = 44;
        statTable[23][0] = 45;
        statTable[24][0] = 46;
        statTable[25][0] = 47;
        statTable[26][0] = 48;
        statTable[27][0] = 49;

        statTable[28][0] = 60;
        statTable[29][0] = 61;
        statTable[30][0] = 62;
        statTable[31][0] = 63;
        statTable[32][0] = 64;
        statTable[33][0] = 65;
        statTable[34][0] = 66;
        statTable[35][0] = 67;
        statTable[36][0] = 68;

        statTable[37][0] = 80;
        statTable[38][0] = 81;
        statTable[39][0] = 82;
        statTable[40][0] = 83;
        statTable[41][0] = 84;
        statTable[42][0] = 85;
        statTable[43][0] = 86;
        statTable[44][0] = 87;

        statTable[45][0] = 100;
        statTable[46][0] = 101;
        statTable[47][0] = 102;
        statTable[48][0] = 103;
    }

    public static void resetIntervals()
    {
        bytesRead = intervalStart = intervalBytes = 0L;
    }

    public static void markActivity()
    {
        lastActivity = System.currentTimeMillis();
    }

    public static long sampleMemory()
    {
        long free = Runtime.getRuntime().freeMemory();

        if(minFreeMemory == -1L)
        {
            minFreeMemory = free;
        }
        else if(free < minFreeMemory)
        {
            minFreeMemory = free;
        }

        if(maxFreeMemory == -1L)
        {
            maxFreeMemory = free;
        }
        else if(free > maxFreeMemory)
        {
            maxFreeMemory = free;
        }

        return free;
    }

    public static int[][] getStats(int tileRequests, int tileSent, int tileAck, int tileFailed, int requestedTiles)
    {
        try
        {
            statTable[0][1] = framesDrawn;
            statTable[1][1] = framesSkipped;
            statTable[2][1] = cacheHits;
            statTable[3][1] = cacheMisses;
            statTable[4][1] = errorCount;
            statTable[5][1] = (int)totalBytes;
            statTable[6][1] = requestCount;
            statTable[7][1] = (int)lastRequestTime;
            statTable[8][1] = (int)(System.currentTimeMillis() - startTime);
            statTable[9][1] = packetsReceived;
            statTable[10][1] = packetsSent;
            statTable[11][1] = packetsDropped;
            statTable[12][1] = tilesLoaded;
            statTable[13][1] = tilesFailed;
            statTable[14][1] = tilesPending;
            statTable[15][1] = requestedTiles;
            statTable[16][1] = tilesCached;
            statTable[17][1] = tilesDropped;
            statTable[18][1] = tileRequests;
            statTable[19][1] = tileSent;
            statTable[20][1] = tileAck;
            statTable[21][1] = tileFailed;
            statTable[22][1] = pageLoads;
            statTable[23][1] = (int)pageBytes;
            statTable[24][1] = pageErrors;
            statTable[25][1] = (int)pageTime;
            statTable[26][1] = pageRetries;
            statTable[27][1] = (int)imageBytes;
            statTable[28][1] = (int)Runtime.getRuntime().totalMemory();
            statTable[29][1] = (int)Runtime.getRuntime().freeMemory();
            statTable[30][1] = (int)minFreeMemory;
            statTable[31][1] = (int)maxFreeMemory;
            statTable[32][1] = lowMemoryCount;
            statTable[33][1] = 0;
            statTable[34][1] = (int)bytesRead;
            statTable[35][1] = 0;
            statTable[36][1] = 0;
            statTable[37][1] = gcCount;
            statTable[38][1] = (int)gcTime;
            statTable[39][1] = sessionCount;
            statTable[40][1] = restartCount;
            statTable[41][1] = pauseCount;

            statTable[42][1] = imageCount;
            statTable[43][1] = (int)imageTime;
            statTable[44][1] = imageErrors;
            statTable[45][1] = 0;
            statTable[46][1] = 0;
            statTable[47][1] = (int)minLatency;
            statTable[48][1] = (int)maxLatency;
        }
        catch(Exception ex)
        {}

        return statTable;
    }

}
