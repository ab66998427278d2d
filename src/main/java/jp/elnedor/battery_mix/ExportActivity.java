/*
 * Lets the user export logged battery records from the "battery" table to a CSV file in a folder
 * they pick. onCreate wires the buttons and fills the period and folder fields, and each click
 * opens a folder browser, a date or time picker, or starts an export. ExportTask reads those
 * button texts at run time, queries the table for every row or for the chosen range, and writes a
 * header plus one line per row. It reports progress to a dialog and ends with a success or error
 * alert. The chosen folder is kept in the "export_dir" preference between launches.
 */
package jp.elnedor.battery_mix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.elnedor.battery_mix.receiver.Battery;

/**
 * Listens to its own buttons and to the period radio group, so one onClick and one
 * onCheckedChanged handle every control.
 */
public class ExportActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.export_activity);
		
		period = (RadioGroup)findViewById(R.id.period);
		period.setOnCheckedChangeListener(this);
		
		btn_export_dir = (Button)findViewById(R.id.export_dir);
		btn_export_dir.setOnClickListener(this);
		
		from_date = (Button)findViewById(R.id.from_date);
		from_date.setOnClickListener(this);
		from_time = (Button)findViewById(R.id.from_time);
		from_time.setOnClickListener(this);
		
		to_date = (Button)findViewById(R.id.to_date);
		to_date.setOnClickListener(this);
		to_time = (Button)findViewById(R.id.to_time);
		to_time.setOnClickListener(this);
		
		export_start = (Button)findViewById(R.id.export_start);
		export_start.setOnClickListener(this);
		
		// The four period buttons start disabled and are only enabled once the "specify" period is
		// checked, through onCheckedChanged.
		setAllPeriodButton(false);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		// The default range ends now and starts three days earlier; both ends use the text formats
		// that onClick and datestr2long parse back.
		Calendar cal = Calendar.getInstance();
		to_date.setText(dateFormat.format(cal.getTime()));
		to_time.setText(timeFormat.format(cal.getTime()));
		cal.add(Calendar.DATE, -3);
		from_date.setText(dateFormat.format(cal.getTime()));
		from_time.setText(timeFormat.format(cal.getTime()));
		
		File storage = FileExplorer.getDefaultStragePath();
		firstdir = new File(storage.toString());
		String export_dir = PreferenceManager.getDefaultSharedPreferences(this).getString("export_dir", firstdir.getPath());
		// The button shows the folder chosen earlier, or the default folder when none was saved.
		btn_export_dir.setText(export_dir);
		
	}

	/**
	 * Carries the export outcome from the background thread to onPostExecute: the path on success,
	 * or the exception message on failure.
	 */
	class ExportResult {
		boolean result = false;
		String errorMsg = "";
		String file;
		ExportResult(String fname){
			file = fname;
		}
	}
	/**
	 * Runs the export off the UI thread; onPreExecute, onProgressUpdate and onPostExecute drive a
	 * non-cancelable 0 to 100 progress dialog on the UI thread.
	 */
	public class ExportTask extends AsyncTask<Void, Integer, ExportResult> {
		ProgressDialog dialog;
		Context context;
		
		public ExportTask(Context context){
			this.context = context;
		}
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.export_ing));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.show();
		}
		@Override
		protected ExportResult doInBackground(Void... params) {
			
			// The output folder is whatever path the folder button shows at the moment the export
			// starts.
			final String dir_name = btn_export_dir.getText().toString();
			// ファイル名 yyyymmdd_hhmmss.csv
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_S");
			final String filename = dateFormat.format(new Date()) + ".csv";
			final String filepath = dir_name + "/" + filename;
			
			ExportResult result = new ExportResult(filepath);
			
			// The file is closed on the error path too.
			try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filepath))){

				// headder
				bos.write((
						"Level(%),Temp(" + jp.elnedor.battery_mix.receiver.Battery.getTemperatureUnitRoughString(context) + 
						"),Voltage(V),Status,Date\r\n"
				).getBytes());
				
				DBHelper dbHelper = new DBHelper(context);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				Cursor cursor;
				int id = period.getCheckedRadioButtonId();
				// Only the "specify" option filters by time; any other checked option, or none,
				// exports the whole table.
				if(id != -1 && id == R.id.period_specify){
					long from = datestr2long(from_date.getText().toString(),from_time.getText().toString());
					long to = datestr2long(to_date.getText().toString(),to_time.getText().toString());
					// The two ends are swapped when given backwards, so the range query works
					// whichever end the user set later.
					if(from > to){
						long a = from;
						from = to;
						to = a;
					}
					cursor = db.query(
						"battery",new String[]{
								"status",
								"health",
								"level",
								"plugged",
								"voltage",
								"temperature",
								"technology",
								"created"
						},
						from + "<=created AND created<=" + to,
						null,
						null,
						null,
						"created DESC"
					);
				}else{
					cursor = db.query(
							"battery",new String[]{
									"status",
									"health",
									"level",
									"plugged",
									"voltage",
									"temperature",
									"technology",
									"created"
							},
							null,
							null,
							null,
							null,
							"created DESC"
						);
				}
					
				cursor.moveToFirst();
				// Progress is published about every count/20 rows; with 400 rows, skip is 20, so i
				// reaching 20 sends 5, i reaching 40 sends 10, and so on.
				int skip = 1;
				if(cursor.getCount() > 0){
					skip = cursor.getCount() / 20;
				}
				int loop = 0;
				for(int i = 0;i<cursor.getCount();i++){
					cursor.moveToPosition(i);
					int status = cursor.getInt(0);
					int health = cursor.getInt(1);
					int level = cursor.getInt(2);
					int plugged = cursor.getInt(3);
					int voltage = cursor.getInt(4);
					int temperature = cursor.getInt(5);
					String technology = cursor.getString(6);
					long created = cursor.getLong(7);
					int chargeStatus = jp.elnedor.battery_mix.receiver.Battery.getResultInt(status,plugged);
	
					// Each CSV line holds level, temperature without unit, voltage without unit,
					// charge status text and the formatted date, in the header's column order,
					// ending in CRLF.
					String str = level + "," + 
							jp.elnedor.battery_mix.receiver.Battery.getTemperatureNoUnitString(context,temperature) + "," + 
							jp.elnedor.battery_mix.receiver.Battery.getVoltageNoUnitString(voltage) + "," + 
							jp.elnedor.battery_mix.receiver.Battery.getResultString(chargeStatus) + "," + 
							BatteryMix.dateFullConvert(context,created) + "\r\n";
					bos.write(str.getBytes());
					if(i >= skip * (loop +1)){
						loop++;
						// 20段階を0～100の進捗に換算
						publishProgress(loop * 5);
					}
				}
				cursor.close();
				result.result = true;
			}catch(Exception e){
				result.errorMsg = e.getLocalizedMessage();
				result.result = false;
			}
		
			return result;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.setProgress(values[0]);
		}
		@Override
		protected void onPostExecute(final ExportResult result) {
			// The progress dialog is dismissed before the result alert is built, so only one
			// dialog is on screen.
			dialog.dismiss();
			AlertDialog.Builder alertDialog=new AlertDialog.Builder(context);
            if(result.result){
            	alertDialog.setTitle(R.string.export_success);
            	alertDialog.setMessage(result.file);
            }else{
            	alertDialog.setTitle(R.string.export_error);
            	alertDialog.setMessage(result.errorMsg);
            }
            alertDialog.setPositiveButton("OK", null);
            alertDialog.create();
            alertDialog.show();
            
		}
	}
	
	/**
	 * Request code that onActivityResult matches to recognise the folder browser's reply.
	 */
	private static final int REQUEST_PATH = 1;
	Button btn_export_dir;
	Button from_date;
	Button from_time;
	Button to_date;
	Button to_time;
	Button export_start;
	RadioGroup period;
	private File firstdir;
	String curFileName;
	
	private void setAllPeriodButton(boolean enabled){
		from_date.setEnabled(enabled);
		to_date.setEnabled(enabled);
		from_time.setEnabled(enabled);
		to_time.setEnabled(enabled);
	}

	/**
	 * A date button's text is parsed back as yyyy/MM/dd and a time button's as HH:mm, so any text
	 * set on them must keep those formats.
	 */
	public void onClick(View v) {
		if(v == btn_export_dir){
			Intent intent = new Intent(ExportActivity.this, FileExplorer.class);
			// The current folder is passed as the "dir_name" extra so the browser opens there.
			intent.putExtra("dir_name", btn_export_dir.getText().toString());
		    startActivityForResult(intent, REQUEST_PATH);
		}else if(v == from_date || v == to_date){
			final Button dateButton = (Button)v;
			String[] strs = dateButton.getText().toString().split("/");
			int year = Integer.parseInt(strs[0]);
			// Calendar and DatePickerDialog count months from zero, hence the minus one here and
			// the plus one when writing back.
			int month = Integer.parseInt(strs[1])-1;
			int day = Integer.parseInt(strs[2]);
			
			DatePickerDialog dialog = new DatePickerDialog(
					this, 
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int day) {
							// Zero-padding keeps the text in the yyyy/MM/dd shape that
							// datestr2long and the next picker split on slashes.
							dateButton.setText(year + "/" + String.format("%02d",month+1) + "/" + String.format("%02d",day));
						}
			}, year, month, day);
			dialog.show();
		}else if(v == from_time || v == to_time){		
			final Button timeButton = (Button)v;
			String[] strs = timeButton.getText().toString().split(":");
			int hour = Integer.parseInt(strs[0]);
			int minute = Integer.parseInt(strs[1]);
			TimePickerDialog dialog = new TimePickerDialog(
					this, 
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						timeButton.setText(String.format("%02d",hour) + ":" + String.format("%02d",minute));
					}
					
			},hour, minute,true);
			dialog.show();
		}else if(v == export_start){
			// Each tap starts a new task; the non-cancelable progress dialog covers the screen
			// while one runs.
			new ExportTask(ExportActivity.this).execute();
		}
		
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_PATH){
		    if(resultCode == RESULT_OK){
		        // The folder comes back in the "dir_name" extra; it is shown on the button and
		        // stored as "export_dir", which onCreate reads on the next launch.
		        curFileName = data.getStringExtra("dir_name");
		        btn_export_dir.setText(curFileName);
		        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("export_dir", curFileName);
				edit.commit();
 		        
		    }
		}
		
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int id = group.getCheckedRadioButtonId();
		// A checked id of -1 means the selection was cleared, and then the buttons are left as
		// they are.
		if(id != -1){
			if(id == R.id.period_specify){
				setAllPeriodButton(true);
			}else{
				setAllPeriodButton(false);
			}
		}
		
	}
	
	/**
	 * Turns "yyyy/MM/dd" and "HH:mm" texts into epoch seconds; the month is made zero-based for
	 * Calendar, and the division by 1000 drops milliseconds to match the created column.
	 */
	long datestr2long(String datestr, String timestr){
		Calendar cal = Calendar.getInstance();
		String[] strs = datestr.split("/");
		String[] times = timestr.split(":");
		
		
		cal.set(
				Integer.parseInt(strs[0]),
				Integer.parseInt(strs[1])-1,
				Integer.parseInt(strs[2]),
				Integer.parseInt(times[0]),
				Integer.parseInt(times[1])
				
		);
		return cal.getTime().getTime() / 1000;
	}
}
