package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * What a recording does once it holds its maximum number of frames.
 */
@Keep
public enum OverflowStrategy {
    /** Keeps the newest frames. */
    LATEST,
    /** Keeps frames spread over the whole recording. */
    TIMELAPSE,
    /** Keeps the frames around the highest-scoring moment. */
    HIGHLIGHT
}
