/*
 * Drives the detail home-screen widget. Each update, and each broadcast received, tries to start
 * the monitoring service and then redraws every instance of this widget from the shared battery
 * object. The redraw takes its text and color from the battery's state, picks a one-line or
 * two-line temperature from the screen orientation, and draws them over the background chosen in
 * preferences.
 */
package jp.elnedor.battery_mix;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import jp.elnedor.battery_mix.view.BatteryGraphView;

public class BatteryMixWidgetDetailProvider extends AppWidgetProvider{
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Starting a foreground service from the background can be refused with
        // IllegalStateException; the exception is ignored and the redraw still runs.
        try {
            BatteryMixForgroundService.start(context);
        } catch (IllegalStateException e) {
        }

        updateWidget(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches update broadcasts to onUpdate, so such a broadcast tries to
        // start the service and redraws twice.
        super.onReceive(context, intent);

        try {
            // A failed start is ignored here, as in onUpdate.
            context.startService(new Intent(context, BatteryMixForgroundService.class));
        }catch(IllegalStateException e){
        }

        updateWidget(context);
    }

    public static void updateWidget(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // "gray" is the background used when none has been chosen.
        updateWidget(context, pref.getString("widgetbg_detail", "gray"));
    }

    /**
     * The icon and the background come from BatteryMixWidgetProvider.getIconViews. White uses
     * black temperature text.
     */
    public static void updateWidget(Context context, String widget_bg) {
        RemoteViews updateViews = BatteryMixWidgetProvider.getIconViews(context, R.layout.widget_detail, widget_bg);
        int temperature_color = widget_bg.equals("white") ? Color.BLACK : Color.WHITE;

        // BatteryMixApplication.battery must be non-null here; the service's start path sets it.
        // The "using" check comes before the "full" check, so a full battery that is in use shows
        // its remaining use time.
        if(BatteryMixApplication.battery.isUsing() == true) {
            updateViews.setTextColor(R.id.widget_score, BatteryGraphView.COLOR_USING);
            updateViews.setTextViewText(R.id.widget_score, BatteryMixApplication.battery.getBatteryUseRemaining(context));
        }else if(BatteryMixApplication.battery.isFull() == true) {
            updateViews.setTextColor(R.id.widget_score, BatteryGraphView.COLOR_CHARGE);
            updateViews.setTextViewText(R.id.widget_score, context.getString(R.string.battery_result_string_full));
        }else {
            updateViews.setTextColor(R.id.widget_score, BatteryGraphView.COLOR_CHARGE);
            updateViews.setTextViewText(R.id.widget_score, BatteryMixApplication.battery.getBatteryChargeRemaining(context));
        }
        updateViews.setTextColor(R.id.widget_temp, temperature_color);
        // In landscape the widget shows the two-line temperature text, and in other orientations
        // the single-line one.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateViews.setTextViewText(R.id.widget_temp, BatteryMixApplication.battery.getBatteryTwolineTemperature(context));
        }else {
            updateViews.setTextViewText(R.id.widget_temp, BatteryMixApplication.battery.getBatteryTemperature(context));
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Updating by ComponentName replaces the views of every placed instance of this provider
        // at once.
        ComponentName widget = new ComponentName(context, BatteryMixWidgetDetailProvider.class);
        widgetManager.updateAppWidget(widget, updateViews);
    }
}
