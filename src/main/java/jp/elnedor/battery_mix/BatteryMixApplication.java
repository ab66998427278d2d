/*
 * Process-wide holder for shared state and analytics. Static fields hold the battery reader, the
 * watch tasks, the display receiver, the overlay view and the interval settings, so activities and
 * BatteryBar share one copy of each across the process. The analytics helpers log screen views and
 * events to Firebase Analytics and create the instance on demand from any context.
 */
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

public class BatteryMixApplication extends Application {
    /**
     * Assigned by callers, for example on the first alarm click, and null until then.
     */
    public static Battery battery = null;
    public static CpuWatchTask cTask = null;
    public static DeviceWatchTask dTask = null;
    public static DisplayReceiver display = null;
    public static int delete_interval_hour;
    public static FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Root view of the overlay window while it is attached; BatteryBar sets it and clears it.
     */
    public static View overlayView = null;
    public static ProcessWatchTask pTask = null;
    public static int watch_interval_minute;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(getClass().getName(), "onCreate()");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public static synchronized void sendScreenview(Context context, String screenName) {
        // The instance is created here from the caller's context if onCreate has not set it yet.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        // Slashes become underscores in the event name, so "/activity/AlermPreference" is logged
        // as "screen__activity_AlermPreference".
        mFirebaseAnalytics.logEvent("screen_" + screenName.replace("/", "_"), bundle);
    }

    public static synchronized void sendEvent(Context context, String category, String action, String label, long value) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        Bundle bundle = new Bundle();
        bundle.putString("event_category", category);
        bundle.putString("event_action", action);
        bundle.putString("event_label", label);
        // The numeric value is sent as a string, and the event is named after its category, for
        // example "event_AlermPreferenceClick".
        bundle.putString("event_value", value + "");
        mFirebaseAnalytics.logEvent("event_" + category, bundle);
    }

    public static synchronized void setUserProperty(final String name, final String value) {
        // Unlike the send methods, this does not create the instance, so a property set before it
        // exists is dropped.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserProperty(name, value);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.v(getClass().getName(), "onTerminate()");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.v(getClass().getName(), "onLowMemory()");
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.v(getClass().getName(), "onConfigurationChanged()");
    }
}
