package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An {@link ImageCodec} that writes frames through the native library
 * and decodes with {@link BitmapFactory}.
 */
class NativeImageCodec extends ImageCodec {

    @Override
    boolean writeBytes(byte[] bytes, @NonNull String dir, int index) {
        // An empty frame is rejected without reaching native code, and the result is false.
        return bytes.length > 0 && JNI.saveFrame(bytes, dir, index);
    }

    @Override
    boolean writeBytes(byte[] bytes, @NonNull String dir, int index, boolean flipVertically) {
        // Same empty-input guard as the overload without flipVertically.
        return bytes.length > 0 && JNI.saveFrameFlip(bytes, dir, index, flipVertically);
    }

    @Override
    @Nullable
    Bitmap decode(String path, BitmapFactory.Options options) {
        // Returns null when the file is missing or cannot be decoded, and callers must check for
        // that.
        return BitmapFactory.decodeFile(path, options);
    }

}
