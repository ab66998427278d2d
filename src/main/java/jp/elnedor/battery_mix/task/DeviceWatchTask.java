/*
 * Records whether Wi-Fi, Bluetooth and GPS are on, as one row in the device table each time run is
 * called while device monitoring is enabled. Each state is 1 for on, 0 for off or absent, and -1
 * when its check threw. The public fields keep the last values written. allOff writes an all-zero
 * row regardless of the preference.
 */
package jp.elnedor.battery_mix.task;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import jp.elnedor.battery_mix.DBHelper;

public class DeviceWatchTask {
	public int wifi = -1;
	public int bluetooth = -1;
	public int gps = -1;

	int count = 0;

	public void run(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Device monitoring counts as on when the preference has never been set.
		if (!sharedPref.getBoolean("monitoring_device", true)) return ;
		DBHelper.log(context, getClass().getName(), "run(" + count + ")");

		// 各状態チェック
		wifi = checkWifi(context);
		bluetooth = checkBluetooth(context);
		gps = checkGps(context);

		// device_tableに保存
        DBHelper mSqlHelper = new DBHelper(context);
        SQLiteDatabase db = mSqlHelper.getWritableDatabase();

        long created = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("wifi", wifi);
		values.put("bluetooth", bluetooth);
		values.put("gps", gps);
		values.put("created", created);
		db.insert("device", "", values);

		count++;
	}

	// ログを記録しない場合でも、デバイス状況が変わるアクションはあるので、記録中に指定されたデバイスをオフする
	public void allOff(Context context) {
		// Unlike run, this does not check the preference or advance count.
		wifi = 0;
		bluetooth = 0;
		gps = 0;

		// device_tableに保存
        DBHelper mSqlHelper = new DBHelper(context);
        SQLiteDatabase db = mSqlHelper.getWritableDatabase();

        long created = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("wifi", wifi);
		values.put("bluetooth", bluetooth);
		values.put("gps", gps);
		values.put("created", created);
		db.insert("device", "", values);
	}

	// Wi-Fi 状態取得
	private int checkWifi(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Enabling counts as on, like enabled; disabling, disabled and unknown states give 0.
			int state = wm.getWifiState();
			switch(state) {
			case WifiManager.WIFI_STATE_ENABLED:		// 0x03
			case WifiManager.WIFI_STATE_ENABLING:	// 0x02
				return 1;
			default:
				return 0;
			}
		} catch (Exception ignore) {
			return -1;
		}
	}

	// Bluetooth 状態取得
	private int checkBluetooth(Context context) {
		try {
			// 状態の取得
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// A device with no Bluetooth adapter is stored as off (0), not as an error.
			if (btAdapter == null) {
				// Bluetooth自体が使えない場合
				return 0;
			} else {
				if (btAdapter.isEnabled()) {
					// 有効な状態
					return 1;
				} else {
					// 無効な状態
					return 0;
				}
			}
		} catch (Exception ignore) {
			return -1;
		}
	}

	// GPS 状態取得
	private int checkGps(Context context) {
		try {
			// 状態の取得
			ContentResolver cr = context.getContentResolver();
			// The allowed-providers setting is a text list, and GPS counts as on when that list
			// contains the GPS provider name anywhere. A null setting makes indexOf throw, which
			// is caught and stored as -1.
			int index = Settings.Secure.getString(cr, Settings.Secure.LOCATION_PROVIDERS_ALLOWED).indexOf(LocationManager.GPS_PROVIDER, 0);
			if (index >= 0) {
				// 有効
				return 1;
			} else {
				// 無効
				return 0;
			}
		} catch (Exception ignore) {
			return -1;
		}
	}

	int getCount() {
		return count;
	}
}
