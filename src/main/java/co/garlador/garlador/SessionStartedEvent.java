package co.garlador.garlador;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * The {@link SessionEvent} which is emitted when the application is (re)-opened.
 */
class SessionStartedEvent extends SessionEvent {

    private SessionStartedEvent(String sessionToken, @Nullable Uri referralUrl) {
        super("session-started", sessionToken);
        final String scrubbedUrl = redactUrl(referralUrl);
        this.data = new SessionEvent.Payload(sessionToken, scrubbedUrl);
    }

    private String redactUrl(@Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        if (AppUtils.isSafeUrl(uri)) {
            return uri.toString();
        }

        final String scheme = uri.getScheme();
        final String path = uri.getPath();
        // && binds tighter than ||, so any query forces redaction even when the path is root.
        final boolean redact = path != null && !path.equals("/") && !path.equals("") || uri.getQuery() != null;

        if (!redact) {
            return uri.toString();
        }

        if (Logger.isDebugEnabled()) {
            Log.d("Garlador", "Redacting details from potentially sensitive url: " + uri.toString());
        }
        final String host = uri.getHost() == null ? "" : uri.getHost();
        if (scheme == null) {
            // Without a scheme, only the host followed by the marker is kept.
            return String.format(Locale.ENGLISH, "%s/<REDACTED>", host);
        }
        return String.format(Locale.ENGLISH, "%s://%s/<REDACTED>", scheme, host);

    }

    /**
     * Create a new {@link SessionStartedEvent}.
     *
     * @param sessionToken The current session token.
     * @param referralUrl  The url the app was opened with, may be null.
     * @return A new instance of the {@link SessionStartedEvent}.
     */
    public static SessionStartedEvent create(String sessionToken, @Nullable Uri referralUrl) {
        return new SessionStartedEvent(sessionToken, referralUrl);
    }
}
