package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.List;

/**
 * Counts score changes and keeps the frames around the moment the score was highest, so that this
 * moment sits at the recording's peak location among the kept frames. Until the score first rises
 * above zero, the latest frames are kept.
 */
class HighlightStrategy extends BaseOverflowStrategy {
	transient File bufferDirectory;

	transient int maxFrames;
	// Frames kept before and after the peak frame; with it they make maxFrames.
	transient int framesBeforePeak;
	transient int framesAfterPeak;
	// The newest frame on disk, -1 before the first.
	transient int frameNumber;
	// The first frame showing the highest score, -1 while there is none.
	transient int peakFrame;
	transient int score;
	transient int highScore;

	HighlightStrategy(Context context) {
		super(context);
	}

	@Override
	public void applyOptions(Recording recording) {
		this.bufferDirectory = AppUtils.getRecordingDirectory(context, recording.getIdentifier());
		setOutput(new FrameDirectory(bufferDirectory));
		this.maxFrames = recording.getMaxFrames();
		// For example 10 frames with the peak at 0.7 keep 6 frames before the peak and 3 after it.
		this.framesBeforePeak = (int) Math.round(recording.getPeakLocation() * (this.maxFrames - 1));
		this.framesAfterPeak = this.maxFrames - 1 - this.framesBeforePeak;
		this.frameNumber = -1;
		this.peakFrame = -1;
	}

	@Override
	public String getName() {
		return OverflowStrategy.HIGHLIGHT.toString();
	}

	@Override
	public JsonObject serializeData(JsonSerializationContext context) {
		JsonObject result = new JsonObject();
		result.addProperty("bufferDirectory", this.bufferDirectory.getPath());
		result.addProperty("maxFrames", this.maxFrames);
		result.addProperty("framesBeforePeak", this.framesBeforePeak);
		result.addProperty("framesAfterPeak", this.framesAfterPeak);
		result.addProperty("frameNumber", this.frameNumber);
		result.addProperty("peakFrame", this.peakFrame);
		result.addProperty("score", this.score);
		result.addProperty("highScore", this.highScore);
		return result;
	}

	@Override
	public void readData(JsonObject jsonObject) {
		this.bufferDirectory = new File(jsonObject.get("bufferDirectory").getAsString());
		setOutput(FrameDirectory.forDirectory(bufferDirectory));
		this.maxFrames = jsonObject.get("maxFrames").getAsInt();
		this.framesBeforePeak = jsonObject.get("framesBeforePeak").getAsInt();
		this.framesAfterPeak = jsonObject.get("framesAfterPeak").getAsInt();
		this.frameNumber = jsonObject.get("frameNumber").getAsInt();
		this.peakFrame = jsonObject.get("peakFrame").getAsInt();
		this.score = jsonObject.get("score").getAsInt();
		this.highScore = jsonObject.get("highScore").getAsInt();
	}

	/**
	 * A change that takes the score above its highest makes the next frame the peak. Only the
	 * frames that come before that one are kept from then on, so the frames around the previous
	 * peak are deleted.
	 */
	@Override
	synchronized void registerScoreChange(int change) {
		this.score += change;
		if (this.score <= this.highScore) {
			return;
		}
		this.highScore = this.score;
		final int newPeak = this.frameNumber + 1;
		final int keepFrom = newPeak - this.framesBeforePeak;
		if (this.peakFrame < 0) {
			deleteFrames(this.frameNumber - this.maxFrames + 1, keepFrom);
		} else {
			deleteFrames(this.peakFrame - this.framesBeforePeak,
					Math.min(this.peakFrame + this.framesAfterPeak + 1, keepFrom));
		}
		this.peakFrame = newPeak;
	}

	@Override
	synchronized int getRecordingScore() {
		return this.highScore;
	}

	/**
	 * Besides the frames around the peak, the latest framesBeforePeak frames are kept, since they
	 * come before any later peak.
	 */
	@Override
	synchronized void addFrame(Frame frame) {
		this.frameNumber += 1;
		getOutput().encode(frame, this.frameNumber);
		if (this.peakFrame < 0) {
			// No peak yet, so the latest maxFrames frames are kept.
			((FrameDirectory)getOutput()).deleteFrame(this.frameNumber - this.maxFrames);
			return;
		}
		final int leaving = this.frameNumber - this.framesBeforePeak;
		if (leaving < this.peakFrame - this.framesBeforePeak || leaving > this.peakFrame + this.framesAfterPeak) {
			((FrameDirectory)getOutput()).deleteFrame(leaving);
		}
	}

	@Override
	synchronized List<File> getRecordedFiles() {
		final FrameDirectory frames = (FrameDirectory)getOutput();
		if (this.peakFrame < 0) {
			return frames.getFiles(this.frameNumber - this.maxFrames + 1, this.frameNumber + 1);
		}
		return frames.getFiles(this.peakFrame - this.framesBeforePeak,
				Math.min(this.peakFrame + this.framesAfterPeak, this.frameNumber) + 1);
	}

	@Override
	public int getFrameCount() {
		return getRecordedFiles().size();
	}

	private void deleteFrames(int from, int to) {
		for (int i = from; i < to; i++) {
			((FrameDirectory)getOutput()).deleteFrame(i);
		}
	}
}
