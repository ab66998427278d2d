/*
 * Opens the app's SQLite database and builds its schema in five cumulative steps, v1 to v5, each
 * adding tables with an index on their created column. A new database runs every step, while an
 * upgrade runs only the steps above the stored version. One static connection is handed to every
 * instance. The class also holds logcat logging and a process-wide stopwatch that sums elapsed
 * times per key and dumps the totals to the log.
 */
package jp.elnedor.battery_mix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Set;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "battery_mix.db";
	/**
	 * The schema grows by raising this number together with a new vN step, a call to it in
	 * onCreate and a matching check in onUpgrade.
	 */
	public static final int DB_VERSION = 5;
	/**
	 * One connection shared by all DBHelper instances, filled on the first getWritableDatabase
	 * call.
	 */
	private static SQLiteDatabase db;

	/**
	 * These three maps share the caller's key and hold the start time, the summed milliseconds and
	 * the number of stops. They are plain HashMaps with no synchronization.
	 */
	static HashMap<String, Long> watchNowTimes = new HashMap<String, Long>();
	static HashMap<String, Long> watchSumTimes = new HashMap<String, Long>();
	static HashMap<String, Integer> watchCount = new HashMap<String, Integer>();
	
	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(this.getClass().getName(), "create");
		v1(db);
		v2(db);
		v3(db);
		v4(db);
		v5(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps run only on upgrade. For example, from version 3 only v4 and v5 run.
		if(oldVersion < newVersion) {
			Log.d(this.getClass().getName(), "upgrade");
			
			// v1 never runs on upgrade, since any stored version already has its tables.
			if(oldVersion < 2) {
				v2(db);
			}

			if(oldVersion < 3) {
				v3(db);
			}

			if(oldVersion < 4) {
				v4(db);
			}

			if(oldVersion < 5) {
				v5(db);
			}
		}
	}
	
	void v1(SQLiteDatabase db) {
		String create_table_sql;
		String create_index_sql;

		create_table_sql = "CREATE TABLE IF NOT EXISTS app(name TEXT, time INTEGER, created INTEGER)";
		db.execSQL(create_table_sql);
		// A plain CREATE INDEX without IF NOT EXISTS fails when the index already exists, so each
		// step must run only once per database.
		create_index_sql = "CREATE INDEX app_name_idx ON app(name)";
		db.execSQL(create_index_sql);
		create_index_sql = "CREATE INDEX app_created_idx ON app(created)";
		db.execSQL(create_index_sql);
		
		create_table_sql = "CREATE TABLE IF NOT EXISTS battery(status INTEGER NOT NULL, health INTEGER NOT NULL, level INTEGER NOT NULL, plugged INTEGER NOT NULL, voltage INTEGER NOT NULL, temperature INTEGER NOT NULL, technology TEXT, created INTEGER)";
		db.execSQL(create_table_sql);
		create_index_sql = "CREATE INDEX battery_created_idx ON battery(created)";
		db.execSQL(create_index_sql);

		create_table_sql = "CREATE TABLE IF NOT EXISTS cpu(level INTEGER, created INTEGER)";
		db.execSQL(create_table_sql);
		create_index_sql = "CREATE INDEX cpu_created_idx ON cpu(created)";
		db.execSQL(create_index_sql);

		create_table_sql = "CREATE TABLE IF NOT EXISTS log(tag TEXT, msg TEXT, created INTEGER)";
		db.execSQL(create_table_sql);
		create_index_sql = "CREATE INDEX log_idx ON log(created)";
		db.execSQL(create_index_sql);
	}
	
	void v2(SQLiteDatabase db) {
		String create_table_sql;
		String create_index_sql;

		create_table_sql = "CREATE TABLE IF NOT EXISTS device(wifi INTEGER, bluetooth INTEGER, gps INTEGER, created INTEGER)";
		db.execSQL(create_table_sql);
		create_index_sql = "CREATE INDEX device_created_idx ON device(created)";
		db.execSQL(create_index_sql);
	}

	void v3(SQLiteDatabase db) {
		String create_table_sql;
		String create_index_sql;

		create_table_sql = "CREATE TABLE IF NOT EXISTS statistics_data(score INTEGER, created INTEGER)";
		db.execSQL(create_table_sql);
		create_index_sql = "CREATE INDEX statistics_data_created_idx ON statistics_data(created)";
		db.execSQL(create_index_sql);

		create_table_sql = "CREATE TABLE IF NOT EXISTS statistics_history(use_max_score INTEGER, use_average_score INTEGER, use_min_score INTEGER, charge_max_score INTEGER, charge_average_score INTEGER, charge_min_score INTEGER, created INTEGER)";
		db.execSQL(create_table_sql);
		create_index_sql = "CREATE INDEX statistics_history_created_idx ON statistics_history(created)";
		db.execSQL(create_index_sql);
	}

	void v4(SQLiteDatabase db) {
		String create_table_sql;
		String create_index_sql;

		create_table_sql = "CREATE TABLE IF NOT EXISTS display(screen INTEGER, created INTEGER)";
		db.execSQL(create_table_sql);
		create_index_sql = "CREATE INDEX display_created_idx ON display(created)";
		db.execSQL(create_index_sql);
	}

	void v5(SQLiteDatabase db) {
		String create_table_sql;
		String create_index_sql;

		create_table_sql = "CREATE TABLE IF NOT EXISTS running(status INTEGER, created INTEGER)";
		db.execSQL(create_table_sql);
		create_index_sql = "CREATE INDEX running_created_idx ON running(created)";
		db.execSQL(create_index_sql);
	}

	/**
	 * The context is unused, and messages go to logcat only, not to the log table.
	 */
	public static void log(Context context, String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void startWatch(String key) {
		watchNowTimes.put(key, System.currentTimeMillis());
	}

	/**
	 * Without a matching startWatch the elapsed time is 0, but the count still goes up. The start
	 * time stays in the map, so a second stop measures from the same start.
	 */
	public static void stopWatch(String key) {
		long diff = 0;
		if(watchNowTimes.containsKey(key)) {
			diff = System.currentTimeMillis() - watchNowTimes.get(key);
		}
		if(watchSumTimes.containsKey(key)) {
			long val = watchSumTimes.get(key);
			watchSumTimes.put(key, val + diff);
			watchCount.put(key, watchCount.get(key) + 1);
		}else {
			watchSumTimes.put(key, diff);
			watchCount.put(key, 1);
		}
	}

	public static void dumpWatch(Context context) {
		// The pattern "####.00" prints seconds with two decimals and no forced integer digit: 1234
		// ms gives "1.23" and 500 ms gives ".50".
		DecimalFormat format = new DecimalFormat("####.00");
		Set<String> keys = watchSumTimes.keySet();
		for(String key : keys) {
			double d = watchSumTimes.get(key) / 1000.0;
			DBHelper.log(context, "runtime[" + key + "]", format.format(d) + " (" + watchCount.get(key) + ")");
		}
		// Only the sums are cleared. The counts stay, and the next stopWatch on a cleared key
		// takes the else branch and resets its count to 1.
		watchSumTimes.clear();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if(db == null) {
			db = super.getWritableDatabase();
		}
		return db;
	}

}
