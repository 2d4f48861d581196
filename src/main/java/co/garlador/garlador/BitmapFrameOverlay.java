/*
 * Supplies a frame overlay image stored as an app drawable: openStream turns the resource id into
 * a content URI string through AppUtils and opens it with the content resolver.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.FileNotFoundException;
import java.io.InputStream;

class BitmapFrameOverlay extends FrameOverlay {

    /**
     * Gson reads and writes this field under the JSON name drawableResource.
     */
    @SerializedName("drawableResource")
    final int drawableRes;

    BitmapFrameOverlay(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    @Override
    InputStream openStream(Context context) throws FileNotFoundException {
        // Resolves the overlay image from its resource id through a content URI.
        Uri resource = Uri.parse(AppUtils.getResourceUri(drawableRes, context));
        return context.getContentResolver().openInputStream(resource);
    }

    @Override
    String getLabel() {
        return "bitmap";
    }
}
