/*
 * Shows how the logged process time of the selected term is split between processes, as rows with
 * icon, label, package name and percentage. makeList gets the totals from getLogAppTimes and the
 * running set from getRunningApps, builds one map per row and hands the maps to the inner adapter.
 * loading, nodata and stopped put a single placeholder row in place of the list instead. A click
 * on a row toggles a ProcessMiniGraphView inside that row, and a long click opens the system
 * details screen for the package. The adapter reads the row maps back by string key, so every
 * builder must put all five keys.
 */
package jp.elnedor.battery_mix.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.elnedor.battery_mix.BatteryMix;
import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.DBHelper;
import jp.elnedor.battery_mix.ProcessGraphActivity;
import jp.elnedor.battery_mix.R;
import jp.elnedor.battery_mix.task.ProcessWatchTask;

public class ProcessListView extends ListView {

	/**
	 * Binds row maps to process_list_row views by reading listActive, listIcon, listPsName,
	 * listPsPath and listPsPct, so a map without listActive fails when the Boolean is unboxed.
	 */
	class ProcessListAdapter extends ArrayAdapter<Map<String, Object>> {

		private LayoutInflater inflater;
		List<Map<String, Object>> objects;
		PackageManager packageManager;

		public ProcessListAdapter(Context context, int textViewResourceId,
				List<Map<String, Object>> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.objects = objects;
			packageManager = context.getPackageManager();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when the list passes one, and inflates a new row only
			// otherwise.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.process_list_row, parent, false);
			}

			Map<String, Object> map = objects.get(position);

			// Green marks a process that is running right now, and black marks one that is not.
			LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.listBGLabel);
			if ((Boolean)map.get("listActive") ){
				ll.setBackgroundColor(Color.GREEN);
			} else {
				ll.setBackgroundColor(Color.BLACK);
			}

			ImageView icon = (ImageView) convertView.findViewById(R.id.listIcon);
			icon.setImageDrawable((Drawable) map.get("listIcon"));
	        
			TextView name = (TextView) convertView.findViewById(R.id.listPsName);
			name.setText((String) map.get("listPsName"));

			TextView path = (TextView) convertView.findViewById(R.id.listPsPath);
			path.setText((String) map.get("listPsPath"));

			TextView pct = (TextView) convertView.findViewById(R.id.listPsPct);
			pct.setText((String) map.get("listPsPct"));

			// A recycled row may still hold a mini graph that the click listener added for another
			// row, so the box is cleared on every bind; an open graph therefore also closes when
			// its row scrolls out and back.
			LinearLayout hideBox = (LinearLayout) convertView.findViewById(R.id.listHideBox);
			hideBox.removeAllViews();

			return convertView;
		}
	}

	private Context context;

	public ProcessListView (Context context, AttributeSet as){ 
		super(context, as); 
		this.context = context;
	}

	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Rebuilds the list from the database on each call and attaches fresh click listeners; the
	 * listeners keep the activity so they can start the settings and graph screens.
	 */
	public void makeList(final Activity activity) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(activity);
		boolean useProcess  = pref.getBoolean("monitoring_process", true);

		// With monitoring switched off, the list shows the stopped row, which also drops the click
		// listeners, and nothing is read from the database.
		if (useProcess == false) {
			stopped();
			return;
		}
		
		final LinkedHashMap<String, Integer> apps = getRunningApps(context);

		LinkedHashMap<String, Long> times = getLogAppTimes(context);

		long timeTotal = 0;
		for (Long t : times.values()) {
			timeTotal += t;
		}
		// A zero total means no time was logged in the term, including an empty map, so the no
		// data row is shown.
		if (timeTotal == 0) {
			nodata();
			return;
		}

		// Build one row per process with its share of the total time
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		PackageManager pm = context.getPackageManager();

		// The shared ProcessWatchTask is created here if it is absent, because the icon and label
		// lookups below go through it.
		if (BatteryMixApplication.pTask == null) {
			BatteryMixApplication.pTask = new ProcessWatchTask();
		}

		for (String name : times.keySet()) {
			String label = "other";
			String path = "";
			Map<String, Object> map = new HashMap<String, Object>();

			Drawable icon;
			boolean active = false;
			// The merged other entry has no package, so it keeps the generic icon, the label other
			// and an empty path, which makes both click listeners ignore it.
			if (name.equals("other") == true) {
				icon = getResources().getDrawable(
						android.R.drawable.sym_def_app_icon);
			} else {
				ProcessWatchTask.ApplicationData applicationData = BatteryMixApplication.pTask.getApplicationData(name, context, pm);
				icon = applicationData.getApplicationIcon();
				label = applicationData.getApplicationName();
				// A row is active only if its process is in the running set; when running
				// processes cannot be read, that set is empty and no row is green.
				active = apps.containsKey(name);
				path = name;
			}
			// Integer division first gives hundredths of a percent, then /100.0 turns that into a
			// percentage: 1234 of 5000 seconds gives 12340000 / 5000 = 2468, shown as 24.68%.
			String pctStr = new DecimalFormat("##0.00").format(times
					.get(name) * 10000 / timeTotal / 100.0)
					+ "%";
			map.put("listIcon", icon);
			map.put("listPsName", label);
			map.put("listPsPath", path);
			map.put("listActive", active);
			map.put("listPsPct", pctStr);
			data.add(map);
		}
		if (data.size() == 0) {
			nodata();
			return;
		}
		ProcessListAdapter adapter = new ProcessListAdapter(context,
				R.layout.process_list_row, data);
		this.setAdapter(adapter);
		
		this.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The package name is read back from the row's path text rather than from the
				// adapter data.
				TextView tv = (TextView)view.findViewById(R.id.listPsPath);
				String appName = "";
				try{
					// getText returns a CharSequence; if it is not a String, the long click is
					// consumed without further action.
					appName = (String)tv.getText();
				} catch (ClassCastException e){
					return true;
				}
				// An empty path marks the other row and the loading and no data placeholders.
				if (appName.equals("")) return true;
				try {
					// Open the system app details screen for this package
					ComponentName comp = ComponentName
							.unflattenFromString("com.android.settings/.applications.InstalledAppDetails");
					Intent intent = new Intent(
							Intent.ACTION_MAIN, null);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
			        intent.setComponent(comp);
			        intent.setData(Uri.fromParts("package", appName, null));
			        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					// If the settings component is not present on the device, a toast is shown
					// instead.
					Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show();
				}
				// Returning true consumes the long click, so no normal click follows it.
				return true;
			}
		});
		
		this.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView tv = (TextView)view.findViewById(R.id.listPsPath);
				final String appName = tv.getText().toString();
				if (appName.equals("")) return;

				LinearLayout hideBox = (LinearLayout) view.findViewById(R.id.listHideBox);
				// The container doubles as the open state: a child present means the graph is
				// shown, so a second click removes it.
				if (hideBox.getChildCount() > 0) {
					hideBox.removeAllViews();
				} else {
					// Each open creates a new graph view, which queries the database whenever it
					// draws.
					ProcessMiniGraphView prView = new ProcessMiniGraphView(context, appName);
					prView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, ProcessGraphActivity.class);
							intent.putExtra("app", appName);
							// The main screen answers SIMPLE_REQUEST by going back to its first tab.
							activity.startActivityForResult(intent, BatteryMix.SIMPLE_REQUEST);
						}
					});
					hideBox.addView(prView);
				}
			}

		});
	}

	/**
	 * Each placeholder (loading, no data, stopped) is a single row that clicks ignore: loading and
	 * no data have an empty path, and stopped, whose path shows a notice, drops the listeners.
	 */
	public void loading() {
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("listIcon", getResources().getDrawable(
				android.R.drawable.sym_def_app_icon));
		map.put("listPsName", "loading...");
		map.put("listPsPath", "");
		map.put("listActive", false);
		map.put("listPsPct", "");
		data.add(map);
		ProcessListAdapter adapter = new ProcessListAdapter(context,
				R.layout.process_list_row, data);
		this.setAdapter(adapter);
	}

	public void nodata() {
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("listIcon", getResources().getDrawable(
				R.drawable.default_icon));
		map.put("listPsName", "No data");
		map.put("listPsPath", "");
		map.put("listActive", false);
		map.put("listPsPct", "");
		data.add(map);
		ProcessListAdapter adapter = new ProcessListAdapter(context,
				R.layout.process_list_row, data);
		this.setAdapter(adapter);
	}

	public void stopped() {
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("listIcon", getResources().getDrawable(
				R.drawable.default_icon));
		map.put("listPsName", context.getString(R.string.saving_power1));
		map.put("listPsPath", context.getString(R.string.saving_power2));
		map.put("listActive", false);
		map.put("listPsPct", "");
		data.add(map);
		ProcessListAdapter adapter = new ProcessListAdapter(context,
				R.layout.process_list_row, data);
		this.setAdapter(adapter);
		this.setOnItemClickListener(null);
		this.setOnItemLongClickListener(null);
	}

	/**
	 * Returns the logged time per process over the selected term, largest first.
	 * Processes beyond the list limit or with small shares are merged under the key "other".
	 */
	public static LinkedHashMap<String, Long> getLogAppTimes(Context context) {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// processlist_num is stored as a string, and a value that is not a number throws
		// NumberFormatException here.
		int plistNum = Integer.parseInt(pref.getString("processlist_num",
				"20"));

		LinkedHashMap<String, Long> times = new LinkedHashMap<String, Long>();
		int term = PreferenceManager.getDefaultSharedPreferences(context).getInt("select_term", 24);
		// created is in epoch seconds; the default term of 24 hours starts the window 86400
		// seconds before now.
		long startCreated = System.currentTimeMillis() / 1000 - term * 60 * 60;
		String where = startCreated + "<created";
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
		// With hide_base on, which is the default, system and framework processes are left out of
		// the totals.
		if (spref.getBoolean("hide_base", true)){
			where += " AND NOT (name='system' OR name LIKE 'android.process%' OR name LIKE 'com.google.process%' OR name LIKE 'com.android.systemui%')";
		}
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		// Groups the rows by process name, sums their time and orders by the largest sum first, so
		// the LinkedHashMap keeps that order.
		Cursor cursor = db.query("app", new String[] {
				"name", "SUM(time) AS t", "created" }, where, null, "name", null, "t DESC");
		cursor.moveToFirst();
		long time;
		long total = 0;
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			time = cursor.getLong(1);
			total += time;
			times.put(cursor.getString(0), time);
		}
		cursor.close();

		// Entries at or below 0.01% of the total go to "other"
		long minTime = total / 10000;
		long otherTime = 0;
		ArrayList<String> appList = new ArrayList<String>();
		int count = 0;
		for (String app : times.keySet()) {
			// && binds before ||, so entries past the plistNum-th are always merged, while small
			// entries are merged only when running processes can be read; with the default of 20
			// and 25 processes, the last five go to other.
			if (count >= plistNum || times.get(app) <= minTime && !BatteryMix.isCannotUseRunningAppProcess(context)) {
				otherTime += times.get(app);
				appList.add(app);
			}
			count++;
		}
		// Keys are removed after the loop, because removing them while iterating the key set would
		// throw ConcurrentModificationException.
		for (String app : appList) {
			times.remove(app);
		}
		if (otherTime > 0) {
			// other is put last, so it follows every named process in the iteration order.
			times.put("other", otherTime);
		}

		return times;
	}

	/**
	 * Maps the names of the running processes to their pid.
	 */
	public static LinkedHashMap<String, Integer> getRunningApps(Context context) {
		// Where the running process list cannot be used, an empty map is returned, so no row is
		// marked active.
		if (BatteryMix.isCannotUseRunningAppProcess(context)){
			return new LinkedHashMap<String, Integer>();
		} else {
			final LinkedHashMap<String, Integer> apps = new LinkedHashMap<String, Integer>();
			final ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appList = am
					.getRunningAppProcesses();
			// getRunningAppProcesses may return null, and that case yields an empty map.
			if (appList != null) {
				for (ActivityManager.RunningAppProcessInfo pi : appList) {
					String name = pi.processName;
					int pid = pi.pid;
					// If a process name repeats, the map keeps the pid seen last.
					apps.put(name,pid);
				}
			}
			return apps;
		}
	}
	


	/**
	 * Maps a term in hours (1, 3, 6, 12 or 24) to its position 0 to 4; any other hour falls back
	 * to 0, the 1-hour position.
	 */
	public static int hour2index(int hour) {
		if (hour == 1) {
			return 0;
		} else if (hour == 3) {
			return 1;
		} else if (hour == 6) {
			return 2;
		} else if (hour == 12) {
			return 3;
		} else if (hour == 24) {
			return 4;
		} else {
			return 0;
		}
	}

	/**
	 * Inverse of hour2index; an index outside 0 to 4 gives 1 hour, which matches that fallback.
	 */
	public static int index2hour(int index) {
		if (index == 0) {
			return 1;
		} else if (index == 1) {
			return 3;
		} else if (index == 2) {
			return 6;
		} else if (index == 3) {
			return 12;
		} else if (index == 4) {
			return 24;
		} else {
			return 1;
		}
	}

}
