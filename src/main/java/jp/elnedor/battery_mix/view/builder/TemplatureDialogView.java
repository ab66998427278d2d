/*
 * A builder that records a screen view, inflates the detail_dialog layout and reads the
 * select_term preference with a default of 24. It then sets the term-selection title and the
 * recent-history icon. It sets no content view or buttons, so the built dialog shows only the
 * title and icon.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.R;

public class TemplatureDialogView extends AlertDialog.Builder {
	private Activity activity;

	public TemplatureDialogView(Activity act, AsyncTask task) {
		super(act);
		activity = act;
		BatteryMixApplication.sendScreenview(activity, "/builder/TemplatureDialog");
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.detail_dialog,
				(ViewGroup) activity.findViewById(R.id.layout_root));
		PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt("select_term", 24);
		setTitle(R.string.dialog_title_select_term);
		setIcon(android.R.drawable.ic_menu_recent_history);
	}
}
