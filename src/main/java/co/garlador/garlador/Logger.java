package co.garlador.garlador;

import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's log, under the tag "Garlador", and its debug data. Debug messages are only printed in
 * debug mode. The debug data are sections, events and timings, each recorded as an
 * {@link InstrumentedAction} with the fields added while it was open on its thread, and handed
 * with a clip id to the {@link DebugDataSubmitter} on request.
 */
class Logger {
    /**
     * Posts debug data to the API.
     */
    interface DebugDataSubmitter {
        void submitDebugData(Map<String, Object> data);
    }

    private static final String TAG = "Garlador";

    /**
     * Only the latest actions are kept, so a long session does not grow the debug data without
     * bound.
     */
    private static final int MAX_ACTIONS = 500;

    private static volatile boolean debug;
    private static volatile String packageName;
    private static volatile DebugDataSubmitter submitter;
    private static final ArrayDeque<InstrumentedAction> actions = new ArrayDeque<>();
    private static final Map<String, Object> metrics = new HashMap<>();
    private static final ThreadLocal<ArrayDeque<Section>> sections = new ThreadLocal<ArrayDeque<Section>>() {
        @Override
        protected ArrayDeque<Section> initialValue() {
            return new ArrayDeque<>();
        }
    };

    /**
     * A section open on the current thread.
     */
    private static class Section {
        final String name;
        long startNanos = System.nanoTime();
        final Map<String, Object> fields = new LinkedHashMap<>();

        Section(String name) {
            this.name = name;
        }
    }

    // region setup

    /**
     * Routes the native library's logs through {@link JNI#log}.
     */
    static void init() {
        JNI.setDebugLogger();
    }

    static void setPackageName(String packageName) {
        Logger.packageName = packageName;
    }

    static void setApiClient(DebugDataSubmitter apiClient) {
        submitter = apiClient;
    }

    static void setDebug(boolean debug) {
        Logger.debug = debug;
        JNI.setDebug(debug);
    }

    static boolean isDebugEnabled() {
        return debug;
    }

    // endregion

    // region messages

    private static void print(int priority, String format, Object... args) {
        if (priority == Log.DEBUG && !debug) {
            return;
        }
        Log.println(priority, TAG, args.length == 0 ? format : String.format(Locale.ENGLISH, format, args));
    }

    private static void print(int priority, Throwable t) {
        print(priority, getTrace(t));
    }

    static void debug(String format, Object... args) {
        print(Log.DEBUG, format, args);
    }

    static void debug(Throwable t) {
        print(Log.DEBUG, t);
    }

    static void logDebug(String message) {
        debug(message);
    }

    static void info(String format, Object... args) {
        print(Log.INFO, format, args);
    }

    static void logInfo(String format, Object... args) {
        info(format, args);
    }

    static void logFormat(String format, Object... args) {
        info(format, args);
    }

    /**
     * A message, or with a single value and no format specifier, a field named by the first
     * argument.
     */
    static void log(String format, Object... args) {
        if (args.length == 1 && format.indexOf('%') < 0) {
            addField(format, args[0]);
            return;
        }
        info(format, args);
    }

    static void warn(String format, Object... args) {
        print(Log.WARN, format, args);
    }

    static void warn(Throwable t) {
        print(Log.WARN, t);
    }

    static void logWarning(String message) {
        warn(message);
    }

    static void logWarning(Throwable t) {
        warn(t);
    }

    static void error(String format, Object... args) {
        print(Log.ERROR, format, args);
    }

    static void error(String message, Throwable t) {
        print(Log.ERROR, message + "\n" + getTrace(t));
    }

    static void error(Throwable t) {
        print(Log.ERROR, t);
    }

    static void errorf(String format, Object... args) {
        error(format, args);
    }

    static void logError(String message) {
        error(message);
    }

    static void logError(Throwable t) {
        error(t);
    }

    static void logException(Throwable t) {
        error(t);
    }

    static void report(Throwable t) {
        error(t);
    }

    static void reportError(Throwable t) {
        error(t);
    }

    static String describe(Throwable t) {
        return t.toString();
    }

    static String getTrace(Throwable t) {
        return Log.getStackTraceString(t);
    }

    // endregion

    // region debug data: sections

    /**
     * Opens a section on the current thread; fields added on this thread go to it until
     * {@link #end()}.
     */
    static void begin(String name) {
        sections.get().push(new Section(name));
    }

    static void beginSection(String name) {
        begin(name);
    }

    static void beginTrace(String name) {
        begin(name);
    }

    static void beginEvent(String name, int count) {
        begin(name);
        addField("count", count);
    }

    /**
     * Closes the innermost section of the current thread and records it.
     */
    static void end() {
        Section section = sections.get().poll();
        if (section == null) {
            return;
        }
        add(new InstrumentedAction(section.name, elapsedMs(section.startNanos), Thread.currentThread().getName(), section.fields));
    }

    static void endSection() {
        end();
    }

    static void endTrace() {
        end();
    }

    static void endEvent() {
        end();
    }

    /**
     * Moves the start of the innermost section back to the given {@link System#nanoTime()}, for
     * work that began before the section was opened, such as waiting in a handler's queue.
     */
    static void setStartTime(long startNanos) {
        Section section = sections.get().peek();
        if (section != null) {
            section.startNanos = startNanos;
        }
    }

    static void startTrace(long startNanos) {
        setStartTime(startNanos);
    }

    static void setTraceStartTime(long startNanos) {
        setStartTime(startNanos);
    }

    // endregion

    // region debug data: fields

    /**
     * Adds a field to the innermost section of the current thread, or records it on its own when
     * no section is open.
     */
    static void addField(String key, @Nullable Object value) {
        Section section = sections.get().peek();
        if (section != null) {
            section.fields.put(key, value);
            return;
        }
        Map<String, Object> extras = new HashMap<>();
        extras.put("value", value);
        add(new InstrumentedAction(key, 0, Thread.currentThread().getName(), extras));
    }

    static void putInt(String key, int value) {
        addField(key, value);
    }

    static void putString(String key, @Nullable String value) {
        addField(key, value);
    }

    static void putBoolean(String key, boolean value) {
        addField(key, value);
    }

    static void putCount(String key, int value) {
        addField(key, value);
    }

    static void putFlag(String key, boolean value) {
        addField(key, value);
    }

    static void putParam(String key, @Nullable Object value) {
        addField(key, value);
    }

    static void count(String key, int value) {
        addField(key, value);
    }

    static void record(String key, @Nullable String value) {
        addField(key, value);
    }

    static void recordValue(String key, int value) {
        addField(key, value);
    }

    static void logInt(String key, int value) {
        addField(key, value);
    }

    static void logValue(String key, double value) {
        addField(key, value);
    }

    static void setTraceAttribute(String key, @Nullable Object value) {
        addField(key, value);
    }

    static void setTraceMetric(String key, int value) {
        addField(key, value);
    }

    static void setTraceFormat(String key, @Nullable Object value) {
        addField(key, value);
    }

    /**
     * Adds the milliseconds since the given {@link System#nanoTime()} as a field.
     */
    static void putTiming(String key, long startNanos) {
        addField(key, elapsedMs(startNanos));
    }

    // endregion

    // region debug data: timings

    /**
     * Records an action that took from the given {@link System#nanoTime()} until now.
     */
    static void timing(String action, long startNanos) {
        add(new InstrumentedAction(action, elapsedMs(startNanos), Thread.currentThread().getName(), new HashMap<String, Object>()));
    }

    static void logTiming(String action, long startNanos) {
        timing(action, startNanos);
    }

    static void logElapsed(String action, long startNanos) {
        timing(action, startNanos);
    }

    static void record(String action, long startNanos) {
        timing(action, startNanos);
    }

    static void log(String action, long startNanos) {
        timing(action, startNanos);
    }

    private static double elapsedMs(long startNanos) {
        return (System.nanoTime() - startNanos) / 1e6;
    }

    private static void add(InstrumentedAction action) {
        synchronized (actions) {
            actions.add(action);
            if (actions.size() > MAX_ACTIONS) {
                actions.poll();
            }
        }
        debug("%s: %.1f ms %s", action.action, action.timeTakenMs, action.extras);
    }

    // endregion

    // region metrics and submission

    /**
     * Sets a metric, sent with the next events request.
     */
    static void setMetric(String key, Object value) {
        synchronized (metrics) {
            metrics.put(key, value);
        }
    }

    /**
     * The metrics to send with an events request, or null when there are none.
     */
    @Nullable
    static Map<String, Object> collectMetrics() {
        synchronized (metrics) {
            return metrics.isEmpty() ? null : new HashMap<>(metrics);
        }
    }

    /**
     * Takes over the metrics the events response carries back.
     */
    static void ingestMetrics(@Nullable Map<String, Object> received) {
        if (received == null) {
            return;
        }
        synchronized (metrics) {
            metrics.putAll(received);
        }
    }

    /**
     * Hands the recorded actions, with the clip id, to the API client, and starts over.
     */
    static void submitDebugData(@Nullable String clipId) {
        DebugDataSubmitter submitter = Logger.submitter;
        if (submitter == null) {
            warn("Garlador must be started before debug data can be submitted");
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("clipId", clipId);
        data.put("packageName", packageName);
        synchronized (actions) {
            data.put("actions", new ArrayList<>(actions));
            actions.clear();
        }
        submitter.submitDebugData(data);
    }

    // endregion
}
