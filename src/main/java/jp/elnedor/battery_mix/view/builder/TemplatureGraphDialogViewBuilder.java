/*
 * Builds a simple dialog that records a screen view and shows the statistics_dialog layout under
 * the temperature graph title, with an OK button that cancels it.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.R;

public class TemplatureGraphDialogViewBuilder extends AlertDialog.Builder{
	private Activity activity;
	private Button btnStatisticsGraph;

	public TemplatureGraphDialogViewBuilder(Activity act) {
		super(act);
		activity = act;
		BatteryMixApplication.sendScreenview(activity, "/builder/TemplatureGraphDialog");
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// When the activity's layout_root view exists, the inflater attaches the layout to it and
		// returns that root. When there is no such view, it returns the new layout itself.
		View view = inflater.inflate(R.layout.statistics_dialog, (ViewGroup)activity.findViewById(R.id.layout_root));
		
		setTitle(R.string.temperature_graph_title);
		setView(view);
		setPositiveButton("OK", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel is used rather than dismiss so that any cancel listener set on the dialog
				// also runs.
				dialog.cancel();
			}
		});
	}
}
