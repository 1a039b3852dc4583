package au.com.syvevan.homecompanion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import au.com.syvevan.homecompanion.core.Endpoint;
import au.com.syvevan.homecompanion.core.TlsTrust;
import au.com.syvevan.homecompanion.core.Transport;
import au.com.syvevan.homecompanion.stubs.ControllerStandIn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

/** The rules TlsTrust and Transport enforce, against the controller stand-in. */
public class CoreRulesTest {
    static final String USER = "installer", PASS = "s3cret";

    @Test public void pinsMatchOnlyTheirOwnCertificate() throws Exception {
        try (ControllerStandIn one = new ControllerStandIn(USER, PASS); ControllerStandIn two = new ControllerStandIn(USER, PASS)) {
            Endpoint endpoint = new Endpoint(one.httpsAddress(), false);
            String pin = TlsTrust.fingerprint(TlsTrust.inspect(endpoint));
            // The expected pin is 32 upper-case hex byte pairs: 31 "XX:" groups and a final pair
            // with no colon.
            assertTrue(pin.matches("([0-9A-F]{2}:){31}[0-9A-F]{2}"));
            assertTrue(TlsTrust.matches(one.certificate, pin));
            assertFalse(TlsTrust.matches(two.certificate, pin));
            // An empty pin matches no certificate.
            assertFalse(TlsTrust.matches(one.certificate, ""));
            Transport wrong = new Transport(endpoint, TlsTrust.fingerprint(two.certificate), USER, PASS, (name, code) -> {});
            // The pin mismatch must fail the request with an IOException rather than return a
            // Reply.
            assertThrows(IOException.class, () -> wrong.request("GET", "/apps/data/asg-home-lite/", Map.of(), new byte[0]));
        }
    }

    @Test public void expiredCertificateIsRefused() throws Exception {
        // A day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 86_400_000L, now = System.currentTimeMillis();
        // The certificate was valid for 30 days and ended a day ago, so inspect must throw before
        // any pin is compared.
        try (ControllerStandIn old = new ControllerStandIn(USER, PASS, new Date(now - 30 * day), new Date(now - day))) {
            assertThrows(CertificateException.class, () -> TlsTrust.inspect(new Endpoint(old.httpsAddress(), false)));
        }
    }

    @Test public void transportKeepsItsOwnCookiesAndCredentials() throws Exception {
        try (ControllerStandIn shac = new ControllerStandIn(USER, PASS)) {
            Endpoint endpoint = new Endpoint(shac.httpsAddress(), false);
            // A one-element array, so the lambda can record the last code it is given.
            int[] paused = {0};
            Transport transport = new Transport(endpoint, TlsTrust.fingerprint(shac.certificate), USER, PASS, (name, code) -> paused[0] = code);
            Map<String,String> fromPage = Map.of("Cookie", "asg_companion_capability=token", "Authorization", "Basic eDp5");
            assertEquals("new", transport.request("GET", "/apps/data/asg-home-lite/", fromPage, new byte[0]).headers.get("x-session-cookie").get(0));
            // The transport must keep the cookie from the first reply and send it back, so this
            // time the answer is "returned".
            Transport.Reply again = transport.request("GET", "/apps/data/asg-home-lite/", fromPage, new byte[0]);
            assertEquals("returned", again.headers.get("x-session-cookie").get(0));
            // A redirect to another origin comes back as the 302 itself, and the transport does
            // not follow it.
            assertEquals(302, transport.request("GET", "/redirect/outside", Map.of(), new byte[0]).status);
            shac.refuse(USER, 429);
            // After refuse, the 429 is returned as the reply's status, passed to the pause
            // callback, and leaves the transport blocked.
            assertEquals(429, transport.request("GET", "/apps/data/asg-home-lite/", Map.of(), new byte[0]).status);
            assertEquals(429, paused[0]);
            assertTrue(transport.blocked());
            // Once blocked, the transport throws instead of sending.
            assertThrows(IOException.class, () -> transport.request("GET", "/apps/data/asg-home-lite/", Map.of(), new byte[0]));
        }
    }

    @Test public void readBoundedStopsPastItsLimit() throws Exception {
        byte[] data = "0123456789".getBytes(StandardCharsets.US_ASCII);
        // A limit equal to the stream length is accepted: 10 bytes with a limit of 10 pass, but a
        // limit of 9 throws.
        assertArrayEquals(data, Transport.readBounded(new ByteArrayInputStream(data), 10));
        assertThrows(IOException.class, () -> Transport.readBounded(new ByteArrayInputStream(data), 9));
    }
}
