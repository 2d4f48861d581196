package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of the cached share targets, keyed by "package-activity". It is never changed once
 * made; the {@link CachedPackageManager} publishes a new one on every change.
 */
class PackageCache {
    private final Map<String, FrecencyEntry> entries;

    /**
     * Takes the map over; the caller must not change it afterwards.
     */
    PackageCache(@NonNull Map<String, FrecencyEntry> entries) {
        this.entries = entries;
    }

    @Nullable
    FrecencyEntry get(String key) {
        return entries.get(key);
    }

    /**
     * A copy of the entries, to be changed and published as a new cache.
     */
    @NonNull
    Map<String, FrecencyEntry> entries() {
        return new HashMap<>(entries);
    }

    /**
     * The entries a full refresh of one media format starts from: none, so the targets of that
     * format that are no longer found drop out.
     */
    @NonNull
    Map<String, FrecencyEntry> baseEntries() {
        return Collections.emptyMap();
    }

    /**
     * The targets in frecency order, highest first. The entries are copies, so the order holds
     * while the cached scores change.
     */
    @NonNull
    List<FrecencyEntry> asList() {
        List<FrecencyEntry> list = new ArrayList<>(entries.size());
        for (FrecencyEntry entry : entries.values()) {
            list.add(new FrecencyEntry(entry));
        }
        Collections.sort(list);
        return list;
    }
}
