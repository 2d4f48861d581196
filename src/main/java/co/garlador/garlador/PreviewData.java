/*
 * Holds an ordered list of preview frames for looping playback of a Recording. Each frame except
 * the last waits 1000 / playbackFrameRate ms before the next. create() returns a preview built
 * from the files present at once. A background thread then waits up to 2000 ms for more files and
 * reloads them if the list changed. That thread also swaps the final frame for an overlaid image
 * held for lastFrameDelayMs. All access to frames and currentFrameIndex is synchronized on the
 * instance, which is the same monitor the loader thread locks.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PreviewData {

    private PreviewFrame[] frames;
    /**
     * -1 means playback has not started, so the first getNextFrame returns index 0.
     */
    private int currentFrameIndex = -1;
    private final int lastFrameDelayMs;
    private final int playbackFrameRate;
    /**
     * Atomic so setRepeat needs no lock, while getNextFrame reads it under the instance lock.
     */
    private AtomicBoolean repeat = new AtomicBoolean(true);

    private PreviewData(@NonNull Recording recording) {
        lastFrameDelayMs = recording.getLastFrameDelayMs();
        playbackFrameRate = recording.computePlaybackFrameRate();
        // A zero timeout takes only the files already present; create() later waits longer on a
        // separate thread.
        List<File> allFrames = recording.awaitFiles(0);
        loadFrames(allFrames);
        Logger.putInt("frames", allFrames.size());

        // Logging recording variables
        Logger.putInt("height", recording.getHeight());
        Logger.putInt("width", recording.getWidth());
        Logger.putInt("targetFrameRate", recording.getOriginalFrameRate());
        Logger.putInt("frameRate", recording.getFrameRate());
        Logger.putInt("playbackFrameRate", recording.computePlaybackFrameRate());
    }

    synchronized void loadFrames(List<File> files) {
        this.frames = new PreviewFrame[files.size()];
        // Integer division: at 24 fps each frame waits 41 ms, and at 30 fps 33 ms.
        int delay = 1000 / playbackFrameRate;
        for (int i = 0; i < files.size(); i++) {
            final File frameFile = files.get(i);
            this.frames[i] = new PreviewFrame(frameFile.getAbsolutePath(), delay);
        }
    }

    @Keep
    public synchronized int getNumberOfFrames() {
        return frames.length;
    }

    /**
     * Returns the next preview frame in sequence for playback, looping the animation.
     * If repeat has been disabled with {@link #setRepeat(boolean)}, it will stop at the last frame.
     * Without frames there is none to return.
     */
    @Keep
    @Nullable
    public synchronized PreviewFrame getNextFrame() {
        if (this.getNumberOfFrames() == 0) {
            return null;
        }
        // With 3 frames and repeat off, calls return indexes 0, 1 and 2, then null for every later
        // call.
        if (this.currentFrameIndex >= 0 && this.currentFrameIndex == this.getNumberOfFrames() - 1 && !this.repeat.get()) {
            // We've reached the last frame, but repeat is disabled. Stop playback.
            return null;
        }

        this.currentFrameIndex++;
        // With repeat on, the index wraps: after index 2 of 3 frames, the next value is 3 % 3 = 0.
        this.currentFrameIndex %= this.getNumberOfFrames();
        return this.getCurrentFrame();
    }

    /**
     * Steps back one frame, so that the next call of getNextFrame returns the current frame again.
     */
    synchronized void rewind() {
        this.currentFrameIndex--;
    }

    @Keep
    public void setRepeat(boolean repeat) {
        this.repeat.set(repeat);
    }

    synchronized PreviewFrame getCurrentFrame() {
        int index = this.currentFrameIndex;
        // Clamping keeps an index of -1 before playback starts (or any out-of-range value) inside
        // the array; for example, -1 maps to frame 0.
        index = Math.min(Math.max(0, index), frames.length - 1);
        return frames[index];
    }

    @Keep
    public int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    @Keep
    public int getLastFrameDelayMs() {
        return lastFrameDelayMs;
    }

    static PreviewData create(@NonNull final Context context, @NonNull final Recording recording) {
        final PreviewData preview = new PreviewData(recording);
        // Get the FrameOverlay from the recording synchronously
        final FrameOverlay lastFrameOverlay = recording.getLastFrameOverlay();

        // Add the potential last frame asynchronously
        final List<File> initialFrames = recording.awaitFiles(0);
        final long startTime = System.nanoTime();
        (new Thread
                (null, new Runnable() {
                    public void run() {
                        Logger.beginSection("preview-last-frame");
                        try {
                            Logger.setStartTime(startTime);
                            Logger.putInt("frames_pre", initialFrames.size());

                            Logger.putString("first_frame_pre", initialFrames.isEmpty() ? null : initialFrames.get(0).getName());

                            // Blocks this loader thread for up to 2000 ms while the recording
                            // finishes writing frames.
                            List<File> nowFrames = recording.awaitFiles(2000);
                            Logger.putInt("frames_post", nowFrames.size());
                            Logger.putString("first_frame_post", nowFrames.isEmpty() ? null : nowFrames.get(0).getName());

                            // Check to see if nothing has changed
                            boolean changed = !initialFrames.equals(nowFrames);
                            if (changed) {
                                // A reload resets every frame's delay, so the last-frame
                                // replacement below is applied after it.
                                preview.loadFrames(nowFrames);
                            }
                            final List<File> frames = changed ? nowFrames : initialFrames;
                            Logger.putBoolean("frames_changed", changed);

                            // Replace the last frame in the playback list
                            if (!frames.isEmpty()) {
                                File file = frames.get(frames.size() - 1);
                                if (lastFrameOverlay != null) {
                                    // The returned file, possibly a new one with the overlay drawn
                                    // on, replaces the recording's last frame in playback.
                                    file = lastFrameOverlay.applyLastFrameOverlay(context, file);
                                }
                                // Locking the preview instance excludes getNextFrame and
                                // loadFrames, which synchronize on the same object, while the
                                // array slot is replaced.
                                synchronized (preview) {
                                    // Replace the last frame, extending the last frame delay
                                    preview.frames[preview.getNumberOfFrames() - 1] = new PreviewFrame(file.getAbsolutePath(), preview.lastFrameDelayMs);
                                }
                            }

                        } catch (RuntimeException e) {
                            // Any runtime failure is only logged; the preview keeps the frames it
                            // already has.
                            Logger.logException(e);
                        } finally {
                            Logger.endSection();
                        }
                    }
                }, "GarladorPreviewLoader-" + recording.getIdentifier()))
                .start();

        return preview;
    }
}
