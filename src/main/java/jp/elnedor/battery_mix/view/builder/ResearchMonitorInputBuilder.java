/*
 * Builds a registration form that cannot be cancelled, asking for sex with a radio group and for
 * age with a spinner. Every change event from either widget runs checkBtn, which recomputes
 * whether the enter button is enabled. Pressing enter converts the age to a birth year, logs it
 * with a numeric sex code, stores both through BatteryMix, starts the monitor and closes the
 * dialog. For that last step, setDialog must already have been given the created dialog.
 */
package jp.elnedor.battery_mix.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.Calendar;

import jp.elnedor.battery_mix.BatteryMix;
import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.DBHelper;
import jp.elnedor.battery_mix.R;

public class ResearchMonitorInputBuilder extends AlertDialog.Builder implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
	private AlertDialog dialog;
	private Activity activity;
	private RadioGroup sexRadioGroup;
	private Spinner birthyearSpinner;
	private Button monitor_enter;

	public ResearchMonitorInputBuilder(Activity act) {
		super(act);
		activity = act;
		BatteryMixApplication.sendScreenview(activity, "/builder/ResearchMonitor");
		setTitle("\u767b\u9332");
		setIcon(R.drawable.icon);
		// Only the enter button closes the form; the back key and outside touches do not.
		setCancelable(false);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.monitor_input_dialog,
				(ViewGroup) activity.findViewById(R.id.monitor_input_root));

		sexRadioGroup = (RadioGroup) view.findViewById(R.id.sex_input);
		sexRadioGroup.setOnCheckedChangeListener(this);

		birthyearSpinner = (Spinner) view
				.findViewById(R.id.birthyear);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The empty first entry is selected at the start and counts as no choice, which keeps the
		// enter button disabled.
		adapter.add("");
		// Ages offered run from 13 to 100 inclusive, giving 88 entries after the blank one.
		for (int year = 13; year <= 100; year++) {
			adapter.add(year + "");
		}
		birthyearSpinner.setAdapter(adapter);
		birthyearSpinner.setOnItemSelectedListener(this);

		monitor_enter = (Button) view.findViewById(R.id.monitor_enter);
		monitor_enter.setOnClickListener(this);
		// The button starts disabled because neither sex nor age is chosen yet.
		monitor_enter.setEnabled(false);

		setView(view);
	}

	public void setDialog(AlertDialog d) {
		dialog = d;
	}
	@Override
	public void onCheckedChanged(RadioGroup arg0, int arg1) {
		checkBtn();
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int pos, long id) {
		checkBtn();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		checkBtn();
	}
	/**
	 * getCheckedRadioButtonId returns -1 when no button is checked. Either that or the blank age
	 * entry disables the button.
	 */
	private void checkBtn(){
		int sex = sexRadioGroup.getCheckedRadioButtonId();
		String year = (String) birthyearSpinner.getSelectedItem();
		if( (sex != -1 ) && ( year.length() > 0 ) ){
			monitor_enter.setEnabled(true);
		}else{
			monitor_enter.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		int sex_select = sexRadioGroup.getCheckedRadioButtonId();
		String year = (String) birthyearSpinner.getSelectedItem();
		// This repeats the test in checkBtn, so a click cannot store a blank age or an unchosen
		// sex.
		if( (sex_select != -1 ) && ( year.length() > 0 ) ){
			int age = Integer.parseInt(year);
			Calendar calendar = Calendar.getInstance();
			int thisYear = calendar.get(Calendar.YEAR);
			// The age becomes an approximate birth year by subtraction from the current calendar
			// year: age 30 gives a year 30 below the current one, whether or not the birthday has
			// passed.
			int birthyear = thisYear - age;
			
			// The codes are 1 for the male button, 2 for the female button, and 0 if the checked
			// id matches neither.
			int sex = 0;
			if (sex_select == R.id.sex_male) {
				sex = 1;
			} else if (sex_select == R.id.sex_female) {
				sex = 2;
			}
			DBHelper.log(activity, "year,sex", birthyear + "," + sex);
			BatteryMix.setResearchMonitorAuthorization(activity, true);
			BatteryMix.setResearchMonitorBirthYearAndSex(activity, birthyear,sex);
			BatteryMix.startResearchMonitor(activity);
			BatteryMix.enableRM(activity, true);
			// dialog is the instance passed to setDialog and stays null until that call.
			dialog.cancel();
			dialog.dismiss();
		}
	}
}
