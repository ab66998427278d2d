/*
 * Builds the about dialog. It reads the version name and code from the package info and the update
 * and release dates from manifest meta-data, then shows them together with fixed credit and
 * contact text in a TextView that turns links into tappable text.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.util.Linkify;
import android.widget.TextView;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.R;

/**
 * バージョン情報ダイアログ AlertDialog.Builder クラス
 */
public class InfoDialogViewBuilder extends AlertDialog.Builder {
	private Activity activity;

	public InfoDialogViewBuilder(Activity _activity) {
		super(_activity);

		activity = _activity;

		BatteryMixApplication.sendScreenview(activity, "/builder/InfoDialog");

		setTitle(R.string.app_name);
		setIcon(R.drawable.icon);

		String ver = "";
		int verCode = 0;
		String updateDate = "";
		String releaseDate = "";
		// Version情報
		try {
			// If this lookup fails, the version stays blank and the code stays 0; if only the
			// inner meta-data lookup fails, both dates stay empty.
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			verCode = packageInfo.versionCode;
			ver = packageInfo.versionName;
			// UpdateDate 等の情報
			try {
				ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				updateDate = appInfo.metaData.getString("batterymix_update_date");
				releaseDate = appInfo.metaData.getString("batterymix_release_date");
			} catch (PackageManager.NameNotFoundException e) {
			}
		} catch (PackageManager.NameNotFoundException e) {
			ver = "";
		}

		// 情報表示
		TextView textView = new TextView(activity);
        // Email and web addresses in the text become tappable links.
        textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES|Linkify.WEB_URLS);
		textView.setPadding(20, 10, 20, 10);
		String info = "";
		// The db value is a fixed literal and is not read from the package.
		info += "Version : "+ver+" ("+"code:"+verCode+", db:5)";
		info += "\nUpdate : "+updateDate;
		info += "\nRelease : "+releaseDate;
		info += "\n\nSpecial Thanks :";
		info += "\nA.B , C.D , E.F , G.H, JKL, tanaka ,";
		info += "\nsample inc. , my friends and all users.";
		info += "\n\nContact (Request):";
		info += "\ncontact@mail.example";
		info += "\nCreated by hoshino (Japanese)";
		textView.setText(info);
		setView(textView);

		// ポジティブボタンの設定
		setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}
}
