package au.com.syvevan.homecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import au.com.syvevan.homecompanion.core.LoopbackBridge;
import au.com.syvevan.homecompanion.core.TlsTrust;
import au.com.syvevan.homecompanion.stubs.ControllerStandIn;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Setup form, certificate enrolment and connect, as the user drives them. */
public class ConnectTest extends AppHarness {
    @Test public void enrolSaveAndConnectThroughThePin() throws Exception {
        // Starts with no profile so the empty setup form is shown.
        MainActivity app = launch(MainActivity.class, null);
        field(app, "Local LAN").setText(controller().httpsAddress());
        button(app, "Verify / enrol Local LAN").performClick();
        // Verification runs off the main thread, so the fingerprint dialog is awaited before it is
        // read and accepted.
        settle(() -> dialog() != null && dialog().isShowing());
        assertTrue(message(dialog()), message(dialog()).contains(TlsTrust.fingerprint(controller().certificate)));
        press(dialog(), YES);
        field(app, "SHAC username").setText(USER); field(app, "SHAC password").setText(PASS);
        button(app, "Save and connect").performClick();
        settle(() -> loaded(app) != null);
        assertEquals("Local LAN · certificate pinned", status(app));
        JSONObject saved = saved();
        // The pin is stored under the exact address that was verified.
        assertEquals(TlsTrust.fingerprint(controller().certificate), saved.getJSONObject("pins").getString(controller().httpsAddress()));
        assertEquals(PASS, saved.getString("password"));
        String origin = loaded(app).substring(0, loaded(app).indexOf("/apps"));
        assertTrue(loaded(app).endsWith("/apps/data/asg-home-lite/#home"));
        // The bridge cookie is set for the bridge origin under LoopbackBridge.COOKIE.
        assertTrue(CookieManager.getInstance().getCookie(origin).contains(LoopbackBridge.COOKIE + "="));
    }

    @Test public void setupRulesStopTheSave() throws Exception {
        MainActivity app = launch(MainActivity.class, pinnedProfile(false));
        // Each row is LAN address, username, expected dialog message; the save is stopped every
        // time.
        String[][] cases = {{"", USER, "Local LAN address is required."},
                {controller().httpAddress(), USER, "Use HTTPS, or explicitly enable HTTP in settings."},
                {"https://127.0.0.1", USER, "The controller cannot be the phone's loopback address."},
                {controller().httpsAddress(), "a:b", "Enter a SHAC username without a colon or line break."}};
        for (String[] c : cases) {
            field(app, "Local LAN").setText(c[0]); field(app, "SHAC username").setText(c[1]);
            button(app, "Save and connect").performClick();
            assertEquals(c[2], message(dialog()));
        }
        field(app, "SHAC username").setText(USER); field(app, "Custom").setText("https://home.example.net");
        button(app, "Save and connect").performClick();
        // A custom address without its acknowledgement also stops the save.
        assertEquals("A custom/DDNS address needs its risk acknowledgement.", message(dialog()));
        field(app, "Custom").setText("");
        field(app, "Local LAN").setText(controller().httpAddress());
        button(app, "Verify / enrol Local LAN").performClick();
        // Verify refuses a plain HTTP address before trying to enrol.
        assertEquals("HTTPS address required", shadowOf(dialog()).getTitle().toString());
        // An upper-cased address with a trailing slash is saved as the lower-case address without
        // the slash.
        field(app, "Local LAN").setText(controller().httpsAddress().toUpperCase() + "/");
        button(app, "Save and connect").performClick();
        settle(() -> loaded(app) != null);
        JSONObject saved = saved();
        assertEquals(controller().httpsAddress(), saved.getString("lan"));
        // The password field is never filled here, and the saved password survives.
        assertEquals("blank password keeps the saved one", PASS, saved.getString("password"));
    }

    @Test public void explicitHttpRouteNeedsItsAcknowledgement() throws Exception {
        MainActivity app = launch(MainActivity.class, pinnedProfile(false));
        field(app, "Local LAN").setText(controller().httpAddress());
        for (CheckBox box : views(app.getWindow().getDecorView(), CheckBox.class, new ArrayList<>()))
            if (box.getText().toString().startsWith("Allow explicit HTTP")) box.setChecked(true);
        button(app, "Save and connect").performClick();
        settle(() -> dialog() != null && dialog().isShowing());
        // Ticking the HTTP box is not enough while the route is automatic.
        assertEquals("Automatic mode requires HTTPS identity checks. Select the HTTP route explicitly.", message(dialog()));
        menu(app, 2);
        // After menu item 2, setting the first Spinner to position 1 lets the save go through over
        // HTTP, as the status line then shows.
        views(app.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0).setSelection(1);
        button(app, "Save and connect").performClick();
        settle(() -> loaded(app) != null);
        assertEquals("Local LAN · HTTP — unencrypted hop", status(app));
    }

    @Test public void automaticModeTriesVpnRoutesOnlyWithAVpn() throws Exception {
        JSONObject profile = pinnedProfile(true).put("tailscale", controller().httpsAddress()).put("lan", "https://shac.test:1");
        profile.getJSONObject("pins").put("https://shac.test:1", "00");
        MainActivity app = launch(MainActivity.class, profile);
        // With no VPN transport on the active network, nothing is reachable.
        settle(() -> status(app).equals("Not connected"));
        assertTrue(message(dialog()).startsWith("No enrolled connection is reachable."));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Marks the active network as a VPN; menu item 1 then retries and the VPN route connects.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        menu(app, 1);
        settle(() -> loaded(app) != null);
        assertEquals("Tailscale · certificate pinned", status(app));
    }

    @Test public void connectFailuresGiveTheirOwnMessages() throws Exception {
        try (ControllerStandIn other = new ControllerStandIn(USER, PASS)) {
            String changed = TlsTrust.fingerprint(other.certificate);
            JSONObject missing = pinnedProfile(true).put("pins", new JSONObject());
            JSONObject replaced = pinnedProfile(true).put("pins", new JSONObject().put(controller().httpsAddress(), changed));
            String[] expected = {"Enrol the HTTPS certificate for each connection in Settings before opening it.",
                    "A controller certificate changed. No credentials were sent. Verify and re-enrol this address in Settings.",
                    "The selected app returned HTTP 404. Check its App path and installed IPK version.",
                    "The SHAC refused this account (HTTP 403). This account needs native Apps access and an enabled Home Lite household grant. Android cannot grant controller permissions."};
            JSONObject[] profiles = {missing, replaced, pinnedProfile(true).put("path", "/apps/data/missing/"), pinnedProfile(true)};
            for (int i = 0; i < profiles.length; i++) {
                if (i == 3) controller().refuse(USER, 403);
                MainActivity app = launch(MainActivity.class, profiles[i]);
                settle(() -> status(app).equals("Not connected"));
                assertEquals(expected[i], message(dialog()));
                // Each activity is destroyed and running cleared before the next launch.
                running.pause().stop().destroy(); running = null;
            }
        }
    }

    @Test public void wrongPasswordPausesSignIn() throws Exception {
        MainActivity app = launch(MainActivity.class, pinnedProfile(true).put("password", "wrong"));
        // Polls until the attempt has failed and autoOpen has been switched off in the stored
        // profile.
        settle(() -> status(app).equals("Not connected") && !saved().optBoolean("autoOpen", true));
        assertTrue(message(dialog()).startsWith("Sign-in rejected or rate-limited."));
        running.pause().stop().destroy();
        // The second launch writes the wrong password again, with auto-open back on.
        launch(MainActivity.class, pinnedProfile(true).put("password", "wrong"));
        saved(); // the attempt has ended on the io thread; its pause waits for the UI
        // Destroying now means the pause result reaches an activity that is already gone; the
        // final settle runs whatever it posted.
        running.pause().stop().destroy(); running = null;
        settle(() -> true); // the user left first: the pause must not crash the UI
    }
}
