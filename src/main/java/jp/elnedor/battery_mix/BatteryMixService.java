/*
 * Runs the app's battery-monitoring background work as a service. onCreate registers the battery
 * and display receivers, starts the process, CPU and device watch tasks, and shows the status-bar
 * battery display. It then schedules two repeating alarms and writes a running row to the
 * database; onDestroy writes a stopped row and undoes those steps. The receivers and tasks are
 * held in static fields, so other classes can reach them and they outlive a single service
 * instance. Bound clients reach the running service through ServiceBinder to rerun the process
 * task or read its count.
 */
package jp.elnedor.battery_mix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

import jp.elnedor.battery_mix.receiver.Battery;
import jp.elnedor.battery_mix.receiver.DeleteAlarmReceiver;
import jp.elnedor.battery_mix.receiver.DisplayReceiver;
import jp.elnedor.battery_mix.receiver.WatchAlarmReceiver;
import jp.elnedor.battery_mix.task.CpuWatchTask;
import jp.elnedor.battery_mix.task.DeviceWatchTask;
import jp.elnedor.battery_mix.task.ProcessWatchTask;

/**
 * Main Service
 */
public class BatteryMixService extends Service {
	/** Battery受信レシーバ */
	public static Battery battery;
	/** ディスプレイON/OFF レシーバ */
	public static DisplayReceiver display;
	/** プロセス用タスク */
	public static ProcessWatchTask pTask;
	/** CPU用タスク */
	public static CpuWatchTask cTask;
	/** Device用タスク */
	public static DeviceWatchTask dTask;
	
	/**
	 * サービス実行
	 */
	public void onCreate() {
		super.onCreate();
		DBHelper.log(this, this.getClass().getName(), "onCreate()");
		
		// インスタンス生成
		if (battery == null) {
			// Receivers are created only once per process and reused if the service is created
			// again, while the three tasks below are replaced on every onCreate.
			battery = new Battery(this);
		}
		// Battery受信レシーバの登録
		registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		// ディスプレイON/OFF レシーバ
		if (display == null) {
			display = new DisplayReceiver(this);
		}
		// レシーバの登録
		registerReceiver(display, new IntentFilter("android.intent.action.SCREEN_ON"));
		// The same display receiver is registered three times, once per action, so it hears screen
		// on, screen off and configuration changes.
		registerReceiver(display, new IntentFilter("android.intent.action.SCREEN_OFF"));
		registerReceiver(display, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
		
		// プロセス用タスク開始
		pTask = new ProcessWatchTask();
		// Each task is run once immediately, and its reference stays in the static field so
		// onDestroy and the binder methods can reach it.
		pTask.run(this);
		// CPU用タスク開始
		cTask = new CpuWatchTask();
		cTask.run(this);
		// Device用タスク開始
		dTask = new DeviceWatchTask();
		dTask.run(this);
		
		// 電池残量のステータスバー表示
		BatteryBar.create(this);
		
		// 定期実行の設定
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BatteryMixService.this);
    	// The preference is stored as a string and parsed as whole minutes, default 10; it must be
    	// a positive integer because setWatchAlarm uses it as a modulus divisor.
    	int watch_interval_minute = Integer.parseInt(pref.getString("watch_interval", "10"));
		// 定期監視処理の設定
		setWatchAlarm(this, watch_interval_minute);
		// ログ削除処理の設定
		int delete_interval_hour = 6;
		// Log deletion starts 10 minutes from now and repeats every 6 hours.
		setDeleteAlarm(this, delete_interval_hour);
		
		// 稼働中ステータスの書き込み
		setRunningStatus(1);
	}

	/**
	 * サービスのBinderを返す
	 */
	public IBinder onBind(Intent intent) {
		return new ServiceBinder();
	}
	
	/**
	 * 停止
	 */
	@Override
	public void onDestroy() {
    	// 稼働中ステータスの書き込み
		setRunningStatus(0);

		// The stopped status is written before any teardown step, so the row is recorded even if a
		// later step throws.
		DBHelper.log(this, this.getClass().getName(), "onDestroy()");
		
		// Battery受信レシーバの登録解除
		unregisterReceiver(battery);
		// Batteryの表示をクリア
		battery.cancelNotification(this);
		
		// ディスプレイON/OFF レシーバの登録解除
		unregisterReceiver(display);
		// Device情報をOFFにする
		display.allOff(this);

		// Device用タスクの停止
		dTask.allOff(this);
		
		// 電池残量のステータスバー表示を消す
		BatteryBar.destroy(this);
		
		// 監視処理の解除
		clearWatchAlarm(this);
		// 削除処理の解除
		clearDeleteAlarm(this);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		// ウィジェットの更新
		BatteryMix.updateWidget(this);
		
		super.onConfigurationChanged(newConfig);
	}
	
	class ServiceBinder extends Binder {
		BatteryMixService getService() {
			return BatteryMixService.this;   
        }
	}
	
	/**
	 * 稼働中ステータスの書き込み
	 * @param status 0=停止 1=稼働中
	 */
	public void setRunningStatus(int status) {
		long now = System.currentTimeMillis() / 1000L;

		// Each call inserts a new row rather than updating one, so the running table keeps a
		// history of start and stop events with Unix-second timestamps.
		SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("status", status);
    	values.put("created", now);
    	db.insert("running", "", values);
	}
	
	/**
	 * 定期実行処理を定義
	 * @param interval_minute 定期実行間隔（分単位）
	 */
	public static void setWatchAlarm(Context context, int interval_minute) {
		// 定期処理開始時刻算出
		Calendar calendar = Calendar.getInstance();
		// Aligns the first run to the next multiple of the interval within the hour: at minute 47
		// with 10 minutes, (60-47)%10 = 3, so the alarm falls at :50; at minute 50 the result is 0
		// and becomes 10, landing on :00 of the next hour.
		int next_minute = (60 - calendar.get(Calendar.MINUTE)) % interval_minute;
		if (next_minute == 0) {
			next_minute = interval_minute;
		}
		calendar.add(Calendar.MINUTE, next_minute);
		// Seconds are fixed at 20, so at 10:47:05 with a 10-minute interval the first alarm is
		// 10:50:20.
		calendar.set(Calendar.SECOND, 20);
		
		// 定期処理を定義
		Intent intent = new Intent(context, WatchAlarmReceiver.class);
		intent.setAction("WatchTask");
		// The receiver, action and request code 0 must match clearWatchAlarm, since
		// AlarmManager.cancel finds the alarm through an equal PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, so an alarm that falls due while the device sleeps is
		// delivered when it next wakes; the interval is in milliseconds, 600000 for 10 minutes.
		am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 
				interval_minute * 60 * 1000, sender);
		
	}
	
	/**
	 * 定期実行処理を解除
	 */
	public static void clearWatchAlarm(Context context) {
		Intent intent = new Intent(context, WatchAlarmReceiver.class);
		intent.setAction("WatchTask");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
	}
	
	/**
	 * ログ削除の定期実行処理を定義
	 * @param interval_hour 定期実行間隔（時間単位）
	 */
	public static void setDeleteAlarm(Context context, int interval_hour) {
		// 定期処理開始時刻算出（10分後）
		long start_time = System.currentTimeMillis() + (10 * 60 * 1000);
		// 定期処理を定義
		Intent intent = new Intent(context, DeleteAlarmReceiver.class);
		intent.setAction("Log Delete");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The interval is computed in int milliseconds: 6 hours gives 21600000, and values above
		// 596 hours would overflow.
		am.setRepeating(AlarmManager.RTC, start_time, 
				interval_hour * 60 * 60 * 1000, sender);
		
	}
	
	/**
	 * ログ削除の定期実行処理を解除
	 */
	public static void clearDeleteAlarm(Context context) {
		Intent intent = new Intent(context, DeleteAlarmReceiver.class);
		intent.setAction("Log Delete");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
	}
	
	/**
	 * ProcessWatchTaskのインスタンス取得
	 */
	ProcessWatchTask getProcessWatchTask() {
		return pTask;
	}
	
	/**
	 * ProcessWatchTaskの起動
	 */
	void runProcessWatch() {
		if (pTask != null) {
			// Reruns the existing task instead of creating one, and does nothing if onCreate has
			// not yet set it.
			pTask.run(this);
		}
	}
	
	/**
	 * 定期監視実行回数を取得する
	 * @return 定期監視実行回数（タスク未生成時は-1）
	 */
	int getWatchCount() {
		if (pTask == null) {
			return -1;
		}
		return pTask.getCount();
	}
}
