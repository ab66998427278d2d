/*
 * Runs one sampling round each time its alarm broadcast arrives: it logs the call, tries to start
 * the foreground service, then runs the process, CPU and device tasks in that order. The tasks are
 * created lazily and kept in static fields of the application class, so their previous readings
 * and counters carry over between rounds.
 */
package jp.elnedor.battery_mix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.BatteryMixForgroundService;
import jp.elnedor.battery_mix.DBHelper;
import jp.elnedor.battery_mix.task.CpuWatchTask;
import jp.elnedor.battery_mix.task.DeviceWatchTask;
import jp.elnedor.battery_mix.task.ProcessWatchTask;

public class WatchAlarmReceiver extends BroadcastReceiver {

	public static final String PROCESS_WATCH = "WatchTask";

	@Override
	public void onReceive(Context context, Intent intent) {
		DBHelper.log(context, getClass().getName(), "onReceive()");

		// サービスの開始
		try {
			// An IllegalStateException from starting the service is swallowed, so sampling still
			// runs.
			BatteryMixForgroundService.start(context);
		} catch (IllegalStateException ignore) {
		}

		run(context);
	}

	public static void run(Context context) {
		if (BatteryMixApplication.pTask == null) {
			BatteryMixApplication.pTask = new ProcessWatchTask();
		}
		BatteryMixApplication.pTask.run(context);

		if (BatteryMixApplication.cTask == null) {
			BatteryMixApplication.cTask = new CpuWatchTask();
		}
		BatteryMixApplication.cTask.run(context);

		if (BatteryMixApplication.dTask == null) {
			BatteryMixApplication.dTask = new DeviceWatchTask();
		}
		BatteryMixApplication.dTask.run(context);
	}
}
