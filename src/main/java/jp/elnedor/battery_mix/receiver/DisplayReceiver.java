/*
 * Tracks whether the screen is on (1) or off (0) and appends each change, with its Unix-second
 * time, to the display table. The constructor seeds the two public fields from the newest stored
 * row, so later events continue from the last recorded state. onReceive then updates the fields
 * and inserts a row for each screen-on and screen-off broadcast, and allOff forces an off row. The
 * state lives in this instance, so it lasts only as long as the object does.
 */
package jp.elnedor.battery_mix.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.elnedor.battery_mix.BatteryBar;
import jp.elnedor.battery_mix.DBHelper;

public class DisplayReceiver extends BroadcastReceiver {
	public int screen;
	public long created;

	public DisplayReceiver(Context context) {
		screen = 0;
		created = System.currentTimeMillis() / 1000;

		DBHelper mSqlHelper = new DBHelper(context);
		SQLiteDatabase db = mSqlHelper.getWritableDatabase();
		// The selection is empty, the order is newest first and the limit is 1, so only the latest
		// row is read; with no rows, the defaults of 0 and the current time stay.
		Cursor c = db.query(
				"display",
				new String[]{"screen", "created"},
				"", null, null, null, "created DESC", "1");

		if (c.getCount() <= 0) {
			c.close();
			return ;
		}

		// 最新のレコードを取得
		c.moveToFirst();

		screen = c.getInt(0);
		created = c.getLong(1);

		c.close();
	}

	public void allOff(Context context) {
		screen = 0;
		created = System.currentTimeMillis() / 1000;

		DBHelper mSqlHelper = new DBHelper(context);
		SQLiteDatabase db = mSqlHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("screen", screen);
		values.put("created", created);
		db.insert("display", "", values);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((context == null) || (intent == null)) return;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// While device monitoring is off, an off row is written only if the last known state was
		// on. Because screen is then 0, repeated broadcasts add no further rows until monitoring
		// resumes.
		if (!sharedPref.getBoolean("monitoring_device", true)) {
			// ログを記録しない場合でも、デバイス状況が変わるアクションはあるので、記録中に指定されたデバイスをオフする
			if (this.screen == 1) {
				this.screen = 0;
				this.created = System.currentTimeMillis() / 1000;

				DBHelper mSqlHelper = new DBHelper(context);
				SQLiteDatabase db = mSqlHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("screen", this.screen);
				values.put("created", this.created);
				db.insert("display", "", values);
			}
			return ;
		}

		String action = intent.getAction();

		// 端末の向きが変更されたとき（画面の向き、キーボード等）
		if (action.equals("android.intent.action.CONFIGURATION_CHANGED")) {
			// Configuration changes only refresh the battery bar and store nothing, and this is
			// reached only while device monitoring is enabled.
			BatteryBar.updateBatteryBar(context);
			return ;
		}

		// スクリーンがオフになったとき
		// ・パワーボタンを押したとき(ただし即座にオンにされる場合あり)
		// ・一定時間操作がなかったときに端末がスリープ状態になった場合
		// スクリーンがオンになったとき
		// ・パワーボタンの操作、着信に伴って端末のディスプレイがオンになったとき
		if (!action.equals(Intent.ACTION_SCREEN_ON) &&
				!action.equals(Intent.ACTION_SCREEN_OFF)) return ;

		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			Log.d(getClass().getName(), "ACTION_SCREEN_ON");
			this.screen = 1;
			this.created = System.currentTimeMillis() / 1000;
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Log.d(getClass().getName(), "ACTION_SCREEN_OFF");
			this.screen = 0;
			this.created = System.currentTimeMillis() / 1000;
		}
		DBHelper mSqlHelper = new DBHelper(context);
		SQLiteDatabase db = mSqlHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("screen", this.screen);
		values.put("created", this.created);
		db.insert("display", "", values);
	}
}
