/*
 * Draws a View into an ARGB_8888 bitmap whose size comes from a frame measured through JNI, then
 * copies the pixels into that frame's byte array and returns the frame. prepareView builds the
 * bitmap, canvas, pixel buffer and scaling matrix, and capture reuses them for every frame, so
 * capture depends on them already existing.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import androidx.annotation.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class DefaultScreenCapture extends ViewCapturer {
    Bitmap bitmap;
    Canvas canvas;
    ByteBuffer pixelBuffer;
    private Frame frame;

    public DefaultScreenCapture(double scale) {
        JNI.initializeScreenCapture(scale);
    }

    @Override
    protected void prepareView(View view) {
        JNI.setUnscaledDimensions(view.getWidth(), view.getHeight());
        frame = measureScreen();
        bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // The buffer wraps the frame's own array, so copyPixelsToBuffer writes straight into the
        // frame's data.
        pixelBuffer = ByteBuffer.wrap(frame.getData());

        // Scale the view into the frame while preserving its aspect ratio.
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, view.getWidth(), view.getHeight());
        RectF canvasRect = new RectF(0, 0, frame.getWidth(), frame.getHeight());
        // START scales uniformly to fit and pins the image to the top-left; for example, a
        // 1080x1920 view drawn into a 540x960 frame is scaled by 0.5.
        matrix.setRectToRect(viewRect, canvasRect, Matrix.ScaleToFit.START);
        canvas.setMatrix(matrix);

        setSize(frame.getWidth(), frame.getHeight());
    }

    @Nullable
    @Override
    public Frame capture(View view, @Nullable Rect region) {
        long start = System.nanoTime();
        super.capture(view, region);

        // Any exception thrown while drawing drops this frame with a null result instead of
        // letting it reach the capture thread.
        try {
            view.draw(canvas);
        } catch (NullPointerException e) {
            Logger.logFormat("Skipping frame due to NullPointerException");
            return null;
        } catch (IndexOutOfBoundsException e) {
            Logger.logFormat("Skipping frame due to IndexOutOfBoundsException");
            return null;
        } catch (RuntimeException e) {
            Logger.logFormat("Skipping frame due to RuntimeException: %s", Logger.describe(e));
            return null;
        }

        bitmap.copyPixelsToBuffer(pixelBuffer);
        ((Buffer) pixelBuffer).rewind();
        frame.setData(pixelBuffer.array());
        Logger.logTiming("defaultCapture", start);

        return frame;
    }

    @Override
    Handler createHandler() {
        return AppUtils.createHandler("DefaultScreenCapture");
    }
}
