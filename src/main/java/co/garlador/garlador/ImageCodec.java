/*
 * Writes raw pixel bytes to numbered files and decodes image files back, with subclasses supplying
 * writeBytes and decode. The convenience overloads funnel into them with flipVertically false or
 * null options.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.nio.ByteBuffer;

abstract class ImageCodec {
    abstract boolean writeBytes(byte[] bytes, @NonNull String dir, int index, boolean flipVertically);

    @Nullable
    abstract Bitmap decode(String file, BitmapFactory.Options options);

    boolean writeBitmap(@NonNull Bitmap bitmap, @NonNull File file) {
        return writeBitmap(bitmap, file, false);
    }

    /**
     * Copies rowBytes times height bytes of pixels into a heap buffer. The file's parent becomes
     * the directory and its name, parsed as an integer, becomes the index, so a name like "12"
     * works and a non-numeric name throws NumberFormatException.
     */
    boolean writeBitmap(@NonNull Bitmap bitmap, @NonNull File file, boolean flipVertically) {
        final ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        return writeBytes(buffer.array(),
                file.getParentFile().getAbsolutePath(),
                Integer.parseInt(file.getName()),
                flipVertically);
    }

    boolean writeBytes(byte[] bytes, @NonNull String dir, int index) {
        return writeBytes(bytes, dir, index, false);
    }

    @Nullable
    Bitmap decode(String file) {
        return decode(file, null);
    }
}
