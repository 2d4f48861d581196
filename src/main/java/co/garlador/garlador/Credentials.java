package co.garlador.garlador;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;

/**
 * Hawk 1.0 request credentials: builds the <code>Authorization</code> header of a request from the
 * key id and key, with timestamps taken from the server corrected clock.
 */
class Credentials {
    enum Algorithm {
        HMAC_SHA256("HmacSHA256", "SHA-256");

        final String macName;
        final String digestName;

        Algorithm(String macName, String digestName) {
            this.macName = macName;
            this.digestName = digestName;
        }
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String keyId;
    private final String key;
    private final Algorithm algorithm;

    Credentials(@NonNull String keyId, @NonNull String key, @NonNull Algorithm algorithm) {
        this.keyId = keyId;
        this.key = key;
        this.algorithm = algorithm;
    }

    /**
     * Current time in milliseconds, corrected by the offset to the server's clock.
     */
    static long now() {
        return TimeSource.now();
    }

    /**
     * Sets the clock offset from the time the server reported, in milliseconds.
     */
    static void setOffset(long serverTimeMs) {
        TimeSource.setOffset(serverTimeMs - System.currentTimeMillis());
    }

    /**
     * Returns the value of the Hawk Authorization header for a request. The payload hash is only
     * included when a body is given.
     */
    @NonNull
    String authorize(@NonNull URL url, @NonNull String method, @Nullable String contentType,
                     @Nullable String ext, @Nullable Buffer body) {
        String ts = Long.toString(now() / 1000);
        String nonce = AppUtils.randomString(6);
        String hash = body != null ? payloadHash(contentType, body) : null;
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();

        String normalized = "hawk.1.header\n"
                + ts + "\n"
                + nonce + "\n"
                + method + "\n"
                + url.getFile() + "\n"
                + url.getHost() + "\n"
                + port + "\n"
                + (hash != null ? hash : "") + "\n"
                + (ext != null ? ext : "") + "\n";
        String mac = mac(normalized);

        StringBuilder header = new StringBuilder("Hawk id=\"").append(keyId)
                .append("\", ts=\"").append(ts)
                .append("\", nonce=\"").append(nonce).append("\"");
        if (hash != null) {
            header.append(", hash=\"").append(hash).append("\"");
        }
        if (ext != null) {
            header.append(", ext=\"").append(ext).append("\"");
        }
        return header.append(", mac=\"").append(mac).append("\"").toString();
    }

    private String payloadHash(@Nullable String contentType, @NonNull Buffer body) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm.digestName);
            digest.update(("hawk.1.payload\n" + (contentType != null ? contentType : "") + "\n").getBytes(UTF_8));
            digest.update(body.readByteArray());
            digest.update("\n".getBytes(UTF_8));
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String mac(String normalized) {
        try {
            Mac mac = Mac.getInstance(algorithm.macName);
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), algorithm.macName));
            return Base64.encodeToString(mac.doFinal(normalized.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
