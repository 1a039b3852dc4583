package au.com.syvevan.homecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Launch, recovery, quick voice, widget, WebView lock-down, pause/resume/back, login form. */
public class AppJobsTest extends AppHarness {
    /**
     * Auto-open pinned profile with formFallback on; a test that passes the same version string
     * pinnedProfile writes leaves lastVersion unchanged.
     */
    MainActivity connected(Class<? extends MainActivity> type, String lastVersion) throws Exception {
        return connected(type, pinnedProfile(true).put("lastVersion", lastVersion).put("formFallback", true));
    }

    @Test public void versionChangeClearsTheWebCacheOnce() throws Exception {
        // A stored "0.0.9" differs from the app's version, so connect clears the WebView cache.
        MainActivity app = connected(MainActivity.class, "0.0.9");
        assertTrue(shadowOf(web(app)).wasClearCacheCalled());
        // The rewritten lastVersion lands on the io thread after connect, hence the polling read.
        settle(() -> saved().optString("lastVersion").equals("0.1.0-alpha.3"));
    }

    @Test public void unreadableProfileOffersResetAndKeepsTheFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "profile.enc");
        // Forty bytes with only the first set, which the vault cannot read as a profile.
        byte[] damaged = new byte[40]; damaged[0] = 1; Files.write(file.toPath(), damaged);
        MainActivity app = launch(MainActivity.class, null);
        assertEquals("Profile recovery", shadowOf(dialog()).getTitle().toString());
        assertEquals("Saved profile could not be read; it has not been erased.", status(app));
        // Choosing the positive button finishes the activity; the next check shows the file is
        // byte-for-byte unchanged.
        press(dialog(), YES);
        assertTrue(app.isFinishing());
        assertTrue(java.util.Arrays.equals(damaged, Files.readAllBytes(file.toPath())));
    }

    @Test public void quickVoicePanelOpensTheVoicePage() throws Exception {
        MainActivity app = connected(QuickVoiceActivity.class, "0.1.0-alpha.3");
        // QuickVoiceActivity subclasses MainActivity and opens the voice page instead of home.
        assertTrue(loaded(app).endsWith("/apps/data/asg-voice/index.lp"));
        button(app, "Close PTT panel").performClick();
        assertTrue(app.isFinishing());
    }

    @Test public void widgetButtonOpensQuickVoice() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(manager).createWidget(VoiceWidget.class, R.layout.voice_widget);
        // The click fires the button's pending intent, which Robolectric records as the next
        // started activity.
        shadowOf(manager).getViewFor(id).findViewById(R.id.voice_widget_button).performClick();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuickVoiceActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test public void webViewStaysOnTheBridge() throws Exception {
        MainActivity app = connected(MainActivity.class, "0.1.0-alpha.3");
        WebView web = web(app); WebViewClient client = shadowOf(web).getWebViewClient();
        // False lets the WebView load the bridge URL itself.
        assertFalse(client.shouldOverrideUrlLoading(web, loaded(app)));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://shac.test/apps/"));
        // Intercepting the other host's link shows no dialog.
        assertNull(dialog());
        // An outside website is intercepted and the user is asked before leaving.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/manual"));
        assertEquals("Open external website?", shadowOf(dialog()).getTitle().toString());
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/x.bin", "", "", "", 1);
        assertEquals("Downloads not included in this alpha", shadowOf(dialog()).getTitle().toString());
        // Slot 0 records cancel on the TLS error, slot 1 denial of the microphone request; both
        // must be set.
        boolean[] refused = new boolean[2];
        client.onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { refused[0] = true; } }, null);
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public android.net.Uri getOrigin() { return null; }
            @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) {}
            @Override public void deny() { refused[1] = true; }
        });
        assertTrue(refused[0] && refused[1]);
    }

    @Test public void resumeReloadsAndBackWalksHistory() throws Exception {
        MainActivity app = connected(MainActivity.class, "0.1.0-alpha.3");
        String home = loaded(app);
        button(app, "Voice").performClick();
        assertTrue(loaded(app).endsWith("/apps/data/asg-voice/index.lp"));
        running.pause(); assertTrue(shadowOf(web(app)).wasOnPauseCalled());
        // Resume reloads the home URL, not the voice page shown before the pause.
        running.resume(); assertEquals(home, loaded(app));
        // Back walks history while the WebView can go back and finishes the activity once it
        // cannot.
        shadowOf(web(app)).setCanGoBack(true); app.onBackPressed();
        assertEquals(1, shadowOf(web(app)).getGoBackInvocations());
        shadowOf(web(app)).setCanGoBack(false); app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test public void loginFormIsTriedOnceASession() throws Exception {
        MainActivity app = connected(MainActivity.class, "0.1.0-alpha.3");
        WebViewClient client = shadowOf(web(app)).getWebViewClient();
        // The first page finish evaluates a probe for a password input; answering "true" to its
        // callback makes the app evaluate a fill script.
        client.onPageFinished(web(app), loaded(app));
        String probe = shadowOf(web(app)).getLastEvaluatedJavascript();
        shadowOf(web(app)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        String fill = shadowOf(web(app)).getLastEvaluatedJavascript();
        assertTrue(fill.contains("u.value=\"" + USER + "\"") && fill.contains("requestSubmit"));
        client.onPageFinished(web(app), loaded(app));
        // A second page finish evaluates nothing new, so the fill is still the last script.
        assertEquals(fill, shadowOf(web(app)).getLastEvaluatedJavascript());
        assertTrue(probe.contains("input[type=password]"));
    }
}
