/*
 * An OkHttp interceptor that signs each request with an Authorization header computed by
 * Credentials from the URL, method, content type, ext string and, unless its content type is
 * excluded, the buffered request body. After sending, a 401 whose www-authenticate header starts
 * with "Hawk" and carries a ts="digits" value makes it pass that timestamp to
 * Credentials.setOffset, re-sign the same request and send it once more. Instances come only from
 * the nested Builder, which sets ext and the excluded content types before build attaches the
 * Credentials.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

class CredentialsBuilder implements Interceptor {
  /**
   * Group 1 captures the digits of the ts parameter, e.g. ts="42" yields "42".
   */
  private static final Pattern tsPattern = Pattern.compile("ts=\"([0-9]+)\"");

  private Credentials credentials;
  private Object ext;
  /**
   * Entries are matched against "type/subtype" with parameters dropped, so "application/json;
   * charset=utf-8" matches an entry of "application/json".
   */
  private final Set<String> unhashedContentTypes = new HashSet<String>();

  private CredentialsBuilder() {
  }

  /**
   * The response returned is either the first one or, after a clock-offset correction, the single
   * retried one.
   */
  @Override public Response intercept(Interceptor.Chain chain) throws IOException {
    Request authorized = addAuthHeader(chain.request());
    Response response = chain.proceed(authorized);
    return handleUnauthorized(authorized, response, chain);
  }

  private Request addAuthHeader(Request request) throws IOException {
    long start = System.nanoTime();

    String contentType = null;
    Buffer buffer = null;
    RequestBody body = request.body();
    if (body != null) {
      MediaType type = body.contentType();
      contentType = type.type() + "/" + type.subtype();
      // The body is only buffered for content types that are not excluded from hashing
      if (!unhashedContentTypes.contains(contentType)) {
        // Writing the body into an in-memory buffer lets it be hashed; closing the sink flushes
        // its buffered bytes into that buffer before authorize reads it.
        buffer = new Buffer();
        BufferedSink sink = Okio.buffer(Okio.sink(buffer.outputStream()));
        body.writeTo(sink);
        sink.close();
      }
    }

    // The payload is null both for bodiless requests and for excluded content types.
    String authorization = credentials.authorize(
        request.url().url(),
        request.method(),
        contentType,
        ext != null ? ext.toString() : null,
        buffer);
    Request withAuth = request.newBuilder()
        .removeHeader("Authorization")
        .header("Authorization", authorization)
        .build();
    Logger.log("HawkInterceptor.addAuthHeader", start);
    return withAuth;
  }

  private Response handleUnauthorized(
      Request request,
      Response response,
      Interceptor.Chain chain) throws IOException {
    if (response.code() != HttpURLConnection.HTTP_UNAUTHORIZED) {
      return response;
    }
    String wwwAuth = response.header("www-authenticate");
    if (wwwAuth == null) {
      return response;
    }
    if (!wwwAuth.startsWith("Hawk")) {
      return response;
    }
    Matcher matcher = tsPattern.matcher(wwwAuth);
    if (!matcher.find()) {
      return response;
    }

    // The ts value is multiplied by 1000, e.g. ts="42" gives 42000; setOffset is a static call, so
    // the offset is not kept per interceptor.
    Credentials.setOffset(Long.valueOf(matcher.group(1)) * 1000L);
    // The first response is closed before the chain is asked to proceed again.
    response.close();
    // The retried response is returned as is, so a second 401 is not handled again.
    return chain.proceed(addAuthHeader(request));
  }

  public static class Builder {
    private final String key;
    private final String keyId;
    private Credentials.Algorithm algorithm = Credentials.Algorithm.HMAC_SHA256;
    /**
     * Each Builder holds one interceptor, so setExt and skipPayloadHash calls made after build
     * still change the instance build returned.
     */
    private CredentialsBuilder interceptor = new CredentialsBuilder();

    public Builder(String keyId, String key) {
      this.keyId = keyId;
      this.key = key;
    }

    public Builder setExt(Object ext) {
      interceptor.ext = ext;
      return this;
    }

    public Builder skipPayloadHash(String contentType) {
      interceptor.unhashedContentTypes.add(contentType);
      return this;
    }

    /**
     * The credentials always use HMAC_SHA256, since nothing in the Builder changes the algorithm
     * field.
     */
    public CredentialsBuilder build() {
      interceptor.credentials = new Credentials(
          keyId,
          key,
          algorithm);
      return interceptor;
    }
  }
}
