/*
 * Stops the foreground service through its static stop helper whenever any broadcast reaches this
 * receiver, whatever the intent's action.
 */
package jp.elnedor.battery_mix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.elnedor.battery_mix.BatteryMixForgroundService;

public class ShutdownReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// サービスの終了
		BatteryMixForgroundService.stop(context);
	}
}
