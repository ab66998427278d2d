/*
 * Builds the research monitor terms-of-use dialog, which shows a bundled HTML page in a WebView.
 * setStart, called before create, makes the dialog non-cancelable and adds agree and decline
 * buttons. Agreeing opens the ResearchMonitorInputBuilder form; declining closes this dialog and
 * finishes the activity. The form dialog is kept in a field so that onCancel can close it.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.R;

/**
 * このクラスはリサーチモニターの開始を行うためのダイアログボックスを構築する.
 */
public class ResearchMonitorViewBuilder extends AlertDialog.Builder implements
		DialogInterface.OnCancelListener {
	private Activity activity;
	private AlertDialog researchMonitorInputDialog = null;

	public ResearchMonitorViewBuilder(Activity act) {
		super(act);
		activity = act;
		BatteryMixApplication.sendScreenview(activity, "/builder/ResearchMonitor");
		setTitle("Battery Mix Research Monitor\u5229\u7528\u898f\u7d04");
		setIcon(R.drawable.icon);

		WebView research_monitor_indx = new WebView(activity);
		WebSettings settings = research_monitor_indx.getSettings();
		settings.setJavaScriptEnabled(true);
		// The page is read from the app's assets folder, with JavaScript enabled by the line
		// above.
		research_monitor_indx.loadUrl("file:///android_asset/fuller_index.html");
		setView(research_monitor_indx);
	}

	public void setStart() {
		setCancelable(false);
		setOnCancelListener(this);
		setPositiveButton("\u540c\u610f\u3059\u308b", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ResearchMonitorInputBuilder builder = new ResearchMonitorInputBuilder(
						activity);
				// The created dialog is handed back to the builder because its enter button closes
				// the dialog through that reference.
				researchMonitorInputDialog = builder.create();
				builder.setDialog(researchMonitorInputDialog);
				researchMonitorInputDialog.show();
			}
		});
		setNegativeButton("\u540c\u610f\u3057\u306a\u3044", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				dialog.dismiss();
				(new Handler()).post(new Runnable() {
					@Override
					public void run() {
						activity.finish();
					}
				});
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs when this dialog is cancelled, for example by the decline button. The reference is
		// cleared afterwards so the form is not closed twice.
		if (researchMonitorInputDialog != null) {
			researchMonitorInputDialog.cancel();
			researchMonitorInputDialog.dismiss();
			researchMonitorInputDialog = null;
		}
	}
}
