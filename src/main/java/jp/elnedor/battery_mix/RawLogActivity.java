/*
 * Debug screen for the app's SQLite data. Most buttons query one table through DBHelper and list
 * its rows newest first as multi-line strings. Others show preference values or the calculation
 * log of the shared BatteryMixApplication.battery object, or run actions instead. The options menu
 * clears chosen tables. demo() rewrites the battery, cpu and device tables with two days of
 * simulated samples, then overwrites fields on that shared battery object. No state is kept in
 * fields: each click and each menu choice opens its own writable database handle.
 */
package jp.elnedor.battery_mix;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jp.elnedor.battery_mix.receiver.Battery;
import jp.elnedor.battery_mix.receiver.DeleteAlarmReceiver;

/**
 * One click listener serves every button on the screen and dispatches on the view id, so each new
 * button needs both a registration in onCreate and a branch in onClick.
 */
public class RawLogActivity extends Activity implements View.OnClickListener{

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rawlog);
		BatteryMixApplication.sendScreenview(this, "/activity/RawLogActivity");
		findViewById(R.id.log_btn_battery).setOnClickListener(this);
		findViewById(R.id.log_btn_cpu).setOnClickListener(this);
		findViewById(R.id.log_btn_device).setOnClickListener(this);
		findViewById(R.id.log_btn_app).setOnClickListener(this);
		findViewById(R.id.log_btn_log).setOnClickListener(this);
		findViewById(R.id.log_btn_sdata).setOnClickListener(this);
		findViewById(R.id.log_btn_shistory).setOnClickListener(this);
		findViewById(R.id.log_btn_sscores).setOnClickListener(this);
		findViewById(R.id.log_btn_demo).setOnClickListener(this);
		findViewById(R.id.log_btn_delalarm).setOnClickListener(this);
		findViewById(R.id.log_btn_display).setOnClickListener(this);
		findViewById(R.id.log_btn_running).setOnClickListener(this);
		findViewById(R.id.log_btn_calc).setOnClickListener(this);
		findViewById(R.id.log_btn_pref).setOnClickListener(this);
		findViewById(R.id.log_btn_billing).setOnClickListener(this);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();
		// Resets last_ad_click to 0 every time this screen is created; commit() writes it
		// synchronously before the method returns.
		edit.putLong( "last_ad_click", 0 );
		edit.commit();
	}
	
	@Override
	public void onClick(View v) {
		
		DBHelper helper = new DBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();

		ListView listView = (ListView)findViewById(R.id.loglist);
		// A new adapter is built on every click, so the list shows only the result of the last
		// button pressed. Branches that add nothing (sscores, demo, delalarm) leave the list empty
		// once it is set at the end.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.test_list_item);
		
		if( v.getId() == R.id.log_btn_battery ){
			Cursor cursor = db.query("battery", new String[] {
					"status",
					"level",
					"voltage",
					"temperature",
					"created" }, null, null, null, null, "created DESC");
			// The first entry is the row count. On an empty table the loop never runs, so only
			// "count : 0" is shown. Positions are set explicitly inside the loop, so the result of
			// moveToFirst is not relied on.
			adapter.add( "count : "+cursor.getCount() );
			cursor.moveToFirst();
			for( int i=0; i<cursor.getCount(); i++ ){
				cursor.moveToPosition(i);
				adapter.add(Battery.getStatusString(cursor.getInt(0))+"\n"+
						cursor.getLong(1)+"\n"+
						(new DecimalFormat("#0.00")).format(cursor.getLong(2)/1000.0)+"V\n"+
						(new DecimalFormat("##0.0")).format(cursor.getInt(3)/10.0)+"℃\n"+
						BatteryMix.dateDebugConvert(cursor.getLong(4)));
			}
			cursor.close();
		} else if( v.getId() == R.id.log_btn_cpu ){
			Cursor cursor = db.query("cpu", new String[] {
					"level",
					"created" }, null, null, null, null, "created DESC");
			adapter.add( "count : "+cursor.getCount() );
			cursor.moveToFirst();
			for( int i=0; i<cursor.getCount(); i++ ){
				cursor.moveToPosition(i);
				adapter.add(cursor.getLong(0)+"\n"+
						BatteryMix.dateDebugConvert(cursor.getLong(1)));
			}
			cursor.close();
		} else if( v.getId() == R.id.log_btn_device ){
			Cursor cursor = db.query("device", new String[] {
					"wifi",
					"bluetooth",
					"gps",
					"created" }, null, null, null, null, "created DESC");
			adapter.add( "count : "+cursor.getCount() );
			cursor.moveToFirst();
			for( int i=0; i<cursor.getCount(); i++ ){
				cursor.moveToPosition(i);
				// The flags print as their stored integer column values. This includes the rows
				// demo() writes from booleans.
				adapter.add("wifi:"+cursor.getInt(0)+"\n"+
						"bluetooth:"+cursor.getInt(1)+"\n"+
						"gps:"+cursor.getInt(2)+"\n"+BatteryMix.dateDebugConvert(cursor.getLong(3)));
			}
			cursor.close();
		} else if( v.getId() == R.id.log_btn_app ){
			Cursor cursor = db.query("app", new String[] {
					"name",
					"time",
					"created" }, null, null, null, null, "created DESC");
			adapter.add( "count : "+cursor.getCount() );
			cursor.moveToFirst();
			for( int i=0; i<cursor.getCount(); i++ ){
				cursor.moveToPosition(i);
				adapter.add(cursor.getString(0)+"\n"+
						cursor.getLong(1)+"\n"+
						BatteryMix.dateDebugConvert(cursor.getLong(2)));
			}
			cursor.close();
		} else if( v.getId() == R.id.log_btn_log ){
			Cursor cursor = db.query("log", new String[] {
					"tag",
					"msg",
					"created" }, null, null, null, null, "created DESC");
			adapter.add( "count : "+cursor.getCount() );
			cursor.moveToFirst();
			for( int i=0; i<cursor.getCount(); i++ ){
				cursor.moveToPosition(i);
				adapter.add(cursor.getString(0)+"\n"+
						cursor.getString(1)+"\n"+
						BatteryMix.dateDebugConvert(cursor.getLong(2)));
			}
			cursor.close();
		} else if( v.getId() == R.id.log_btn_sdata ){
			Cursor cursor = db.query("statistics_data", new String[] {
					"score",
					"created" }, null, null, null, null, "created DESC");
			adapter.add( "count : "+cursor.getCount() );
			cursor.moveToFirst();
			for( int i=0; i<cursor.getCount(); i++ ){
				cursor.moveToPosition(i);
				// The stored integer score is formatted by Battery.getCalcString rather than
				// printed raw.
				adapter.add(Battery.getCalcString(cursor.getInt(0))+"\n"+
						BatteryMix.dateDebugConvert(cursor.getLong(1)));
			}
			cursor.close();
		} else if( v.getId() == R.id.log_btn_shistory ){
			Cursor cursor = db.query("statistics_history", new String[] {
					"use_max_score",
					"use_average_score",
					"use_min_score",
					"charge_max_score",
					"charge_average_score",
					"charge_min_score",
					"created" }, null, null, null, null, "created DESC");
			adapter.add( "count : "+cursor.getCount() );
			cursor.moveToFirst();
			for( int i=0; i<cursor.getCount(); i++ ){
				cursor.moveToPosition(i);
				// The six score columns are printed with their column names, in query order, then
				// the timestamp.
				adapter.add("use_max_score : "+Battery.getCalcString(cursor.getInt(0))+"\n"
						+"use_average_score : "+Battery.getCalcString(cursor.getInt(1))+"\n"
						+"use_min_score : "+Battery.getCalcString(cursor.getInt(2))+"\n"
						+"charge_max_score : "+Battery.getCalcString(cursor.getInt(3))+"\n"
						+"charge_average_score : "+Battery.getCalcString(cursor.getInt(4))+"\n"
						+"charge_min_score : "+Battery.getCalcString(cursor.getInt(5))+"\n"
						+BatteryMix.dateDebugConvert(cursor.getLong(6)));
			}
			cursor.close();
		} else if( v.getId() == R.id.log_btn_sscores ){
			// nothing to show
		} else if( v.getId() == R.id.log_btn_demo ){
			demo( db );
		} else if( v.getId() == R.id.log_btn_delalarm ){
			// Calls DeleteAlarmReceiver.run directly from the click instead of waiting for an
			// alarm. The list is then cleared because nothing is added.
			DeleteAlarmReceiver.run(this);
		} else if( v.getId() == R.id.log_btn_display ){
			Cursor cursor = db.query("display", new String[] {
					"screen",
					"created" }, null, null, null, null, "created DESC");
			adapter.add( "count : "+cursor.getCount() );
			cursor.moveToFirst();
			for( int i=0; i<cursor.getCount(); i++ ){
				cursor.moveToPosition(i);
				adapter.add(cursor.getInt(0)+"\n"+
						BatteryMix.dateDebugConvert(cursor.getLong(1)));
			}
			cursor.close();			
		} else if( v.getId() == R.id.log_btn_running ){
			Cursor cursor = db.query("running", new String[] {
					"status",
					"created" }, null, null, null, null, "created DESC");
			adapter.add( "count : "+cursor.getCount() );
			cursor.moveToFirst();
			for( int i=0; i<cursor.getCount(); i++ ){
				cursor.moveToPosition(i);
				adapter.add(cursor.getInt(0)+"\n"+
						BatteryMix.dateDebugConvert(cursor.getLong(1)));
			}
			cursor.close();	
		} else if( v.getId() == R.id.log_btn_calc ){
			// A single entry holding the calculation log of the in-memory battery object, not read
			// from the database.
			adapter.add( BatteryMixApplication.battery.getCalcLog() );
		} else if( v.getId() == R.id.log_btn_pref ){

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			Map<String,?> keys = pref.getAll();
			// Lists every key in both key arrays, showing "NULL" for keys that are absent from the
			// stored preferences.
			for( String key : MainPreference.PREF_KEY  ) {
				adapter.add( key + "=\n " + ( keys.containsKey(key) ? String.valueOf(keys.get(key)) : "NULL" ) );
			}
			for( String key : MainPreference.PREF_NODISPATCH_KEY  ) {
				adapter.add( key + "=\n " + ( keys.containsKey(key) ? String.valueOf(keys.get(key)) : "NULL" ) );
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// The stored value is multiplied by 1000, so it is read as seconds. A missing key
			// defaults to 0 and prints as the epoch in the device's time zone.
			adapter.add( "dispatch_preference_lastdate(date)=\n " + sdf.format(new Date( pref.getLong("dispatch_preference_lastdate",0) * 1000 ) ) );
			adapter.add( "dispatch_tracker_lastdate(date)=\n " + sdf.format(new Date( pref.getLong("dispatch_tracker_lastdate",0) * 1000 ) ) );
			// Math.abs drops the sign of the computed statistic, so for example -12 and 12 both
			// display as 12.
			int total_charge_amount = Math.abs(Battery.getStatisticsInt( pref.getInt("total_charge_amount",0), pref.getInt("total_charge_term",0) ));
			int total_use_amount = Math.abs(Battery.getStatisticsInt( pref.getInt("total_use_amount",0), pref.getInt("total_use_term",0) ));
			adapter.add( "total_charge(statistics)=\n " + total_charge_amount );
			adapter.add( "total_use(statistics)=\n " + total_use_amount );
		}

		// Always runs, so every click replaces whatever the list showed before.
		listView.setAdapter(adapter);
	}
	
	/**
	 * Menu ids 0 to 5 match the branches in onOptionsItemSelected. Changing an id here needs the
	 * same change there.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, 0, Menu.NONE, "battery").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, 1, Menu.NONE, "statistics").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, 2, Menu.NONE, "cpu").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, 3, Menu.NONE, "device").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, 4, Menu.NONE, "app").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, 5, Menu.NONE, "log").setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	/**
	 * Each item clears whole tables, and item 1 clears both statistics tables. The list on screen
	 * is not refreshed, and true is returned for any id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		DBHelper helper = new DBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		if( item.getItemId() == 0 ){
			db.delete("battery","",null);
		} else if( item.getItemId() == 1 ){
			db.delete("statistics_data","",null);
			db.delete("statistics_history","",null);
		} else if( item.getItemId() == 2 ){
			db.delete("cpu","",null);
		} else if( item.getItemId() == 3 ){
			db.delete("device","",null);
		} else if( item.getItemId() == 4 ){
			db.delete("app","",null);
		} else if( item.getItemId() == 5 ){
			db.delete("log","",null);
		}
		return true;
	}
	
	/**
	 * Clears the battery, cpu, device and statistics_data tables, leaving statistics_history, app
	 * and log untouched. It then inserts one row per table for each simulated sample, with
	 * timestamps in seconds.
	 */
	public void demo( SQLiteDatabase db ){

		db.delete("battery","",null);
		db.delete("cpu","",null);
		db.delete("device","",null);
		db.delete("statistics_data","",null);

		// Starts 172800 seconds (two days) before now and walks forward until it reaches the
		// current time.
		long created = System.currentTimeMillis()/1000;
		long end = created;
		created -= 2*24*60*60;

		int status = 0;
		// 0 = full, 1 = discharging, 2 = charging
		int phase = 0;
		int level = 50;
		int voltage = 3920;
		int temperature = 300;

		int charge_count = 0;

		boolean wifi = false;
		boolean bluetooth = false;
		boolean gps = true;

		while( created < end ){

			// Phase 0 holds the level at 100 for ten samples and switches to discharging on the
			// tenth.
			if( phase == 0 ){
				charge_count++;
				if( charge_count == 10 ) {
					status = BatteryManager.BATTERY_STATUS_FULL;
					level = 100;
					phase = 1;
					charge_count = 0;
				} else {
					status = BatteryManager.BATTERY_STATUS_FULL;
					level = 100;
				}
			} else if( phase == 1 ){
				// Discharging loses 2 per sample. Between 10 and 30 each sample has a 1-in-10
				// chance to begin charging, and below 10 the level is clamped to 10 and charging
				// is forced. For example, from 100 the level reaches 30 after 35 samples.
				level -= 2;
				if( 10 <= level && level <= 30 && (int)(Math.random()*10) == 0 ){
					phase = 2;
				} else {
					if( level < 10 ){ level = 10; phase = 2; }
				}
				// Temperature rises 10 per discharging sample and falls 10 per charging sample,
				// with no bounds.
				temperature += 10;
				status = BatteryManager.BATTERY_STATUS_DISCHARGING;
			} else if( phase == 2 ){
				// Charging adds 5 per sample and is clamped at 100. From 10 it returns to full
				// after 18 samples, then phase 0 restarts its count of ten.
				level += 5;
				if( level >= 100 ){ level = 100; phase = 0; }
				temperature -= 10;
				status = BatteryManager.BATTERY_STATUS_CHARGING;
			} else {
				status = BatteryManager.BATTERY_STATUS_FULL;
			}
			// Each radio flag independently has a 1-in-20 chance to flip on every sample.
			if( (int)(Math.random()*20) == 0 ){ wifi = !wifi; }
			if( (int)(Math.random()*20) == 0 ){ bluetooth = !bluetooth; }
			if( (int)(Math.random()*20) == 0 ){ gps = !gps; }

			ContentValues val_battery = new ContentValues();
			val_battery.put("status", status);
			val_battery.put("level", level);
			val_battery.put("created", created);
			// Health, plugged and technology are fixed, and voltage never changes during the
			// simulation.
			val_battery.put("health", BatteryManager.BATTERY_HEALTH_GOOD);
			val_battery.put("plugged", BatteryManager.BATTERY_PLUGGED_AC);
			val_battery.put("voltage", voltage);
			val_battery.put("temperature", temperature);
			val_battery.put("technology", "Li-ion");
			db.insert("battery", "", val_battery);
			
			ContentValues val_cpu = new ContentValues();
			// CPU level is a random integer from 10 to 59.
			int cpu = 10 + (int)(Math.random()*50);
			val_cpu.put("level", cpu);
			val_cpu.put("created", created);
			db.insert("cpu", "", val_cpu);

			ContentValues val_device = new ContentValues();
			val_device.put("wifi", wifi);
			val_device.put("bluetooth", bluetooth);
			val_device.put("gps", gps);
			val_device.put("created", created);
			db.insert("device", "", val_device);

			// Leaves the shared battery object's timestamp at the last inserted sample.
			BatteryMixApplication.battery.created = created;

			// Steps between 600 and just under 1800 seconds (10 to 30 minutes), giving roughly 96
			// to 288 samples over the two days.
			created += (long)( Math.random()*20*60 + 10*60 );
		}

		// The final simulated status and level are copied to the shared object. Temperature is set
		// to a fixed 430 instead of the simulated value, and both scores get fixed values.
		BatteryMixApplication.battery.status = status;
		BatteryMixApplication.battery.level = level;
		BatteryMixApplication.battery.voltage = voltage;
		BatteryMixApplication.battery.temperature = 430;
		BatteryMixApplication.battery.technology = "Li-ion";

		BatteryMixApplication.battery.calcUseScore = -1087;
		BatteryMixApplication.battery.calcChargeScore = 4523;
	}
}
