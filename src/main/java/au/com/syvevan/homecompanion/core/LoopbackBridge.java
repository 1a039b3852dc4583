package au.com.syvevan.homecompanion.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LoopbackBridge implements AutoCloseable {
    public static final String COOKIE = "asg_companion_capability";
    /**
     * token holds 32 random bytes as unpadded base64url, 43 characters; origin carries the port
     * actually bound.
     */
    public final String token, origin; public final int port;
    private final Transport transport; private final ServerSocket listener;
    /**
     * closed is volatile so the acceptor thread sees the flag set by close.
     */
    private final ThreadPoolExecutor workers; private volatile boolean closed;

    public LoopbackBridge(Transport transport, int preferredPort) throws IOException {
        this.transport = transport;
        byte[] raw = new byte[32]; new SecureRandom().nextBytes(raw);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        ServerSocket server = new ServerSocket();
        // If preferredPort is taken, port 0 lets the system pick a free port, so port may differ
        // from preferredPort.
        try { server.bind(new InetSocketAddress("127.0.0.1", preferredPort)); }
        catch (IOException bindFailure) { server.close(); server = new ServerSocket(); server.bind(new InetSocketAddress("127.0.0.1", 0)); }
        listener = server; port = listener.getLocalPort(); origin = "http://127.0.0.1:" + port;
        // At most 4 requests run at once and 20 wait; beyond that execute throws and accept closes
        // the connection unanswered.
        workers = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20), task -> {
            Thread thread = new Thread(task, "Relay-web-request"); thread.setDaemon(true); return thread;
        });
        Thread acceptor = new Thread(this::accept, "Relay-loopback");
        acceptor.setDaemon(true); acceptor.start();
    }

    /**
     * HttpOnly hides the token from page scripts in a browser, and SameSite=Strict keeps it off
     * cross-site requests.
     */
    public String cookie() { return COOKIE + "=" + token + "; Path=/; HttpOnly; SameSite=Strict"; }
    public String localUrl(String relativePath) { return origin + Endpoint.path(relativePath); }
    public boolean owns(String url) {
        try {
            URI candidate = URI.create(url);
            return "http".equals(candidate.getScheme()) && "127.0.0.1".equals(candidate.getHost())
                    && candidate.getPort() == port && candidate.getRawUserInfo() == null;
        } catch (Exception ignored) { return false; }
    }

    private void accept() {
        while (!closed) {
            try {
                // The 8-second read timeout makes a stalled client's read fail, and serve then
                // closes the socket.
                Socket client = listener.accept(); client.setSoTimeout(8000);
                try { workers.execute(() -> serve(client)); }
                catch (RejectedExecutionException busy) { client.close(); }
            } catch (IOException stop) { if (closed) return; }
        }
    }

    /**
     * Reads one byte at a time, so the buffered stream stops exactly after the line, leaving the
     * body unread. A bare LF, a line over limit bytes, or end of stream before LF throws; the
     * returned text excludes CRLF.
     */
    private static String line(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(); int next;
        while ((next = input.read()) != -1) { if (next == '\n') { byte[] all = buffer.toByteArray();
            if (all.length == 0 || all[all.length - 1] != '\r') throw new IOException("CRLF required");
            return new String(all, 0, all.length - 1, StandardCharsets.ISO_8859_1); }
            buffer.write(next); if (buffer.size() > limit) throw new IOException("Header too long"); }
        throw new EOFException();
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // The -1 limit keeps empty pieces, so a double space gives four parts and is rejected.
            String[] request = line(in, 8192).split(" ", -1);
            if (request.length != 3 || !(request[2].equals("HTTP/1.1") || request[2].equals("HTTP/1.0"))) { error(out, 400, "Invalid request"); return; }
            String method = request[0], target = request[1];
            if (!(method.equals("GET") || method.equals("HEAD") || method.equals("POST"))) { error(out, 405, "Method not supported"); return; }
            try { Endpoint.path(target); if (target.contains("#")) throw new IllegalArgumentException(); }
            catch (Exception bad) { error(out, 400, "Invalid target"); return; }
            Map<String,String> headers = new LinkedHashMap<>();
            int total = 0;
            while (true) {
                // total counts header characters without CRLF, capping all header lines together
                // at 32768.
                String row = line(in, 8192); total += row.length();
                if (total > 32768) throw new IOException("Headers too large");
                if (row.isEmpty()) break;
                int colon = row.indexOf(':');
                // A leading space or tab would be a folded continuation line, which is rejected.
                if (colon < 1 || row.startsWith(" ") || row.startsWith("\t")) throw new IOException("Bad header");
                String name = row.substring(0, colon).toLowerCase(Locale.ROOT), value = row.substring(colon + 1).trim();
                // A repeated name, such as two Cookie headers, ends the request.
                if (!name.matches("[a-z0-9!#$%&'*+.^_`|~-]+") || headers.containsKey(name)) throw new IOException("Duplicate or invalid header");
                for (int i = 0; i < value.length(); i++) if (value.charAt(i) < 0x20 && value.charAt(i) != '\t') throw new IOException("Control in header");
                headers.put(name, value);
            }
            if (!("127.0.0.1:" + port).equals(headers.get("host")) || !hasCapability(headers.get("cookie"))) { error(out, 403, "Not an authorised app request"); return; }
            String suppliedOrigin = headers.get("origin");
            // && binds tighter than ||: any Origin other than ours is rejected, and a POST must
            // carry our Origin, while GET or HEAD without Origin passes.
            if (suppliedOrigin != null && !suppliedOrigin.equals(origin) || method.equals("POST") && !origin.equals(suppliedOrigin)) {
                error(out, 403, "Origin rejected"); return;
            }
            if (headers.containsKey("transfer-encoding") || headers.containsKey("expect") || headers.containsKey("upgrade")) { error(out, 400, "Transfer mode unsupported"); return; }
            int length = 0;
            try {
                if (headers.containsKey("content-length")) {
                    String text = headers.get("content-length");
                    // One to nine digits keeps parseInt from overflowing; "+5" or "1e3" is
                    // rejected, and 524288 bytes is the cap.
                    if (!text.matches("[0-9]{1,9}")) throw new NumberFormatException();
                    length = Integer.parseInt(text);
                }
                if (length > 524288) { error(out, 413, "Request too large"); return; }
                if (!method.equals("POST") && length != 0) { error(out, 400, "Unexpected request body"); return; }
            } catch (NumberFormatException bad) { error(out, 400, "Invalid length"); return; }
            byte[] body = new byte[length];
            // read may return fewer bytes than asked, so it loops; end of stream mid-body throws
            // and the connection closes silently.
            for (int read = 0; read < length;) {
                int count = in.read(body, read, length - read);
                if (count < 0) throw new EOFException(); read += count;
            }
            try {
                Transport.Reply reply = transport.request(method, target, headers, body);
                // The reason phrase is always "Response", whatever the status.
                StringBuilder response = new StringBuilder("HTTP/1.1 ").append(reply.status).append(" Response\r\n");
                for (Map.Entry<String,List<String>> entry : reply.headers.entrySet()) {
                    String name = entry.getKey(); if (name == null) continue;
                    String lower = name.toLowerCase(Locale.ROOT);
                    // Length and connection headers are rebuilt below; controller cookies, auth
                    // challenges, transport-security hints and CORS grants are not passed to the
                    // page.
                    if (Arrays.asList("connection","keep-alive","content-length","transfer-encoding","set-cookie","set-cookie2",
                            "www-authenticate","strict-transport-security","alt-svc","access-control-allow-origin","access-control-allow-credentials")
                            .contains(lower)) continue;
                    for (String value : entry.getValue()) {
                        // A CR or LF in a name or value would split the response, so that value is
                        // dropped.
                        if (name.contains("\r") || name.contains("\n") || value.contains("\r") || value.contains("\n")) continue;
                        // Redirects are rewritten onto the loopback origin, and only if they stay on the controller.
                        if (lower.equals("location")) {
                            URI redirect = URI.create(transport.endpoint.url(target)).resolve(value);
                            // One off-origin redirect discards the whole reply with a 502.
                            if (!transport.endpoint.contains(redirect)) { error(out, 502, "Controller redirected outside its enrolled origin. Open settings; credentials were not forwarded."); return; }
                            value = origin + (redirect.getRawPath() == null ? "/" : redirect.getRawPath())
                                    + (redirect.getRawQuery() == null ? "" : "?" + redirect.getRawQuery())
                                    + (redirect.getRawFragment() == null ? "" : "#" + redirect.getRawFragment());
                        }
                        response.append(name).append(": ").append(value).append("\r\n");
                    }
                }
                // Connection: close means one request per connection, with no keep-alive.
                response.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
                out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
                // HEAD gets the headers, including the body's Content-Length, but no body.
                if (!method.equals("HEAD")) out.write(reply.body);
                out.flush();
            } catch (Exception connectionFailure) {
                // Any exception from the transport or from building the response, such as a
                // malformed Location, lands here; transport.blocked picks the message.
                error(out, 502, transport.blocked()
                        ? "Sign-in paused. Check the username/password, then reconnect from the app menu."
                        : "Connection failed or certificate not trusted. No command was queued or retried. Check the selected connection in Settings.");
            }
        } catch (Exception ignored) {}
    }

    /**
     * The first cookie named COOKIE decides; MessageDigest.isEqual compares it in time independent
     * of where the bytes differ.
     */
    private boolean hasCapability(String cookieHeader) {
        if (cookieHeader == null) return false;
        for (String item : cookieHeader.split(";")) {
            String[] parts = item.trim().split("=", 2);
            if (parts.length == 2 && parts[0].equals(COOKIE))
                return MessageDigest.isEqual(parts[1].getBytes(StandardCharsets.US_ASCII), token.getBytes(StandardCharsets.US_ASCII));
        }
        return false;
    }

    /**
     * Content-Length is the UTF-8 byte length, and no-store keeps the error page out of caches.
     */
    private static void error(OutputStream output, int status, String message) throws IOException {
        byte[] body = ("<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<title>Relay Panel connection</title><body style='font:18px system-ui;padding:24px'><h2>Relay Panel</h2><p>"
                + message + "</p><p>Use the app menu to reconnect or change settings.</p>").getBytes(StandardCharsets.UTF_8);
        output.write(("HTTP/1.1 " + status + " Response\r\nContent-Type: text/html; charset=utf-8\r\nCache-Control: no-store\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(body); output.flush();
    }

    /**
     * closed is set before the listener closes so accept returns rather than retrying; shutdownNow
     * then interrupts workers before the transport closes.
     */
    @Override public void close() { closed = true; try { listener.close(); } catch (IOException ignored) {}
        workers.shutdownNow(); transport.close(); }
}
