/*
 * Shows a list dialog of three related apps taken from a string array. Picking a row opens that
 * app's store page, and the dialog is then cancelled.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.R;

public class OtherappsDialogViewBuilder extends AlertDialog.Builder {
	private Activity activity;

	public OtherappsDialogViewBuilder(final Activity _activity) {
		super(_activity);

		activity = _activity;

		BatteryMixApplication.sendScreenview(activity, "/builder/OtherappsDialogViewBuilder");

		setTitle(R.string.pref_title_otherapps);
		setIcon(android.R.drawable.ic_dialog_info);

		setItems(R.array.select_otherapp, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Row indexes must match the order of R.array.select_otherapp; any other index
				// only closes the dialog.
				if (which == 0) {
					// The referrer query with URL-encoded utm parameters rides along after the
					// package name in the id value.
					openGooglePlay("jp.elnedor.smarttaskkiller&referrer=utm_source%3Dbatterymix%26utm_medium%3Dotherapp");
				}
				else if (which == 1) {
					openGooglePlay("jp.elnedor.batchuninstaller&referrer=utm_source%3Dbatterymix%26utm_medium%3Dotherapp");
				}
				else if (which == 2) {
					openGooglePlay("jp.elnedor.mobiledatachecker&referrer=utm_source%3Dbatterymix%26utm_medium%3Dotherapp");
				}

				dialog.cancel();
			}
		});
	}

	/**
	 * 他のアプリをGooglePlayで開く
	 *
	 * @param packagename パッケージ名
	 */
	private void openGooglePlay(String packagename) {
		// Tries the market scheme first; ActivityNotFoundException, raised when no app handles it,
		// falls back to the web store page.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packagename)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+packagename)));
		}
	}
}
