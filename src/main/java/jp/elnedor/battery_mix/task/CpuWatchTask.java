/*
 * Samples overall CPU usage from the first line of /proc/stat and stores it as a percentage in the
 * cpu table. Each run keeps the totals it read, so the next run can compute the share of time
 * spent in user and nice between the two readings. The first run after creation or clear only
 * records this baseline.
 */
package jp.elnedor.battery_mix.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import jp.elnedor.battery_mix.BatteryMix;
import jp.elnedor.battery_mix.DBHelper;

public class CpuWatchTask {
	int count = 0;
	long lstAllTime;
	long lstUserTime;

	public void run(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (!sharedPref.getBoolean("monitoring_cpurun", false)) return ;
		DBHelper.log(context, getClass().getName(), "run(" + count + ")");

		// 初回以外にCPU情報を保存する
		// /proc/statファイル読み込み
		String allText = BatteryMix.getFileText("/proc/stat");
		String[] allLines = allText.split("\n");
		String cpuStr = allLines[0];

		long allTime = getAllTime(cpuStr);
		long userTime = getUserTime(cpuStr);

		// Example: previous totals of all 1000 and user 120, now 1200 and 170, give dAll 200,
		// dUser 50 and level 50*100/200 = 25. A zero or negative dAll is skipped, which avoids
		// dividing by zero.
		long dAllTime = allTime - lstAllTime;
		long dUserTime = userTime - lstUserTime;

		// 初回データが無いと使用率が求められないので初回は処理をスキップ
		if ((lstAllTime > 0) && (dAllTime > 0)) {
			// cpu_tableにCPU使用率を保存
	        DBHelper mSqlHelper = new DBHelper(context);
	        SQLiteDatabase db = mSqlHelper.getWritableDatabase();

			long created = System.currentTimeMillis() / 1000;
			int val = (int)(dUserTime * (long)100 / dAllTime);
			ContentValues values = new ContentValues();
			values.put("level", val);
			values.put("created", created);
			db.insert("cpu", "", values);
		}

		lstAllTime = allTime;
		lstUserTime = userTime;

		count++;
	}

	// allTime取得
	long getAllTime(String procStat) {
		// Field 0 is the cpu label, so the sum starts at index 1 and covers every remaining time
		// column.
		String[] stats = procStat.split(" +");

		long ret = 0;
		for (int i=1; i<stats.length; i++) {// 1-スタート
			ret += Long.parseLong(stats[i]);
		}

		return ret;
	}

	// userTime取得
	long getUserTime(String procStat) {
		String[] stats = procStat.split(" +");

		long ret = 0;
		if (stats.length > 1) {
			// user項目
			ret += Long.parseLong(stats[1]);// 1-スタート
			// nice項目
			ret += Long.parseLong(stats[2]);
		}

		return ret;
	}

	public int getCount() {
		return count;
	}

	public void clear() {
		lstAllTime = 0;
		lstUserTime = 0;
		count = 0;
	}
}
