/*
 * Robolectric tests for sharing. Each test installs share targets in the shadow package manager
 * and starts the SDK through TestHost. It then calls one of the share methods and takes the
 * ShareActivity start intent, whose EXTRA_SHARE_INTENT extra holds the chooser intent. targets
 * reads the apps listed in that chooser, and finish runs the ShareActivity and feeds it a chooser
 * result, which drives the share listeners. Server-side checks cover the uploaded GIF, the share
 * records and the shares the SDK stores. clearStatics runs after every test.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import co.garlador.stubs.SharingApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Each test sets host before calling addTarget, awaitShareActivity or shared, because those
     * helpers read it.
     */
    private TestHost host;
    /**
     * Synchronized because listener callbacks add to it while the test polls its size.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    /** Robolectric gives each test a new app and data dir, but these statics outlive it. */
    @After
    public void clearStatics() throws Exception {
        ShareManager.resetInProgress(); // a failed test must not block the next one's shares
        // FileProvider caches its path setup per authority in the static sCache. Without clearing
        // it, the next test would resolve files against a data dir that no longer exists.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @Test
    public void shareUploadsGifAndOpensChooserWithLink() throws Exception {
        host = new TestHost();
        addTarget("com.example.gifs", "image/gif");
        addTarget("com.example.notes", "text/plain");
        Garlador garlador = host.start();
        awaitUserId(garlador);
        // lastFrameDelay(0) is checked below: the last GIF frame's delay must equal the first
        // frame's.
        garlador.startRecording(host.view, new RecordingConfig().lastFrameDelay(0));
        // The capture writes its frames here. The test needs at least four before it shares.
        File frames = new File(host.activity.getFilesDir(), "Northwind/recording-/frames");
        TestHost.await("frames", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the capture's frame delay
            return frames.list() != null && frames.list().length >= 4;
        });
        garlador.share(host.activity);
        garlador.share(host.activity); // within 2 s of the first: ignored

        Intent started = awaitShareActivity();
        // This is the SDK's own share id. The server keys the share by the user id followed by
        // this id, as serverShareId shows.
        String shareId = started.getStringExtra("EXTRA_SHARE_ID");
        TestHost.await("gif upload", () -> !TestHost.server.getMedia(shareId).isEmpty());
        TestHost.idle(300);
        // The second share call started no second ShareActivity.
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        // Only a GIF is uploaded: there is no AVC encoder here.
        List<SharingApiServer.Media> media = TestHost.server.getMedia(shareId);
        assertEquals(1, media.size());
        assertEquals("image/gif", media.get(0).contentType());
        byte[] gif = media.get(0).bytes();
        // A GIF file starts with the six ASCII bytes GIF89a.
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(gif)));
        // Each frame file on disk must become one GIF image.
        assertEquals(frames.list().length, reader.getNumImages(true));
        assertEquals(Color.RED, reader.read(0).getRGB(10, 10));
        // lastFrameDelay(0): the last frame lasts as long as the others
        assertEquals(gifDelay(reader, 0), gifDelay(reader, reader.getNumImages(true) - 1));

        // There are two targets, one per installed app, whatever MIME type each accepts.
        List<Intent> targets = targets(started);
        assertEquals(2, targets.size());
        Intent gifTarget = target(targets, "com.example.gifs");
        assertEquals("image/gif", gifTarget.getType());
        Uri uri = gifTarget.getParcelableExtra(Intent.EXTRA_STREAM);
        // The GIF reaches the gif app through the SDK's FileProvider authority, and the bytes read
        // back must equal the uploaded ones.
        assertEquals("co.garlador.garlador.garlador_file_provider", uri.getAuthority());
        assertArrayEquals(gif, read(host.activity.getContentResolver().openInputStream(uri)));
        Intent notes = target(targets, "com.example.notes");
        assertEquals("text/plain", notes.getType());
        assertNull(notes.getParcelableExtra(Intent.EXTRA_STREAM));
        // The link has the host from the garlador_host string, one path segment, and the server's
        // share id in _m.
        String link = "https://" + host.activity.getString(R.string.garlador_host) + "/[^/?]+\\?_m=" + serverShareId(shareId);
        for (Intent target : targets) {
            String text = target.getStringExtra(Intent.EXTRA_TEXT);
            // matches tests the whole text: the message, a newline, then the link and nothing
            // after it.
            assertTrue(text, text.matches("Check out this game I'm playing!\n" + link));
        }
        // Cancelling ends this share so that the next one is not blocked.
        finish(started, Activity.RESULT_CANCELED);
    }

    @Test
    public void shareResultsReachListenerAndChosenTargetRisesFirst() throws Exception {
        host = new TestHost();
        addTarget("com.example.gifs", "image/gif");
        addTarget("com.example.more", "image/gif");
        Garlador garlador = Garlador.start(host.activity, TestHost.TOKEN, new GarladorConfig().eventListener(new EventListener() {
            @Override public void shareCompleted() { results.add("completed"); }
            @Override public void sharePossiblyCompleted() { results.add("possibly"); }
            @Override public void shareDismissed() { results.add("dismissed"); }
        }));
        TestHost.idle(200);

        garlador.share(host.activity);
        Intent started = awaitShareActivity();
        // Before any choice is made, com.example.more is second in the target order.
        assertEquals("com.example.more", targets(started).get(1).getComponent().getPackageName());
        // RESULT_OK leads to shareCompleted.
        finish(started, Activity.RESULT_OK);

        garlador.share(host.activity);
        started = awaitShareActivity();
        Intent chooser = started.getParcelableExtra("EXTRA_SHARE_INTENT");
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // sendIntent fires the chooser's result callback as the system would when the user picks
        // an app, naming com.example.more.
        chosen.sendIntent(host.activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
            new ComponentName("com.example.more", "com.example.more.ShareActivity")), null, null);
        // The idle lets the SDK record the chosen app before the cancel arrives. A cancel after a
        // choice gives sharePossiblyCompleted.
        TestHost.idle(200);
        finish(started, Activity.RESULT_CANCELED);

        garlador.share(host.activity);
        started = awaitShareActivity();
        // The app picked in the previous share now comes first. Cancelling with nothing chosen
        // gives shareDismissed.
        assertEquals("com.example.more", targets(started).get(0).getComponent().getPackageName()); // chosen before
        finish(started, Activity.RESULT_CANCELED);
        TestHost.await("results", () -> results.size() == 3);
        assertEquals(List.of("completed", "possibly", "dismissed"), results);

        // From here the legacy ShareListener receives the results. The test then waits for a
        // fourth entry and expects it to be the legacy "completed" one.
        garlador.setShareListener(new Garlador.ShareListener() {
            @Override public void didCompleteShare() { results.add("legacy completed"); }
            @Override public void didPossiblyCompleteShare() { }
            @Override public void didDismissShare() { }
        });
        garlador.share(host.activity);
        finish(awaitShareActivity(), Activity.RESULT_OK);
        TestHost.await("legacy", () -> results.size() == 4);
        assertEquals("legacy completed", results.get(3));
    }

    @Test
    public void channelSharesNarrowTargetsAndFallBackToAll() throws Exception {
        host = new TestHost();
        addTarget("com.example.gifs", "image/gif");
        addTarget("com.facebook.orca", "image/gif");
        Garlador garlador = host.start();
        TestHost.idle(200);

        garlador.shareToMessenger(host.activity);
        Intent started = awaitShareActivity();
        // Only the app registered under the messenger package is listed, even though another app
        // accepts GIFs.
        List<Intent> targets = targets(started);
        assertEquals(1, targets.size());
        assertEquals("com.facebook.orca", targets.get(0).getComponent().getPackageName());
        assertEquals("text/plain", targets.get(0).getType()); // a text-only app gets the link
        finish(started, Activity.RESULT_CANCELED);

        garlador.shareToMail(host.activity); // no mail app: all targets
        started = awaitShareActivity();
        assertEquals(2, targets(started).size());
        finish(started, Activity.RESULT_CANCELED);
    }

    @Test
    public void fallbackImageIsSharedWithoutFrames() throws Exception {
        host = new TestHost();
        addTarget("com.example.gifs", "image/gif");
        Garlador garlador = host.start();
        TestHost.idle(200);

        // With no recording, the asset's bytes are shared as they are, and the server marks the
        // share's gifState as "fallback".
        garlador.share(host.activity, new ShareConfig().fallbackImageAsset("host_overlay.png"));
        Intent started = awaitShareActivity();
        assertArrayEquals(read(host.activity.getAssets().open("host_overlay.png")), shared(started));
        String shareId = started.getStringExtra("EXTRA_SHARE_ID");
        TestHost.await("share upload", () -> serverShareId(shareId) != null);
        assertEquals("fallback", TestHost.server.getShares().get(serverShareId(shareId)).get("gifState").getAsString());
        finish(started, Activity.RESULT_CANCELED);

        // getIdentifier looks up the drawable by name at runtime and returns 0 if there is none.
        int drawable = host.activity.getResources().getIdentifier("host_overlay", "drawable", host.activity.getPackageName());
        ShareConfig config = new ShareConfig().fallbackImage(drawable);
        garlador.setDefaultShareConfig(config);
        // getDefaultShareConfig returns the same object that was set. A plain share() then uses
        // its fallback image.
        assertSame(config, garlador.getDefaultShareConfig());
        garlador.share(host.activity);
        started = awaitShareActivity();
        assertArrayEquals(read(host.activity.getResources().openRawResource(drawable)), shared(started));
        finish(started, Activity.RESULT_CANCELED);
    }

    @Test
    public void getSharesRefreshesFiltersAndDeletes() throws Exception {
        host = new TestHost();
        Garlador garlador = host.start();
        awaitUserId(garlador);
        for (String level : new String[] {"1", "2"}) {
            // %26 is an escaped '&' inside the name value. The link must keep it escaped and
            // append &_m= after it.
            garlador.share(host.activity, new ShareConfig().url(Uri.parse("/level?name=a%26" + level))
                .data(Collections.singletonMap("level", level)));
            Intent started = awaitShareActivity();
            // An escaped '&' in the query stays escaped in the link.
            String text = ((Intent) ((Intent) started.getParcelableExtra("EXTRA_SHARE_INTENT"))
                .getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("/level?name=a%26" + level + "&_m="));
            finish(started, Activity.RESULT_CANCELED);
        }
        // getShares returns the stored list at once, so the test polls until both submitted shares
        // appear.
        TestHost.await("submitted shares", () -> garlador.getShares(null).size() == 2);

        List<List<Share>> delivered = new ArrayList<>();
        // With a callback, getShares still returns the current list and later delivers a refreshed
        // list on the main looper.
        assertEquals(2, garlador.getShares(shares -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            delivered.add(shares);
        }).size());
        TestHost.await("callback", () -> delivered.size() == 1);
        assertEquals(2, delivered.get(0).size());
        // The referral code of a delivered share is the key the server uses for it.
        assertTrue(TestHost.server.getShares().containsKey(delivered.get(0).get(1).getReferralCode().toString()));

        Garlador.ShareFilter levelOne = share -> "1".equals(share.getData().get("level"));
        // The filter keeps only level 1, both in the returned list and in the list the callback
        // receives.
        assertEquals(1, garlador.getShares(delivered::add, levelOne).size());
        TestHost.await("filtered callback", () -> delivered.size() == 2); // no refresh left to undo the delete
        assertEquals(1, delivered.get(1).size());
        // A filter that throws leads to an empty list instead of the exception passing to the
        // caller.
        assertEquals(0, garlador.getShares(null, share -> { throw new IllegalStateException("host bug"); }).size());
        garlador.deleteShares(levelOne);
        List<Share> left = garlador.getShares(null);
        assertEquals(1, left.size());
        assertEquals("2", left.get(0).getData().get("level"));
        // getQueryParameter decodes %26, so the stored URL's name reads a&2.
        assertEquals("a&2", left.get(0).getUrl().getQueryParameter("name"));
    }

    /** Installs a share target on the host's phone. */
    private void addTarget(String pkg, String type) throws Exception {
        // The activity gets an ACTION_SEND filter for one MIME type, so the SDK's query for send
        // targets finds it.
        ComponentName name = new ComponentName(pkg, pkg + ".ShareActivity");
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /** Waits for the API to give the device its user id, which the share links carry. */
    private static void awaitUserId(Garlador garlador) {
        // Synchronized because the listener may be called off the test thread while await polls
        // the list.
        List<String> userIds = Collections.synchronizedList(new ArrayList<String>());
        garlador.setOnUserIdReceivedListener(userIds::add);
        TestHost.await("user id", () -> !userIds.isEmpty());
    }

    private Intent awaitShareActivity() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-element array keeps it
        // for the assert and the return.
        TestHost.await("ShareActivity", () -> (started[0] = shadowOf(host.activity).getNextStartedActivity()) != null);
        assertEquals(ShareActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Runs the ShareActivity, checks that it started the chooser and hands it the chooser's result. */
    private static void finish(Intent started, int resultCode) {
        // setup runs the ShareActivity through create, start and resume, which is when it starts
        // the chooser for a result.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        shadowOf(shareActivity).getNextStartedActivity(); // the chooser, off the app's list of started activities
        ShadowActivity.IntentForResult chooser = shadowOf(shareActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The result is expected under request code 0.
        assertEquals(0, chooser.requestCode);
        // receiveResult hands the result code to the ShareActivity's onActivityResult, which
        // drives the share listeners.
        shadowOf(shareActivity).receiveResult(chooser.intent, resultCode, null);
    }

    /** The chooser's targets: its initial intents, then its main intent. */
    private static List<Intent> targets(Intent started) {
        Intent chooser = started.getParcelableExtra("EXTRA_SHARE_INTENT");
        List<Intent> targets = new ArrayList<>();
        // The tests index this list, so the order matters: initial intents first, then the main
        // intent last.
        for (Parcelable intent : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.add((Intent) intent);
        }
        targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        return targets;
    }

    private static Intent target(List<Intent> targets, String pkg) {
        // get() throws if no target has that package, which fails the test.
        return targets.stream().filter(t -> t.getComponent().getPackageName().equals(pkg)).findFirst().get();
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream even if the read fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The file shared to com.example.gifs, read through the file provider. */
    private byte[] shared(Intent started) throws Exception {
        // The bytes are read through the content resolver, the same way the receiving app would
        // read them.
        Uri uri = target(targets(started), "com.example.gifs").getParcelableExtra(Intent.EXTRA_STREAM);
        return read(host.activity.getContentResolver().openInputStream(uri));
    }

    /** A GIF frame's delay, from its graphic control extension. */
    private static String gifDelay(ImageReader reader, int index) throws Exception {
        // delayTime comes from the standard GIF metadata format, in hundredths of a second. It is
        // returned as a string, which is enough for an equality check.
        IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(index).getAsTree("javax_imageio_gif_image_1.0");
        return ((IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime");
    }

    /** The server's id of a share: the user id followed by the share id. */
    private static String serverShareId(String shareId) {
        // Returns null until the share is on the server, which the upload await relies on. For
        // example, share id xy12 matches the key ABCDEFGHxy12: 8 + 4 = 12 characters, ending in
        // xy12.
        return TestHost.server.getShares().keySet().stream()
            .filter(id -> id.length() == 8 + shareId.length() && id.endsWith(shareId)).findFirst().orElse(null);
    }
}
