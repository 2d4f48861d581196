/*
 * Robolectric tests that drive the SDK through TestHost activities and check three things: the
 * events the sharing API server records, the callbacks the host's listeners receive, and the SDK's
 * shared preferences. Each test first notes the server's event count, so that events and await
 * look only at entries sent after that point. The helpers wrap the host's EventListener in a
 * synchronized list and filter server entries by their JSON "name". They also poll with
 * TestHost.await until enough entries have arrived, because the SDK sends its work in the
 * background. The tests cover sessions, the install event, event batching and resending, deep
 * links, share-opened notifications, user id delivery, the legacy listener, identity reset and
 * debug data.
 */
package co.garlador.garlador;

import static co.garlador.garlador.TestHost.server;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import co.garlador.stubs.SharingApiServer;
import co.garlador.stubs.SharingApiServer.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * The tests expect this link to be handled as the SDK's own, giving the in-app URL /level and
     * the share id xy12. The same path on another host is rejected.
     */
    static final String LINK = "https://share.sharing.example/key1/level?_m=ABCDEFGHxy12";

    /** The host's listener, adding every event it gets to the list. */
    static GarladorConfig listener(final List<Object> got) {
        // Only the three event callbacks are overridden. The list passed in should come from
        // list(), so the test can poll it while the SDK adds to it.
        return new GarladorConfig().eventListener(new EventListener() {
            @Override public void linkClicked(LinkClickedEvent e) { got.add(e); }
            @Override public void receivedShareOpened(ReceivedShareOpenedEvent e) { got.add(e); }
            @Override public void sentShareOpened(SentShareOpenedEvent e) { got.add(e); }
        });
    }

    static <T> List<T> list() {
        // The list is synchronized because await predicates read it while listener callbacks write
        // to it.
        return Collections.synchronizedList(new ArrayList<>());
    }

    static List<String> clickedShareIds(List<Object> got) {
        List<String> ids = new ArrayList<>();
        // toArray takes a snapshot under the list's lock. Iterating a synchronizedList directly is
        // not itself synchronized.
        for (Object o : got.toArray()) if (o instanceof LinkClickedEvent) ids.add(((LinkClickedEvent) o).getReferralCode().getShareId());
        return ids;
    }

    /** The events of that name the stand-in received after the first {@code from}. */
    static List<Entry> events(int from, String name) {
        // subList(from, size) skips the entries that existed before the test began, so from must
        // not exceed the current size. An entry without a "name" field would throw here.
        List<Entry> all = server.getEvents(), found = new ArrayList<>();
        for (Entry e : all.subList(from, all.size())) {
            if (name.equals(e.json().get("name").getAsString())) found.add(e);
        }
        return found;
    }

    static List<Entry> await(int from, String name, int count) {
        // Waits until at least count matching entries exist, then reads them again. The result can
        // hold more than count, so callers index the one they need: for example, await(from,
        // "session-started", 2).get(1) is the second session start.
        TestHost.await(count + " " + name, () -> events(from, name).size() >= count);
        return events(from, name);
    }

    static String token(Entry e) {
        // The tests use data.token in two ways: to pair a session-ended with its session-started,
        // and to read back the name given to ActivityEvent.create, such as "f9".
        return e.json().getAsJsonObject("data").get("token").getAsString();
    }

    static SharedPreferences prefs(TestHost host) {
        // Mode 0 is MODE_PRIVATE. The name must match the one the SDK writes its flags and offsets
        // to.
        return host.activity.getSharedPreferences("garlador-shared-preferences", 0);
    }

    /** Start queues the install event in the background. */
    static void awaitInstallQueued(TestHost host) {
        // Polls the SDK's install flag, then idles 300 ms more so the work around the flag settles
        // before the test pauses the activity.
        TestHost.await("install queued", () -> prefs(host).getBoolean("garlador-install-sent", false));
        TestHost.idle(300);
    }

    @Test
    public void sessionStartsWithFirstActivityAndEndsWithLastAndInstallIsSentOnce() throws Exception {
        TestHost host = new TestHost();
        int from = server.getEvents().size();
        // Puts the server's clock 120 s ahead. The offset check below expects the SDK to store
        // about 120000 ms, within a 5000 ms tolerance.
        server.setClockOffsetMs(120000);
        try {
            host.start();
            Entry started = await(from, "session-started", 1).get(0);
            awaitInstallQueued(host);
            // Pausing and stopping the only activity ends the session. The session-ended entry
            // must carry the same token as the session-started entry.
            host.controller.pause().stop();
            Entry ended = await(from, "session-ended", 1).get(0);
            assertEquals(token(started), token(ended));
            assertEquals(120000, prefs(host).getLong("garlador-local-time-offset", 0), 5000);
            // The install event is awaited only after the stop, as the queue test below also does.
            await(from, "install", 1);
            // Starting the same activity again opens a second session, which must get a new token.
            host.controller.start();
            assertNotEquals(token(started), token(await(from, "session-started", 2).get(1)));
            // The app's next run sends no second install event.
            TestHost again = new TestHost();
            // A second TestHost plays the app's next run, so its session is the third
            // session-started. The 500 ms idle gives any second install event time to arrive
            // before the count is checked.
            again.start();
            await(from, "session-started", 3);
            TestHost.idle(500);
            again.controller.pause().stop();
            await(from, "session-ended", 2);
            assertEquals(1, events(from, "install").size());
        } finally {
            // Resetting the clock in finally stops later tests from seeing a shifted time offset.
            server.setClockOffsetMs(0);
        }
    }

    @Test
    public void startedFromTheAppWhileAnActivityRunsSeesTheActivityComeBack() throws Exception {
        TestHost host = new TestHost();
        int from = server.getEvents().size();
        // Starting with the Application while the host activity is already running means the SDK
        // never saw that activity start.
        Garlador.start(host.activity.getApplication(), TestHost.TOKEN);
        TestHost.idle(300);
        // The stop has no start that the SDK saw; the next start still begins a session.
        host.controller.pause().stop();
        host.controller.start();
        await(from, "session-started", 1);
    }

    @Test
    public void eventsFlushAtTenAndFailedSendsAreSavedAndResent() throws Exception {
        TestHost host = new TestHost();
        int from = server.getEvents().size();
        host.start();
        awaitInstallQueued(host);
        // The background flush empties the queue; then only the tenth event sends.
        host.controller.pause().stop();
        await(from, "install", 1);
        EventManager queue = DependencyManager.getInstance().getEventQueue();
        // Nine events stay queued: after 500 ms the server has no activity entry. The tenth event
        // sends all ten together.
        for (int i = 0; i < 9; i++) queue.addEvent(ActivityEvent.create("t" + i));
        TestHost.idle(500);
        assertEquals(0, events(from, "activity").size());
        queue.addEvent(ActivityEvent.create("t9"));
        await(from, "activity", 10);

        File file = queue.getQueueFile();
        // With every request failing with status 503, the next batch of ten fails and is written
        // to the queue file.
        server.setFailStatus(503);
        try {
            for (int i = 0; i < 10; i++) queue.addEvent(ActivityEvent.create("f" + i));
            TestHost.await("failed events on disk", file::exists);
        } finally {
            // Clearing the failure status in finally stops the error from reaching later requests
            // or tests.
            server.setFailStatus(0);
        }
        // Five minutes of clock time lets the SDK retry. The twentieth activity entry must be
        // "f9", the last of the failed batch, and the file is deleted once they are sent.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertEquals("f9", token(await(from, "activity", 20).get(19)));
        TestHost.await("saved events sent", () -> !file.exists());

        // Over 1 MB on disk: the oldest 90% are dropped, the newest kept.
        List<SessionEvent> big = new ArrayList<>();
        // 100 * 1024 = 102400 chars per event. Twenty such events make roughly 2 MB, which is over
        // the 1 MB limit.
        char[] filler = new char[100 * 1024];
        Arrays.fill(filler, 'x');
        for (int i = 0; i < 20; i++) {
            big.add(ActivityEvent.create("b" + i));
            big.get(i).data.extras = new String(filler);
        }
        queue.saveQueue(big);
        String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Only b18 and b19 survive, so 18 of the 20 events (90%) are dropped from the oldest end.
        // The quotes match the whole token.
        assertFalse(saved.contains("\"b17\""));
        assertTrue(saved.contains("\"b18\"") && saved.contains("\"b19\""));
    }

    @Test
    public void deepLinksBeforeAndAfterStartAndFromInstallReferrer() throws Exception {
        TestHost host = new TestHost();
        List<Object> got = list();
        int from = server.getEvents().size();
        // Before start, the link is not handled yet, but it is held. Start then replays it as a
        // LinkClickedEvent and as a second session-started whose data.url is the full link.
        assertFalse(Garlador.handleDeepLink(Uri.parse(LINK)));
        Garlador.start(host.activity, TestHost.TOKEN, listener(got));
        TestHost.await("replayed link", () -> clickedShareIds(got).size() == 1);
        assertEquals("/level", ((LinkClickedEvent) got.get(0)).getUrl().toString());
        assertEquals("xy12", clickedShareIds(got).get(0));
        assertEquals(LINK, await(from, "session-started", 2).get(1).json().getAsJsonObject("data").get("url").getAsString());

        // The same path and code on another host is not the SDK's link.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://other.example/key1/level?_m=ABCDEFGHxy12")));
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://share.sharing.example/key1/?_m=ABCDEFGHzz99")));
        // An install referrer broadcast whose referrer extra carries a share link counts as a
        // click, giving share id rr77.
        host.activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "https://share.sharing.example/key1/?_m=ABCDEFGHrr77"));
        // A new activity launched with an ACTION_VIEW intent for a share link gives share id aa55.
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://share.sharing.example/key1/?_m=ABCDEFGHaa55"))).setup();
        // The first click plus three more makes four. With the start, that is five session-started
        // entries, one per link and one for the start.
        TestHost.await("three more links", () -> clickedShareIds(got).size() == 4);
        assertTrue(clickedShareIds(got).containsAll(Arrays.asList("zz99", "rr77", "aa55")));
        await(from, "session-started", 5);
    }

    @Test
    public void shareOpenedByAnotherDeviceNotifiesBoth() throws Exception {
        TestHost sharer = new TestHost();
        ComponentName target = new ComponentName("com.example.gifs", "com.example.gifs.ShareActivity");
        // The sharer gets a GIF target. The regex below reads the link from the text that the
        // chooser's main intent sends.
        shadowOf(sharer.activity.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(sharer.activity.getPackageManager()).addIntentFilterForActivity(target, new IntentFilter(Intent.ACTION_SEND, "image/gif"));
        List<Object> sharerGot = list();
        Garlador garlador = Garlador.start(sharer.activity, TestHost.TOKEN, listener(sharerGot));
        List<String> userId = list();
        garlador.setOnUserIdReceivedListener(userId::add);
        // The share link carries the sharer's user id, so the test waits for it before sharing.
        TestHost.await("sharer's user id", () -> userId.size() == 1);
        garlador.startRecording(sharer.view);
        // The one-second idle lets the recording capture frames before the share.
        TestHost.idle(1000);
        garlador.share(sharer.activity);
        TestHost.await("share screen", () -> shadowOf(sharer.activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(sharer.activity).getNextStartedActivity().getParcelableExtra("EXTRA_SHARE_INTENT");
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Matcher link = Pattern.compile("https://\\S+").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(link.find());
        // The share's debug data records its strategy.
        int issues = server.getIssues().size();
        Garlador.submitDebugData("share");
        TestHost.await("debug data", () -> server.getIssues().size() > issues);
        // [^}]* keeps "strategy":"LINK" inside the same {"action":"share",...} object.
        assertTrue(server.getIssues().get(issues).json().toString().matches(".*\\{\"action\":\"share\",[^}]*\"strategy\":\"LINK\".*"));

        // Resetting the identity lets the next TestHost act as a different device, the one that
        // opens the share.
        Garlador.resetIdentity();
        TestHost opener = new TestHost();
        List<Object> openerGot = list();
        Garlador.start(opener.activity, TestHost.TOKEN, listener(openerGot));
        assertTrue(Garlador.handleDeepLink(Uri.parse(link.group())));
        // The opener gets two events: the link click first, then the ReceivedShareOpenedEvent at
        // index 1.
        TestHost.await("opener's notification", () -> openerGot.size() == 2);
        ReceivedShareOpenedEvent received = (ReceivedShareOpenedEvent) openerGot.get(1);
        assertEquals(userId.get(0), received.getSenderUserId());
        assertTrue(received.isFirstSession());

        // The sharer's next session brings its notification.
        Garlador.start(new TestHost().activity, TestHost.TOKEN, listener(sharerGot));
        TestHost.await("sharer's notification", () -> sharerGot.size() == 1);
        SentShareOpenedEvent opened = (SentShareOpenedEvent) sharerGot.get(0);
        // Finds the opener's device as the sender of the first server entry whose JSON contains
        // the link. SharingApiServer.userIdFor then maps that device to the receiver user id.
        String openerDevice = server.getEvents().stream()
                .filter(e -> e.json().toString().contains(link.group())).findFirst().get().deviceId();
        assertEquals(SharingApiServer.userIdFor(openerDevice), opened.getReceiverUserId());
        assertNotEquals(userId.get(0), opened.getReceiverUserId());
        // Both notifications must refer to the same share's referral code.
        assertEquals(received.getShare().getReferralCode(), opened.getShare().getReferralCode());
    }

    @Test
    public void userIdListenerIsCalledOnceWithTheUserId() throws Exception {
        TestHost host = new TestHost();
        int from = server.getEvents().size();
        Garlador garlador = host.start();
        List<String> ids = list();
        garlador.setOnUserIdReceivedListener(ids::add);
        // The server derives the user id from the device id of the first session-started.
        String device = await(from, "session-started", 1).get(0).deviceId();
        TestHost.await("user id", () -> ids.size() == 1);
        assertEquals(SharingApiServer.userIdFor(device), ids.get(0));
        // The deep link starts another session, which must not call the listener a second time.
        Garlador.handleDeepLink(Uri.parse(LINK));
        await(from, "session-started", 2);
        TestHost.idle(300);
        assertEquals(1, ids.size());
        // Once stored, a new listener gets it at once.
        garlador.setOnUserIdReceivedListener(ids::add);
        // No await is needed here: once the id is stored, registering a listener delivers it
        // before setOnUserIdReceivedListener returns.
        assertEquals(Arrays.asList(ids.get(0), ids.get(0)), ids);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void legacyListenerGetsEvents() throws Exception {
        TestHost host = new TestHost();
        List<Event> got = list();
        // The legacy listener receives events in batches, so addAll adds every event from each
        // call.
        Garlador.start(host.activity, TestHost.TOKEN, got::addAll);
        Garlador.handleDeepLink(Uri.parse(LINK));
        TestHost.await("legacy events", () -> got.size() == 2);
        assertEquals(EventType.LINK_CLICKED, got.get(0).type);
        assertEquals("/level", got.get(0).getUrl());
        assertEquals("ABCDEFGHxy12", got.get(0).getReferralCode().toString());
        assertEquals(EventType.RECEIVED_SHARE_OPENED, got.get(1).type);
        // The sender user id is the first eight characters of the referral code "ABCDEFGHxy12".
        assertEquals("ABCDEFGH", got.get(1).getSenderUserId());
        assertNotNull(got.get(1).getCreatedAt());
    }

    @Test
    public void resetIdentityGivesTheNextStartANewDeviceId() throws Exception {
        TestHost host = new TestHost();
        int from = server.getEvents().size();
        host.start();
        String first = await(from, "session-started", 1).get(0).deviceId();
        Garlador.resetIdentity();
        new TestHost().start();
        // After resetIdentity, the next start's session-started comes from a different device id.
        assertNotEquals(first, await(from, "session-started", 2).get(1).deviceId());
    }

    @Test
    public void debugLogAndDebugData() throws Exception {
        TestHost host = new TestHost();
        host.start();
        // With debug off, no DEBUG entry is logged under the tag "Garlador".
        assertFalse(ShadowLog.getLogsForTag("Garlador").stream().anyMatch(l -> l.type == Log.DEBUG));
        Garlador.setDebug(true);
        try {
            Garlador.handleDeepLink(Uri.parse(LINK));
            assertTrue(ShadowLog.getLogsForTag("Garlador").stream().anyMatch(l -> l.type == Log.DEBUG));
        } finally {
            // Debug is turned off again in finally, so later tests start with no debug logs.
            Garlador.setDebug(false);
        }
        int issues = server.getIssues().size();
        Garlador.submitDebugData("clip-1");
        Garlador.submitDebugData("clip-2");
        TestHost.await("debug data", () -> server.getIssues().size() > issues);
        TestHost.idle(300);
        // The two submissions in quick succession produce one issue, carrying the first clipId.
        // The 300 ms idle gives a second issue time to appear.
        assertEquals(issues + 1, server.getIssues().size());
        assertEquals("clip-1", server.getIssues().get(issues).json().get("clipId").getAsString());
        String actions = server.getIssues().get(issues).json().getAsJsonArray("actions").toString();
        // The actions list records the start, the notification and the link-clicked event from
        // this test.
        assertTrue(actions.contains("{\"action\":\"start\",\"timeTakenMs\""));
        assertTrue(actions.contains("{\"action\":\"notification\",\"timeTakenMs\""));
        assertTrue(actions.contains("\"type\":\"link-clicked\""));
    }
}
