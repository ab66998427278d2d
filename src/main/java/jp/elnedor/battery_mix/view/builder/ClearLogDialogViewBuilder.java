/*
 * Builds the confirmation dialog for clearing recorded logs. The screen view is reported as soon
 * as the builder is constructed, before the dialog is shown. OK reports an event and then empties
 * every table in TABLES, keeping the tables themselves.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.DBHelper;
import jp.elnedor.battery_mix.R;

/**
 * ログ削除ダイアログ AlertDialog.Builder クラス
 */
public class ClearLogDialogViewBuilder extends AlertDialog.Builder {
	/** The recorded tables, as DBHelper creates them. */
	private static final String[] TABLES = new String[]{
			"app", "battery", "cpu", "log", "device", "statistics_data", "statistics_history", "display", "running"
	};

	private Activity activity;

	public ClearLogDialogViewBuilder(Activity _activity) {
		super(_activity);

		activity = _activity;

		BatteryMixApplication.sendScreenview(activity, "/builder/ClearLogDialog");

		setTitle(R.string.pref_title_clearlog);
		setMessage(R.string.dialog_clearlog_message);

		// ポジティブボタンの設定
		setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BatteryMixApplication.sendEvent(activity, "ClearLogDialog", "ok", "onClick", 1L);
				SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
				for (String table : TABLES) {
					// A null where clause deletes all rows. The tables are emptied one after
					// another with no transaction, so if one delete throws, the tables before it
					// are already cleared.
					db.delete(table, null, null);
				}
			}
		});

		// Cancel has no listener, so it only closes the dialog and nothing is deleted.
		setNegativeButton(android.R.string.cancel, null);
	}
}
