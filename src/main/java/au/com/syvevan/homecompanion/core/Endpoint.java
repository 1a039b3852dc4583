/*
 * Turns a user-entered controller address into a bare scheme-host-port origin. It rejects
 * credentials, queries, fragments, paths and loopback hosts, and accepts plain HTTP only when the
 * caller passes allowHttp. The static path check accepts an app path only if it stays a
 * single-slash relative path without dot segments, backslashes or control characters, in both its
 * raw and percent-decoded forms. url joins the origin with a checked path, and contains tests
 * whether a URI has the same scheme, host and effective port.
 */
package au.com.syvevan.homecompanion.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Validates the controller address and app paths. */
public final class Endpoint {
    public final URI uri;
    public final String origin;
    public final String host;
    public final int port;
    public final boolean https;

    public Endpoint(String controllerUrl, boolean allowHttp) {
        String raw = controllerUrl == null ? "" : controllerUrl.trim();
        if (!raw.contains("://")) raw = "https://" + raw;
        try {
            URI parsed = new URI(raw);
            String scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !(allowHttp && scheme.equals("http")))
                throw new IllegalArgumentException("Use HTTPS, or explicitly enable HTTP in settings.");
            // getHost is null when the authority cannot be parsed as host and port, which also
            // rejects such addresses here.
            if (parsed.getHost() == null || parsed.getRawUserInfo() != null || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null)
                throw new IllegalArgumentException("Enter an address only, without a username, password, query or #fragment.");
            if (parsed.getRawPath() != null && !parsed.getRawPath().isEmpty() && !parsed.getRawPath().equals("/"))
                throw new IllegalArgumentException("Put the app path in the separate App path field.");
            host = parsed.getHost().toLowerCase(Locale.ROOT);
            // getHost keeps the brackets on IPv6 literals, so both bracketed and bare loopback
            // forms are listed.
            if (host.equals("localhost") || host.endsWith(".localhost") || host.startsWith("127.")
                    || host.equals("0.0.0.0") || host.equals("[::1]") || host.equals("::1") || host.equals("[::]") || host.equals("::"))
                throw new IllegalArgumentException("The controller cannot be the phone's loopback address.");
            https = scheme.equals("https");
            port = parsed.getPort() == -1 ? (https ? 443 : 80) : parsed.getPort();
            // Default ports are always in range, so this catches explicit ports such as 0.
            if (port < 1 || port > 65535) throw new IllegalArgumentException("Port must be 1–65535.");
            // An IPv6 host without brackets is wrapped so the origin string parses again at
            // URI.create.
            String authority = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
            origin = scheme + "://" + authority + ((https && port == 443) || (!https && port == 80) ? "" : ":" + port);
            uri = URI.create(origin);
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("Invalid controller address.", error);
        }
    }

    public static String path(String value) {
        String path = value == null ? "" : value.trim();
        // A leading "//" would be read as a network-path reference naming another host.
        if (!path.startsWith("/") || path.startsWith("//") || path.contains("\\") || path.contains("\r") || path.contains("\n"))
            throw new IllegalArgumentException("App path must start with one / and stay on this controller.");
        // URI.create reports syntax errors, such as a raw space, as IllegalArgumentException, the
        // same type as the rule failures.
        URI parsed = URI.create(path);
        // normalize rewrites "/a/../b" to "/b", so any change means the path held dot segments.
        if (parsed.isAbsolute() || parsed.getRawAuthority() != null || !parsed.normalize().equals(parsed))
            throw new IllegalArgumentException("App path cannot leave the controller or contain dot segments.");
        // getPath decodes percent-escapes, so "/%2e%2e/x" becomes "/../x" and the regex catches a
        // "." or ".." segment.
        String decoded = parsed.getPath();
        if (decoded == null || decoded.startsWith("//") || decoded.contains("\\") || decoded.matches(".*(?:^|/)\\.\\.?(?:/|$).*"))
            throw new IllegalArgumentException("Encoded path traversal is not accepted.");
        for (int index = 0; index < decoded.length(); index++)
            if (decoded.charAt(index) < 0x20 || decoded.charAt(index) == 0x7f)
                throw new IllegalArgumentException("Control characters are not accepted in paths.");
        // Returns the trimmed raw form, with escapes still encoded.
        return path;
    }

    public String url(String relativePath) { return origin + path(relativePath); }

    public boolean contains(URI candidate) {
        if (candidate == null || candidate.getHost() == null || candidate.getRawUserInfo() != null) return false;
        // A candidate with no port counts as 443 for https and 80 for any other scheme.
        int candidatePort = candidate.getPort() >= 0 ? candidate.getPort() : ("https".equalsIgnoreCase(candidate.getScheme()) ? 443 : 80);
        return uri.getScheme().equalsIgnoreCase(candidate.getScheme()) && host.equalsIgnoreCase(candidate.getHost()) && port == candidatePort;
    }
}
