/*
 * Holds process-wide tuning values as static fields, most of them mutable and many derived from
 * baseUnit, unitSize, maxRetries, chunkSize or readBufferSize. Derived fields are computed once,
 * during class initialization and in declaration order. Assigning baseUnit or maxRetries later
 * therefore changes none of the values already derived from them.
 */
package net.belralia.client;

public final class GameConfig {

    public static int pingDelay = 15000;
    public static int pingPeriod = 15000;
    public static int baseUnit = 10;
    public static int unitSize = 30;
    /**
     * These are final but not compile-time constants, since baseUnit and unitSize are not final;
     * they come to 30, 60, 50 and 150 at initialization.
     */
    public static final int tripleBaseUnit = baseUnit * 3;
    public static final int doubleUnitSize = unitSize << 1;
    public static final int fiveBaseUnit = baseUnit * 5;
    public static final int fiveUnitSize = unitSize * 5;

    public static int statusDelay = 72000000;
    public static int statusPeriod = 72000000;
    public static int statsDelay = 72000000;
    public static int statsPeriod = 216000000;
    public static int bufferSize = 5120;
    public static int chunkSize = 1048576;
    /**
     * maxRetries starts at 10, so the shifts below give 5 for cacheEvictCount and writeBatchSize,
     * and 2 for the pool, worker and factor fields. They also give 1 for defaultLevel and
     * defaultMode, and 20 for listPageSize.
     */
    public static int maxRetries = baseUnit;

    public static int maxCacheBytes = 1048576;
    public static int cacheEvictCount = maxRetries >> 1;
    public static int readBufferSize = 12288;
    public static int writeBufferBytes = chunkSize;
    public static int writeBatchSize = maxRetries >> 1;
    public static int sendBufferSize = readBufferSize;

    public static int logLimitBytes = chunkSize;
    public static int logEntryLimit = maxRetries;

    public static int threadPoolSize = maxRetries >> 2;
    public static int workerCount = maxRetries >> 2;
    public static int retryDelayFactor = maxRetries >> 2;
    public static int backoffFactor = maxRetries >> 2;
    /**
     * progressMax and progressTotal both come to 10 * 10 = 100.
     */
    public static int progressMax = maxRetries * baseUnit;

    public static int defaultLevel = maxRetries >> 3;
    public static int defaultMode = maxRetries >> 3;
    /**
     * Computes to 10 - 10 = 0.
     */
    public static int splashBackground = maxRetries - baseUnit;
    public static int splashText = 0xFFFFFF;
    public static int progressTotal = maxRetries * baseUnit;

    public static int shortDelayMs = baseUnit;
    public static int minRetryDelay = baseUnit >> 1;
    public static int maxRetryDelay = baseUnit >> 1;
    public static int pollIntervalMs = baseUnit;
    public static int maxPlayers = 4;
    public static int maxItems = baseUnit;
    public static int maxLevels = baseUnit;
    public static int timeoutSeconds = 60;
    /**
     * 150 * 10 = 1500.
     */
    public static int idleTimeoutMs = 150 * baseUnit;
    public static int listPageSize = maxRetries << 1;

    public static int maxMessages = listPageSize;
    public static int maxEntries = 50;
    public static int maxLabelLength = maxRetries;
    public static int maxNameLength = maxRetries << 1;
    public static int maxHistory = 50;
    public static int maxSlots = 25;
    public static final int defaultSlotCount = 25;
    public static int largeBufferSize = 16384;
    public static int hugeBufferSize = 32768;
    public static int mediumBufferSize = 16384;

    /**
     * The private constructor prevents instances; only the static fields are used.
     */
    private GameConfig() {
    }
}
