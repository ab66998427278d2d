/*
 * Prunes old monitoring rows. onReceive logs the call and runs the static run step, which deletes
 * rows whose created time, in Unix seconds, is older than a cutoff: eight days for the battery,
 * cpu, device, display and running tables, and one day for the app and log tables.
 */
package jp.elnedor.battery_mix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import jp.elnedor.battery_mix.DBHelper;

public class DeleteAlarmReceiver extends BroadcastReceiver {
	public static final String LOG_DELETE = "Log Delete";

	@Override
	public void onReceive(Context context, Intent intent) {
		DBHelper.log(context, getClass().getName(), "onReceive()");

		run(context);
	}

	public static void run(Context context) {
		DBHelper mSqlHelper = new DBHelper(context);
        SQLiteDatabase db = mSqlHelper.getWritableDatabase();

		// グラフの履歴
		long created = (int)(System.currentTimeMillis() / 1000);
		// One day is 86400 seconds, so the cutoffs are now minus 691200 and now minus 86400.
		long created8d = created - (3600 * 24 *  8);
		long created1d = created - (3600 * 24 *  1);

		{
			// 8日以上はログを削除
			String where = "created<" + created8d;
			db.delete("battery", where, null);
			db.delete("cpu", where, null);
			db.delete("device", where, null);
			db.delete("display", where, null);
			db.delete("running", where, null);
		}

		// 1日以上は起動アプリログを削除
		String where = "created<" + created1d;
		db.delete("app", where, null);
		// アプリの使用時間ログ(大分類)を削除
		db.delete("log", where, null);
	}
}
