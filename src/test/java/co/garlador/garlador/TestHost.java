package co.garlador.garlador;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import co.garlador.stubs.SharingApiServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Plays the host app in tests: one activity with a coloured view, the SDK started on it, and the
 * API stand-in from stubs/ on this machine. Robolectric gives each test a fresh application, so
 * the SDK's singletons are cleared before each start.
 */
final class TestHost {
    static final String TOKEN = "key1:secret1";
    static SharingApiServer server;

    /** Drives the host activity's lifecycle, e.g. controller.pause().stop() to background the app. */
    ActivityController<Activity> controller;
    Activity activity;
    View view;

    /**
     * Started once per JVM and shared by every test; it is synchronized so two first calls cannot
     * bind two ports. The URL property is set only on that first start.
     */
    static synchronized SharingApiServer server() throws IOException {
        if (server == null) {
            server = new SharingApiServer(TOKEN).start();
            System.setProperty("garlador.api.url", server.getUrl());
        }
        return server;
    }

    /** Builds the host activity with a 200x100 view. */
    TestHost() throws IOException {
        server();
        // The static instances outlive Robolectric's per-test application, so they are cleared
        // before each test's start.
        clear(Garlador.class, "instance");
        clear(DependencyManager.class, "instance");
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        view = new View(activity);
        view.setBackgroundColor(Color.RED);
        activity.setContentView(view, new FrameLayout.LayoutParams(200, 100));
        // Runs the main-looper work queued while the activity was set up.
        ShadowLooper.idleMainLooper();
    }

    Garlador start() {
        return Garlador.start(activity, TOKEN);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void await(String what, BooleanSupplier condition) {
        // Uses a wall-clock deadline because background threads run in real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            idle(20);
        }
    }

    /** Lets background threads work for the given time while the main looper runs. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while idles at least once even when ms is 0 or less. The final idle at the end
        // runs work posted during the last sleep.
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Passing null as the receiver works only for static fields; a missing field fails the
            // test.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
