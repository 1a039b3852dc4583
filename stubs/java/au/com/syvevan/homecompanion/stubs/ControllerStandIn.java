/*
 * Stand-in for the SHAC home controller, a device these machines lack. It serves HTTPS on this
 * machine with a self-signed certificate for shac.test made at start (stubs/hosts maps that name
 * to 127.0.0.1), and plain HTTP on a second port. Every request needs Basic authentication with
 * the account it was given; a wrong one gets 401 with a challenge, and an account can be set to
 * get 429 or 403. It serves the Home Lite page and the voice page, echoes a POST's body, sets a
 * session cookie and says whether it came back, and redirects /redirect/inside on its own origin
 * and /redirect/outside off it. Everything else is 404.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=au.com.syvevan.homecompanion.stubs.ControllerStandIn -Dexec.args="user password"
 */
package au.com.syvevan.homecompanion.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class ControllerStandIn implements AutoCloseable {
    public static final String HOST = "shac.test", COOKIE = "shac_session";
    public final X509Certificate certificate;
    private final HttpsServer https; private final HttpServer http;
    private final String username, password;
    private final Map<String,Integer> refusals = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    /** A certificate valid from yesterday for a year. */
    public ControllerStandIn(String username, String password) throws Exception {
        this(username, password, new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 365 * 86_400_000L));
    }

    public ControllerStandIn(String username, String password, Date notBefore, Date notAfter) throws Exception {
        this.username = username; this.password = password;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + HOST);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
                notBefore, notAfter, name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, HOST)));
        certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore keys = KeyStore.getInstance("PKCS12"); keys.load(null);
        keys.setKeyEntry("controller", pair.getPrivate(), new char[0], new Certificate[]{certificate});
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS"); context.init(managers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "controller-stand-in"); t.setDaemon(true); return t; }));
            server.start();
        }
    }

    public String httpsAddress() { return "https://" + HOST + ":" + https.getAddress().getPort(); }
    public String httpAddress() { return "http://" + HOST + ":" + http.getAddress().getPort(); }

    /** From now on this account is answered with status (429 or 403) even with the right password. */
    public void refuse(String account, int status) { refusals.put(account, status); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String account = account(exchange.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SHAC\"");
                reply(exchange, 401, "text/plain", "Authentication required".getBytes(StandardCharsets.UTF_8)); return;
            }
            if (refusals.containsKey(account)) { reply(exchange, refusals.get(account), "text/plain", ("Refused for " + account).getBytes(StandardCharsets.UTF_8)); return; }
            String returned = null, cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) for (String item : cookies.split(";")) {
                String[] parts = item.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(COOKIE) && sessions.contains(parts[1])) returned = parts[1];
            }
            if (returned == null) {
                byte[] raw = new byte[16]; new SecureRandom().nextBytes(raw);
                String session = Base64.getUrlEncoder().withoutPadding().encodeToString(raw); sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
            }
            exchange.getResponseHeaders().add("X-Session-Cookie", returned == null ? "new" : "returned");
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            if (path.equals("/redirect/inside")) { redirect(exchange, "/apps/data/asg-home-lite/?from=redirect"); return; }
            if (path.equals("/redirect/outside")) { redirect(exchange, "https://elsewhere.test/apps/"); return; }
            boolean home = path.equals("/apps/data/asg-home-lite/"), voice = path.equals("/apps/data/asg-voice/index.lp");
            if (!home && !voice) { reply(exchange, 404, "text/plain", ("No page at " + path).getBytes(StandardCharsets.UTF_8)); return; }
            if (method.equals("POST")) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                reply(exchange, 200, type == null ? "application/octet-stream" : type, body); return;
            }
            String page = "<!doctype html><title>" + (home ? "Home Lite" : "Voice") + "</title><p>Signed in as " + account
                    + " · session cookie " + (returned == null ? "new" : "returned") + "</p>"
                    + (voice ? "<p id=heard></p><script>window.addEventListener('asg-voice-final',function(e){"
                    + "document.getElementById('heard').textContent=e.detail;});</script>" : "");
            reply(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The account name when the Basic credentials are this controller's, else null. */
    private String account(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String[] parts;
        try { parts = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2); }
        catch (IllegalArgumentException bad) { return null; }
        return parts.length == 2 && parts[0].equals(username) && parts[1].equals(password) ? parts[0] : null;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location); reply(exchange, 302, "text/plain", new byte[0]);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) exchange.getResponseBody().write(body);
    }

    @Override public void close() { https.stop(0); http.stop(0); }

    public static void main(String[] args) throws Exception {
        ControllerStandIn controller = new ControllerStandIn(args.length > 0 ? args[0] : "installer", args.length > 1 ? args[1] : "installer");
        System.out.println("Controller stand-in at " + controller.httpsAddress() + " and " + controller.httpAddress());
        Thread.currentThread().join();
    }
}
