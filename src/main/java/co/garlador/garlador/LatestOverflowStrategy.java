/*
 * Keeps a recording's frames in a LatestFrames store under the recording's directory, capped at
 * the recording's maximum frame count. applyOptions or readData must run before addFrame,
 * getFrameCount or serializeData, because those cast and use the store that it installs.
 * serializeData and readData round-trip the directory path, the current size and the maximum size
 * as JSON, and readData rebuilds the store from that directory.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;

class LatestOverflowStrategy extends BaseOverflowStrategy {

    /**
     * Marked transient so that reflective Gson serialization skips it; serializeData saves its
     * path explicitly.
     */
    transient File recordingDirectory;

    LatestOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    public void applyOptions(Recording recording) {
        this.recordingDirectory = AppUtils.getRecordingDirectory(context, recording.getIdentifier());
        setOutput(new LatestFrames(this.recordingDirectory, recording.getMaxFrames()));
    }

    @Override
    public String getName() {
        return OverflowStrategy.LATEST.toString();
    }

    @Override
    public JsonObject serializeData(JsonSerializationContext serializer) {
        JsonObject obj = new JsonObject();
        // Throws NullPointerException if neither applyOptions nor readData has set the directory.
        obj.addProperty("recordingDirectory", recordingDirectory.getPath());
        LatestFrames latestFrames = (LatestFrames)getOutput();
        obj.addProperty("size", Integer.valueOf(latestFrames.size));
        obj.addProperty("maxSize", Integer.valueOf(latestFrames.maxSize));
        return obj;
    }

    @Override
    public void readData(JsonObject data) {
        this.recordingDirectory = new File(data.get("recordingDirectory").getAsString());
        LatestFrames frames = LatestFrames.fromDirectory(this.recordingDirectory);
        // Saved sizes are set again over the directory contents so that the frame count matches what was
        // saved.
        frames.size = data.get("size").getAsInt();
        frames.maxSize = data.get("maxSize").getAsInt();
        setOutput(frames);
    }

    @Override
    public void addFrame(Frame frame) {
        ((LatestFrames)getOutput()).add(frame);
    }

    @Override
    public int getFrameCount() {
        LatestFrames frames = (LatestFrames)getOutput();
        // The number of frames held, capped at maxSize.
        return Math.min(frames.size, frames.maxSize);
    }
}
