/*
 * Draws an overlay image onto the last recorded frame. Subclasses only say where the overlay bytes
 * come from, either an asset path or a drawable resource. applyLastFrameOverlay decodes the frame
 * file, applyOverlay copies it, and drawOverlay stretches the decoded overlay across the copy
 * before the result is written next to the original. Failures fall back to the unmodified frame or
 * file, and Serializer stores an overlay as a JSON object keyed by filePath or drawableResource.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

abstract class FrameOverlay {
    /**
     * Shared identity matrix, so drawBitmap puts the already scaled overlay at the origin without
     * any further transform.
     */
    private static final transient Matrix identityMatrix = new Matrix();

    abstract InputStream openStream(Context context) throws IOException;

    abstract String getLabel();

    static FrameOverlay fromAsset(String path) {
        return new AssetFrameOverlay(path);
    }

    static FrameOverlay fromDrawable(int drawableRes) {
        return new BitmapFrameOverlay(drawableRes);
    }

    Bitmap applyOverlay(@NonNull Context context, @NonNull Bitmap frame) {
        long t0 = System.nanoTime();
        // Drawing needs a mutable bitmap, so the frame is copied as mutable ARGB_8888 and the
        // input bitmap is never drawn on.
        Bitmap b = frame.copy(Bitmap.Config.ARGB_8888, true);
        try (InputStream stream = openStream(context)) {
            drawOverlay(b, stream);
            Logger.record("lastFrameOverlay", getLabel());
        } catch (IOException ex) {
            Logger.log("Failed to add the last frame overlay image, got %s (traceback: %s)", new Object[]{ex.getMessage(), Logger.getTrace(ex)});
            Logger.record("lastFrameOverlay", "error");
            Logger.record("lastFrameOverlayError", ex.getMessage());
            // On an IOException or RuntimeException the original frame is returned and the partly
            // drawn copy is dropped.
            return frame;
        } catch (RuntimeException ex2) {
            Logger.record("lastFrameOverlay", "error");
            Logger.record("lastFrameOverlayError", ex2.getMessage());
            Logger.logError(ex2);
            return frame;
        }
        Logger.record("getLastFrameWithOverlay", t0);
        return b;
    }

    @NonNull
    File applyLastFrameOverlay(Context context, File file) {
        File resultFile;
        // The output path is a file named -1 beside the input.
        File outFile = new File(file.getParentFile(), "-1");
        ImageCodec images = DependencyManager.getInstance().getImageCodec();
        Bitmap inImage = images.decode(file.getAbsolutePath());
        if (inImage == null) {
            Logger.logError("Failed to read last frame, unable to apply last frame overlay.");
            resultFile = file;
        } else {
            Bitmap inImageBuffer = applyOverlay(context, inImage);
            boolean success = images.writeBitmap(inImageBuffer, outFile);
            inImageBuffer.recycle();
            // A failed write returns the input file, as a failed decode does above, so the caller
            // gets either the overlaid file or the original.
            resultFile = success ? outFile : file;
        }
        return resultFile;
    }

    private void drawOverlay(Bitmap into, InputStream from) {
        long t0 = System.nanoTime();
        Bitmap b = BitmapFactory.decodeStream(from, null, null);
        // An undecodable stream leaves the copy unchanged and records the error instead of
        // throwing.
        if (b == null) {
            Logger.logError("Last frame overlay could not be decoded, skipping");
            Logger.record("lastFrameOverlay", "error");
            Logger.record("lastFrameOverlayError", "Last frame overlay could not be decoded, skipping");
            return;
        }
        Logger.recordValue("lastFrameOverlayHeight", b.getHeight());
        Logger.recordValue("lastFrameOverlayWidth", b.getWidth());
        // The overlay is stretched to the frame's exact size without filtering and without keeping
        // its aspect ratio: a 100x50 overlay on a 1080x1920 frame is drawn at 1080x1920.
        new Canvas(into).drawBitmap(Bitmap.createScaledBitmap(b, into.getWidth(), into.getHeight(), false), identityMatrix, null);
        Logger.record("addLastFrameOverlay", t0);
    }

    @Override
    public String toString() {
        if (this instanceof AssetFrameOverlay) {
            return "lastFrameOverlayAsset=" + ((AssetFrameOverlay) this).path;
        } else if (this instanceof BitmapFrameOverlay) {
            return "lastFrameOverlayDrawable=" + ((BitmapFrameOverlay) this).drawableRes;
        } else {
            return "lastFrameOverlay=unknown";
        }
    }

    static class Serializer implements JsonDeserializer, JsonSerializer<FrameOverlay> {
        public JsonElement serialize(FrameOverlay src, Type typeOfT, JsonSerializationContext context) {
            // Serializing with the concrete class lets Gson write that subclass's own fields; any
            // other subclass becomes null.
            if (src instanceof AssetFrameOverlay) {
                return context.serialize(src, AssetFrameOverlay.class);
            }
            if (src instanceof BitmapFrameOverlay) {
                return context.serialize(src, BitmapFrameOverlay.class);
            }
            return null;
        }

        public FrameOverlay deserializeOverlay(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject obj = json.getAsJsonObject();
            JsonElement assetOverlay = obj.get("filePath");
            // filePath is checked first, so it wins if both keys are present; an object with
            // neither key deserializes to null.
            if (assetOverlay != null) {
                return FrameOverlay.fromAsset(assetOverlay.getAsString());
            }
            JsonElement drawableOverlay = obj.get("drawableResource");
            if (drawableOverlay != null) {
                return FrameOverlay.fromDrawable(drawableOverlay.getAsInt());
            }
            return null;
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return deserializeOverlay(json, typeOfT, context);
        }
    }
}
