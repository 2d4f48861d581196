/*
 * Runs the paths that need real device support as far as Robolectric allows. With no GL context,
 * OpenGL capture never learns the native size, so it logs and skips each frame and writes nothing.
 * With no AVC encoder, MP4 reports itself as not encodable.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The device-only paths as far as they run here: no GL context, no AVC encoder. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOnlyTest {

    private static long skippedFrames() {
        // Capture runs asynchronously, so the tests wait on this count of skip messages logged
        // under the SDK's tag.
        return ShadowLog.getLogsForTag("Garlador").stream()
                .filter(item -> item.msg.contains("Native size not ready yet")).count();
    }

    @Test
    public void openGlCaptureSkipsFramesWhileTheNativeSizeIsUnknown() throws Exception {
        TestHost host = new TestHost();
        Garlador garlador = host.start();
        Garlador.setDebug(true);
        garlador.setCaptureMethod(Garlador.CaptureMethod.OPENGLES2);
        // The capture method is held statically by RecordingManager, so the switch is checked
        // there.
        assertTrue(RecordingManager.getScreenCapture() instanceof OpenGLScreenCapture);

        RecordingConfig config = new RecordingConfig().id("gl");
        garlador.captureFrame(host.view, config);
        TestHost.await("first skipped frame", () -> skippedFrames() == 1);
        garlador.captureFrame(host.view, config);
        TestHost.await("second skipped frame", () -> skippedFrames() == 2);

        // After two skipped frames, capture is still unprepared and no frame was counted or
        // written to the frames folder.
        assertFalse(RecordingManager.getScreenCapture().isPrepared());
        assertEquals(0, garlador.getNumberOfFrames("gl"));
        String[] files = new File(host.activity.getFilesDir(), "Northwind/recording-gl/frames").list();
        assertEquals(0, files.length);
    }

    @Test
    public void mp4IsNotEncodableWithoutAnAvcEncoder() throws Exception {
        TestHost host = new TestHost();
        host.start();
        assertFalse(MediaFormat.MP4.canEncode(host.activity));
    }
}
