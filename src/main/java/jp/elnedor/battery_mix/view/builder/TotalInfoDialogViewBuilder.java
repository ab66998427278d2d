/*
 * Builds a read-only summary of lifetime battery totals. Five integer preferences, each 0 when
 * unset, are formatted into four text views of the total_info layout, and the dialog offers an OK
 * button that cancels it. Amounts get a " P" suffix, and terms are divided by 60 and then passed
 * through BatteryMix.minuteLongConvert.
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
import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.R;

public class TotalInfoDialogViewBuilder extends AlertDialog.Builder {

	private Activity activity;

	public TotalInfoDialogViewBuilder(Activity act) {
		super(act);
		activity = act;
		BatteryMixApplication.sendScreenview(activity, "/builder/TotalInfoDialog");
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.total_info,
				(ViewGroup) activity.findViewById(R.id.layout_root));

		setTitle(R.string.battery_total_info);

		int total_use_amount = PreferenceManager
				.getDefaultSharedPreferences(activity).getInt(
						"total_use_amount", 0);
		int total_use_term = PreferenceManager.getDefaultSharedPreferences(
				activity).getInt("total_use_term", 0);

		int total_charge_amount = PreferenceManager
				.getDefaultSharedPreferences(activity).getInt(
						"total_charge_amount", 0);
		int total_charge_term = PreferenceManager.getDefaultSharedPreferences(
				activity).getInt("total_charge_term", 0);
		int total_charge_count = PreferenceManager.getDefaultSharedPreferences(
				activity).getInt("total_charge_count", 0);

		setTextView(view, R.id.detail_dialog_total_charge_amount,
				total_charge_amount + " P");
		// Integer division drops the remainder, so a stored 150 is passed as 2. The charge count
		// follows in parentheses, so a count of 3 appends "(3)".
		setTextView(
				view,
				R.id.detail_dialog_total_charge_term,
				BatteryMix.minuteLongConvert(activity, total_charge_term / 60)
						+ " (" + total_charge_count + ")");
		setTextView(view, R.id.detail_dialog_total_use_amount,
				total_use_amount + " P");
		setTextView(view, R.id.detail_dialog_total_use_term,
				BatteryMix.minuteLongConvert(activity, total_use_term / 60));

		setView(view);

		setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}

	/**
	 * id must name a TextView inside v. For a missing id, findViewById returns null and setText
	 * throws a NullPointerException.
	 */
	private void setTextView(View v, int id, String value) {
		TextView tv = (TextView) v.findViewById(id);
		tv.setText(value);
	}
}
