/*
 * The only client that talks to the controller. HTTPS requests trust exactly the certificate whose
 * fingerprint equals the enrolled pin; plain HTTP is used only for an endpoint the user allowed.
 * Every request carries Basic authentication for this endpoint and the controller's own cookies,
 * kept in memory; headers from the WebView that belong to the bridge or to the hop are dropped,
 * and redirects are returned, not followed. A 401 or 429 reply pauses sign-in: the listener hears
 * "authentication-paused" and every later request is refused.
 */
package au.com.syvevan.homecompanion.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Pinned HTTPS, or explicitly allowed HTTP, client for one controller endpoint. */
public final class Transport {
    /** Receives named diagnostic events such as "authentication-paused" with the HTTP status. */
    public interface Listener { void event(String name, int code); }

    public static final class Reply {
        public final int status; public final Map<String,List<String>> headers; public final byte[] body;
        Reply(int status, Map<String,List<String>> headers, byte[] body) { this.status = status; this.headers = headers; this.body = body; }
    }

    /** Request headers that carry the bridge's token, the WebView's origin or hop-by-hop state. */
    private static final List<String> DROPPED = Arrays.asList("host", "cookie", "origin", "referer", "authorization",
            "connection", "keep-alive", "proxy-authorization", "proxy-connection", "te", "trailer", "transfer-encoding",
            "upgrade", "expect", "content-length");
    private static final int REPLY_LIMIT = 16 * 1_048_576;

    public final Endpoint endpoint;
    private final String authorization; private final Listener listener; private final SSLSocketFactory pinned;
    private final Map<String,String> cookies = new ConcurrentHashMap<>();
    private final Set<HttpURLConnection> open = ConcurrentHashMap.newKeySet();
    private volatile boolean blocked, closed;

    public Transport(Endpoint endpoint, String pin, String username, String password, Listener listener) throws Exception {
        this.endpoint = endpoint; this.listener = listener;
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException("No client certificates"); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                if (chain == null || chain.length == 0 || !TlsTrust.matches(chain[0], pin)) throw new CertificateException("Certificate does not match the enrolled pin");
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        pinned = context.getSocketFactory();
    }

    public boolean blocked() { return blocked; }

    public Reply request(String method, String target, Map<String,String> headers, byte[] body) throws IOException {
        if (blocked) throw new IOException("Sign-in paused");
        if (closed) throw new IOException("Transport closed");
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint.url(target)).openConnection(Proxy.NO_PROXY);
        open.add(connection);
        try {
            // The pin is the controller's identity, so the host name is not checked a second time.
            if (connection instanceof HttpsURLConnection) { ((HttpsURLConnection) connection).setSSLSocketFactory(pinned); ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true); }
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setConnectTimeout(8000); connection.setReadTimeout(20000); connection.setRequestMethod(method);
            for (Map.Entry<String,String> header : headers.entrySet())
                if (!DROPPED.contains(header.getKey().toLowerCase(Locale.ROOT))) connection.setRequestProperty(header.getKey(), header.getValue());
            connection.setRequestProperty("Authorization", authorization);
            if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", String.join("; ", cookies.values()));
            if (method.equals("POST")) {
                connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            int status = connection.getResponseCode();
            Map<String,List<String>> replyHeaders = new LinkedHashMap<>();
            for (Map.Entry<String,List<String>> header : connection.getHeaderFields().entrySet())
                if (header.getKey() != null) replyHeaders.computeIfAbsent(header.getKey().toLowerCase(Locale.ROOT), k -> new ArrayList<>()).addAll(header.getValue());
            for (String cookie : replyHeaders.getOrDefault("set-cookie", List.of())) {
                String pair = cookie.split(";", 2)[0].trim(); int equals = pair.indexOf('=');
                if (equals < 1) continue;
                if (equals == pair.length() - 1) cookies.remove(pair.substring(0, equals)); else cookies.put(pair.substring(0, equals), pair);
            }
            if (status == 401 || status == 429) { blocked = true; listener.event("authentication-paused", status); }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = new byte[0];
            if (in != null) try (in) { data = readBounded(in, REPLY_LIMIT); }
            return new Reply(status, replyHeaders, data);
        } finally { open.remove(connection); connection.disconnect(); }
    }

    /** Reads the whole stream, throwing once it holds more than limit bytes. */
    public static byte[] readBounded(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1;) {
            if (out.size() + count > limit) throw new IOException("More than " + limit + " bytes");
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public void close() { closed = true; for (HttpURLConnection connection : open) connection.disconnect(); open.clear(); }
}
