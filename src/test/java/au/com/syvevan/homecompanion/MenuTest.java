/*
 * Drives the options menu by item position through the harness's menu helper, so a reordered menu
 * changes what each index means. Each step checks one effect: the dialog shown, the web view's
 * page or cache, the copied diagnostics, or the saved profile and voice settings. The second test
 * runs a forget-login and then a full reset on a connected profile.
 */
package au.com.syvevan.homecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;

import au.com.syvevan.homecompanion.core.LoopbackBridge;

import org.junit.Test;

/** The options menu, item by item. */
public class MenuTest extends AppHarness {

    @Test public void navigationAndToolItems() throws Exception {
        MainActivity app = launch(MainActivity.class, pinnedProfile(false));
        menu(app, 1);
        // Waits until a page has loaded and the saved profile has autoOpen set to true.
        settle(() -> loaded(app) != null && saved().optBoolean("autoOpen"));
        // Leaves for the voice page, so item 0 has to bring the web view back to the home page's
        // #home anchor.
        button(app, "Voice").performClick(); menu(app, 0);
        assertTrue(loaded(app).endsWith("/apps/data/asg-home-lite/#home"));
        menu(app, 3);
        // Robolectric's device has no VPN app installed, so item 3 answers with this dialog.
        assertEquals("VPN app not available", shadowOf(dialog()).getTitle().toString());
        menu(app, 5);
        assertEquals("Web cache cleared", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(web(app)).wasClearCacheCalled());
        menu(app, 6);
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("Route category: lan"));
        // The copied diagnostics must leave out the password, the username, the controller host
        // name, the pin and the loopback bridge cookie.
        for (String secret : new String[]{PASS, USER, "shac.test", pinnedProfile(false).getJSONObject("pins").getString(controller().httpsAddress()), LoopbackBridge.COOKIE})
            assertFalse(secret, copied.contains(secret));
        menu(app, 2);
        assertTrue(status(app).startsWith("Connection setup"));
    }

    @Test public void forgetLoginThenResetApp() throws Exception {
        MainActivity app = connected(MainActivity.class, pinnedProfile(true));
        menu(app, 7); press(dialog(), YES);
        // Item 7, confirmed, empties the saved password and returns to the setup form.
        settle(() -> saved().optString("password").isEmpty() && status(app).startsWith("Connection setup"));
        assertEquals("", saved().getString("username"));
        assertFalse(saved().getBoolean("autoOpen"));
        // The username is cleared and autoOpen is turned off, but the pin for the controller's
        // address survives.
        assertTrue(saved().getJSONObject("pins").has(controller().httpsAddress()));
        // A voice setting is seeded so the reset below can be seen to clear this second
        // preferences file as well.
        app.getSharedPreferences("voice-settings", 0).edit().putString("language", "en-AU").commit();
        menu(app, 8); press(dialog(), YES);
        // Item 8, confirmed, leaves the saved profile with no keys at all.
        settle(() -> saved().length() == 0);
        settle(() -> !app.getSharedPreferences("voice-settings", 0).contains("language"));
    }
}
