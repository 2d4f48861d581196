/*
 * Wraps native GIF calls, which must be used in order: construct (starts the file), analyzeFrame
 * while building a dynamic table, addFrameWithDelay for each frame, then finish, which reports
 * whether the file persisted.
 */
package co.garlador.garlador;

class GifWriter {

    /** Color table used by writers created from now on. */
    static volatile GifColorTable defaultColorTable = GifColorTable.DYNAMIC;
    final GifColorTable colorTable = defaultColorTable;

    GifWriter(int width, int height, String path) {
        JNI.initializeGif(width, height, path, colorTable.libValue);
    }

    public void analyzeFrame(byte[] pixels) {
        JNI.analyzeGifFrame(pixels);
    }

    public void addFrameWithDelay(byte[] pixels, int delay) {
        JNI.addGifFrame(pixels, delay);
    }

    public boolean finish() {
        return JNI.persistGif();
    }

}
