/*
 * Rolls up every day of battery readings before today into one summary row per day, then trims
 * those raw readings. It reads the saved last run time to skip work already done today, finds the
 * oldest reading, and walks back one day at a time from yesterday. For each day it takes the max,
 * average and min of the negative scores (use) and the positive scores (charge) and stores them in
 * statistics_history. It then deletes raw readings older than today and saves today's start as the
 * last run time.
 */
package jp.elnedor.battery_mix.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import jp.elnedor.battery_mix.BatteryMix;
import jp.elnedor.battery_mix.DBHelper;

/**
 * 当日より前のデータ(統計用データ)から集計してDBに記録する
 */
public class StatisticsTask{

	/**
	 * 当日より前のデータを1日毎に集計し、statistics_dataの当日より前のデータを削除する
	 */
	public static void run(Context context) {
		// Both the day boundary and created are counted in seconds, since created is compared with
		// currentTimeMillis / 1000 below.
		long starttime = BatteryMix.getTodayStartTime();

		// shared_preferenceからstarttimeの集計が行われたか取得し、行われていたら集計しないで終了
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		long last_statistics_start_time = settings.getLong("last_statistics_start_time", 0);
		// The default of 0 lets the first ever run proceed; after that the task does its work at
		// most once per day boundary.
		if(last_statistics_start_time >= starttime)return;

		DBHelper.log(context, "StatisticsTask", "run(starttime=" + starttime + ")");

		// 仕事に使う道具の入手
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		// 最古データの初期値は現在時刻とする
		long firstcreated = (int) (System.currentTimeMillis() / 1000L);

		// 最古データが存在すれば、それを取得する
		Cursor statsmin_cursor = db.query("statistics_data", new String[] {"created"},
							"", null, null, null, "created ASC", "1");
		// When statistics_data is empty, the oldest time stays at now, which ends the loop at once
		// when now is later than today's start.
		if(statsmin_cursor.getCount() > 0){
			// 取得した最古データのcreatedを使う
			statsmin_cursor.moveToFirst();
			firstcreated = statsmin_cursor.getLong(0);
		}
		statsmin_cursor.close();

		// 前日から最古データの日まで遡り、1日毎に集計する
		long ostarttime = starttime - 86400;
		// Each pass covers the window [tmptime, tmptime+86400). With today starting at T and the
		// oldest reading at T-100000, it runs for T-86400 and T-172800, then stops because
		// T-100000 is not <= T-172800.
		for (long tmptime=ostarttime; firstcreated<=tmptime+86400; tmptime-=86400) {
			String wherephrase = "" + tmptime + "<=created AND created<" + (tmptime+86400);

			// 使用データのMAX,AVERAGE,MINを取得する
			Cursor usemin_cursor = db.query("statistics_data", new String[] {"score"},
							wherephrase + " AND score<0",
							null, null, null, null);
			// Zero marks "not set yet"; this works because the query keeps only negative scores,
			// so no real score is 0.
			int use_max_score = 0;
			int use_min_score = 0;
			int use_score_sum = 0;
			for (int i=0; i < usemin_cursor.getCount(); i++) {
				usemin_cursor.moveToPosition(i);
				int score = usemin_cursor.getInt(0);
				if (use_max_score == 0 || score > use_max_score) {
					use_max_score = score;
				}
				if (use_min_score == 0 || score < use_min_score) {
					use_min_score = score;
				}
				use_score_sum += score;
			}
			int use_average_score = 0;
			if (usemin_cursor.getCount() > 0) {
				// Integer division truncates toward zero: scores -3 and -4 give -7 / 2 = -3.
				use_average_score = use_score_sum / usemin_cursor.getCount();
			}
			usemin_cursor.close();
			// 充電データのMAX,AVERAGE,MINを取得する
			Cursor chargemin_cursor = db.query("statistics_data", new String[] {"score"},
							wherephrase + " AND score>0",
							null, null, null, null);
			int charge_max_score = 0;
			int charge_min_score = 0;
			int charge_score_sum = 0;
			for (int i=0; i < chargemin_cursor.getCount(); i++) {
				chargemin_cursor.moveToPosition(i);
				int score = chargemin_cursor.getInt(0);
				if (charge_max_score == 0 || score > charge_max_score) {
					charge_max_score = score;
				}
				if (charge_min_score == 0 || score < charge_min_score) {
					charge_min_score = score;
				}
				charge_score_sum += score;
			}
			int charge_average_score = 0;
			if (chargemin_cursor.getCount() > 0) {
				charge_average_score = charge_score_sum / chargemin_cursor.getCount();
			}
			chargemin_cursor.close();

			// 集計結果を記録させるように設定されていれば、記録する(集計しない消去のみのため設定されていなくても実行する)
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("recording_battery", true)){
				// データの挿入に使う道具を入手する
				ContentValues dbval = new ContentValues();
				// A day with no readings still gets a row with all six values at 0.
				dbval.put("use_max_score", use_max_score);
				dbval.put("use_average_score", use_average_score);
				dbval.put("use_min_score", use_min_score);
				dbval.put("charge_max_score", charge_max_score);
				dbval.put("charge_average_score", charge_average_score);
				dbval.put("charge_min_score", charge_min_score);
				// The row is keyed by the start of its day window.
				dbval.put("created", tmptime);

				// データを挿入する
				db.insert("statistics_history", "", dbval);
			}
		}

		// 当日より古いstatistics_dataを削除する
		db.delete("statistics_data", "created<" + starttime, null);

		// starttimeを終了方向とした集計が行われたことをshared_preferenceにcommitする
		SharedPreferences.Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Saved only after the delete, so if an earlier step throws, the guard stays unset and the
		// next call runs again.
		settings_editor.putLong("last_statistics_start_time", starttime);
		settings_editor.commit();
	}

}
