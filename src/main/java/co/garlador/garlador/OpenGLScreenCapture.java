/*
 * Captures frames from an OpenGL ES renderer through native code. The constructor configures the
 * native capture and registers initializeRenderThread to be called back by name. That callback
 * runs on the thread whose EGL context is current, reads that context, and posts the creation of a
 * second, shared context. The native background capture thread is started on that second context.
 * Each capture call uses prepareView to size a Frame from the native dimensions. It then has
 * native code fill the frame's buffer, and a failure at any step yields null.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
final class OpenGLScreenCapture extends ViewCapturer {

    /**
     * Cleared for good after a native out-of-bounds error, so later capture calls on this instance
     * return null immediately.
     */
    private boolean captureEnabled = true;
    /**
     * Set by prepareView; stays null until native code reports a non-zero size.
     */
    private Frame frame;

    /**
     * Sets up native screen capture for the given OpenGL ES major version and downsampling factor.
     */
    public OpenGLScreenCapture(int openGlesVersionMajor, double downSamplingFactor) {
        super();
        // Only major version 3 selects the ES3 backend; any other value, such as 2 or 1, falls
        // back to "OpenGLES2".
        JNI.initCapture(downSamplingFactor, openGlesVersionMajor == 3 ? "OpenGLES3" : "OpenGLES2");
        // The method is looked up by name from native code, which is why initializeRenderThread
        // carries @Keep.
        JNI.setRenderThreadInitMethod(this, "initializeRenderThread");
    }

    @Keep
    public void initializeRenderThread() {
        Logger.debug("Initializing screen capture from render thread");

        // These calls return whatever context and display are current on the calling thread, so
        // this callback must run on the renderer's own thread.
        final EGLContext gameContext = EGL14.eglGetCurrentContext();
        final EGLDisplay gameDisplay = EGL14.eglGetCurrentDisplay();

        int[] clientVersion = new int[1];
        // The renderer's client version is reused below, so the shared context matches it; for
        // example, an ES3 game gets a version-3 context.
        EGL14.eglQueryContext(gameDisplay, gameContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, 0);

        post(new Runnable() {
            @Override
            public void run() {
                EGLDisplay mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                // eglInitialize writes the EGL major version into version[0] and the minor version
                // into version[1].
                EGL14.eglInitialize(mDisplay, version, 0, version, 1);

                int[] configAttribs = {
                        EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                        EGL14.EGL_LEVEL, 0,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };

                EGLConfig[] config = new EGLConfig[1];
                int[] num_configs = new int[1];
                // Only the first matching config is kept, since the output array has length 1.
                EGL14.eglChooseConfig(mDisplay, configAttribs, 0, config, 0, config.length, num_configs, 0);

                int[] surfaceAttribs = {
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_NONE
                };
                // A 1x1 pbuffer exists only so the context can be made current; it is never drawn
                // to.
                EGLSurface mSurface = EGL14.eglCreatePbufferSurface(mDisplay, config[0], surfaceAttribs, 0);

                int[] context_attr = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion[0],
                        EGL14.EGL_NONE
                };
                // Passing gameContext as the share context lets this new context see the game's GL
                // objects from the posted thread.
                EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface,
                        EGL14.eglCreateContext(mDisplay, config[0], gameContext,
                                context_attr, 0));

                // Runs only after the shared context is current on this thread.
                JNI.initBackgroundCaptureThread();
            }
        });
    }

    @Override
    @Nullable
    public Frame capture(View view, @Nullable Rect region) {
        long start = System.nanoTime();
        super.capture(view, region);

        if (frame == null) {
            return null;
        }

        if (!captureEnabled) {
            return null;
        }

        byte[] bytes;
        try {
            // Native code reads into the frame's existing buffer, and the returned array then
            // becomes the frame's data.
            bytes = JNI.readFrame(frame.getData());
        } catch (ArrayIndexOutOfBoundsException outOfBounds) {
            Logger.logException(outOfBounds);
            captureEnabled = false;
            return null;
        }
        if (bytes == null) {
            Logger.debug("Failed to get bytes from native frame capture");
            return null;
        }
        if (bytes.length == 0) {
            Logger.debug("Got zero bytes from native frame capture");
            return null;
        }
        Logger.logElapsed("unityReadFrame", start);
        frame.setData(bytes);
        Logger.logElapsed("unityCapture", start);
        return frame;
    }

    @Override
    protected void prepareView(View view) throws CaptureException {
        // Index 0 holds the width and index 1 the height; either being 0 means the renderer has
        // not reported its size yet.
        int[] size = JNI.getSize();
        if (size[0] == 0 || size[1] == 0) {
            throw new CaptureException("Native size not ready yet");
        }

        // A new Frame is built on every call, so a size change is picked up on the next capture.
        frame = new Frame(size[0], size[1]);
        setSize(frame.getWidth(), frame.getHeight());
    }

    @Override
    Handler createHandler() {
        return AppUtils.newHandler("OpenGLScreenCapture");
    }
}
