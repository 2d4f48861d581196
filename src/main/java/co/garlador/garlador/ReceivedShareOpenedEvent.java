/*
 * An immutable notification event that records when a share sent to this user was opened. It holds
 * the sender's user id, the optional Share, the creation date and whether this happened in the
 * first session. NotificationEventDeserializer creates it for RECEIVED_SHARE_OPENED with an empty
 * sender id when the JSON has none. It is Serializable and prints a fixed English-locale
 * description.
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
 * Notification event with share information for when a share that has been sent to you was opened.
 *
 * @see EventType#RECEIVED_SHARE_OPENED
 */
public final class ReceivedShareOpenedEvent extends NotificationEvent implements Serializable {
    /**
     * Fixed so that instances serialized by one build still deserialize after fields are
     * reordered; changing it breaks reading older serialized events.
     */
    private static final long serialVersionUID = 1L;

    private final Date date;
    private final boolean isFirstSession;
    private final String senderUserId;
    private final Share share;

    /**
     * Package-private, so events come only from the deserializer; senderUserId is "" rather than
     * null when the JSON lacks it.
     */
    ReceivedShareOpenedEvent(boolean isFirstSession, @NonNull String senderUserId, @Nullable Share share, @NonNull Date date) {
        this.isFirstSession = isFirstSession;
        this.senderUserId = senderUserId;
        this.share = share;
        this.date = date;
    }

    @Keep
    public boolean isFirstSession() {
        return isFirstSession;
    }

    @Keep
    @NonNull
    public String getSenderUserId() {
        return senderUserId;
    }

    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    @Keep
    @Override
    @NonNull
    public Date getCreatedAt() {
        // Returns the date passed to the constructor.
        return date;
    }

    /** Returns a string representation. */
    @NonNull
    @Override
    public String toString() {
        DateFormat df = new TimestampFormat();
        // Locale.ENGLISH keeps the output the same on every device, and the quotes around
        // senderUserId make an empty id show as "".
        return String.format(Locale.ENGLISH, "ReceivedShareOpenedEvent(isFirstSession=%s, senderUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession, senderUserId, df.format(getCreatedAt()), share);
    }
}
