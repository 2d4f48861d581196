/*
 * Drives the SDK's API path under Robolectric against a local SharingApiServer that records each
 * request it accepts. Each test starts a TestHost, which starts the SDK, then polls with
 * TestHost.await until the server's recorded lists or the SDK's shared preferences show the
 * asynchronous result. Anything a test changes on the server, such as its clock offset or its
 * stopped state, is put back in a finally block so that the following tests find a normal server.
 * drainApiClient waits for the ApiClient's thread to run everything posted to it so far.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import co.garlador.stubs.SharingApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The sharing API as the SDK reaches it through ApiClient, with the stand-in as the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Test
    public void firstEventsRequestIsSignedAndItsReferralCodeStored() throws Exception {
        TestHost host = new TestHost();
        SharingApiServer server = TestHost.server();
        // The server's lists may already hold entries from earlier tests, so counts taken before
        // start let get(before) and subList(before, ...) pick only what this run sent.
        int before = server.getEvents().size();
        host.start();
        SharedPreferences prefs = DependencyManager.getInstance().getPrefs();
        // The preference is polled because it is only set once the SDK has handled the answer to
        // its first events request.
        TestHost.await("user id", () -> prefs.getString("garlador-sharing-URL-path", null) != null);
        // The stand-in records only requests whose Hawk header it verified.
        SharingApiServer.Entry started = server.getEvents().get(before);
        // The first event recorded after start must be the session start.
        assertEquals("session-started", started.json().get("name").getAsString());
        // The server derives the user id from the request's device id, and the SDK must have
        // stored that same value under both preference keys.
        String userId = SharingApiServer.userIdFor(started.deviceId());
        assertEquals(userId, prefs.getString("garlador-referral-link", null));
        assertEquals(userId, prefs.getString("garlador-sharing-URL-path", null));
    }

    @Test
    public void nullDatesInAnEventsAnswerReadAsNone() throws Exception {
        // Start runs first so that DependencyManager holds the Gson the SDK itself uses, with its
        // registered adapters.
        new TestHost().start();
        // The literal has createdAt set to null at both levels, and these must read as null rather
        // than fail. The type "sent-share-opened" must produce a SentShareOpenedEvent, since the
        // next line casts to it.
        EventsResponse response = DependencyManager.getInstance().getGson().fromJson(
                "{\"notifications\":[{\"type\":\"sent-share-opened\",\"isFirstSession\":true,\"createdAt\":null,"
                + "\"share\":{\"shareId\":\"xy12\",\"createdAt\":null,\"updatedAt\":null}}]}", EventsResponse.class);
        SentShareOpenedEvent opened = (SentShareOpenedEvent) response.notifications.get(0);
        assertNull(opened.getCreatedAt());
        assertEquals("xy12", opened.getShare().getShareId());
    }

    @Test
    public void clockTenMinutesOffRecoversThroughStaleTimestampAnswer() throws Exception {
        TestHost host = new TestHost();
        SharingApiServer server = TestHost.server();
        long tenMinutes = 10 * 60 * 1000;
        // The server's clock runs ten minutes ahead, so the first signed request carries a
        // timestamp the server treats as stale.
        server.setClockOffsetMs(tenMinutes);
        try {
            int before = server.getEvents().size();
            host.start();
            SharedPreferences prefs = DependencyManager.getInstance().getPrefs();
            // A stored referral code is the sign that a request signed again was accepted.
            TestHost.await("referral code", () -> prefs.getString("garlador-referral-link", null) != null);
            // The 401 carried the server's ts; the request signed again with the offset went
            // through (a 4xx answer would have dropped the session start).
            assertEquals(tenMinutes, TimeSource.localTimeOffset(), 2000);
            // Only the events added after `before` are searched, so a session start from an
            // earlier test cannot satisfy the check.
            assertTrue(server.getEvents().subList(before, server.getEvents().size()).stream()
                    .anyMatch(e -> "session-started".equals(e.json().get("name").getAsString())));

            // The session ends when the host's activity stops; the offset is kept for next time.
            host.controller.pause().stop();
            // The saved offset only appears after the session ends, so the test waits for it to
            // become non-zero.
            TestHost.await("saved offset", () -> prefs.getLong("garlador-local-time-offset", 0) != 0);
            assertEquals(tenMinutes, prefs.getLong("garlador-local-time-offset", 0), 2000);
        } finally {
            // The offset goes back to 0 even on failure, or later tests would sign against a
            // skewed server.
            server.setClockOffsetMs(0);
        }
    }

    @Test
    public void shareUploadFailedWhileServerIsDownIsUploadedByTheRetry() throws Exception {
        TestHost host = new TestHost();
        SharingApiServer server = TestHost.server();
        // The port is kept so that the server restarts where the SDK already sends its requests.
        int port = server.getPort();
        int events = server.getEvents().size();
        Garlador garlador;
        String retryFile;
        // The server is down from before start, so both the session start and the share upload
        // fail.
        server.stop();
        try {
            garlador = host.start();
            garlador.startRecording(host.view);
            // Recording runs for a second so that the share has frames to upload as media.
            TestHost.idle(1000);
            garlador.share(host.activity);
            TestHost.await("media kept for the retry",
                    () -> AppUtils.getRetryDirectory(host.activity).list().length > 0);
            // Draining ensures the failing requests have finished before the retry file's name is
            // read.
            drainApiClient();
            retryFile = AppUtils.getRetryDirectory(host.activity).list()[0];
        } finally {
            // The server comes back up even if the setup fails, so later tests still reach it.
            server.start(port);
        }
        // The share id is the file name up to the first dot; a file named abc.ext gives abc.
        String shareId = retryFile.substring(0, retryFile.indexOf('.'));

        // The failures asked for the default delay: nothing is sent before it is due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        TestHost.idle(300);
        assertTrue(server.getMedia(shareId).isEmpty());
        assertEquals(events, server.getEvents().size());

        // The 10 s already advanced plus the full default delay carry the clock past the retry's
        // due time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(RetryPolicy.DEFAULT_RETRY_DELAY_MS));
        // Server share keys only end with the id, so endsWith is used rather than equality.
        TestHost.await("share upload",
                () -> server.getShares().keySet().stream().anyMatch(id -> id.endsWith(shareId)));
        TestHost.await("media upload", () -> !server.getMedia(shareId).isEmpty());
        assertEquals("image/gif", server.getMedia(shareId).get(0).contentType());
        TestHost.await("stored events sent", () -> server.getEvents().subList(events, server.getEvents().size())
                .stream().anyMatch(e -> "session-started".equals(e.json().get("name").getAsString())));

        // The uploaded share now comes back from GET /shares?ids=.
        List<Share> fetched = new CopyOnWriteArrayList<>();
        // The callback may run off the test thread, so results go into a CopyOnWriteArrayList
        // while the test polls it.
        garlador.getShares(fetched::addAll);
        TestHost.await("shares from the API", () -> !fetched.isEmpty());
        assertEquals(shareId, fetched.get(0).getReferralCode().getShareId());
    }

    @Test
    public void debugDataIsPostedAtMostOnceInThirtySeconds() throws Exception {
        TestHost host = new TestHost();
        SharingApiServer server = TestHost.server();
        host.start();
        int before = server.getIssues().size();
        // Two submissions back to back: the second falls inside the thirty-second window.
        Garlador.submitDebugData("clip-1");
        Garlador.submitDebugData("clip-2");
        drainApiClient();
        List<SharingApiServer.Entry> issues = server.getIssues();
        // Exactly one issue is recorded, and it is the first submission's clip.
        assertEquals(before + 1, issues.size());
        assertEquals("clip-1", issues.get(before).json().get("clipId").getAsString());
    }

    /** Waits until the requests posted so far to the ApiClient's thread have run. */
    private static void drainApiClient() {
        AtomicBoolean drained = new AtomicBoolean();
        // The marker runs after the runnables posted ahead of it on the same handler, so seeing it
        // set means those have run.
        DependencyManager.getInstance().getApiClient().postOnHandler(() -> drained.set(true));
        TestHost.await("requests posted so far", drained::get);
    }
}
