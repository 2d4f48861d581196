package co.garlador.example;

import android.content.Intent;

import co.garlador.garlador.GifImageView;
import co.garlador.garlador.Share;
import co.garlador.stubs.SharingApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example host under Robolectric against the API stand-in on this machine and prints
 * what came back. Not part of the test run: mvn -B -ntp test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        SharingApiServer server = new SharingApiServer(ExampleActivity.TOKEN).start();
        System.setProperty("garlador.api.url", server.getUrl());
        System.out.println("API stand-in at " + server.getUrl());

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        activity.startRecording();
        run(2000);
        activity.stopRecording();
        run(500);

        GifImageView preview = activity.showPreview();
        System.out.println("Frames recorded: " + (preview == null ? 0 : preview.getNumberOfFrames()));

        activity.share();
        Intent shareScreen = null;
        for (int i = 0; i < 500 && shareScreen == null; i++) {
            run(20);
            shareScreen = shadowOf(activity).getNextStartedActivity();
        }
        Intent chooser = shareScreen == null ? null : (Intent) shareScreen.getParcelableExtra("EXTRA_SHARE_INTENT");
        Intent target = chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("Share text with link: " + (target == null ? null : target.getStringExtra(Intent.EXTRA_TEXT)));
        run(2000);
        for (File gif : find(activity.getFilesDir(), ".gif", new ArrayList<File>())) {
            System.out.println("GIF: " + gif + " (" + gif.length() + " bytes)");
        }

        final List<Share> delivered = new ArrayList<>();
        activity.listShares(shares -> delivered.addAll(shares));
        for (int i = 0; i < 500 && delivered.isEmpty(); i++) {
            run(20);
        }
        for (Share share : delivered) {
            System.out.println("Share: " + share);
        }
        System.out.println("Shares the stand-in holds: " + server.getShares().values());
        server.stop();
    }

    private static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static List<File> find(File dir, String suffix, List<File> found) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    find(child, suffix, found);
                } else if (child.getName().endsWith(suffix)) {
                    found.add(child);
                }
            }
        }
        return found;
    }
}
