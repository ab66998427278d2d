/*
 * Builds a single-choice dialog for picking the time span stored, in hours, in the select_term
 * preference. The current value, 24 when unset, is mapped to a list position through
 * ProcessListView.hour2index so that item is preselected. Tapping an item maps the position back
 * with index2hour, saves it, runs the given task if there is one, and closes the dialog.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.R;
import jp.elnedor.battery_mix.view.ProcessListView;

public class TermDialogViewBuilder extends AlertDialog.Builder {
	private Activity activity;

	public TermDialogViewBuilder(Activity act, final AsyncTask task) {
		super(act);
		activity = act;
		BatteryMixApplication.sendScreenview(activity, "/builder/TermDialog");
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(activity);
		int select_term = pref.getInt("select_term", 24);
		setTitle(R.string.dialog_title_select_term);
		setIcon(android.R.drawable.ic_menu_recent_history);
		setSingleChoiceItems(R.array.select_term,
				ProcessListView.hour2index(select_term),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(activity);
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("select_term",
								ProcessListView.index2hour(whichButton));
						// commit writes synchronously, so the new term is stored before the task
						// starts.
						editor.commit();
						if (task != null) {
							// An AsyncTask throws IllegalStateException if execute is called a
							// second time, so each dialog needs its own task instance.
							task.execute();
						}
						dialog.cancel();
					}
				});
	}
}
