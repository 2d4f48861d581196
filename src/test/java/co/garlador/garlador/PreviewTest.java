package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * The two overlays differ in colour, so the pixel checks tell which one was drawn.
     */
    private static final int GREEN = 0xff00c800; // res/drawable/host_overlay.png
    private static final int BLUE = 0xff0000dc; // assets/host_overlay.png

    private TestHost host;
    private Garlador garlador;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        garlador = host.start();
    }

    /** Captures the view once per colour, 100 ms apart on the clock, i.e. at the 10 fps asked. */
    private void record(RecordingConfig config, int... colours) {
        // A null config records under the id "".
        String id = config == null ? "" : config.getRecordingId();
        // Frames fall at start, start + 100, start + 200 ms; the first lies 100 ms ahead, so the
        // clock only moves forward.
        long start = SystemClock.elapsedRealtime() + 100;
        for (int i = 0; i < colours.length; i++) {
            host.view.setBackgroundColor(colours[i]);
            // Robolectric's clock moves on a little with the view's change, so set it exactly.
            ShadowSystemClock.advanceBy(Duration.ofMillis(start + 100 * i - SystemClock.elapsedRealtime()));
            garlador.captureFrame(host.view, config);
            final int frames = i + 1;
            // The next colour is set only once this frame is stored, so each frame holds its own
            // colour.
            TestHost.await("frame " + frames, () -> garlador.getNumberOfFrames(id) == frames);
            // The frame rate is measured after the frame is stored: let that happen before the clock moves.
            DependencyManager.getInstance().getRecordingManager().findRecording(id).waitForCaptures(1000);
        }
    }

    /** Walks once through the preview and waits until its last frame is the overlaid "-1". */
    private static PreviewFrame[] walk(PreviewData preview) {
        PreviewFrame[] frames = new PreviewFrame[preview.getNumberOfFrames()];
        TestHost.await("overlaid last frame", () -> {
            // Each pass reads exactly the number of frames, so with repeat on the next pass starts
            // at the first frame again.
            for (int i = 0; i < frames.length; i++) {
                frames[i] = preview.getNextFrame();
            }
            return frames[frames.length - 1].path.endsWith("/-1");
        });
        return frames;
    }

    private static boolean near(int expected, int actual) {
        // A margin below 8 per channel allows for small changes in how frames are stored.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8;
    }

    private static void assertPixels(int colour, PreviewFrame frame) {
        int pixel = BitmapFactory.decodeFile(frame.path).getPixel(10, 10);
        assertTrue(Integer.toHexString(pixel) + " in " + frame.path, near(colour, pixel));
    }

    private static boolean shows(GifImageView view, int colour) {
        // False until the loader has decoded a bitmap into the view.
        return view.getDrawable() instanceof BitmapDrawable
                && near(colour, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1));
    }

    /** Lets the frame loader decode, then moves the clock on. */
    private static void advance(long ms) {
        // Idle before to let the loader decode, and after so the frame due at the new time gets
        // shown.
        TestHost.idle(50);
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        TestHost.idle(20);
    }

    @Test
    public void previewDataOfRecording() throws Exception {
        // Null while nothing has been recorded under that id.
        assertNull(garlador.getPreviewDataForRecording("clip"));
        int overlay = host.activity.getResources()
                .getIdentifier("host_overlay", "drawable", host.activity.getPackageName());
        record(new RecordingConfig().id("clip").lastFrameOverlay(overlay), Color.RED, Color.YELLOW, Color.CYAN);

        PreviewData preview = garlador.getPreviewDataForRecording("clip");
        assertEquals(3, preview.getNumberOfFrames());
        PreviewFrame[] frames = walk(preview);
        // 10 fps measured as asked: playback at the default 12 fps, the last frame 1000 ms.
        assertEquals(83, frames[0].delayMs);
        // 83 is 1000 / 12 in integer division.
        assertEquals(83, frames[1].delayMs);
        assertEquals(1000, frames[2].delayMs);
        assertTrue(frames[0].path.startsWith(host.activity.getFilesDir().getAbsolutePath()));
        assertPixels(Color.RED, frames[0]);
        assertPixels(Color.YELLOW, frames[1]);
        // The last frame shows the overlay's green, not the recorded cyan.
        assertPixels(GREEN, frames[2]);

        // Loops, and stops at the end once repeat is off.
        assertEquals(frames[0].path, preview.getNextFrame().path);
        preview.setRepeat(false);
        // With repeat off, the reads from the second frame on run to the end and then give null.
        assertEquals(frames[1].path, preview.getNextFrame().path);
        assertEquals(frames[2].path, preview.getNextFrame().path);
        assertNull(preview.getNextFrame());

        // The activity event goes out with the session's events when the app is backgrounded.
        host.controller.pause().stop();
        TestHost.await("activity event", () -> TestHost.server.getEvents().stream()
                .anyMatch(e -> "activity".equals(e.json().get("name").getAsString())));
    }

    @Test
    public void renderPreviewOfGif() throws Exception {
        // Null while the default recording has no frames.
        assertNull(garlador.renderPreviewOfGif());
        // A null config records into the recording that renderPreviewOfGif() shows with no id.
        record(null, Color.RED, Color.YELLOW, Color.BLUE);

        GifImageView view = garlador.renderPreviewOfGif();
        assertEquals(3, view.getNumberOfFrames());
        TestHost.await("first frame", () -> shows(view, Color.RED));
        view.start();
        TestHost.await("second frame", () -> shows(view, Color.YELLOW));
        assertTrue(view.isRunning());
        // Each frame stays for its delay, 83 ms at 12 fps.
        advance(60);
        assertTrue(shows(view, Color.YELLOW));
        // 90 ms in all passes 83, so the next frame is due.
        advance(30);
        TestHost.await("third frame", () -> shows(view, Color.BLUE));

        // Losing focus stops it; the clock moving on past the 1000 ms of the last frame changes nothing.
        view.onWindowFocusChanged(false);
        assertFalse(view.isRunning());
        advance(1500);
        assertTrue(shows(view, Color.BLUE));

        // Focus back goes on from the next frame; without repeat it stops at the last.
        view.setRepeat(false);
        view.onWindowFocusChanged(true);
        // After the last frame the next one is the first.
        TestHost.await("first frame again", () -> shows(view, Color.RED));
        advance(90);
        TestHost.await("second frame again", () -> shows(view, Color.YELLOW));
        advance(90);
        TestHost.await("last frame", () -> shows(view, Color.BLUE));
        // Without repeat the view stops by itself after showing the last frame.
        TestHost.await("stop", () -> !view.isRunning());
        advance(2000);
        assertTrue(shows(view, Color.BLUE));

        view.destroy();
        // The loader thread has to end before the next view starts its own, so the thread check
        // below stays unambiguous.
        awaitLoaderEnd();

        // Frames that cannot be read show nothing, and leave the loader free to end.
        record(new RecordingConfig().id("unreadable"), Color.RED, Color.YELLOW);
        for (File frame : new File(host.activity.getFilesDir(), "Northwind/recording-unreadable/frames").listFiles()) {
            // Three bytes that no image decoder reads.
            Files.write(frame.toPath(), new byte[] {1, 2, 3});
        }
        GifImageView unreadable = garlador.renderPreviewOfGif("unreadable");
        TestHost.idle(200);
        assertNull(unreadable.getDrawable());
        unreadable.destroy();
        awaitLoaderEnd();
    }

    private static void awaitLoaderEnd() {
        // The loader thread is found by its name.
        TestHost.await("loader thread end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("GifImageViewFrameLoader")));
    }

    @Test
    public void lastFrameOverlayFromAssetOrNone() throws Exception {
        // An asset overlay; a single frame stops too once repeat is off.
        record(new RecordingConfig().id("asset").lastFrameOverlayAsset("host_overlay.png"), Color.RED);
        PreviewData preview = garlador.getPreviewDataForRecording("asset");
        PreviewFrame[] frames = walk(preview);
        assertPixels(BLUE, frames[0]);
        // A single frame is also the last, so it gets the 1000 ms last-frame delay.
        assertEquals(1000, frames[0].delayMs);
        preview.setRepeat(false);
        assertNull(preview.getNextFrame());

        // An overlay that cannot be read leaves the last frame as it was.
        record(new RecordingConfig().id("missing").lastFrameOverlayAsset("missing.png"), Color.RED, Color.YELLOW);
        frames = walk(garlador.getPreviewDataForRecording("missing"));
        // The last frame keeps its recorded yellow.
        assertPixels(Color.YELLOW, frames[1]);
    }
}
