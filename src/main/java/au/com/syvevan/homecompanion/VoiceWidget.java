/*
 * Home-screen widget provider that, on each update, binds the button of every listed widget to
 * open QuickVoiceActivity.
 */
package au.com.syvevan.homecompanion;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/** Widget whose button opens the quick voice activity. */
public final class VoiceWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            // Request code 0 gives every widget the same PendingIntent, and FLAG_UPDATE_CURRENT
            // refreshes it in place. NEW_TASK is needed because the launch comes from outside an
            // activity.
            PendingIntent action = PendingIntent.getActivity(context, 0,
                    new Intent(context, QuickVoiceActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.voice_widget);
            view.setOnClickPendingIntent(R.id.voice_widget_button, action);
            manager.updateAppWidget(id, view);
        }
    }
}
