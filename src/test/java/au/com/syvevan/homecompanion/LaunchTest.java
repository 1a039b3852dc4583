/*
 * Launches MainActivity through the harness, once with no profile and once with a pinned profile.
 * It checks that the setup form is empty in the first case and refilled from the stored profile in
 * the second.
 */
package au.com.syvevan.homecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends AppHarness {
    @Test public void noProfileShowsTheSetupForm() throws Exception {
        MainActivity app = launch(MainActivity.class, null);
        assertTrue(status(app).startsWith("Connection setup"));
        assertNotNull(button(app, "Save and connect"));
        assertEquals("", field(app, "Local LAN").getText().toString());
    }

    @Test public void savedProfileComesBackIntoTheForm() throws Exception {
        // The site name is added to the profile before launch so the form can be seen to restore
        // it.
        MainActivity app = launch(MainActivity.class, pinnedProfile(false).put("site", "Beach house"));
        assertEquals("Beach house", field(app, "Site name").getText().toString());
        assertEquals(controller().httpsAddress(), field(app, "Local LAN").getText().toString());
        assertEquals(USER, field(app, "SHAC username").getText().toString());
    }
}
