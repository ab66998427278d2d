/*
 * Measures how much time each app or process used since the previous run and appends one row per
 * app to the app table, with one Unix-second created value shared by the batch. When
 * running-process info is unavailable, it uses aggregated foreground time from usage stats and
 * keeps the previous totals in preferences between runs. Otherwise it reads CPU ticks from /proc
 * for each running process and keeps the previous totals only in memory. Rows for packages with
 * the app's own prefix are scaled down, most strongly in the first runs, and ApplicationData
 * caches each package's label and icon for display.
 */
package jp.elnedor.battery_mix.task;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.elnedor.battery_mix.BatteryMix;
import jp.elnedor.battery_mix.DBHelper;

public class ProcessWatchTask {
	/**
	 * Previous total per package or process name, used to turn cumulative totals into per-run
	 * differences.
	 */
	HashMap<String, Long> lstTimes = new HashMap<String, Long>();
	/**
	 * Counts completed runs; it drives the scaling of the app's own time and is reset only by
	 * clear.
	 */
	int count = 0;

	public void run(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (!sharedPref.getBoolean("monitoring_process", true)) return ;
		DBHelper.log(context, getClass().getName(), "run(" + count + ")");

		// app_tableにアプリの使用時間を保存
        DBHelper mSqlHelper = new DBHelper(context);
        SQLiteDatabase db = mSqlHelper.getWritableDatabase();

        long created = System.currentTimeMillis() / 1000;

		if (BatteryMix.isCannotUseRunningAppProcess(context)) {
			try {
				UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
				// Aggregates from the epoch to now, so each value is a cumulative foreground time
				// in milliseconds, not a per-run amount.
				Map<String, UsageStats> map = usageStatsManager.queryAndAggregateUsageStats(0, System.currentTimeMillis());
				if ((map == null) || (map.size() <= 0)) return;

				Log.d("UsageStatsManager", "db.beginTransaction()");
				db.beginTransaction();

				// In this path the previous totals come from preferences rather than memory, so
				// the differences stay correct even when this object is recreated.
				lstTimes = loadHashMap(context);

				// Whether a snapshot was ever saved decides how packages missing from it are
				// treated below.
				boolean isHashSaved = isHashMapSaved(context);

				try {
					Log.d("UsageStatsManager", "size:" + map.size());
					for (String packageName : map.keySet()) {
						UsageStats pStat = map.get(packageName);
						long totalTime = pStat.getTotalTimeInForeground();

						if (lstTimes.containsKey(packageName)) {
							// 挿入処理
							Long lastTotalTime = lstTimes.get(packageName);
							long time = totalTime - lastTotalTime;
							if (time > 0) {
								// Example with a 1000 ms difference: halving plus one gives 501.
								// At count 1 that is divided by 5, giving 100. At count 38 the
								// divisor is (72-38)/34+1 = 2, giving 250. At count 0 or above 72,
								// only the halving applies.
								if ((time > 0) && packageName.startsWith("jp.elnedor.")) {
									// 自分のプロセスの処理時間を減らす
									time = time / 2 + 1;
									if ((1 <= count) && (count <= 3)) {
										// 起動時は一回の処理数を増やす
										time = time / (6 - count);
									} else if ((4 <= count) && (count <= 72)) {
										// 徐々に戻る
										time = (long)(time / ((72.0 - count) / 34 + 1));
									}
								}

								ContentValues values = new ContentValues();
								values.put("name", packageName);
								values.put("time", time);
								values.put("created", created);
								db.insert("app", "", values);
							}

							// 取得値と差分を表示するのみ
							if (time > 0) {
								Log.d("[+]UsageStatsManager", packageName + ":" + totalTime + "(" + time + ")");
							} else {
								Log.d("[ ]UsageStatsManager", packageName + ":" + totalTime + "(" + time + ")");
							}
						} else {
							// A snapshot exists but lacks this package, so its whole cumulative
							// total is stored as new usage.
							if (isHashSaved) {
								// アプリ跨ぎで途中からの場合は途中からの計算とする
								// 挿入処理
								long time = totalTime;

								ContentValues values = new ContentValues();
								values.put("name", packageName);
								values.put("time", time);
								values.put("created", created);
								db.insert("app", "", values);

								// 取得値と差分を表示するのみ
								Log.d("[*]UsageStatsManager", packageName + ":" + totalTime + "(" + time + ")");
							} else {
								// 初回
								// 挿入処理
								int time = 1;// 切れ目を判断するため時間は1とする

								ContentValues values = new ContentValues();
								values.put("name", packageName);
								values.put("time", time);
								values.put("created", created);
								db.insert("app", "", values);

								// 取得値と差分を表示するのみ
								Log.d("[s]UsageStatsManager", packageName + ":" + totalTime + "(" + "start" + ")");
							}
						}
						// Every package is recorded, including those with no growth, so the next
						// difference starts from this reading.
						lstTimes.put(packageName, totalTime);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}

				// 全てのアプリのProcessを格納する
				saveHashMap(context, lstTimes);

				// This is reached only when nothing threw. On an exception the transaction is
				// rolled back, the stack trace is printed, the snapshot is not saved and count
				// does not advance.
				count++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ActivityManager acm = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

			// MAPとリストは変更が一致しないので同じものを格納する
			HashMap<String, Long> nexTimes = new HashMap<String, Long>();

			// Processes missing from this list drop out of the totals, because lstTimes is
			// replaced by the new map after the loop.
			List<ActivityManager.RunningAppProcessInfo> processes = acm.getRunningAppProcesses();
			if (processes != null) {
				// 表示分を正しく書き込むためにトランザクションを使用する
				db.beginTransaction();
				try {
					for (ActivityManager.RunningAppProcessInfo info : processes) {
						String packageName = info.processName;

						long totalTime = getProcTime(info.pid);

						// setAppTime compares against lstTimes from the previous run, which is
						// replaced only after the loop, so every process in this pass is compared
						// with the same earlier snapshot.
						setAppTime(db, packageName, totalTime, created);

						nexTimes.put(packageName, totalTime);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

			lstTimes = nexTimes;

			count++;
		}
	}

	/**
	 * Each entry is stored as name==total in a string set under one preference key; commit writes
	 * it synchronously.
	 */
	void saveHashMap(Context context, HashMap<String, Long> lstTimes) {
		// 各要素のデータ形式に則して文字列にフォーマットする
		Set<String> set = new TreeSet<String>();
		for(Map.Entry<String, Long> pair : lstTimes.entrySet()) {
			set.add(pair.getKey()+"=="+pair.getValue());
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putStringSet("ProcessWatchTask_saveHashMap", set);
		editor.commit();
	}

	HashMap<String, Long> loadHashMap(Context context) {
		HashMap<String, Long> map = new HashMap<String, Long>();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// 保存しているデータを呼び出す
		Set<String> data = pref.getStringSet("ProcessWatchTask_saveHashMap", null);
		if (data == null) return map;
		// Each item is split at its first == only; items without one are skipped.
		for (String item : data) {
			// 文字列を分割してHashMapに戻す
			String[] pair = item.split("==", 2);
			if (pair.length != 2) continue;
			map.put(pair[0], Long.parseLong(pair[1]));
		}
		return map;
	}

	boolean isHashMapSaved(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> data = pref.getStringSet("ProcessWatchTask_saveHashMap", null);
		if (data == null) return false;
		return true;
	}

	/**
	 * A process seen for the first time gets no row. Only positive growth since the last reading
	 * is stored, and the app's own prefix is scaled as in the usage-stats path.
	 */
	void setAppTime(SQLiteDatabase db, String appPath, long totalTime, long created) {
		if (lstTimes.containsKey(appPath)) {
			// 挿入処理
			Long lastTotalTime = lstTimes.get(appPath);
			long time = totalTime - lastTotalTime;
			if (time <= 0) return ;

			if ((time > 0) && appPath.startsWith("jp.elnedor.")) {
				// 自分のプロセスの処理時間を減らす
				time = time / 2 + 1;
				if ((1 <= count) && (count <= 3)) {
					// 起動時は一回の処理数を増やす
					time = time / (6 - count);
				} else if ((4 <= count) && (count <= 72)) {
					// 徐々に戻る
					time = (long)(time / ((72.0 - count) / 34 + 1));
				}
			}

			ContentValues values = new ContentValues();
			values.put("name", appPath);
			values.put("time", time);
			values.put("created", created);
			db.insert("app", "", values);
		}
	}

	// 指定プロセスの使用時間を取得
	long getProcTime(int pid) {
		String allLine = BatteryMix.getFileText("/proc/" + pid + "/stat");
		// The stat line is split on spaces, so indexes 13 and 14 are read as the utime and stime
		// tick counts; a line of 15 fields or fewer gives 0.
		String[] procStats = allLine.split(" +");

		// 項目数が足りない場合は0
		if (procStats.length <= 15) return 0;

		// utime項目
		long time = Long.parseLong(procStats[13]);
		// stime項目
		time += Long.parseLong(procStats[14]);

		return time;
	}

	public int getCount() {
		return count;
	}

	public void clear() {
		lstTimes = new HashMap<String, Long>();
		count = 0;
	}

	HashMap<String, ApplicationData> appDatas = new HashMap<String, ApplicationData>();
	/**
	 * Each package's data is built once and then served from appDatas; clear does not empty this
	 * cache.
	 */
	public ApplicationData getApplicationData(String appPath, Context context, PackageManager pm) {
		ApplicationData appApplicationData = appDatas.get(appPath);
		if (appApplicationData != null) return appApplicationData;

		appApplicationData = new ApplicationData(appPath, context, pm);

		appDatas.put(appPath, appApplicationData);

		return appApplicationData;
	}

	public class ApplicationData {
		String appPath;

		Drawable icon = null;
		String appName = null;

		public ApplicationData(String appPath, Context context, PackageManager pm) {
			this.appPath = appPath;
			try {
				ApplicationInfo info = pm.getApplicationInfo(appPath, 0);
				icon = pm.getApplicationIcon(info);
				appName = pm.getApplicationLabel(info).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// An unknown package falls back to the default system icon and to the last
				// dot-separated part of its name, such as foo for com.example.foo.
				icon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
				String[] names = appPath.split("\\.");
				if (names.length > 0) {
					appName = names[names.length - 1];
				} else {
					appName = "(" + appPath + ")";
				}
			}
		}

		public String getApplicationName() {
			return this.appName;
		}

		public Drawable getApplicationIcon() {
			return this.icon;
		}
	}
}
