/*
 * Validates the service address and session settings, and performs one JSON POST through the
 * injected transport. post rebuilds the endpoint from its parts, adds content type, capability and
 * bearer headers, and maps every transport failure to a fixed message. A 200 reply must be strict
 * UTF-8 JSON of at most 64 KiB whose top level is an object. Other statuses become a Failure
 * carrying status and cooldown, except an empty 204 from a heartbeat path.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import neutron.core.module.config.Json;

/** Small pure protocol helpers used around the injected bounded transport. */
public final class BadgeService {
    public static final int MAX_BYTES = 64 * 1024;

    private BadgeService() {}

    /**
     * Accepts only the nb1 prefix followed by exactly 32 lowercase hex digits.
     */
    public static boolean validChallenge(String challenge) {
        return challenge != null && challenge.matches("nb1[0-9a-f]{32}");
    }

    /**
     * Missing, non-numeric, infinite or fractional values fall back to 150 seconds; whole values
     * are clamped to 5 through 150 seconds, so 2 gives 5000 and 400 gives 150000.
     */
    public static long renewalMillis(Map<?, ?> session) {
        Object value = session.get("renewSeconds");
        if (!(value instanceof Number)) return 150_000L;
        double seconds = ((Number)value).doubleValue();
        if (!Double.isFinite(seconds) || seconds != Math.rint(seconds)) return 150_000L;
        return (long)Math.max(5, Math.min(150, seconds)) * 1_000L;
    }

    /**
     * Returns null for null or unparsable text instead of throwing; the result is the trimmed,
     * normalized directory form with a trailing slash.
     */
    public static URI endpoint(String raw) {
        if (raw == null) return null;
        try { return endpoint(URI.create(raw.trim()), true); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    private static URI endpoint(URI uri, boolean directory) {
        String host = uri.getHost();
        int port = uri.getPort();
        // Rejects user info, query, fragment, port 0 or above 65535, and an authority that ends in
        // a bare colon.
        if (host == null || uri.getUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || port == 0 || port > 65535
                || uri.getRawAuthority().endsWith(":")) return null;
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        if (!https) {
            if (!"http".equalsIgnoreCase(uri.getScheme())) return null;
            if ("localhost".equalsIgnoreCase(host)) host = "127.0.0.1";
            else if (host.equals("[::1]") || host.equals("[0:0:0:0:0:0:0:1]")) host = "[::1]";
            else if (!host.matches("127(\\.(0|[1-9][0-9]?|1[0-9]{2}|2[0-4][0-9]|25[0-5])){3}")) return null;
        }
        String suffix = port < 0 || port == (https ? 443 : 80) ? "" : ":" + port;
        String path = uri.getRawPath();
        URI built = URI.create(uri.getScheme() + "://" + host + suffix + path
            + (directory && !path.endsWith("/") ? "/" : ""));
        // Only the directory form gets a trailing slash and normalization, which collapses dot
        // segments; post uses the other form so the request path is kept as given.
        return directory ? built.normalize() : built;
    }

    public static Map<?, ?> post(BadgeSession.Transport transport, URI endpoint,
                                 Map<String, ?> body, String bearer) throws IOException {
        // Re-validating here holds a caller-built URI to the same rules.
        endpoint = endpoint == null ? null : endpoint(endpoint, false);
        if (endpoint == null) throw new IOException("Invalid badge endpoint");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // The presence watch capability is advertised only on lookup requests.
        if (endpoint.getPath().endsWith("/v1/lookup"))
            headers.put("Neutron-Capabilities", "presenceWatch");
        if (bearer != null) headers.put("Authorization", "Bearer " + bearer);
        byte[] payload = Json.toJson(body).getBytes(StandardCharsets.UTF_8);
        BadgeSession.Response response;
        // Failures are rethrown with fixed messages so no transport text escapes;
        // SocketTimeoutException extends InterruptedIOException, so it must be caught first to
        // keep the two apart.
        try { response = transport.post(endpoint, headers, payload); }
        catch (SocketTimeoutException exception) { throw new SocketTimeoutException("Badge service timed out"); }
        catch (InterruptedIOException exception) { throw new InterruptedIOException("Badge request interrupted"); }
        catch (IOException | RuntimeException exception) { throw new IOException("Badge transport failed"); }
        // Statuses outside 200 to 599 count as a malformed reply rather than a service failure.
        if (response == null || response.status() < 200 || response.status() > 599)
            throw new IOException("Invalid badge service response");
        // A heartbeat may answer with an empty 204 body.
        if (response.status() == 204 && endpoint.getRawPath().endsWith("/heartbeat"))
            return Collections.emptyMap();
        if (response.status() != 200) {
            throw new Failure(response.status(), response.retryAfter());
        }
        byte[] data = response.body();
        if (data == null || data.length > MAX_BYTES)
            throw new IOException("Invalid badge response size");
        try {
            // A fresh decoder reports malformed UTF-8 by throwing instead of substituting
            // characters.
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
            Object value = Json.parse(text);
            if (!(value instanceof Map)) throw new IOException("Expected badge service object");
            return (Map<?, ?>)value;
        } catch (CharacterCodingException | Json.ParseException | NumberFormatException
                | StackOverflowError exception) {
            throw new IOException("Invalid badge service JSON");
        }
    }

    /** Carries only bounded HTTP metadata; service text is never propagated. */
    public static final class Failure extends IOException {
        public final int status;
        public final long cooldownSeconds;

        Failure(int status, String retryAfter) {
            super("Service returned " + status);
            this.status = status;
            // A 429 waits at least 60 seconds, otherwise the Retry-After seconds apply, e.g. 429
            // with 120 gives 120 and 503 without the header gives 0.
            cooldownSeconds = Math.max(status == 429 ? 60L : 0L, retrySeconds(retryAfter));
        }

        /**
         * Accepts only decimal digits after trimming, so any other form gives 0; clamping at each
         * step caps the result at 3600 and keeps a long digit string from overflowing.
         */
        private static int retrySeconds(String retryAfter) {
            if (retryAfter == null) return 0;
            String trimmed = retryAfter.trim();
            int seconds = 0;
            for (int i = 0; i < trimmed.length(); i++) {
                char digit = trimmed.charAt(i);
                if (digit < '0' || digit > '9') return 0;
                seconds = Math.min(3_600, seconds * 10 + digit - '0');
            }
            return seconds;
        }
    }
}
