/*
 * Stand-in for the phone that hosts the app: starts the controller stand-in, then launches
 * MainActivity under Robolectric as the launcher would, and prints what the screen shows.
 * Start: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package au.com.syvevan.homecompanion.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.syvevan.homecompanion.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test public void run() throws Exception {
        try (ControllerStandIn controller = new ControllerStandIn("installer", "installer")) {
            System.out.println("Controller stand-in: " + controller.httpsAddress() + " (user installer, password installer)");
            Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Robolectric's main looper must be idled by hand, unlike a real device's. This polls
            // up to 500 times, 10 ms apart, while "Opening saved profile" still shows.
            for (int i = 0; i < 500 && screen(app.getWindow().getDecorView(), new StringBuilder()).indexOf("Opening saved profile") >= 0; i++) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10);
            }
            System.out.println(screen(app.getWindow().getDecorView(), new StringBuilder()));
        }
    }

    private static StringBuilder screen(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.append('[').append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) screen(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
