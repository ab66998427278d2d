package jp.elnedor.battery_mix;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.elnedor.battery_mix.receiver.Battery;
import jp.elnedor.battery_mix.receiver.DisplayReceiver;
import jp.elnedor.battery_mix.task.CpuWatchTask;
import jp.elnedor.battery_mix.task.DeviceWatchTask;
import jp.elnedor.battery_mix.task.ProcessWatchTask;

/**
 * The process-wide state lives in static fields shared by the activities and receivers: the
 * battery reading, watch tasks, overlay view and analytics client.
 */
public class BatteryMixApplication extends Application {
    public static Battery battery = null;
    public static CpuWatchTask cTask = null;
    public static DeviceWatchTask dTask = null;
    public static DisplayReceiver display = null;
    public static int delete_interval_hour;
    public static FirebaseAnalytics mFirebaseAnalytics = null;
    public static View overlayView = null;
    public static ProcessWatchTask pTask = null;
    public static int watch_interval_minute;

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        Log.v(getClass().getName(), "onCreate()");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    /**
     * Logs a screen view as an event named "screen_" + path with "/" turned into "_", e.g.
     * "/activity/X" → "screen__activity_X".
     */
    public static synchronized void sendScreenview(Context context, String str) {
        // Creates the client on demand, so these calls work even before Application.onCreate has
        // set it.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", str);
        mFirebaseAnalytics.logEvent("screen_" + str.replace("/", "_"), bundle);
    }

    /**
     * The category also forms the event name ("event_" + category); action, label and value go in
     * as string parameters.
     */
    public static synchronized void sendEvent(Context context, String str, String str2, String str3, long j) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        Bundle bundle = new Bundle();
        bundle.putString("event_category", str);
        bundle.putString("event_action", str2);
        bundle.putString("event_label", str3);
        bundle.putString("event_value", j + "");
        mFirebaseAnalytics.logEvent("event_" + str, bundle);
    }

    public static synchronized void setUserProperty(final String str, final String str2) {
        // Unlike the senders, this one does nothing until the analytics client exists.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserProperty(str, str2);
        }
    }

    @Override // android.app.Application
    public void onTerminate() {
        super.onTerminate();
        Log.v(getClass().getName(), "onTerminate()");
    }

    @Override // android.app.Application
    public void onLowMemory() {
        super.onLowMemory();
        Log.v(getClass().getName(), "onLowMemory()");
    }

    @Override // android.app.Application
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.v(getClass().getName(), "onConfigurationChanged()");
    }
}
