/*
 * Provides the home-screen widget. updateAllWidgets looks up this provider's placed widget ids and
 * sends them, with both flags, in an explicit update broadcast to this class. The framework then
 * calls onUpdate, which builds a single RemoteViews from today's coming event titles and applies
 * it to every id given. onUpdate does not read either flag.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.reminder.ongoingnotification.OngoingNotificationService;

import java.util.List;

/**
 * The home-screen widget: today's coming events.
 */
public class WidgetProvider extends AppWidgetProvider {

    public static final String EXTRA_FORCE_RELOAD = "widget_force_reload";
    public static final String EXTRA_AFTER_BOOT = "widget_after_boot";

    /**
     * Asks every placed widget to redraw. The flags travel with the update broadcast.
     */
    public static void updateAllWidgets(Context context, boolean forceReload, boolean afterBoot) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Returns without sending anything when there is no widget manager.
        if (manager == null) {
            return;
        }
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        // Returns without sending anything when no widget of this provider is placed.
        if (ids == null || ids.length == 0) {
            return;
        }
        // The intent names this class, so the update broadcast reaches only this provider.
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra(EXTRA_FORCE_RELOAD, forceReload);
        intent.putExtra(EXTRA_AFTER_BOOT, afterBoot);
        context.sendBroadcast(intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        List<String> titles = OngoingNotificationService.getTodaysComingEventTitles(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // An empty list shows the placeholder string. Otherwise titles go one per line; for
        // example, ["Standup", "Lunch"] becomes "Standup\nLunch".
        views.setTextViewText(R.id.widget_text, titles.isEmpty() ? context.getString(R.string.ongoing_notification_no_events) : String.join("\n", titles));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
