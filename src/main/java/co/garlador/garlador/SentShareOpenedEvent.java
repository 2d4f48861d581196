/*
 * Notification event for a sent share being opened. It carries a first-session flag, the
 * receiver's user id, the share if one is known, and the time of the event. The package-private
 * constructor sets each value once into final fields, and getters expose them. toString formats
 * the date through TimestampFormat.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Details about a share opened event. See also <code>Share</code>.
 */
public final class SentShareOpenedEvent extends NotificationEvent implements Serializable {
    /**
     * A fixed serialVersionUID means Java serialization checks this declared id instead of
     * computing one from the class structure.
     */
    private static final long serialVersionUID = 1L;

    private final boolean isFirstSession;
    private final String receiverUserId;
    private final Share share;
    private final Date date;

    SentShareOpenedEvent(
        boolean isFirstSession,
        @NonNull String receiverUserId,
        @Nullable Share share,
        @NonNull Date date
    ) {
        this.isFirstSession = isFirstSession;
        this.receiverUserId = receiverUserId;
        this.share = share;
        this.date = date;
    }

    /**
     * Returns the share, or <code>null</code> if there is none.
     */
    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    @Keep
    @NonNull
    public String getReceiverUserId() {
        return receiverUserId;
    }

    @Keep
    public boolean isFirstSession() {
        return isFirstSession;
    }

    @Override
    @Keep
    @NonNull
    public Date getCreatedAt() {
        return date;
    }

    @Override
    @NonNull
    public String toString() {
        // A new TimestampFormat is created on each call, so no DateFormat instance is shared
        // between threads, since DateFormat instances are not thread-safe. The share is printed
        // through its own toString.
        DateFormat dateFormat = new TimestampFormat();
        return String.format(
            Locale.ENGLISH,
            "SentShareOpenedEvent(isFirstSession=%s, receiverUserId=\"%s\", "
            + "createdAt=%s, share=%s)",
            isFirstSession,
            receiverUserId,
            dateFormat.format(date),
            share
        );
    }
}
