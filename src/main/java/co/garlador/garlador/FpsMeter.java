package co.garlador.garlador;

import android.os.SystemClock;

/**
 * Simple FPS meter. The way you use it is to call {@link FpsMeter#measure(long)} or
 * {@link FpsMeter#measureNow()} once per frame, and use the returned value as the current
 * frame rate.
 */
class FpsMeter {
    private final int maxSamples;
    private long lastTimestamp;

    int sampleCount;
    float averageFps;

    FpsMeter(int frameHistorySize) {
        // One slot is kept for the newest frame, so the average spans frameHistorySize frames in
        // total.
        this.maxSamples = frameHistorySize - 1;
    }

    int measureNow() {
        return measure(SystemClock.elapsedRealtime());
    }

    int measure(long newTimestampMs) {
        if (lastTimestamp <= 0) {
            lastTimestamp = newTimestampMs;
            return Math.round(averageFps);
        }

        // A non-positive lastTimestamp means no earlier frame, so the first call only records the
        // time.
        float latestFrameTimeMs = (float) newTimestampMs - (float) lastTimestamp;
        if (latestFrameTimeMs > 999) {
            // Restart the measurement after a gap longer than a second.
            lastTimestamp = newTimestampMs;
            return Math.round(averageFps);
        }
        if (averageFps == 0) {
            averageFps = 1000 / latestFrameTimeMs;
        }

        // A running average weighted by sample count; e.g. average 50 ms over 3 samples plus a new
        // 70 ms frame gives 220 / 4 = 55 ms, about 18 fps.
        if (sampleCount < maxSamples) {
            sampleCount += 1;
        }
        float averageFrameTimeMs = (1000 / averageFps);
        float totalTimeMs = averageFrameTimeMs * (float) sampleCount + latestFrameTimeMs;
        averageFps = 1000 / (totalTimeMs / (float) (sampleCount + 1));

        lastTimestamp = newTimestampMs;
        return Math.round(averageFps);
    }
}
