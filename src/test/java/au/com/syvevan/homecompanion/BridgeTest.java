package au.com.syvevan.homecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Requests the WebView would send to the loopback bridge that connect opened. */
public class BridgeTest extends AppHarness {
    String origin, cookie;

    void connect() throws Exception {
        // The origin is everything in the loaded URL before "/apps".
        String url = loaded(connected(MainActivity.class, pinnedProfile(true)));
        origin = url.substring(0, url.indexOf("/apps")); cookie = CookieManager.getInstance().getCookie(origin);
    }

    String send(String method, String target, String headers, String body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(origin.substring(origin.lastIndexOf(':') + 1)))) {
            OutputStream out = socket.getOutputStream();
            out.write((method + " " + target + " HTTP/1.1\r\nHost: " + origin.substring(7) + "\r\n" + headers
                    + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            // readAllBytes returns only when the bridge closes the connection.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test public void servesTheControllerPageToTheCapabilityHolder() throws Exception {
        connect();
        String page = send("GET", "/apps/data/asg-home-lite/", "Cookie: " + cookie + "\r\n", "");
        assertTrue(page, page.startsWith("HTTP/1.1 200") && page.contains("Signed in as " + USER + " · session cookie returned"));
        assertFalse(page.toLowerCase().contains("set-cookie"));
    }

    @Test public void refusesAndRewritesWhatMustNotPass() throws Exception {
        connect();
        String with = "Cookie: " + cookie + "\r\n";
        // Requests lacking the bridge cookie, carrying a foreign Origin, or posting with no Origin
        // are all refused with 403.
        assertTrue(send("GET", "/apps/data/asg-home-lite/", "", "").startsWith("HTTP/1.1 403"));
        assertTrue(send("GET", "/apps/data/asg-home-lite/", with + "Origin: https://evil.test\r\n", "").startsWith("HTTP/1.1 403"));
        assertTrue(send("POST", "/apps/data/asg-home-lite/", with, "x=1").startsWith("HTTP/1.1 403"));
        String echo = send("POST", "/apps/data/asg-home-lite/", with + "Origin: " + origin + "\r\nContent-Type: text/plain\r\n", "scene=evening");
        assertTrue(echo, echo.startsWith("HTTP/1.1 200") && echo.endsWith("\r\n\r\nscene=evening"));
        String inside = send("GET", "/redirect/inside", with, "");
        // A redirect inside the controller is rewritten onto the bridge origin; one leaving it
        // becomes a 502.
        assertTrue(inside, inside.contains("location: " + origin + "/apps/data/asg-home-lite/?from=redirect\r\n"));
        assertTrue(send("GET", "/redirect/outside", with, "").startsWith("HTTP/1.1 502"));
        controller().refuse(USER, 429);
        String refused = send("GET", "/apps/data/asg-home-lite/", with, "");
        assertTrue(refused.startsWith("HTTP/1.1 429") && !refused.toLowerCase().contains("www-authenticate"));
        String paused = send("GET", "/apps/data/asg-home-lite/", with, "");
        assertTrue(paused, paused.startsWith("HTTP/1.1 502") && paused.contains("Sign-in paused."));
        // The pause also turns off autoOpen in the stored profile and shows on the status line.
        settle(() -> !saved().optBoolean("autoOpen", true));
        assertEquals("Sign-in paused (HTTP 429). Check credentials before reconnecting.", status(running.get()));
    }
}
