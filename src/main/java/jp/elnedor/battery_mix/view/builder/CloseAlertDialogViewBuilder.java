/*
 * Builds the exit confirmation dialog with a banner ad as its content view. Yes and cancel both
 * log an event and finish the activity, while No logs an event and only closes the dialog, so the
 * app keeps running.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import jp.elnedor.battery_mix.BatteryMixApplication;

/**
 * 終了ダイアログ AlertDialog.Builder クラス
 */
public class CloseAlertDialogViewBuilder extends AlertDialog.Builder {
	private Activity activity;

	public CloseAlertDialogViewBuilder(Activity _activity) {
		super(_activity);

		activity = _activity;

		BatteryMixApplication.sendScreenview(activity, "/builder/CloseAlertDialog");

        AdView mAdView = new AdView(activity);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		setView(mAdView);
		// The listener is empty, and loadAd is issued right after without waiting for
		// initialization to finish.
		MobileAds.initialize(activity, new OnInitializationCompleteListener() {
			@Override public void onInitializationComplete(InitializationStatus initializationStatus) { }
		});
		mAdView.loadAd(new AdRequest.Builder().build());

		setMessage("BatteryMixを終了しますか？");

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Cancelling, by the back key or a touch outside, is treated the same as Yes and
			// finishes the activity.
			@Override public void onCancel(DialogInterface dialog) { BatteryMixApplication.sendEvent(activity, "CloseAlertDialog", "cancel", "onCancel", 1L); activity.finish(); }
		});

		// ポジティブボタンの設定
		setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BatteryMixApplication.sendEvent(activity, "CloseAlertDialog", "yes", "onClick", 1L);
				activity.finish();
			}
		});

		setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BatteryMixApplication.sendEvent(activity, "CloseAlertDialog", "no", "onClick", 1L);
				// dismiss does not fire the OnCancelListener, so unlike cancel this path leaves
				// the activity open.
				dialog.dismiss();
			}
		});
	}
}
