package co.garlador.garlador;

/**
 * One captured image: width x height pixels as RGBA bytes, four per pixel.
 */
class Frame {
    private final int width;
    private final int height;
    private byte[] data;

    Frame(int width, int height) {
        this.width = width;
        this.height = height;
        this.data = new byte[width * height * 4];
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getData() {
        return data;
    }

    void setData(byte[] data) {
        this.data = data;
    }
}
