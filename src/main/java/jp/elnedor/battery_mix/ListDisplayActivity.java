/*
 * Shows logged battery records newest first in a list that grows as the user scrolls. Records are
 * read in pages of one 24-hour window, walking back from launch time: now is the upper bound of
 * the next window and moves back one term after each read. end is the oldest created time, so
 * loading stops once now passes it. The first page is read when the adapter is built in onCreate;
 * later pages are read by a background task and appended to the same list that the adapter
 * displays.
 */
package jp.elnedor.battery_mix;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elnedor.battery_mix.receiver.Battery;
import jp.elnedor.battery_mix.view.BatteryGraphView;

public class ListDisplayActivity extends Activity implements AbsListView.OnScrollListener {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.battery_list);

		BatteryMixApplication.sendScreenview(this,"/activity/ListDisplayActivity");
		
		// Times are kept in epoch seconds to match the created column.
		now = System.currentTimeMillis() / 1000;
		start = now;
		// レコードが登録されているか
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = 
			db.query(
				"battery",
				new String[]{
					"MIN(created)"
				},
				"",
				null,
				null,
				null,
				null
		);
		// An aggregate query always returns one row; for an empty table it holds NULL, which counts
		// as no records.
		int count = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getCount() : 0;
		if(count > 0){
			cursor.moveToFirst();
			// end holds the oldest record's time; additionalReading compares now against it to
			// know when no older page is left.
			end = cursor.getLong(0);
		}else{
			end = now;
		}
		cursor.close();
		

		// The footer row and delayed scroll listener are only set up when records exist; an empty
		// table just gets the adapter with its one empty page.
		if(count > 0){
			ListView listView = getListView();
			listView.addFooterView(getFooter());
			listView.setAdapter(getBatteryListAdapter());
			
			// 起動後すぐscrollすると発生してしまうのを抑止
			final Handler hdl = new Handler();
			hdl.postDelayed(new Runnable(){
				public void run(){
					getListView().setOnScrollListener(ListDisplayActivity.this);
				}
			},2000);
			
		}else{
			getListView().setAdapter(getBatteryListAdapter());
		}
	}

	private ListView mListView;
	private ListView getListView(){
		if(mListView == null) {
			mListView = (ListView)findViewById(R.id.battery_list);
		}
		return mListView;
	}
	private View mFooter;
	private View getFooter(){
		if(mFooter == null) {
			mFooter = getLayoutInflater().inflate(R.layout.listview_footer, null);
		}
		return mFooter;
	}
	
	private List<Map<String,String>> mList;
	/**
	 * The first call reads the first page through getNextList, which also moves now back one
	 * window.
	 */
	private List<Map<String,String>> getList(){
		if(mList == null){
			mList = new ArrayList<Map<String,String>>();
			for(Map<String,String> map : getNextList()){
				mList.add(map);
			}
		}
		return mList;
	}
	SimpleAdapter mAdapter;
	
	private BatteryListAdapter bListAdapter;
	private BatteryListAdapter getBatteryListAdapter(){
		if(bListAdapter == null){
			bListAdapter = new BatteryListAdapter(
				this,
				R.layout.battery_list_row,
				getList()
			);
		}
		return bListAdapter;
	}
	
	private long now;
	private long start;
	private long end;
	/**
	 * One page covers 86,400 seconds, a full day of records.
	 */
	private long term = 24 * 3600;
		

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The footer is the last item: once it comes into view the next older page is read.
		// ListView calls this inside its layout pass, so the list is changed after that pass ends.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			view.post(new Runnable(){
				public void run(){
					additionalReading();
				}
			});
		}
	}
		

	private AsyncTask<Void, Void, Void> mTask;
	/**
	 * When now is below end, the next window would lie wholly before the oldest record, so the
	 * footer is removed and nothing more is read.
	 */
	private void additionalReading(){
		if(now < end){
			getListView().removeFooterView(getFooter());
			return;
		}
		
		// A running task blocks a second one, since repeated scroll callbacks would otherwise read
		// the same window twice.
		if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING){
			return;
		}
		mTask = new AsyncTask<Void,Void,Void>(){
			List<Map<String,String>> nextlist = null; 
			protected Void doInBackground(Void... params) {
				nextlist = getNextList();
				return null;
			}
			protected void onPostExecute(Void result) {
				// New rows are appended to the list object the adapter holds, so the notify below
				// makes them visible.
				if(nextlist != null && nextlist.size() > 0){
					List<Map<String,String>> oldlist = getList();
					for(Map<String,String> map : nextlist){
						oldlist.add(map);
					}
				}

				final Handler hdl = new Handler();
				// The refresh is posted to the main looper, so it runs after onPostExecute
				// returns.
				hdl.post(new Runnable(){
					public void run(){
						getBatteryListAdapter().notifyDataSetChanged();
					}
				});
			}
		};
		mTask.execute();
		
	}
	
	/**
	 * Binds each record map to a row layout; objects is the same list that getList builds and
	 * additionalReading extends.
	 */
	class BatteryListAdapter extends ArrayAdapter<Map<String,String>> {

		private int textViewResourceId;
		private LayoutInflater inflater;
		List<Map<String,String>> objects;

		public BatteryListAdapter(Context context, int textViewResourceId,
					List<Map<String, String>> objects) {
			super(context, textViewResourceId, objects);
	        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.textViewResourceId = textViewResourceId;
			this.objects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        if(convertView==null){
	        	convertView = inflater.inflate(textViewResourceId,parent,false);
	        }
	        if(objects.size() == 0){
	        	return convertView;
	        }
	        final Map<String,String> map = objects.get(position);
	        LinearLayout color = (LinearLayout)convertView.findViewById(R.id.battery_color);
	        // The color entry is the decimal string of a color int, made in getNextList, and is
	        // parsed back here.
	        color.setBackgroundColor(
	        		Integer.parseInt(
	        		(String)map.get("color")));
	        TextView text1 = (TextView)convertView.findViewById(R.id.battery_level);
	        text1.setText((String)map.get("level"));
	        TextView text2 = (TextView)convertView.findViewById(R.id.battery_temperature);
	        text2.setText((String)map.get("temperature"));
	        TextView text3 = (TextView)convertView.findViewById(R.id.battery_voltage);
	        text3.setText((String)map.get("voltage"));
	        TextView text4 = (TextView)convertView.findViewById(R.id.battery_result);
	        text4.setText((String)map.get("result"));
	        TextView text5 = (TextView)convertView.findViewById(R.id.battery_created);
	        text5.setText((String)map.get("created"));
	        return convertView;
		}
	}
	
	/**
	 * Reads the records in the window from now minus term (exclusive) up to now (inclusive),
	 * newest first, and turns each into display strings. With now at 100000, rows with 13600 <
	 * created <= 100000 are read and now becomes 13600.
	 */
	public List<Map<String,String>> getNextList(){
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();

		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = 
			db.query(
				"battery",
				new String[]{
					"status",
					"health",
					"level",
					"plugged",
					"voltage",
					"temperature",
					"technology",
					"created"
				},
				now - term + "<created AND created<=" + now,
				null,
				null,
				null,
				"created DESC"
		);
		cursor.moveToFirst();
	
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
			int current_status = jp.elnedor.battery_mix.receiver.Battery.getResultInt(status,plugged);
			Map<String,String> map = new HashMap<String,String>();
			// The row color follows the charge status: full, AC and USB each have their own color,
			// and every other status uses the in-use color.
			map.put("color",
					current_status==jp.elnedor.battery_mix.receiver.Battery.BATTERY_RESULT_FULL?""+BatteryGraphView.COLOR_FULL:
					current_status==jp.elnedor.battery_mix.receiver.Battery.BATTERY_RESULT_AC?""+BatteryGraphView.COLOR_AC:
					current_status==jp.elnedor.battery_mix.receiver.Battery.BATTERY_RESULT_USB?""+BatteryGraphView.COLOR_USB:
						""+BatteryGraphView.COLOR_USING
			);


			map.put("level",level + "%");
			map.put("temperature",jp.elnedor.battery_mix.receiver.Battery.getTemperatureString(this,temperature));
			map.put("voltage",jp.elnedor.battery_mix.receiver.Battery.getVoltageString(voltage));
			map.put("health",jp.elnedor.battery_mix.receiver.Battery.getHealthString(health));
	
			map.put("result",jp.elnedor.battery_mix.receiver.Battery.getResultString(this,current_status));
			map.put("created",BatteryMix.convertMediumDate(getApplicationContext(),created));
	
			list.add(map);
		}
		cursor.close();
		// Moving now back after the read makes the next call fetch the adjacent older window with
		// no gap or overlap, since the old lower bound becomes the new inclusive upper bound.
		now = now - term;
	
		return list;
	}
}
