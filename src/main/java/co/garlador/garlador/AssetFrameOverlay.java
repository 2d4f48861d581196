package co.garlador.garlador;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;

class AssetFrameOverlay extends FrameOverlay {

    @SerializedName("filePath")
    final String path;

    AssetFrameOverlay(String path) {
        this.path = path;
    }

    @Override
    InputStream openStream(Context context) throws IOException {
        // Reads the overlay image from the app's assets by its path.
        return context.getAssets().open(path);
    }

    @Override
    String getLabel() {
        return "asset";
    }
}
