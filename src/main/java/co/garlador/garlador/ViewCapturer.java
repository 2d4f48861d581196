/*
 * Base for capturers that prepare a view once and report frame sizes. capture calls the subclass's
 * prepareView and marks the capturer prepared only if no CaptureException is thrown, so a failed
 * preparation is retried on the next call. setSize stores the frame size and tells the listener at
 * once. post and cancelPending queue and drop work on the handler that the subclass supplies.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

/** Abstract class which defines basic capture functions for view components */
abstract class ViewCapturer {
    private int frameWidth;
    private int frameHeight;
    private SizeListener listener;

    /**
     * Initialized while this class is being constructed, before subclass fields are set, so
     * createHandler must not rely on subclass state.
     */
    private final Handler handler = createHandler();

    /** Supplies the handler that work of this capturer is posted to. */
    abstract Handler createHandler();

    private boolean prepared = false;

    public interface SizeListener {
        void onSizeChanged(int newWidth, int newHeight);
    }

    @CallSuper
    @Nullable
    public Frame capture(@Nullable final View activityRoot, @Nullable final Rect region) {
        // Once prepared, returns null at once; every path of this base method returns null.
        if (this.prepared) return null;
        try {
            prepareView(activityRoot);
            this.prepared = true;
        } catch (CaptureException exception) {
            Logger.debug("Failed to prepare view for capture: %s", exception.getMessage());
        }

        return null;
    }

    protected abstract void prepareView(View root) throws CaptureException;

    void post(Runnable runnable) {
        this.handler.post(runnable);
    }

    void cancelPending() {
        this.handler.removeCallbacksAndMessages(null);
    }

    void setSize(int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;

        if (this.listener != null) {
            this.listener.onSizeChanged(width, height);
        }
    }

    public int getWidth() {
        return this.frameWidth;
    }

    public int getHeight() {
        return this.frameHeight;
    }

    void setListener(SizeListener listener) {
        this.listener = listener;
    }

    Frame measureScreen() {
        int[] screenSize = JNI.getSize();
        return new Frame(
            screenSize[0],
            screenSize[1]
        );
    }

    boolean isPrepared() {
        return prepared;
    }
}
