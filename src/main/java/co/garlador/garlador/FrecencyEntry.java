/*
 * Ranks entries, each identified by a package name and an activity name joined into one key, by a
 * frecency score. The score behaves like a future timestamp: each touch or decay pushes it ahead
 * of the current time, by less the further ahead it already is. Sorting orders entries by
 * descending score with key order breaking ties, while equality and hashing use only the key.
 * Score reads and writes synchronize on the entry.
 */
package co.garlador.garlador;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import java.util.Locale;

class FrecencyEntry implements Comparable {

    private final CharSequence label;
    private final String key;
    private final MediaFormat mediaFormat;
    private final int icon;
    private volatile long frecency = 0;


    @Override
    public int compareTo(@NonNull Object other) {
        return this.compareByFrecency((FrecencyEntry) other);
    }

    /**
     * Copies every field, including the current score, so the copy can be re-scored without
     * changing the original.
     */
    FrecencyEntry(FrecencyEntry other) {
        this.label = other.getLabel();
        this.key = other.getKey();
        this.icon = other.getIcon();
        this.frecency = other.getFrecency();
        this.mediaFormat = other.getMediaFormat();
    }

    FrecencyEntry(String activityName, CharSequence label, String packageName, int icon, MediaFormat mediaFormat) {
        this.label = label;
        this.mediaFormat = mediaFormat;
        // Key is packageName then activityName, and the getters split on the first dash, so a
        // packageName containing a dash parses wrongly.
        this.key = join(packageName, activityName);
        this.icon = icon;
    }

    static String join(String packageName, String activityName) {
        return packageName + "-" + activityName;
    }

    String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof FrecencyEntry && this.getKey().equals(((FrecencyEntry) o).getKey()));
    }

    @Override
    public int hashCode() {
        return this.getKey().hashCode();
    }

    /**
     * Higher scores sort first: an entry scored 500 comes before one scored 300. Equal scores fall
     * back to ascending key order, which gives entries with distinct keys a total order.
     */
    public int compareByFrecency(@NonNull FrecencyEntry o) {
        if (o.getFrecency() < this.getFrecency()) {
            return -1;
        } else if (o.getFrecency() == this.getFrecency()) {
            return this.getKey().compareTo(o.getKey());
        } else {
            return 1;
        }
    }

    public MediaFormat getMediaFormat() {
        return this.mediaFormat;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Label: %s, key: %s, frecencyScore: %d", this.label, this.key, this.frecency);
    }

    void decay(long now) {
        synchronized (this) {
            // A score already in the past is reset rather than boosted, so an entry idle for
            // months restarts at exactly now plus three days.
            if (this.frecency < now) {
                // Three days ahead of now
                this.frecency = now + 259200000L;
            } else {
                // The boost shrinks by 3% for every day beyond the first three days ahead of now
                double base = 0.97f;
                // Example: a score five days ahead gives days = 2, so the boost is about 0.9409
                // times 2.592e8, roughly 2.44e8 ms. The max with 1 makes every call raise the
                // score by at least 1 ms.
                long days = Math.max((this.frecency - now) / DateUtils.DAY_IN_MILLIS - 3L, 0L);
                double boost = Math.pow(base, days) * 2.592E8;
                double oldValue = (double) this.frecency;
                oldValue = oldValue + Math.max(1, boost);
                this.frecency = (long) oldValue;
            }
        }
    }

    void touch() {
        decay(TimeSource.now());
    }

    synchronized long getFrecency() {
        return frecency;
    }

    synchronized void setFrecency(long frecency) {
        this.frecency = frecency;
    }

    String getActivityName() {
        return this.key.substring(key.indexOf("-") + 1);
    }

    int getIcon() {
        return this.icon;
    }

    CharSequence getLabel() {
        return label;
    }

    String getPackageName() {
        return key.substring(0, this.key.indexOf("-"));
    }
}
