package au.com.syvevan.homecompanion;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.syvevan.homecompanion.core.TlsTrust;
import au.com.syvevan.homecompanion.stubs.ControllerStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as its user does, against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String USER = "installer", PASS = "s3cret";
    ControllerStandIn controller;
    /**
     * The activity last built by launch; tests that destroy it themselves set it to null so stop
     * does not drive its lifecycle a second time.
     */
    ActivityController<? extends MainActivity> running;

    /**
     * The null checks let tests that never launched, or already tore down, pass through.
     */
    @After public void stop() {
        if (running != null) running.pause().stop().destroy();
        if (controller != null) controller.close();
    }

    ControllerStandIn controller() throws Exception { if (controller == null) controller = new ControllerStandIn(USER, PASS); return controller; }

    /** A profile for the stand-in with its certificate pinned, as Save would write it. */
    JSONObject pinnedProfile(boolean autoOpen) throws Exception {
        // The same origin is the lan address and the key under pins, so the stored pin belongs to
        // exactly the address that will be opened.
        String origin = controller().httpsAddress();
        return new JSONObject().put("lan", origin).put("username", USER).put("password", PASS).put("autoOpen", autoOpen)
                .put("lastVersion", "0.1.0-alpha.3").put("pins", new JSONObject().put(origin, TlsTrust.fingerprint(controller().certificate)));
    }

    /** Reads the profile on the app's own io thread, after the writes queued there. */
    JSONObject saved() {
        try {
            // Needs running to be set; any failure, including a missing io field, turns into an
            // AssertionError.
            java.lang.reflect.Field io = MainActivity.class.getDeclaredField("io"); io.setAccessible(true);
            // get() blocks the test thread until the load has run on the app's executor.
            return ((java.util.concurrent.ExecutorService) io.get(running.get())).submit(() -> vault().load()).get();
        } catch (Exception e) { throw new AssertionError(e); }
    }

    static Vault vault() { return new Vault(RuntimeEnvironment.getApplication()); }

    MainActivity launch(Class<? extends MainActivity> type, JSONObject profile) throws Exception {
        // Saving before buildActivity lets the activity find the profile at start; a null profile
        // leaves storage untouched, as tests with an empty or damaged store need.
        if (profile != null) vault().save(profile);
        running = Robolectric.buildActivity(type).setup();
        // Waits only until startup has reported something other than the opening text, not for a
        // connection.
        settle(() -> !status(running.get()).equals("Opening saved profile…"));
        return running.get();
    }

    /** Launches as launch does and waits until connect has loaded the bridge's page. */
    MainActivity connected(Class<? extends MainActivity> type, JSONObject profile) throws Exception {
        MainActivity app = launch(type, profile);
        // loaded turns non-null once a WebView exists and has been told a URL.
        settle(() -> loaded(app) != null);
        return app;
    }

    /** The URL the WebView was last told to load, or null before there is a WebView. */
    static String loaded(MainActivity app) { return web(app) == null ? null : shadowOf(web(app)).getLastLoadedUrl(); }

    /**
     * item is a position in the latest dialog's list; settle(() -> true) idles the main looper
     * exactly once.
     */
    static void menu(MainActivity app, int item) { button(app, "Menu").performClick(); shadowOf(dialog()).clickOnItem(item); settle(() -> true); }

    /** Runs the main looper until done holds, while the io thread and servers work. */
    static void settle(BooleanSupplier done) {
        // Twenty-second deadline; the condition is checked before the deadline, so one already
        // true returns after a single idle.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every task posted to the main looper so far, including posts from other
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The status line is the last plain TextView directly on the root. */
    static String status(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String found = "";
        // The exact class test skips subclasses such as EditText, Button and CheckBox; with
        // several plain TextViews the last wins, and none gives "".
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i).getClass() == TextView.class) found = ((TextView) root.getChildAt(i)).getText().toString();
        return found;
    }

    static <T extends View> List<T> views(View view, Class<T> type, List<T> into) {
        // Parent before children, so list order follows layout order.
        if (type.isInstance(view)) into.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, into);
        return into;
    }

    static Button button(Activity activity, String text) {
        // First button in layout order whose text starts with the prefix, such as "Menu".
        for (Button b : views(activity.getWindow().getDecorView(), Button.class, new ArrayList<>())) if (b.getText().toString().startsWith(text)) return b;
        throw new AssertionError("no button " + text);
    }

    /** The input that follows the label starting with label. */
    static EditText field(Activity activity, String label) {
        List<TextView> all = views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>());
        // Inputs are skipped as labels; the view right after the label in walk order is cast to
        // EditText.
        for (int i = 0; i < all.size() - 1; i++) if (!(all.get(i) instanceof EditText) && all.get(i).getText().toString().startsWith(label)) return (EditText) all.get(i + 1);
        throw new AssertionError("no field " + label);
    }

    static WebView web(Activity activity) {
        List<WebView> all = views(activity.getWindow().getDecorView(), WebView.class, new ArrayList<>());
        // The first WebView in walk order, or null if none has been added yet.
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Null until some dialog has been shown.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * A null message becomes the text "null" instead of throwing.
     */
    static String message(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getMessage()); }
    /**
     * The idle runs what the click handler posted before the test asserts.
     */
    static void press(AlertDialog dialog, int which) { dialog.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;
}
