/*
 * Keeps an in-memory map of share-target activities, keyed by package and activity name, and
 * attaches persisted usage scores to them. Refreshes run on one handler thread. Creation posts a
 * first RefreshTask. After that, PackageChangeReceiver calls requestRefresh on package add, remove
 * or replace broadcasts. A refresh either re-queries the share intents per media format through
 * cachePackages, or drops one package's entries through removePackage, and each of these ends by
 * swapping a new PackageCache into the volatile field. Score increments go through a pool of two
 * FrecencyTask objects that run applyFrecency on the handler, which saves all scores to shared
 * preferences as JSON on every increment.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Caching layer for the share targets found on the system. Frecency scores of the
 * targets are persisted in shared preferences.
 */
class CachedPackageManager {
    private final Context context;
    private final PackageManager packageManager;
    private final Gson gson;
    private final SharedPreferences prefs;
    private final Handler handler;

    /**
     * The cache is replaced as a whole on every change, so readers never need
     * to lock any mutable data structures.
     */
    private final Map<String, Long> frecencyScores;
    /**
     * Volatile, so a cache swapped in on the handler thread is seen by getPackages on any other
     * thread without locking.
     */
    private volatile PackageCache cache;
    /**
     * Pool of reusable increment tasks with capacity two, filled in the constructor.
     * incrementFrecency takes one, and each task puts itself back after it runs.
     */
    private final ArrayBlockingQueue<FrecencyTask> incrementers;
    /**
     * Holds at most one idle RefreshTask. An empty queue means a refresh is queued or running, so
     * requestRefresh drops new requests.
     */
    private final ArrayBlockingQueue<RefreshTask> refreshers;

    /**
     * Gson type token for decoding the stored score JSON into a HashMap of string keys to long
     * scores.
     */
    private static final Type frecencyType = new TypeToken<HashMap<String, Long>>() {
    }.getType();

    /**
     * Packages and activity class names that cachePackages skips. With load factor 1, each set is
     * sized to exactly its entry count.
     */
    private final static Set<String> ignoredPackages = new HashSet<>(4, 1.0f);
    private final static Set<String> ignoredActivities = new HashSet<>(3, 1.0f);

    static {
        ignoredPackages.add("com.android.bluetooth");
        ignoredPackages.add("com.android.nfc");
        ignoredPackages.add("com.google.android.apps.docs");
        ignoredPackages.add("com.google.android.apps.translate");

        ignoredActivities.add("com.google.android.apps.hangouts.phone.VideoShareIntentActivity");
        ignoredActivities.add("com.google.android.apps.messaging.ui.conversationlist.VideoShareIntentActivity");
        ignoredActivities.add("com.facebook.lite.composer.activities.ShareIntentMultiPhotoAlphabeticalAlias");
    }

    private CachedPackageManager(Context context) {
        this.handler = AppUtils.createHandler("CachedPackageManager");

        // Holds no entries until the first RefreshTask finishes, so getPackages returns nothing
        // useful before then.
        this.cache = new PackageCache(new HashMap<String, FrecencyEntry>());
        this.frecencyScores = Collections.synchronizedMap(new HashMap<String, Long>());
        this.incrementers = new ArrayBlockingQueue<>(2);
        // Starts empty. The RefreshTask posted by create only joins this queue after its first
        // run, so requestRefresh ignores requests until then.
        this.refreshers = new ArrayBlockingQueue<>(1);

        this.context = context;
        this.packageManager = context.getPackageManager();
        this.gson = DependencyManager.init(context).getGson();

        this.prefs = DependencyManager.getInstance().getPrefs();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // The package data scheme lets the package broadcasts match this filter, and the receiver
        // later reads the package name from the intent data.
        intentFilter.addDataScheme("package");

        context.registerReceiver(new PackageChangeReceiver(this), intentFilter);

        /*
            Only two incrementers exist. Each one is a request to increment a key in
            the frecency map; callers wait for a free one when both are in use.
         */
        this.incrementers.add(new FrecencyTask());
        this.incrementers.add(new FrecencyTask());
    }

    /**
     * Creates the caching layer for the package manager and schedules an
     * initial refresh of the activities that can be shared to.
     */
    static CachedPackageManager create(Context context) {
        CachedPackageManager self = new CachedPackageManager(context);

        // This first RefreshTask is made outside the pool. Its finally block adds it to
        // refreshers, which is how the pool gets its only task.
        self.handler.post(new RefreshTask(self));

        return self;
    }

    /**
     * Reads stored scores only while the in-memory map is empty, so later calls never overwrite
     * in-memory scores. A missing or empty preference leaves the map empty.
     */
    void loadFrecency() {
        if (!frecencyScores.isEmpty()) {
            return;
        }

        String frecencyString = prefs.getString("PREF_GARLADOR_FRECENCY_SCORES", "");
        if (frecencyString.isEmpty()) {
            return;
        }

        frecencyScores.putAll(this.gson.fromJson(frecencyString, frecencyType));
    }

    /**
     * Serialises the whole score map on every call. SharedPreferences.apply commits the write
     * asynchronously.
     */
    void saveFrecency() {
        String frecencyString = gson.toJson(frecencyScores);

        prefs.edit()
                .putString("PREF_GARLADOR_FRECENCY_SCORES", frecencyString)
                .apply();
    }

    /** Retrieves the packages we're caching. */
    List<FrecencyEntry> getPackages() {
        return this.cache.asList();
    }

    /**
     * A null package name means every media format is re-queried across all packages.
     */
    void refreshPackages() {
        requestRefresh(null, false);
    }

    /**
     * Takes the single pooled RefreshTask without waiting; if it is absent, the request is
     * dropped, not queued. Removal is only requested together with a package name, so a null name
     * always means a full refresh.
     */
    void requestRefresh(String packageName, boolean removePackage) {
        RefreshTask refreshTask = refreshers.poll();
        if (refreshTask == null) {
            Logger.warn("Package refresh already in progress, ignoring request");
            return;
        }

        refreshTask.setRequest(packageName, packageName != null && removePackage);
        this.handler.post(refreshTask);
    }

    /**
     * Builds a new entry map for one media format and swaps it in. A full refresh (false) starts
     * from a copy of baseEntries plus the cached entries of every other format, then adds this
     * format's query results. For example, a GIF pass keeps the MP4 and TEXT entries. A
     * single-package refresh (true) starts from all current entries and adds or overwrites that
     * package's activities.
     */
    void cachePackages(MediaFormat mediaFormat, List<ResolveInfo> packages, boolean refreshWholePackage) {
        // An empty query result returns before any change, so the format keeps its previous
        // entries.
        if (packages.size() < 1) {
            Logger.warn("No packages to cache. Aborting");
            return;
        }

        loadFrecency();

        Map<String, FrecencyEntry> frecency;
        if (refreshWholePackage) {
            frecency = this.cache.entries();
        } else {
            frecency = new HashMap<>(this.cache.baseEntries());

            // Keep the cached entries of the other media formats.
            for (FrecencyEntry entry : this.cache.entries().values()) {
                if (entry.getMediaFormat() == mediaFormat) {
                    continue;
                }

                frecency.put(entry.getKey(), entry);
            }
        }

        for (ResolveInfo info : packages) {
            String packageName = info.activityInfo.packageName;
            if (ignoredPackages.contains(packageName)) {
                continue;
            }

            String activityName = info.activityInfo.name;
            if (ignoredActivities.contains(activityName)) {
                continue;
            }

            String key = FrecencyEntry.join(packageName, activityName);

            // The key holds no media format. An activity already cached under another format
            // therefore reuses that entry object and keeps its original format.
            FrecencyEntry cachedPackage = this.cache.get(key);
            if (cachedPackage == null) {
                cachedPackage = new FrecencyEntry(
                        activityName,
                        info.loadLabel(packageManager),
                        info.activityInfo.packageName,
                        info.icon,
                        mediaFormat
                );
            }

            // Unboxing a missing score throws NullPointerException, which is caught so that
            // never-used activities get a score of 0.
            long scoreVal = 0;
            try {
                scoreVal = this.frecencyScores.get(key);
            } catch (NullPointerException e) {
                // no stored score for this key
            }

            cachedPackage.setFrecency(scoreVal);
            frecency.put(key, cachedPackage);
        }

        this.cache = new PackageCache(frecency);
    }

    /**
     * Deletes every entry whose key starts with the package name plus a hyphen. For example,
     * "com.example" removes "com.example-…" keys but not "com.example.app-…" keys. If nothing
     * matched, the current cache is left as it is.
     */
    private void removePackage(String packageName) {
        Map<String, FrecencyEntry> frecency = this.cache.entries();

        int numDeleted = 0;
        String targetPrefix = packageName + "-";

        Iterator<Map.Entry<String, FrecencyEntry>> iter = frecency.entrySet().iterator();
        while (iter.hasNext()) {
            if (iter.next().getKey().startsWith(targetPrefix)) {
                iter.remove();
                numDeleted ++;
            }
        }

        if (numDeleted < 1) {
            Logger.debug("No packages found in cache to remove for package %s", packageName);
            return;
        }

        this.cache = new PackageCache(frecency);
    }

    /**
     * Waits up to two seconds for a free FrecencyTask. On timeout or interrupt the increment is
     * logged and dropped; otherwise the task is filled in and posted, and the handler applies it.
     */
    void incrementFrecency(String packageName, String activityName) {
        FrecencyTask incrementer;

        try {
            incrementer = this.incrementers.poll(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.debug(
                "Unable to increment frecency with key: %s-%s. Timed out while waiting for incrementers.",
                packageName, activityName
            );

            // Restores the interrupt flag so code further up the caller's stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return;
        }

        // poll returns null when the two-second wait ends with both tasks still in use.
        if (incrementer == null) {
            Logger.debug(
                "Unable to increment frecency with key: %s-%s. Timed out while waiting for incrementers.",
                packageName, activityName
            );
            return;
        }

        incrementer.setPackageName(packageName);
        incrementer.setActivityName(activityName);

        this.handler.post(incrementer);
    }

    /**
     * Runs on the handler thread. touch updates the entry's own score, which is then copied into
     * the persisted map and saved. Keys missing from the current cache are ignored, so their use
     * is never stored.
     */
    void applyFrecency(String packageName, String activityName) {
        String cacheKey = FrecencyEntry.join(packageName, activityName);

        FrecencyEntry entry = this.cache.get(cacheKey);
        if (entry == null) {
            Logger.debug("No cached package found to increment frecency for key: %s", cacheKey);
            return;
        }

        entry.touch();

        this.frecencyScores.put(cacheKey, entry.getFrecency());
        saveFrecency();
    }

    private List<ResolveInfo> queryActivities(@NonNull MediaFormat mediaFormat, @Nullable String targetedPackageName) {
        return this.packageManager.queryIntentActivities(
                buildShareIntent(mediaFormat, targetedPackageName), 0
        );
    }

    /**
     * Builds an ACTION_SEND intent with text and stream extras and the format's wildcard MIME
     * type, so queryIntentActivities lists the activities accepting such a share. A non-empty
     * package name limits the query to that package.
     */
    private Intent buildShareIntent(@NonNull MediaFormat mediaFormat, @Nullable String targetedPackageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Dummy text");
        shareIntent.putExtra(Intent.EXTRA_STREAM, "Dummy stream");
        shareIntent.setType(mediaFormat.mimeWildcard());

        if (targetedPackageName != null && !targetedPackageName.isEmpty()) {
            shareIntent.setPackage(targetedPackageName);
        }

        return shareIntent;
    }

    /**
     * Refreshes the cached packages, or removes those of one package, on the
     * handler thread. The request is set with <code>setRequest()</code>.
     */
    private static class RefreshTask implements Runnable {
        private final CachedPackageManager owner;

        /**
         * Null asks for all packages. setRequest sets both fields before each post.
         */
        private String packageName = null;
        private boolean removeRequested = false;

        RefreshTask(CachedPackageManager owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Holding the task's lock keeps setRequest from changing the request while a refresh
            // runs.
            synchronized (this) {
                try {
                    final long startNanos = System.nanoTime();

                    if (removeRequested) {
                        removeRequested = false;
                        owner.removePackage(packageName);

                        Logger.timing("CachedPackageManager.ct_remove", startNanos);
                        return;
                    }

                    List<ResolveInfo> packages;

                    // Each format is queried and cached in turn. A non-null package name makes
                    // each pass merge into the existing entries instead of rebuilding that format.
                    // MP4 is only queried when MediaFormat.MP4.canEncode accepts the context.
                    packages = owner.queryActivities(MediaFormat.GIF, packageName);
                    owner.cachePackages(MediaFormat.GIF, packages, packageName != null);

                    if (co.garlador.garlador.MediaFormat.MP4.canEncode(owner.context)) {
                        packages = owner.queryActivities(MediaFormat.MP4, packageName);
                        owner.cachePackages(MediaFormat.MP4, packages, packageName != null);
                    }

                    packages = owner.queryActivities(MediaFormat.TEXT, packageName);
                    owner.cachePackages(MediaFormat.TEXT, packages, packageName != null);

                    Logger.timing("CachedPackageManager.ct_refresh", startNanos);
                } catch (RuntimeException ex) {
                    Logger.error(ex);
                } finally {
                    // Runs after the removal return and after any runtime failure, so the task
                    // always rejoins the pool and later requests are not blocked.
                    owner.refreshers.add(this);
                }
            }
        }

        /**
         * Sets the request variables for the refresh.
         */
        synchronized void setRequest(
            String packageName,
            boolean remove
        ) {
            this.packageName = packageName;
            this.removeRequested = remove;
        }
    }

    /**
     * Reusable increment request. Its fields are volatile because they are set on the caller's
     * thread and read on the handler thread.
     */
    private class FrecencyTask implements Runnable {
        private volatile String packageName;
        private volatile String activityName;

        @Override
        public void run() {
            CachedPackageManager.this.applyFrecency(this.packageName, this.activityName);
            // The task rejoins the pool only after applying, so at most two increments wait on the
            // handler at once.
            CachedPackageManager.this.incrementers.add(this);
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        void setActivityName(String activityName) {
            this.activityName = activityName;
        }
    }

    static class PackageChangeReceiver extends BroadcastReceiver {
        private CachedPackageManager owner;

        PackageChangeReceiver(CachedPackageManager owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final long startNanos = System.nanoTime();

                String targetPackage = null;
                boolean removePackage = false;

                // Without intent data the request becomes a full refresh. For a package URI, the
                // scheme-specific part is the package name. Only ACTION_PACKAGE_REMOVED asks for
                // removal, so added and replaced packages are re-queried instead.
                if (intent != null && intent.getData() != null) {
                    targetPackage = intent.getData().getSchemeSpecificPart();
                    removePackage = Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction());
                }

                owner.requestRefresh(targetPackage, removePackage);

                Logger.timing("PackageChangeReceiver.onReceive", startNanos);
            } catch (RuntimeException ex) {
                Logger.error(ex);
            }
        }
    }
}
