/*
 * Builds the battery detail dialog, filling its text views from the shared
 * BatteryMixApplication.battery object and registering this builder as the listener for the icon
 * and buttons. A long press on the icon opens the raw log activity. The buttons open the
 * temperature graph dialog, the totals dialog or the history list activity, and each click logs an
 * analytics event first. The detail dialog is not closed by these actions, so new dialogs open on
 * top of it.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.ListDisplayActivity;
import jp.elnedor.battery_mix.R;
import jp.elnedor.battery_mix.RawLogActivity;

/**
 * バッテリー詳細情報ダイアログ AlertDialog.Builder クラス
 */
public class DetailDialogViewBuilder extends AlertDialog.Builder implements View.OnClickListener, View.OnLongClickListener {
	private Activity activity;
	private ImageButton btnShare;
	private ImageButton btnStatisticsGraph;
	private ImageButton btnListDisplay;
	private ImageButton btnTotalInfo;

	public DetailDialogViewBuilder(Activity _activity) {
		super(_activity);

		activity = _activity;

		BatteryMixApplication.sendScreenview(activity, "/builder/DetailDialog");

		LayoutInflater factory = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.detail_dialog, (ViewGroup)activity.findViewById(R.id.layout_root));

		ImageView img = (ImageView)view.findViewById(R.id.detail_dialog_image);
		// The icon resource is chosen by the battery object from its current state.
		img.setImageResource(BatteryMixApplication.battery.getBatteryIcon(activity));
		img.setOnLongClickListener(this);

		btnStatisticsGraph = (ImageButton)view.findViewById(R.id.BtnStatisticsGraph);
		btnStatisticsGraph.setOnClickListener(this);
		btnTotalInfo = (ImageButton)view.findViewById(R.id.BtnTotalInfo);
		btnTotalInfo.setOnClickListener(this);
		btnListDisplay = (ImageButton)view.findViewById(R.id.BtnListDisplay);
		btnListDisplay.setOnClickListener(this);

		// Every id passed to setTextView must exist in the detail_dialog layout, or findViewById
		// returns null and setText fails.
		setTextView(view, R.id.detail_dialog_battery_status, BatteryMixApplication.battery.getBatteryResult(activity));
		setTextView(view, R.id.detail_dialog_battery_level, BatteryMixApplication.battery.getBatteryLevel());
		setTextView(view, R.id.detail_dialog_battery_health, BatteryMixApplication.battery.getBatteryHealth());
		setTextView(view, R.id.detail_dialog_battery_voltage, BatteryMixApplication.battery.getBatteryVoltage());
		setTextView(view, R.id.detail_dialog_battery_temperature, BatteryMixApplication.battery.getBatteryTemperature(activity));
		setTextView(view, R.id.detail_dialog_battery_technology, BatteryMixApplication.battery.getBatteryTechnology());
		setTextView(view, R.id.detail_dialog_battery_date, BatteryMixApplication.battery.getBatteryDate(activity));
		// Charging takes precedence over using; any other state gets the full-charge label, and
		// the term below is shown under whichever label was picked.
		if (BatteryMixApplication.battery.isCharging()) {
			setTextView(view, R.id.detail_dialog_sequential_string, activity.getString(R.string.battery_sequential_string_chargetime));
		}
		else if (BatteryMixApplication.battery.isUsing()) {
			setTextView(view, R.id.detail_dialog_sequential_string, activity.getString(R.string.battery_sequential_string_usetime));
		}
		else {
			setTextView(view, R.id.detail_dialog_sequential_string, activity.getString(R.string.battery_sequential_string_fulltime));
		}
		setTextView(view, R.id.detail_dialog_sequential_term, BatteryMixApplication.battery.getBatterySequentialTerm(activity));
		setView(view);

		// ポジティブボタンの設定
		setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}

	private void setTextView(View view, int id, String text) {
		TextView textView = (TextView)view.findViewById(id);
		textView.setText(text);
	}

	/**
	 * Returning false reports the long press as not consumed.
	 */
	public boolean onLongClick(View v) {
		// Rawログ表示
		Intent intent = new Intent(activity, RawLogActivity.class);
    	activity.startActivityForResult(intent, 0);
		return false;
	}

	public void onClick(View v) {
		// Dispatches by identity against the button fields stored in the constructor.
		if (v == btnStatisticsGraph) {
			BatteryMixApplication.sendEvent(activity, "DetailDialog", "btnStatisticsGraph", "onClick", 1L);
			(new TemplatureGraphDialogViewBuilder(activity)).create().show();
		}
		else if (v == btnTotalInfo) {
			BatteryMixApplication.sendEvent(activity, "DetailDialog", "btnTotalInfo", "onClick", 1L);
			(new TotalInfoDialogViewBuilder(activity)).create().show();
		}
		else if (v == btnListDisplay) {
			BatteryMixApplication.sendEvent(activity, "DetailDialog", "btnListDisplay", "onClick", 1L);
			// バッテリー履歴表示
			Intent intent = new Intent(activity, ListDisplayActivity.class);
	    	activity.startActivityForResult(intent, 0);
		}
		else if (v == btnShare) {
			BatteryMixApplication.sendEvent(activity, "DetailDialog", "btnShare", "onClick", 1L);
		}
	}
}
