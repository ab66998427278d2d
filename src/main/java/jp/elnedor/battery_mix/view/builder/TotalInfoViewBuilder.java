/*
 * Builds the cumulative battery statistics dialog. The constructor inflates the total_info layout,
 * reads five running totals from the default shared preferences, and writes them into the layout's
 * text views. It also adds an OK button that cancels the dialog. The values are read once at
 * construction, so the dialog shows the totals as they were when the builder was created.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.elnedor.battery_mix.BatteryMix;
import jp.elnedor.battery_mix.R;

/**
 *
 * @class TotalInfoViewBuilder 累積情報ダイアログのビルダー。
 */
public class TotalInfoViewBuilder extends AlertDialog.Builder {

	/** アクティビティ */
	private Activity activity;

	public TotalInfoViewBuilder(Activity activity) {
		super(activity);

		this.activity = activity;

		LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.total_info, (ViewGroup)activity.findViewById(R.id.layout_root));

		setTitle(R.string.battery_total_info);
		setIcon(android.R.drawable.ic_menu_recent_history);

		// Each total falls back to 0 when its key has never been stored, so a fresh install shows
		// 0 P for both amounts.
		int totalUseAmount = PreferenceManager.getDefaultSharedPreferences(activity).getInt("total_use_amount", 0);
		int totalUseTerm = PreferenceManager.getDefaultSharedPreferences(activity).getInt("total_use_term", 0);
		int totalChargeAmount = PreferenceManager.getDefaultSharedPreferences(activity).getInt("total_charge_amount", 0);
		int totalChargeTerm = PreferenceManager.getDefaultSharedPreferences(activity).getInt("total_charge_term", 0);
		int totalChargeCount = PreferenceManager.getDefaultSharedPreferences(activity).getInt("total_charge_count", 0);

		setTextView(view, R.id.detail_dialog_total_charge_amount, totalChargeAmount + " P");
		// The term totals are divided by 60 before minuteConvert, and integer division drops
		// leftover units: for example, 3725 becomes 62. The charge count is appended in
		// parentheses.
		setTextView(view, R.id.detail_dialog_total_charge_term, BatteryMix.minuteConvert(activity, totalChargeTerm / 60) + " (" + totalChargeCount + ")");
		setTextView(view, R.id.detail_dialog_total_use_amount, totalUseAmount + " P");
		setTextView(view, R.id.detail_dialog_total_use_term, BatteryMix.minuteConvert(activity, totalUseTerm / 60));

		setView(view);

		setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
			}
		});
	}

	/**
	*
	* TextView項目にテキストの表示をする。
	*/
	private void setTextView(View view, int id, String text) {
		// Each id passed here must exist in the inflated layout, since the result is used without
		// a null check.
		TextView textView = (TextView)view.findViewById(id);
		textView.setText(text);
	}
}
