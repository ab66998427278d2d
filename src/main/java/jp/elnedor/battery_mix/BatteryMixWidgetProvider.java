/*
 * Draws the home-screen icon widget: one RemoteViews with the battery icon, a click that opens
 * BatteryMix, and a background chosen from the "widgetbg" preference and the screen orientation.
 * onUpdate tries to start the foreground service, then redraws. The static updateWidget overloads
 * can also be called from elsewhere in the app; they send the views to every placed instance at
 * once.
 */
package jp.elnedor.battery_mix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import jp.elnedor.battery_mix.receiver.Battery;

/**
 * Icon widget. Every instance of this provider is redrawn with one shared RemoteViews.
 */
public class BatteryMixWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Starting the service can throw IllegalStateException. It is caught and ignored so the
        // widget below is still redrawn even when the service did not start.
        try {
            BatteryMixForgroundService.start(context);
        } catch (IllegalStateException e) {
        }

        updateWidget(context);
    }

    public static void updateWidget(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference falls back to "gray". Values other than "gray" and "white" end up
        // with the transparent background.
        updateWidget(context, pref.getString("widgetbg", "gray"));
    }

    public static void updateWidget(Context context, String widget_bg) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Updating by ComponentName rather than by appWidgetIds puts the same views on every
        // placed instance, so callers outside onUpdate need no ids.
        widgetManager.updateAppWidget(new ComponentName(context, BatteryMixWidgetProvider.class),
                getIconViews(context, R.layout.widget, widget_bg));
    }

    /**
     * The layout with the battery icon, whose click opens BatteryMix, and the background. Creates
     * the Battery lazily when the service has not yet done so. "gray" and "white" pick drawables
     * by orientation, and any other value gets the transparent background.
     */
    static RemoteViews getIconViews(Context context, int layout, String widget_bg) {
        if (BatteryMixApplication.battery == null) {
            BatteryMixApplication.battery = new Battery(context);
        }
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), layout);
        // Request code 0 and an Intent with no extras mean repeated calls match the same
        // PendingIntent. FLAG_IMMUTABLE stops other apps from filling it in.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, BatteryMix.class), PendingIntent.FLAG_IMMUTABLE);
        updateViews.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
        updateViews.setImageViewResource(R.id.widget_image, BatteryMixApplication.battery.getBatteryIcon(context));
        // The orientation at build time picks the _h or _v drawable for gray and white. The views
        // are not rebuilt by themselves when the device rotates.
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int widgetbg;
        if (widget_bg.equals("gray")) {
            widgetbg = landscape ? R.drawable.widgetbg_gray_h : R.drawable.widgetbg_gray_v;
        } else if (widget_bg.equals("white")) {
            widgetbg = landscape ? R.drawable.widgetbg_white_h : R.drawable.widgetbg_white_v;
        } else {
            widgetbg = R.drawable.widgetbg_trans;
        }
        updateViews.setImageViewResource(R.id.widgetbg, widgetbg);
        return updateViews;
    }
}
