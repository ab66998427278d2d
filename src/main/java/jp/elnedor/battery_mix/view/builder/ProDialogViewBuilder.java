/*
 * Builds the dialog that describes the paid edition. The constructor records a screen view, fills
 * a scrollable text view with a message chosen by BatteryMix.isPro, and adds a close button. Only
 * when isPro is false does it also add a neutral button, which closes the dialog and calls
 * openGooglePlay to open the paid package's store page.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.elnedor.battery_mix.BatteryMix;
import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.R;

public class ProDialogViewBuilder extends AlertDialog.Builder {

	/**
	 * Package id appended to both the market URL and the web store URL in openGooglePlay.
	 */
	private final String PRO_PACKAGE_NAME = "jp.elnedor.batterymix_pro";
	private Activity activity;

	public ProDialogViewBuilder(Activity act) {
		super(act);
		activity = act;
		BatteryMixApplication.sendScreenview(activity, "/builder/ProDialogViewBuilder");
		setTitle(R.string.app_name_pro);
		setIcon(R.drawable.icon_pro);

		// ダイアログ表示内容 TextViewを利用
		final TextView textView = new TextView(activity);
		// Padding values are in pixels, not density-independent units.
		textView.setPadding(20, 10, 20, 10);

		// pro版だった場合 表示は pro版の表示そのまま
		// free版だった場合 free版の説明を追加
		if (BatteryMix.isPro(activity)) {
			textView.setText(R.string.pro_dialog_message_for_pro);
		} else {
			
			textView.setText(R.string.pro_dialog_message_for_free);

		}
		// set scrollView
		ScrollView scrollView = new ScrollView(activity);
		// Wrapping the text in a ScrollView lets a long message scroll instead of being cut off.
		scrollView.addView(textView);
		setView(scrollView);

		// 「閉じる」ボタンでdialogを閉じる
		setPositiveButton(R.string.pro_dialog_close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// free版だった場合「有料版を見る」ボタンの追加
		if (!BatteryMix.isPro(activity)) {
			// isPro is checked again here, so free users get this extra button while paid users
			// see only the close button.
			setNeutralButton(R.string.pro_dialog_googleplay,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//dialogを閉じて
							dialog.cancel();
							// google play へ
							openGooglePlay();
						}
					});
		}

	}

	// open google play
	void openGooglePlay() {
		// The market: scheme needs an installed app that handles it. When none exists,
		// startActivity throws ActivityNotFoundException, and the catch opens the same page over
		// http in whatever app handles web URLs.
		try {
			// マーケットアプリが入って無い場合がある
			// その場合 WEB でGoogle Play の URLを 開く
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + PRO_PACKAGE_NAME)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ PRO_PACKAGE_NAME)));
		}

	}
}
