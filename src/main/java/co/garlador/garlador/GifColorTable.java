package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * The colour table of the GIFs written; libValue is what the native writer is given.
 */
@Keep
public enum GifColorTable {
    /** A palette built from the frames analysed before they are written. */
    DYNAMIC(0);

    final int libValue;

    GifColorTable(int libValue) {
        this.libValue = libValue;
    }
}
