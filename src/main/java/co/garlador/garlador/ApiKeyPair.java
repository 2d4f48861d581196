package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * The API token given to <code>start</code>, in the form <code>&lt;key id&gt;:&lt;secret&gt;</code>.
 */
class ApiKeyPair {
    private final String apiKey;
    private final String secret;

    private ApiKeyPair(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    /**
     * @throws IllegalArgumentException if the token holds no ':'
     */
    @NonNull
    static ApiKeyPair parse(@NonNull String token) {
        int separator = token.indexOf(':');
        if (separator < 0) {
            throw new IllegalArgumentException("Invalid API token, expected <key id>:<secret>");
        }
        return new ApiKeyPair(token.substring(0, separator), token.substring(separator + 1));
    }

    @NonNull
    String getApiKey() {
        return apiKey;
    }

    @NonNull
    String getSecret() {
        return secret;
    }

    /**
     * The app's default path in share links, which is its key id.
     */
    @NonNull
    String getDefaultSharingPath() {
        return apiKey;
    }
}
