/*
 * Lists the logged processes of the selected term as check boxes that choose which processes a
 * ProcessGraphView plots. makeList takes the totals from ProcessListView.getLogAppTimes, gives
 * each process a color from ProcessGraphView.COLORS by rank and records it in colorMap. It
 * pre-checks either the app set by setInitialApp or the first three processes. The getters return
 * the same checkedApp and colorMap objects the view keeps, so the graph sees each toggle. A toggle
 * rebuilds the attached graph once that graph has started.
 */
package jp.elnedor.battery_mix.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.R;
import jp.elnedor.battery_mix.task.ProcessWatchTask;

public class ProcessMiniListView extends ListView {

	/**
	 * Stays null unless setInitialApp gets a non-empty name, and it must be set before makeList to
	 * take effect.
	 */
	String initialApp = null;
	
	class ProcessListAdapter extends ArrayAdapter<Map<String, Object>> {

		private LayoutInflater inflater;
		List<Map<String, Object>> objects;

		public ProcessListAdapter(Context context, int textViewResourceId,
				List<Map<String, Object>> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.objects = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.process_minilist_row, parent, false);
			}
			final String app = (String) objects.get(position).get("app");

			LinearLayout lineColor = (LinearLayout)convertView.findViewById(R.id.listLineColor);
			lineColor.setBackgroundColor((Integer) objects.get(position).get("color"));
			
			ImageView icon = (ImageView) convertView.findViewById(R.id.listIcon);
			icon.setImageDrawable((Drawable) objects.get(position).get("listIcon"));

			CheckBox check = (CheckBox)convertView.findViewById(R.id.minilistCheckBox);
			check.setText((String) objects.get(position).get("listText"));

			final LinearLayout ll = lineColor;
			// The listener is attached before setChecked below, so restoring the stored state may
			// fire it; the contains check keeps checkedApp free of duplicates in that case.
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					int color;
					if(isChecked == true){
						if(checkedApp.contains(app) == false){
							checkedApp.add(app);
						}
						if (colorMap != null){
							color = colorMap.get(app);
						} else {
							color = ProcessGraphView.COLORS[0];
						}
					} else {
						// Unchecking removes the app and paints the row's color strip black.
						checkedApp.remove(app);
						color = Color.BLACK;
					}
					// The graph is reinitialized and redrawn only once it reports that it has
					// started.
					if (processGraphView != null && processGraphView.isStarted()) {
						processGraphView.init();
						processGraphView.drawGraph();
					}
					// Writing the state back into the row map lets a recycled row show the right
					// box and color when it is bound again.
					objects.get(position).put("checked", isChecked);
					objects.get(position).put("color", color);
					ll.setBackgroundColor(color);
				}
			});
			check.setChecked((Boolean) objects.get(position).get("checked"));

			return convertView;
		}
	}

	private Context context;

	/**
	 * Maps each process name to its line color, and is cleared and refilled on each makeList.
	 */
	LinkedHashMap<String, Integer> colorMap;
	/**
	 * Holds the names of the checked processes in the order they were checked, and the graph reads
	 * this list directly.
	 */
	ArrayList<String> checkedApp;
	private ProcessGraphView processGraphView;

	public ProcessMiniListView (Context context, AttributeSet as){ 
		super(context, as); 
		this.context = context;
		checkedApp = new ArrayList<String>();
		colorMap = new LinkedHashMap<String, Integer>();
	}

	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setInitialApp(String app){
		// Null or empty names are ignored, which leaves any earlier choice in place.
		if (app != null && app.length() > 0) {
			initialApp = app;
		}
	}

	public void makeList() {
		LinkedHashMap<String, Long> times = ProcessListView.getLogAppTimes(context);
		colorMap.clear();
		long timeTotal = 0;
		for(Long t: times.values()) {
			timeTotal += t;
		}
		// With no logged time, the current adapter is left as it is.
		if (timeTotal == 0) {
			return;
		}

		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		PackageManager pm = context.getPackageManager();

		if (BatteryMixApplication.pTask == null) {
			BatteryMixApplication.pTask = new ProcessWatchTask();
		}

		int index = 0;
		for (String name : times.keySet()) {
			// The merged other entry is not a single process, so it gets no row and no color.
			if (name.equals("other") == true) continue;
			Map<String, Object> map = new HashMap<String, Object>();

			ProcessWatchTask.ApplicationData applicationData = BatteryMixApplication.pTask.getApplicationData(name, context, pm);
			Drawable icon = applicationData.getApplicationIcon();
			String label = applicationData.getApplicationName();
			String pctStr = new DecimalFormat("##0.00")
					.format(times.get(name) * 10000 / timeTotal / 100.0)
					+ "%";
			// Colors cycle by rank: with n colors, the process ranked n + 1 reuses the first
			// color.
			int color = ProcessGraphView.COLORS[index++ % ProcessGraphView.COLORS.length];
			colorMap.put(name, color);
			map.put("listIcon", icon);
			map.put("listText", " " + label + " (" + pctStr + ")");
			// With an initial app, only that app starts checked; without one, the first three
			// processes by time do, and names already in checkedApp count toward the three.
			if ((this.initialApp != null && name.equals(this.initialApp)) 
					|| (this.initialApp == null && checkedApp.size() < 3)) {
				checkedApp.add(name);
				map.put("checked", true);
				map.put("color", color);
			} else {
				map.put("checked", false);
				map.put("color", Color.BLACK);
			}
			map.put("app", name);
			data.add(map);
		}
		if (data.size() == 0) {
			return;
		}
		ProcessListAdapter adapter = new ProcessListAdapter(context,
				R.layout.process_minilist_row, data);
		this.setAdapter(adapter);
	}

	public LinkedHashMap<String, Integer> getColorMap() {
		return colorMap;
	}

	public ArrayList<String> getCheckedApp() {
		return checkedApp;
	}

	public void setProcessGraphView(ProcessGraphView processGraphView) {
		this.processGraphView = processGraphView;
	}

}
