/*
 * Tests push-to-talk on the voice page and the speech-language dialog with Robolectric's shadow
 * speech recogniser. The onVoicePage helper connects, grants microphone permission, opens the
 * voice page and fires onPageFinished by hand. Touch events on "Hold to talk" start and stop
 * capture. Each test then answers the app's support query with a list of installed on-device
 * languages, and that answer decides the language tag the app puts in its recogniser intent.
 * Results or errors fed to the recogniser are then checked on the page script or the status line.
 * The settings test picks languages by spinner position and checks that the saved choice wins.
 */
package au.com.syvevan.homecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Push-to-talk on the voice page and the speech language settings. */
public class VoiceTest extends AppHarness {
    MainActivity onVoicePage() throws Exception {
        // Set first, so the recogniser reports on-device recognition as available when the app
        // asks.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        MainActivity app = connected(MainActivity.class, pinnedProfile(true));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        button(app, "Voice").performClick();
        // Robolectric's web view does not run a real page load, so the page-finished callback is
        // called with the URL the app loaded.
        shadowOf(web(app)).getWebViewClient().onPageFinished(web(app), loaded(app));
        return app;
    }

    /**
     * Sends one touch event with zero times and coordinates.
     */
    static void touch(View view, int action) { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0)); settle(() -> true); }
    static ShadowSpeechRecognizer recognizer() { return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }
    static void installed(String... tags) {
        // Answers the latest recogniser's support request with these installed languages. The
        // tests read language() only after this answer.
        recognizer().triggerSupportResult(new RecognitionSupport.Builder().setInstalledOnDeviceLanguages(List.of(tags)).build()); settle(() -> true);
    }
    /**
     * The language tag from the intent the app last started the recogniser with.
     */
    static String language() { return recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE); }

    @Test public void heldSpeechReachesTheVoicePage() throws Exception {
        MainActivity app = onVoicePage(); Button mic = button(app, "Hold to talk");
        touch(mic, MotionEvent.ACTION_DOWN); installed("en-US");
        // With en-US the only installed model, the intent asks for en-US.
        assertEquals("en-US", language());
        Bundle results = new Bundle(); results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("lights on")));
        recognizer().triggerOnResults(results);
        touch(mic, MotionEvent.ACTION_UP);
        // On release, the recognised words reach the page as a CustomEvent named asg-voice-final,
        // with the words as a quoted string in detail.
        assertTrue(shadowOf(web(app)).getLastEvaluatedJavascript().contains("new CustomEvent('asg-voice-final',{detail:\"lights on\"})"));
    }

    @Test public void recogniserFailuresAreReported() throws Exception {
        MainActivity app = onVoicePage(); Button mic = button(app, "Hold to talk");
        touch(mic, MotionEvent.ACTION_DOWN); installed("en-US");
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH); settle(() -> true);
        // ERROR_NO_MATCH is shown to the user as this hint.
        assertEquals("No command recognised. Hold while speaking, then release.", status(app));
        touch(mic, MotionEvent.ACTION_UP); touch(mic, MotionEvent.ACTION_DOWN); installed("de-DE");
        // With only de-DE installed, there is no English model to pick, so capture reports that
        // instead of starting.
        assertTrue(status(app).startsWith("No installed offline English model matches this choice."));
        // A press and release with no support answer in between counts as cancelled before speech
        // began.
        touch(mic, MotionEvent.ACTION_UP); touch(mic, MotionEvent.ACTION_DOWN); touch(mic, MotionEvent.ACTION_UP);
        assertEquals("Capture cancelled before speech started. Hold while speaking.", status(app));
    }

    @Test public void savedSpeechLanguageIsUsed() throws Exception {
        MainActivity app = onVoicePage();
        // Item 9 opens the speech-language dialog.
        menu(app, 9);
        View form = shadowOf(dialog()).getView();
        // Position 3 is the entry saved as en-GB further down.
        views(form, Spinner.class, new ArrayList<>()).get(0).setSelection(3);
        // The third TextView in the form is where the buttons report their results.
        TextView result = views(form, TextView.class, new ArrayList<>()).get(2);
        // The first button asks what is installed, and the answer lists both languages in the
        // order given.
        views(form, Button.class, new ArrayList<>()).get(0).performClick(); installed("en-GB", "en-US");
        assertTrue(result.getText().toString().startsWith("Installed on-device: [en-GB, en-US]"));
        views(form, Spinner.class, new ArrayList<>()).get(0).setSelection(0);
        views(form, Button.class, new ArrayList<>()).get(1).performClick();
        // Position 0 is not a specific language, so the second button refuses to request a
        // download.
        assertEquals("Choose a specific language before requesting its model download.", result.getText().toString());
        views(form, Spinner.class, new ArrayList<>()).get(0).setSelection(3);
        // Confirming the dialog saves the language from position 3.
        press(dialog(), YES);
        assertEquals("en-GB", app.getSharedPreferences("voice-settings", 0).getString("language", ""));
        touch(button(app, "Hold to talk"), MotionEvent.ACTION_DOWN); installed("en-US", "en-GB");
        // en-US comes first in the installed list, yet the saved en-GB is the one requested.
        assertEquals("en-GB", language());
    }
}
