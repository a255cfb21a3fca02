package com.renridor.swatarmy;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        try {
            refreshWidgets(context, appWidgetManager, ids);
        } catch (Exception e) {
            // update failures are ignored
        }
    }

    static void refreshWidgets(Context context, AppWidgetManager appWidgetManager, int[] ids) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        // The MAIN action with the LAUNCHER category opens MainActivity as the home-screen icon
        // would.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(context, MainActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Request code 0 with the same explicit intent means every refresh produces a matching
        // PendingIntent.
        // 67108864 is PendingIntent.FLAG_IMMUTABLE (API 23), which Android 12 requires; older
        // versions ignore it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                67108864);

        views.setOnClickPendingIntent(R.id.widgetBtn, pendingIntent);

        // All widget instances share the same RemoteViews and tap target; an empty ids array
        // updates nothing.
        for (int id : ids) {
            appWidgetManager.updateAppWidget(id, views);
        }

    }

}
