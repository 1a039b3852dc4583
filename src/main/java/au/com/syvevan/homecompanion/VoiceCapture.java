/*
 * Runs push-to-talk speech recognition with Android's on-device SpeechRecognizer, and also lists
 * or requests offline language models. start opens a session: on Android 13+ it checks installed
 * models and picks a language through SpeechLanguages, then listen starts recognition. stop ends
 * the press and either emits a result parked while still held or asks the recognizer to finish.
 * Each session takes a new epoch value, and every callback and timeout compares its captured value
 * with epoch. cancel bumps epoch and destroys the recognizer, so anything left from an earlier
 * session is ignored.
 */
package au.com.syvevan.homecompanion;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;

/** Holds real offline speech capture and releases on gesture end, never on recognizer EOS. */
final class VoiceCapture {
    private final Activity activity;
    private final java.util.function.Consumer<String> result;
    private final java.util.function.Consumer<String> status;
    /**
     * Timeouts run on the main looper, and recognizer callbacks are delivered on the activity's
     * main executor.
     */
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    /**
     * True from a successful start until stop or cancel, tracking whether the press is still held.
     */
    private boolean holding;
    /**
     * Set once listen reaches startListening. stop uses it to tell a release during the model
     * check from a release during speech.
     */
    private boolean listening;
    /**
     * Session counter; a callback holding an older value returns without acting.
     */
    private int epoch;
    /**
     * Text recognised while the press was still held, emitted by stop on release.
     */
    private String pendingText;
    private Runnable timeout;
    /**
     * The last language requested. It appears in status and error text and is the fallback if the
     * support check fails.
     */
    private String language = "";

    VoiceCapture(Activity activity, java.util.function.Consumer<String> result,
                 java.util.function.Consumer<String> status) {
        this.activity = activity; this.result = result; this.status = status;
    }

    /**
     * A null languageTag leaves the language unset, which the support check and model listing rely
     * on. Results are capped at one final hypothesis.
     */
    private Intent intent(String languageTag) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        if (languageTag != null) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
        return intent;
    }

    /**
     * isOnDeviceRecognitionAvailable exists only from Android 12 (S), so the version test has to
     * short-circuit first.
     */
    private boolean available() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity);
    }

    /**
     * The runnable captures session, so a leftover timer from an earlier session does nothing. It
     * cancels before reporting, so the recognizer is already gone when the message appears.
     */
    private void arm(int session, long milliseconds, String message) {
        timeout = () -> { if (session == epoch) { cancel(); status.accept(message); } };
        handler.postDelayed(timeout, milliseconds);
    }

    /**
     * Maps recognizer error codes to user guidance, and unlisted codes are reported by number.
     * selectedLanguage only fills in the text.
     */
    static String error(int code, String selectedLanguage) {
        if (code == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) {
            return "The offline " + selectedLanguage + " language model is not installed. Menu → Speech language & models: choose Automatic/an installed language, or download the selected model. No command sent.";
        }
        if (code == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED) {
            return "The on-device service does not support " + selectedLanguage + ". Choose an installed language in Menu → Speech language & models. No command sent.";
        }
        if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) return "Microphone permission is unavailable. Allow it in Android app permissions, then hold again.";
        if (code == SpeechRecognizer.ERROR_NO_MATCH || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) return "No command recognised. Hold while speaking, then release.";
        return "On-device speech failed (code " + code + "). No command sent; there is no cloud fallback.";
    }

    void start() { start("auto"); }

    void start(String preferred) {
        // Cancelling first ends any earlier session and recognizer, so a new press never leaves
        // two recognizers alive.
        cancel();
        if (!available()) {
            status.accept("Offline speech needs Android 12+ and an on-device recognizer. Type a command instead.");
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 701 is the permission request code. Capture does not continue from here; the user
            // has to press again after granting.
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 701);
            status.accept("Allow microphone access, then hold again.");
            return;
        }
        holding = true;
        // The session value is bumped and captured before any asynchronous call so that its
        // callbacks can be matched later.
        int session = ++epoch;
        // This is the provisional language, for example "en-US" for auto on a German device. It is
        // used directly before Android 13 or when the support check fails.
        language = SpeechLanguages.fallback(preferred, Locale.getDefault().toLanguageTag());
        try {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
            // The 12-second limit covers the whole press, including the model check, and firing it
            // cancels the session.
            arm(session, 12_000, "Voice session timed out. No command sent.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                status.accept("Checking installed offline models · keep holding");
                recognizer.checkRecognitionSupport(intent(null), activity.getMainExecutor(),
                        new RecognitionSupportCallback() {
                    @Override public void onSupportResult(RecognitionSupport support) {
                        // Results are ignored for a stale session, after release, or once listen
                        // has already run.
                        if (session != epoch || !holding || listening) return;
                        String selected = SpeechLanguages.installed(preferred,
                                Locale.getDefault().toLanguageTag(), support.getInstalledOnDeviceLanguages());
                        if (selected == null) {
                            cancel();
                            status.accept("No installed offline English model matches this choice. Menu → Speech language & models to choose/download one. No command sent.");
                            return;
                        }
                        listen(session, selected);
                    }
                    @Override public void onError(int error) {
                        // If models cannot be listed, listening falls back to the provisional
                        // language instead of failing.
                        if (session == epoch && holding && !listening) listen(session, language);
                    }
                });
            } else listen(session, language);
        } catch (Exception e) {
            cancel();
            status.accept("On-device speech service unavailable. Check Menu → Speech language & models, or type a command.");
        }
    }

    private void listen(int session, String selected) {
        // The guard is rechecked because the support callback can arrive after release or cancel;
        // a null recognizer means it was disposed.
        if (session != epoch || !holding || recognizer == null) return;
        language = selected;
        listening = true;
        try {
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {
                    if (session == epoch) status.accept("Listening offline · " + language + " · release to run");
                }
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float level) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onPartialResults(Bundle partial) {}
                @Override public void onEvent(int type, Bundle params) {}
                @Override public void onEndOfSpeech() {
                    // Nothing is emitted here, since the command runs only on release; the text
                    // shown depends on whether the press is still held.
                    if (session == epoch) status.accept(holding
                            ? "Release to run the recognised command" : "Finishing offline speech…");
                }
                @Override public void onError(int code) {
                    if (session != epoch) return;
                    String guidance = error(code, language);
                    cancel(); status.accept(guidance);
                }
                @Override public void onResults(Bundle results) {
                    if (session != epoch) return;
                    ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    String spoken = values == null || values.isEmpty() ? "" : values.get(0);
                    // An empty result, or one longer than 240 characters, counts as no command.
                    if (spoken.length() == 0 || spoken.length() > 240) {
                        cancel(); status.accept("No bounded command recognised. Hold and try again.");
                    } else if (holding) {
                        // If the result arrives while the press is held, bumping epoch and
                        // removing the timer silence this recognizer's later callbacks. holding
                        // and pendingText stay set so stop can emit the text. If the press was
                        // already released, the text runs at once.
                        epoch++; if (timeout != null) { handler.removeCallbacks(timeout); timeout = null; }
                        pendingText = spoken; dispose(); status.accept("Release to run the recognised command");
                    } else emit(spoken);
                }
            });
            // The listener is installed before startListening, which requests the language chosen
            // for this session.
            recognizer.startListening(intent(selected));
        } catch (Exception e) {
            cancel(); status.accept("Offline recognizer could not start. Check the selected model.");
        }
    }

    /**
     * cancel runs first, closing the session and clearing pendingText before the consumer reacts.
     * text is the argument, so clearing the field does not lose it.
     */
    private void emit(String text) {
        cancel();
        status.accept("Running recognised command…");
        result.accept(text);
    }

    void stop() {
        holding = false;
        // A result parked by onResults runs now, without touching the already disposed recognizer.
        if (pendingText != null) { emit(pendingText); return; }
        // A release during the model check means nothing was heard, so the session is cancelled.
        if (!listening) { cancel(); status.accept("Capture cancelled before speech started. Hold while speaking."); return; }
        // stopListening lets the recognizer finish: onResults then sees holding false and emits,
        // or onError reports. A throw here cancels the session.
        if (recognizer != null) try { recognizer.stopListening(); } catch (Exception e) { cancel(); }
    }

    /**
     * Uses its own session and recognizer, so calling it cancels any capture in progress. Only
     * Android 13+ can list models.
     */
    void inspect(java.util.function.Consumer<String> report) {
        cancel();
        if (!available()) {
            report.accept("No on-device recognizer. Android 12+ and a compatible speech service are required.");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            report.accept("Android 12 cannot enumerate models through this API. Choose a language, and install its offline model through your phone's speech-service settings.");
            return;
        }
        int session = ++epoch;
        try {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
            // The listing has a 10-second limit. Both the result and error paths cancel, which
            // also clears this timer.
            arm(session, 10_000, "Offline model check timed out.");
            recognizer.checkRecognitionSupport(intent(null), activity.getMainExecutor(),
                    new RecognitionSupportCallback() {
                @Override public void onSupportResult(RecognitionSupport support) {
                    if (session != epoch) return;
                    String text = "Installed on-device: " + support.getInstalledOnDeviceLanguages()
                            + "\nPending downloads: " + support.getPendingOnDeviceLanguages()
                            + "\nSupported on-device: " + support.getSupportedOnDeviceLanguages();
                    cancel(); report.accept(text);
                }
                @Override public void onError(int error) {
                    if (session != epoch) return;
                    cancel();
                    report.accept("The on-device service cannot list models (code " + error
                            + "). Choose a language manually and check your phone's speech-service settings.");
                }
            });
        } catch (Exception e) { cancel(); report.accept("Offline model information is unavailable from this speech service."); }
    }

    /**
     * A specific tag is required and "auto" is refused. API 34 adds progress and completion
     * callbacks, while Android 13 only sends the request.
     */
    void download(String tag, java.util.function.Consumer<String> report) {
        cancel();
        if ("auto".equals(tag)) {
            report.accept("Choose a specific language before requesting its model download.");
            return;
        }
        if (!available() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            report.accept("Install the offline language through your phone's speech-service settings. In-app download requests need Android 13+.");
            return;
        }
        int session = ++epoch;
        try {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
            Intent request = intent(SpeechLanguages.canonical(tag));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                recognizer.triggerModelDownload(request, activity.getMainExecutor(),
                        new ModelDownloadListener() {
                    @Override public void onProgress(int percent) {
                        // Progress keeps the session open; only success, scheduling or an error
                        // ends it.
                        if (session == epoch) report.accept("Downloading offline " + tag + ": " + percent + "%");
                    }
                    @Override public void onSuccess() {
                        if (session != epoch) return;
                        cancel(); report.accept("Model download finished. Check models, save the language and hold to talk.");
                    }
                    @Override public void onScheduled() {
                        if (session != epoch) return;
                        cancel(); report.accept("Model download scheduled by Android. Check models again when it finishes.");
                    }
                    @Override public void onError(int error) {
                        if (session != epoch) return;
                        cancel(); report.accept("Model download could not complete (code " + error
                                + "). Check your connection/speech service or choose an installed model.");
                    }
                });
            } else {
                // This level has no callbacks, so the recognizer is released straight after the
                // request.
                recognizer.triggerModelDownload(request);
                cancel(); report.accept("Offline model download requested. Check models again when Android finishes. This does not start recording.");
            }
        } catch (Exception e) {
            cancel(); report.accept("This speech service cannot start an in-app model download. Use its offline-language settings.");
        }
    }

    private void dispose() {
        // The field is cleared first, so no later code reuses a recognizer being torn down. Each
        // call has its own try, so a failed cancel still reaches destroy.
        SpeechRecognizer old = recognizer; recognizer = null;
        if (old != null) { try { old.cancel(); } catch (Exception ignored) {} try { old.destroy(); } catch (Exception ignored) {} }
    }

    void cancel() {
        // Bumping epoch invalidates every pending callback and timer of the current session, and
        // all flags and parked text reset together.
        epoch++; holding = false; listening = false; pendingText = null;
        if (timeout != null) { handler.removeCallbacks(timeout); timeout = null; }
        dispose();
    }
}
