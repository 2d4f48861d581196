/*
 * Static facade over the "garlador" native library for GIF encoding, saving frames and screen
 * capture. The static initializer loads the library once. If loading or creating the bridge throws
 * any Exception or Error, it installs NoopNativeBridge instead. Each static method forwards to the
 * chosen bridge, so callers never check whether the library loaded. After a failed load, void
 * calls do nothing and the others return false, null or a two-element zero array.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

class JNI {

    /**
     * Assigned only in the static initializer.
     */
    private static NativeBridge bridge;

    static {
        try {
            System.loadLibrary("garlador");
            bridge = new NativeBridge();
        } catch (Exception | Error e) {
            bridge = new NoopNativeBridge();
            Logger.warn(e);
        }
    }

    static void initializeGif(int width, int height, String targetPath, int colorTable) {
        bridge.initializeGif(width, height, targetPath, colorTable);
    }

    static void analyzeGifFrame(byte[] data) {
        bridge.analyzeGifFrame(data);
    }

    static void addGifFrame(byte[] data, int delay) {
        bridge.addGifFrame(data, delay);
    }

    /**
     * Always false with the no-op bridge, so callers see a failed save.
     */
    static boolean persistGif() {
        return bridge.persistGif();
    }

    static boolean saveFrame(byte[] frameData, String dir, int index) {
        return bridge.saveFrame(frameData, dir, index);
    }

    static boolean saveFrameFlip(byte[] frameData, String dir, int index, boolean flip) {
        return bridge.saveFrameFlip(frameData, dir, index, flip);
    }

    static void signalCaptureSemaphore() {
        bridge.signalCaptureSemaphore();
    }

    static void setRenderThreadInitMethod(Object obj, String methodName) {
        bridge.setRenderThreadInitMethod(obj, methodName);
    }

    static void initBackgroundCaptureThread() {
        bridge.initBackgroundCaptureThread();
    }

    static void resetCaptureBuffers() {
        bridge.resetCaptureBuffers();
    }

    static void setUnscaledDimensions(int width, int height) {
        bridge.setUnscaledDimensions(width, height);
    }

    static void initializeScreenCapture(double scale) {
        bridge.initializeScreenCapture(scale);
    }

    static void initCapture(double scale, String backendName) {
        bridge.initCapture(scale, backendName);
    }

    /**
     * Null whenever the no-op bridge is installed.
     */
    @Nullable
    static byte[] readFrame(byte[] data) {
        return bridge.readFrame(data);
    }

    /**
     * The no-op bridge returns {0, 0}.
     */
    static int[] getSize() {
        return bridge.getSize();
    }

    static void initRenderThread() {
        bridge.initRenderThread();
    }

    static void notifyRenderComplete() {
        bridge.notifyRenderComplete();
    }

    static void setDebugLogger() {
        bridge.setDebugLogger();
    }

    static void setDebug(boolean debug) {
        bridge.setDebug(debug);
    }

    /**
     * Each method calls the matching native_ declaration. It is only instantiated after
     * loadLibrary returned, so these calls go to the loaded library.
     */
    private static class NativeBridge {

        void initializeGif(int width, int height, String targetPath, int colorTable) {
            native_initializeGif(width, height, targetPath, colorTable);
        }

        void analyzeGifFrame(byte[] data) {
            native_analyzeGifFrame(data);
        }

        void addGifFrame(byte[] data, int delay) {
            native_addGifFrame(data, delay);
        }

        boolean persistGif() {
            return native_persistGif();
        }

        boolean saveFrame(byte[] frameData, String dir, int index) {
            return native_saveFrame(frameData, dir, index);
        }

        boolean saveFrameFlip(byte[] frameData, String dir, int index, boolean flip) {
            return native_saveFrameFlip(frameData, dir, index, flip);
        }

        void signalCaptureSemaphore() {
            native_signalCaptureSemaphore();
        }

        void setRenderThreadInitMethod(Object obj, String methodName) {
            native_setRenderThreadInitMethod(obj, methodName);
        }

        void initBackgroundCaptureThread() {
            native_initBackgroundCaptureThread();
        }

        void resetCaptureBuffers() {
            native_resetCaptureBuffers();
        }

        void setUnscaledDimensions(int width, int height) {
            native_setUnscaledDimensions(width, height);
        }

        void initializeScreenCapture(double scale) {
            native_initializeScreenCapture(scale);
        }

        @Nullable
        byte[] readFrame(byte[] data) {
            return native_readFrame(data);
        }

        int[] getSize() {
            return native_getSize();
        }

        void initCapture(double scale, String backendName) {
            native_initCapture(scale, backendName);
        }

        void initRenderThread() {
            native_initRenderThread();
        }


        void notifyRenderComplete() {
            native_notifyRenderComplete();
        }

        void setDebugLogger() {
            native_setDebugLogger();
        }

        void setDebug(boolean debug) {
            native_setDebug(debug);
        }

    }

    /**
     * Overrides every NativeBridge method, so no native_ method is reached when the library failed
     * to load.
     */
    private static class NoopNativeBridge extends NativeBridge {

        @Override
        int[] getSize() {
            // A new int[2] holds {0, 0}, reported as zero width and height.
            return new int[2];
        }

        @Override
        void initializeScreenCapture(double scale) {}

        @Override
        void initCapture(double scale, String backendName) {}

        @Override
        void setUnscaledDimensions(int width, int height) {}

        @Override
        void initializeGif(int width, int height, String targetPath, int colorTable) {}

        @Override
        void setRenderThreadInitMethod(Object obj, String methodName) {}

        @Override
        void setDebug(boolean debug) {}

        @Override
        void analyzeGifFrame(byte[] data) {}

        @Override
        void addGifFrame(byte[] data, int delay) {}

        @Override
        boolean persistGif() {
            return false;
        }

        @Override
        boolean saveFrame(byte[] frameData, String dir, int index) {
            return false;
        }

        @Override
        boolean saveFrameFlip(byte[] frameData, String dir, int index, boolean flip) {
            return false;
        }

        @Override
        void signalCaptureSemaphore() {}

        @Nullable
        @Override
        byte[] readFrame(byte[] data) {
            return null;
        }

        @Override
        void notifyRenderComplete() {
        }

        @Override
        void setDebugLogger() {
        }

        @Override
        void initBackgroundCaptureThread() {
        }

        @Override
        void resetCaptureBuffers() {
        }

        @Override
        void initRenderThread() {
        }
    }

    @Keep
    static void log(String message) {
        Logger.warn(message);
    }

    /**
     * Resolved by the JVM against the loaded library on first call.
     */
    private static native void native_initializeGif(int width, int height, String targetPath, int colorTable);

    private static native void native_analyzeGifFrame(byte[] data);

    private static native void native_addGifFrame(byte[] data, int delay);

    private static native boolean native_persistGif();

    private static native boolean native_saveFrame(byte[] frameData, String dir, int index);

    private static native boolean native_saveFrameFlip(byte[] frameData, String dir, int index, boolean flip);

    private static native void native_signalCaptureSemaphore();

    private static native void native_setRenderThreadInitMethod(Object obj, String methodName);

    private static native void native_initBackgroundCaptureThread();

    private static native void native_resetCaptureBuffers();

    private static native void native_setUnscaledDimensions(int width, int height);

    private static native void native_initializeScreenCapture(double scale);

    @Nullable
    private static native byte[] native_readFrame(byte[] data);

    private static native int[] native_getSize();

    private static native void native_initCapture(double scale, String name);

    private static native void native_initRenderThread();

    private static native void native_notifyRenderComplete();

    private static native void native_setDebugLogger();

    private static native void native_setDebug(boolean debug);
}
