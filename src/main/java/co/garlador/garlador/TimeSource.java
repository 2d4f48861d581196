package co.garlador.garlador;

/**
 * The clock of the SDK: local time corrected by the offset to the server's clock.
 */
class TimeSource {
    /**
     * Milliseconds to add to the local clock to get the server's time.
     */
    private static volatile long offsetMs;

    static long now() {
        // Example: local 1000000 with an offset of 600000 gives 1600000.
        return System.currentTimeMillis() + offsetMs;
    }

    static long localTimeOffset() {
        return offsetMs;
    }

    static void setOffset(long offsetMs) {
        TimeSource.offsetMs = offsetMs;
    }
}
