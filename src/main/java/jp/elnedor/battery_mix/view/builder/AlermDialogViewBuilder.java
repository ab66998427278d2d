/*
 * Builds a read-only dialog that summarizes three alarm slots stored in default shared
 * preferences. For each slot it reads the enabled flag, level and status keys built from "alerm"+i
 * and writes either a level/status summary or a disabled message into one of three TextViews. OK
 * simply cancels the dialog.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.R;

/**
 * アラーム状態ダイアログ AlertDialog.Builder クラス
 */
public class AlermDialogViewBuilder extends AlertDialog.Builder {
	private Activity activity;

	public AlermDialogViewBuilder(Activity _activity) {
		super(_activity);

		activity = _activity;

		BatteryMixApplication.sendScreenview(activity, "/builder/AlermDialog");

		LayoutInflater factory = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.alerm_dialog, (ViewGroup)activity.findViewById(R.id.layout_root));

		setTitle(R.string.alarm_name);
		setIcon(R.drawable.alerm);

		// 表示値の設定
		for (int i=1; i<=3; ++i) {
			// Relies on the ids alerm_text1 to alerm_text3 being consecutive, so adding i-1
			// reaches the second and third views.
			TextView alermText = (TextView)view.findViewById(R.id.alerm_text1+(i-1));
			boolean alermEnable = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("alerm"+i+"_enable", false);
			// A missing key falls back to -1, shown as "??". A string that is not a number throws
			// NumberFormatException.
			int status = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString("alerm"+i+"_status", "-1"));
			int level = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString("alerm"+i+"_level", "-1"));
			String str = "";
			if (alermEnable) {
				str += activity.getString(R.string.alarm_level)+" : ";
				// A negative level, including the -1 default, is shown as "??%".
				if (level >= 0) {
					str += " "+level+"%";
				} else {
					str += "??%";
				}
				str += "\n";

				str += activity.getString(R.string.alarm_status)+" : ";
				// Status codes map 1 to using, 2 to charging and 3 to full; anything else,
				// including -1, shows "??".
				if (status == 1) {
					str += activity.getString(R.string.battery_result_string_using);
				}
				else if (status == 2) {
					str += activity.getString(R.string.battery_result_string_charging);
				}
				else if (status == 3) {
					str += activity.getString(R.string.battery_result_string_full);
				}
				else {
					str += "??";
				}
				str += "\n";
			}
			else {
				str += activity.getString(R.string.alarm_select_lights_disable);
			}
			alermText.setText(str);
		}

		setView(view);

		// ポジティブボタンの設定
		setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}
}
