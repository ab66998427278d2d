/*
 * Keeps one process-wide GoogleAnalytics instance and one Tracker in static fields and sends
 * screen views and events through them. onCreate fills both fields, but each getter also creates
 * its object on first use, so the send methods work from any Context. The tracking ID is picked by
 * checking the Pro edition first, then RM, and otherwise the default.
 */
package jp.elnedor.battery_mix;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainApplication extends Application {
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(this.getClass().getName(), "onCreate()");
		
		// Analyticsのインスタンスを取得
		analytics = getAnalytics(this);
		// Trackerのインスタンス取得
		tracker = getTracker(this);
	}
	
	/**
	 * GoogleAnalyticsのインスタンス生成
	 */
	public static GoogleAnalytics getAnalytics(Context context) {
		if (analytics == null) {
			analytics = GoogleAnalytics.getInstance(context);
			// Hits are queued locally and sent every 3600 seconds, which is one hour.
			analytics.setLocalDispatchPeriod(3600);		// 60*60 1時間ごとに送信
		}
		return analytics;
	}
	
	/**
	 * Trackerのインスタンス生成
	 */
	public static Tracker getTracker(Context context) {
		if (tracker == null) {
    		if (BatteryMix.isPro(context)) {
    			tracker = getAnalytics(context).newTracker("YOUR_TRACKING_ID_PRO");
    		} else if (BatteryMix.isRM(context)) {
    			tracker = getAnalytics(context).newTracker("YOUR_TRACKING_ID_RM");
    		} else {
    			tracker = getAnalytics(context).newTracker("YOUR_TRACKING_ID");
    		}
			tracker.enableExceptionReporting(true);
			tracker.enableAdvertisingIdCollection(true);
			// Automatic activity tracking is off, so screen views are recorded only through
			// sendScreenview.
			tracker.enableAutoActivityTracking(false);
		}
		return tracker;
	}
	
	/**
	 * 画面表示の送信
	 */
	synchronized public static void sendScreenview(Context context, String name) {
		// The screen name stays set on the shared tracker and goes with later hits too;
		// synchronized stops another thread from setting a different name between this set and the
		// send.
		getTracker(context).setScreenName(name);
		getTracker(context).send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * イベントの送信
	 */
	synchronized public static void sendEvent(Context context, String category, String action, String label, long value) {
		getTracker(context).send(
			new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build()
		);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.v(this.getClass().getName(), "onTerminate()");
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.v(this.getClass().getName(), "onLowMemory()");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v(this.getClass().getName(), "onConfigurationChanged()");
	}
}
