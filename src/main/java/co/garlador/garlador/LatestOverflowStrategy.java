package co.garlador.garlador;

import android.content.Context;

import java.io.File;

class LatestOverflowStrategy extends BaseOverflowStrategy {

    transient File recordingDirectory;

    LatestOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    public void applyOptions(Recording recording) {
        this.recordingDirectory = AppUtils.getRecordingDirectory(context, recording.getIdentifier());
        this.applyConfig(new LatestFrames(this.recordingDirectory, recording.getMaxFrames()));
    }

    @Override
    public String getName() {
        return OverflowStrategy.LATEST.toString();
    }

    @Override
    public JsonMap serializeData(JsonContext serializer) {
        JsonMap obj = new JsonMap();
        // Throws if applyOptions or readData has not run first to set the directory.
        obj.putString("recordingDirectory", recordingDirectory.getPath());
        LatestFrames latestFrames = (LatestFrames)getRecording();
        obj.putNumber("size", Integer.valueOf(latestFrames.size));
        obj.putNumber("maxSize", Integer.valueOf(latestFrames.maxSize));
        return obj;
    }

    @Override
    public void readData(JsonMap data) {
        this.recordingDirectory = new File(data.get("recordingDirectory").asString());
        LatestFrames frames = LatestFrames.fromDirectory(this.recordingDirectory);
        // Saved sizes are set again over the directory contents so that capacity matches what was
        // saved.
        frames.size = data.get("size").asInt();
        frames.maxSize = data.get("maxSize").asInt();
        this.applyConfig(frames);
    }

    @Override
    public void applyConfig(Frame storage) {
        getRecording().add(storage, 0);
    }

    @Override
    public int getCapacity() {
        LatestFrames frames = (LatestFrames)getRecording();
        // Capacity is the number of frames held, capped at maxSize.
        return Math.min(frames.size, frames.maxSize);
    }
}
