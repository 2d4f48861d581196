/*
 * Checks recording through the public Garlador calls, and directly on overflow strategies, by
 * reading the results on disk. Each recording keeps numbered frame files in a "frames" folder
 * inside its recording-<id> folder under the app's files directory. The helpers read frame numbers
 * back from the file names. capture() adds one frame by hand and waits until it is the newest on
 * disk. run() moves the main-looper clock in 10 ms steps and idles the recording threads by name,
 * so that timed capture loops advance deterministically. The capture method is static, so a test
 * that changes it restores it.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private static File dir(TestHost host, String id) {
        return new File(host.activity.getFilesDir(), "Northwind/recording-" + id);
    }

    /** The frame numbers of the files, in order. */
    private static List<Integer> numbers(List<File> files) {
        List<Integer> numbers = new ArrayList<>();
        // File names are the frame numbers, so any non-numeric name in the folder would throw
        // here.
        for (File file : files) {
            numbers.add(Integer.parseInt(file.getName()));
        }
        // Sorting is numeric because listFiles has no set order, and string order would put 10
        // before 2.
        Collections.sort(numbers);
        return numbers;
    }

    private static List<Integer> frames(TestHost host, String id) {
        File[] files = new File(dir(host, id), "frames").listFiles();
        // listFiles returns null when the folder does not exist yet, which counts as no frames.
        return numbers(files == null ? Collections.emptyList() : Arrays.asList(files));
    }

    private static int last(TestHost host, String id) {
        List<Integer> numbers = frames(host, id);
        // For an empty or missing recording this returns -1, so capture() then waits for frame 0.
        return numbers.isEmpty() ? -1 : numbers.get(numbers.size() - 1);
    }

    private static Bitmap decode(TestHost host, String id, int frame) {
        return BitmapFactory.decodeFile(new File(dir(host, id), "frames/" + frame).getPath());
    }

    /** Captures one frame by hand and waits until it is on disk as the newest frame. */
    private static void capture(Garlador garlador, TestHost host, RecordingConfig config) {
        String id = config.getRecordingId();
        // The new frame's number is one past the newest; after frames 0 and 1, it waits for 2.
        int next = last(host, id) + 1;
        garlador.captureFrame(host.view, config);
        // The test waits on the newest number rather than the count, because eviction can keep the
        // count unchanged while numbers keep rising.
        TestHost.await("frame " + next + " of " + id, () -> last(host, id) == next);
    }

    /**
     * Runs the work due on the recording threads, then again after each 10 ms step of the clock.
     */
    private static void run(long ms) {
        // run(500) makes 51 passes with 50 clock steps; run(0) only idles once without moving the
        // clock.
        for (long t = 0; t <= ms; t += 10) {
            // The first pass does not move the clock, so work that is already due runs before any
            // time passes.
            if (t > 0) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
            // Only loopers whose thread has one of these names are idled, in this order, on every
            // pass.
            for (String name : new String[] {"RecordingManager", "CaptureScheduler", "DefaultScreenCapture"}) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper.getThread().getName().equals(name)) {
                        shadowOf(looper).idle();
                    }
                }
            }
        }
    }

    @Test
    public void startRecordingCapturesTheViewAtTheFrameRateUntilPaused() throws Exception {
        TestHost host = new TestHost();
        Garlador garlador = host.start();
        // At 20 fps, one frame is due every 50 ms.
        RecordingConfig config = new RecordingConfig().id("loop").frameRate(20);
        garlador.startRecording(host.view, config);
        run(500);
        // Starting the running recording again does not start a second capture loop.
        garlador.startRecording(host.view, config);
        run(500);
        garlador.pauseRecording();
        run(0);
        // Two runs of 500 ms, with frames every 50 ms including the one at the start, give 1000 /
        // 50 + 1 = 21 frames; the second start added no extra loop.
        assertEquals(21, frames(host, "loop").size());
        run(300);
        // Moving the clock another 300 ms after the pause adds no frames.
        assertEquals(21, frames(host, "loop").size());

        Bitmap frame = decode(host, "loop", 0);
        // The frame has the host view's full size of 100 by 50, with its red background at the
        // centre.
        assertEquals(100, frame.getWidth());
        assertEquals(50, frame.getHeight());
        assertEquals(Color.RED, frame.getPixel(50, 25));
    }

    @Test
    public void captureFrameAddsOneFrameAndSwitchesRecordingsById() throws Exception {
        TestHost host = new TestHost();
        Garlador garlador = host.start();
        capture(garlador, host, new RecordingConfig().id("a"));
        capture(garlador, host, new RecordingConfig().id("a"));
        // The colour changes before the switch to "b", so the decoded pixels show which capture
        // went where.
        host.view.setBackgroundColor(Color.BLUE);
        capture(garlador, host, new RecordingConfig().id("b"));

        // Recording "a" keeps its state file after the switch to "b".
        assertTrue(new File(dir(host, "a"), "state.json").exists());
        assertEquals(Arrays.asList(0, 1), frames(host, "a"));
        assertEquals(2, garlador.getNumberOfFrames("a"));
        assertEquals(1, garlador.getNumberOfFrames("b"));
        // Frame 1 of "a" was captured before the colour change, so it is still red.
        assertEquals(Color.RED, decode(host, "a", 1).getPixel(50, 25));
        assertEquals(Color.BLUE, decode(host, "b", 0).getPixel(50, 25));
    }

    @Test
    public void finishedRecordingsAreDeletedOnTheNextSwitchUnlessKept() throws Exception {
        TestHost host = new TestHost();
        Garlador garlador = host.start();
        capture(garlador, host, new RecordingConfig().id("done"));
        // Stopping marks "done" as finished; the next capture under a new id switches recordings
        // and deletes its folder.
        garlador.stopRecording();
        capture(garlador, host, new RecordingConfig().id("next"));
        assertFalse(dir(host, "done").exists());

        garlador.setKeepCompletedRecordings(true);
        garlador.stopRecording();
        capture(garlador, host, new RecordingConfig().id("last"));
        // With keeping turned on, the switch to "last" leaves the finished "next" recording and
        // its one frame in place.
        assertEquals(1, garlador.getNumberOfFrames("next"));

        garlador.deleteRecording("last");
        // Deletion happens asynchronously, so the test waits for the folder to disappear.
        TestHost.await("deleted recording", () -> !dir(host, "last").exists());
        assertEquals(0, garlador.getNumberOfFrames("last"));
    }

    @Test
    public void defaultConfigIsMergedUnderEachCallsConfig() throws Exception {
        TestHost host = new TestHost();
        Garlador garlador = host.start();
        RecordingConfig defaults = new RecordingConfig().maxFrames(2);
        garlador.setDefaultRecordingConfig(defaults);
        // The same object comes back, not a copy.
        assertSame(defaults, garlador.getDefaultRecordingConfig());
        // Captures alternate between two ids, switching recordings each time. Four frames each are
        // numbered 0 to 3: "merged" keeps the last two under the default cap of 2, and "own" keeps
        // the last three under its own cap of 3.
        for (int i = 0; i < 4; i++) {
            capture(garlador, host, new RecordingConfig().id("merged"));
            capture(garlador, host, new RecordingConfig().id("own").maxFrames(3));
        }
        assertEquals(Arrays.asList(2, 3), frames(host, "merged"));
        assertEquals(Arrays.asList(1, 2, 3), frames(host, "own"));
    }

    @Test
    public void configClampsAndMerge() {
        // Each setter clamps its value: frame rate 0 becomes 1, max frames 1 becomes 2, peak -0.5
        // becomes 0, and delay -5 becomes 0.
        RecordingConfig config = new RecordingConfig()
                .frameRate(0).maxFrames(1).peakLocation(-0.5).lastFrameDelay(-5);
        assertEquals(1, config.getFrameRate());
        assertEquals(1, config.getPlaybackFrameRate());
        assertEquals(2, config.getMaxFrames());
        assertEquals(0, config.getPeakLocation(), 0);
        assertEquals(0, config.getLastFrameDelay());
        assertEquals(1, new RecordingConfig().peakLocation(1.5).getPeakLocation(), 0);
        // The expected pairs here (1→1, 4→5, 25→30) each equal the recording rate times 1.2,
        // rounded. A playback rate set explicitly is kept even when frameRate is set after it.
        assertEquals(30, new RecordingConfig().frameRate(25).getPlaybackFrameRate());
        assertEquals(7, new RecordingConfig().playbackFrameRate(7).frameRate(25).getPlaybackFrameRate());

        // Fields set on the argument win (id, and frame rate 4 over 20), while max frames 5 comes
        // from the receiver. The peak falls to the default 0.7 because neither side sets it, and
        // the playback rate of 5 follows the merged rate of 4, not 20.
        ImmutableRecordingConfig merged = new RecordingConfig().maxFrames(5).frameRate(20)
                .merge(new RecordingConfig().id("x").frameRate(4));
        assertEquals("x", merged.getRecordingId());
        assertEquals(4, merged.getFrameRate());
        assertEquals(5, merged.getPlaybackFrameRate());
        assertEquals(5, merged.getMaxFrames());
        assertEquals(0.7, merged.getPeakLocation(), 0);
    }

    @Test
    public void captureMethodViewScalesFrames() throws Exception {
        TestHost host = new TestHost();
        Garlador garlador = host.start();
        // A factor of 0.25 turns the 100 by 50 view into 50 by 25, a quarter of the pixels, with
        // each side halved.
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW, 0.25);
        try {
            capture(garlador, host, new RecordingConfig().id("small"));
            Bitmap frame = decode(host, "small", 0);
            assertEquals(50, frame.getWidth());
            assertEquals(25, frame.getHeight());
        } finally {
            // The capture method is static, so it goes back to unscaled VIEW capture for the tests
            // that follow.
            garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW);
        }
    }

    @Test
    public void frameRateIsMeasuredFromCapturedFrames() throws Exception {
        TestHost host = new TestHost();
        Garlador garlador = host.start();
        // Each frame is captured, then the clock moves 50 ms, so six frames 50 ms apart are
        // measured as 20 fps.
        for (int i = 0; i < 6; i++) {
            capture(garlador, host, new RecordingConfig().id("fps"));
            run(50);
        }
        assertEquals(20, garlador.getFrameRate("fps"));
    }

    @Test
    public void scoreCountsForHighlightRecordingsWhileRecording() throws Exception {
        TestHost host = new TestHost();
        Garlador garlador = host.start();
        garlador.startRecording(host.view,
                new RecordingConfig().id("hl").overflowStrategy(OverflowStrategy.HIGHLIGHT));
        run(100);
        garlador.registerScoreChange();
        garlador.registerScoreChange(3);
        garlador.registerScoreChange(-2);
        assertEquals(4, garlador.getRecordingScore("hl"));
        garlador.pauseRecording();
        run(0);
        // After the pause, score changes no longer reach the recording.
        garlador.registerScoreChange(10);
        assertEquals(4, garlador.getRecordingScore("hl"));

        capture(garlador, host, new RecordingConfig().id("plain"));
        assertEquals(0, garlador.getRecordingScore("plain"));
        // A recording without HIGHLIGHT reports 0, and an unknown id reports -1.
        assertEquals(-1, garlador.getRecordingScore("none"));
    }

    @Test
    public void overflowStrategiesEvictionRules() throws Exception {
        TestHost host = new TestHost();
        host.start();
        // One captured frame is reused for every addFrame call, so only numbering and eviction
        // vary.
        Frame frame = RecordingManager.getScreenCapture().capture(host.view, null);

        // TIMELAPSE: past 4/3 of maxFrames the rate doubles and every other frame goes.
        BaseOverflowStrategy timelapse = new RecordingConfig().id("tl").maxFrames(3)
                .overflowStrategy(OverflowStrategy.TIMELAPSE).createRecorder(host.activity)
                .getOverflowStrategy();
        for (int i = 0; i < 20; i++) {
            // addFrame is only called for offers the strategy accepts, so rejected offers produce
            // no frame.
            if (timelapse.accepts(false)) {
                timelapse.addFrame(frame);
            }
        }
        // The frames kept after 20 offers are 8 apart.
        assertEquals(Arrays.asList(0, 8, 16), numbers(timelapse.getRecordedFiles()));
        // A last frame is always kept, on the grid of the current rate.
        assertTrue(timelapse.accepts(true));
        // A frame offered as last is accepted and takes number 24, the next point 8 apart.
        timelapse.addFrame(frame);
        assertEquals(Arrays.asList(0, 8, 16, 24), numbers(timelapse.getRecordedFiles()));

        // HIGHLIGHT: 5 frames with the peak at 0.75 keep 3 frames before the peak and 1 after it.
        BaseOverflowStrategy highlight = new RecordingConfig().id("hl").maxFrames(5).peakLocation(0.75)
                .overflowStrategy(OverflowStrategy.HIGHLIGHT).createRecorder(host.activity)
                .getOverflowStrategy();
        for (int i = 0; i <= 5; i++) {
            highlight.addFrame(frame);
        }
        // Six frames, numbered 0 to 5, with no peak yet: the oldest is dropped to stay at 5.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), numbers(highlight.getRecordedFiles()));
        highlight.registerScoreChange(1);
        for (int i = 6; i <= 10; i++) {
            highlight.addFrame(frame);
        }
        // The window puts the peak at frame 6, the first added after the score change: 3, 4 and 5
        // before it and 7 after it, so frames 8 to 10 are left out.
        assertEquals(Arrays.asList(3, 4, 5, 6, 7), numbers(highlight.getRecordedFiles()));
        highlight.registerScoreChange(-1);
        highlight.registerScoreChange(2);
        highlight.addFrame(frame);
        highlight.addFrame(frame);
        // After the changes, the peak is frame 11: 8, 9 and 10 before it and 12 after it. The next
        // line shows the files on disk match the window.
        assertEquals(Arrays.asList(8, 9, 10, 11, 12), numbers(highlight.getRecordedFiles()));
        assertEquals(Arrays.asList(8, 9, 10, 11, 12), frames(host, "hl"));
        // The score is the sum of the changes: 1 - 1 + 2 = 2.
        assertEquals(2, highlight.getRecordingScore());
    }

    @Test
    public void pausedRecordingIsRestoredAfterRestart() throws Exception {
        TestHost host = new TestHost();
        Garlador garlador = host.start();
        garlador.startRecording(host.view, new RecordingConfig().id("saved").frameRate(20).maxFrames(6)
                .overflowStrategy(OverflowStrategy.HIGHLIGHT));
        run(200);
        garlador.registerScoreChange(5);
        run(300);
        garlador.pauseRecording();
        run(0);
        // The cap of 6 frames holds after 500 ms at 20 fps.
        assertEquals(6, garlador.getNumberOfFrames("saved"));
        int newest = last(host, "saved");

        // A second host starts the SDK again; the frame count, score and measured rate come back
        // from what the paused recording saved.
        TestHost again = new TestHost();
        Garlador restarted = again.start();
        assertEquals(6, restarted.getNumberOfFrames("saved"));
        assertEquals(5, restarted.getRecordingScore("saved"));
        assertEquals(20, restarted.getFrameRate("saved"));
        // Only the id is given; frame numbering continues from the newest frame saved before the
        // restart.
        restarted.startRecording(again.view, new RecordingConfig().id("saved"));
        TestHost.await("next frame after restart", () -> last(again, "saved") == newest + 1);
        restarted.pauseRecording();
        assertEquals(5, restarted.getRecordingScore("saved"));
        // Adding a frame leaves the count at 6, so the cap from before the restart still applies.
        assertEquals(6, restarted.getNumberOfFrames("saved"));
    }
}
