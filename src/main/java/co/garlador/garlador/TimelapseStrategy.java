/*
 * Keeps a bounded, evenly spaced timelapse of a recording's frames on disk in a FrameDirectory.
 * The caller asks accepts about every incoming frame and calls addFrame only when it returns true.
 * Frames are stored once every rate frames. When more than four thirds of maxFrames are on disk,
 * rate doubles and frames off the new spacing are deleted. The fields are transient, so Gson skips
 * them, and serializeData and readData carry them across by hand.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.Locale;

class TimelapseStrategy extends BaseOverflowStrategy {
	transient File bufferDirectory;
	transient File garladorDirectory;

	transient int frameNumber;
	/**
	 * A countdown of incoming frames until the next one is stored; it is decremented in accepts
	 * and reset in addFrame.
	 */
	transient int framesBeforeNextStorage;
	transient int maxFrames;
	transient int rate;
	transient int framesOnDisk;

	protected TimelapseStrategy(Context context) {
		super(context);
		garladorDirectory = AppUtils.getGarladorDirectory(context);
	}

	@Override
	public void applyOptions(Recording recording) {
		this.bufferDirectory = AppUtils.getRecordingDirectory(context, recording.getIdentifier());
		setOutput(new FrameDirectory(bufferDirectory));
		// With a countdown of 1 and frameNumber at -1, the first accepts call moves to frame 0 and
		// returns true.
		this.framesBeforeNextStorage = 1;
		this.rate = 1;
		this.frameNumber = -1;
		this.maxFrames = recording.getMaxFrames();
	}

	@Override
	public String getName() {
		return OverflowStrategy.TIMELAPSE.toString();
	}

	@Override
	public JsonObject serializeData(JsonSerializationContext context) {
		JsonObject result = new JsonObject();
		result.addProperty("bufferDirectory", this.bufferDirectory.getPath());
		result.addProperty("garladorDirectory", this.garladorDirectory.getPath());
		result.addProperty("frameNumber", this.frameNumber);
		result.addProperty("maxFrames", this.maxFrames);
		result.addProperty("rate", this.rate);
		result.addProperty("framesOnDisk", this.framesOnDisk);
		result.addProperty("framesBeforeNextStorage", this.framesBeforeNextStorage);
		return result;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "TimelapseBuffer(" +
						"frameNumber=%d, " +
						"rate=%d, " +
						", " +
						"framesBeforeStorage=%d, " +
						"framesOnDisk=%d" +
						")",
				this.frameNumber,
				this.rate,
				this.framesBeforeNextStorage,
				this.framesOnDisk);
	}

	/**
	 * This reads the keys serializeData writes and rebuilds the output from the stored buffer
	 * path, so stored frames and evictions stay in the same directory.
	 */
	@Override
	public void readData(JsonObject jsonObject) {
		this.garladorDirectory = new File(jsonObject.get("garladorDirectory").getAsString());
		this.rate = jsonObject.get("rate").getAsInt();
		this.framesBeforeNextStorage = jsonObject.get("framesBeforeNextStorage").getAsInt();
		this.frameNumber = jsonObject.get("frameNumber").getAsInt();
		this.framesOnDisk = jsonObject.get("framesOnDisk").getAsInt();

		this.bufferDirectory = new File(jsonObject.get("bufferDirectory").getAsString());
		setOutput(FrameDirectory.forDirectory(bufferDirectory));
		this.maxFrames = jsonObject.get("maxFrames").getAsInt();
	}

	@Override
	public boolean accepts(boolean force) {
		this.framesBeforeNextStorage -= 1;
		if (force) {
			this.framesBeforeNextStorage = 0;
			// Forcing jumps to the next multiple of rate above the current frame: at frame 5 with
			// rate 4 it gives 5 + 4 - 1 = 8, and at frame 8 it gives 12.
			this.frameNumber += this.rate - this.frameNumber % this.rate;
		} else {
			this.frameNumber += 1;
		}
		// True when this frame should be stored through addFrame.
		return this.framesBeforeNextStorage <= 0;
	}

	@Override
	public void addFrame(Frame frame) {
		getOutput().encode(frame, this.frameNumber);
		this.framesOnDisk += 1;
		// For example, maxFrames 3 gives a limit of 4, so a fifth stored frame triggers eviction.
		final int maxFramesLimit = (4 * this.maxFrames) / 3;
		if (this.framesOnDisk > maxFramesLimit) { // Evict frames
			// Math.pow gives a double, so the minimum is taken in floating point and then cast
			// back to int.
			this.rate = (int)Math.min(this.rate * 2, Math.pow(2, 20)); // Cap to avoid overflows
			evictFrames();
		}
		// The countdown runs to the next multiple of rate: at frame 4 with rate 2, it is 2, so
		// frame 6 is the next one stored.
		this.framesBeforeNextStorage = this.rate - this.frameNumber % this.rate;
	}

	@Override
	public int getFrameCount() {
		return this.framesOnDisk;
	}

	private void evictFrames() {
		// Continuing that example, frames 0 to 4 are on disk and rate becomes 2. deleteFrames(4,
		// 2) removes frames 1 and 3, leaving 0, 2 and 4. Only deletions that succeed are
		// subtracted from the count.
		int evictions = ((FrameDirectory)getOutput()).deleteFrames(this.frameNumber, this.rate);
		this.framesOnDisk -= evictions;
	}
}
