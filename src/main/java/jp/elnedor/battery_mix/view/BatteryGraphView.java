/*
 * Draws a chart of battery level, CPU load and Wi-Fi/Bluetooth/GPS state, read from the SQLite
 * tables battery, cpu and device over a window of box six-hour columns that ends at the next
 * three-hour boundary. Each onDraw queries the rows inside that window plus the last row before
 * it, scales them to the plot area, and paints grid, alarm lines, time labels, the data and a
 * legend. A horizontal drag, zoomIn, zoomOut and onBackButton change box (kept in 2..28) and
 * invalidate. While a finger is down, no data is read or drawn, so a drag only redraws the axes.
 */
package jp.elnedor.battery_mix.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.DBHelper;
import jp.elnedor.battery_mix.receiver.Battery;
import jp.elnedor.battery_mix.task.DeviceWatchTask;

public class BatteryGraphView extends View {
	
	Context context;
	/**
	 * Number of six-hour columns shown: 2 shows 12 hours, 28 shows seven days.
	 */
	int box;
	/**
	 * True from ACTION_DOWN to ACTION_UP. onDraw then skips the queries and the battery, CPU and
	 * device drawing.
	 */
	boolean touching;
	/**
	 * Span and x at ACTION_DOWN. Every MOVE is measured from these rather than from the previous
	 * event, so repeated moves do not add up.
	 */
	int startBox;
	int startTouchX;
	
	class BatteryPoint extends GraphPoint {
		int result;
		BatteryPoint(int status, int plugged, int level, long created) {
			super(level, created);
			// The status/plugged pair is reduced to one result code, which later picks the segment
			// color.
			result = Battery.getResultInt(status, plugged);
		}
		/**
		 * Copy used to repeat the newest battery row at the current time.
		 */
		BatteryPoint(BatteryPoint bp) {
			super(bp.level, bp.created);
			result = bp.result;
		}
		/**
		 * A result matching none of the four codes leaves the paint with whatever color it already
		 * had.
		 */
		void setPaintColor(Paint paint) {
			if (result == Battery.BATTERY_RESULT_FULL) {
				paint.setColor(COLOR_FULL);
			} else if (result == Battery.BATTERY_RESULT_AC) {
				paint.setColor(COLOR_AC);
			} else if (result == Battery.BATTERY_RESULT_USB) {
				paint.setColor(COLOR_USB);
			} else if (result == Battery.BATTERY_RESULT_USING) {
				paint.setColor(COLOR_USING);
			}
		}
	}
	class GraphPoint {
		int level;
		float x;
		float y;
		long created;
		GraphPoint(int level, long created) {
			this.level = level;
			this.created = created;
		}
		/**
		 * x maps created linearly from [start, end] to [0, width] in long arithmetic and y inverts
		 * level so 100 is at the top, both truncated to whole pixels. Example: width 300, start 0,
		 * end 21600, created 10800 gives x=150; level 75 with height 200 gives y=50.
		 */
		void makePoint(int width, int height, long start, long end) {
			x = (width * (created - start) / (end - start));
			y = ((100 - level) * height / 100);
		}
	}
	class CpuPoint extends GraphPoint {
		CpuPoint(int level, long created) {
			super(level, created);
		}
	}
	/**
	 * Device state carries only x; each flag is drawn in its own fixed track below the plot.
	 */
	class LinePoint {
		int wifi, bluetooth, gps;
		float x;
		long created;
		LinePoint(int wifi, int bluetooth, int gps, long created) {
			this.wifi = wifi;
			this.bluetooth = bluetooth;
			this.gps = gps;
			this.created = created;
		}
		void makePoint(int width, long start, long end) {
			x = (width * (created - start) / (end - start));
		}
	}

	public static final int COLOR_DATEGRID = Color.rgb(0, 200, 255);
	public static final int COLOR_HOURGRID = Color.rgb(100, 100, 100);
	public static final int COLOR_GRID = Color.rgb(200, 200, 200);
	public static final int COLOR_ALERMGRID = Color.rgb(200, 200, 0);
	public static final int COLOR_STRING = Color.rgb(255, 255, 255);
	public static final int COLOR_FULL = Color.rgb(0, 255, 0);
	public static final int COLOR_AC = Color.rgb(255, 0, 0);
	public static final int COLOR_USB = Color.rgb(255, 100, 0);
	public static final int COLOR_CHARGE = Color.rgb(255, 50, 0);
	public static final int COLOR_USING = Color.rgb(100, 100, 255);
	public static final int COLOR_CPU = Color.rgb(60, 60, 60);
	public static final int COLOR_DEVICE = Color.rgb(60, 160, 60);

	/** The span the graph opens with: 4 six-hour columns, one day. */
	static final int DEFAULT_BOX = 4;

	public BatteryGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(this.getClass().getName(), "BatteryGraphView()");
		this.setFocusable(true);
		this.context = context;
		this.setBackgroundColor(Color.BLACK);
		box = DEFAULT_BOX; // 2 .. 28
		touching = false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Log.d(this.getClass().getName(), "onDraw()");

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COLOR_STRING);
		paint.setTextSize(12f);
		paint.setStyle(Paint.Style.STROKE);
		
		int W = this.getWidth();
		int H = this.getHeight();
		int mLeft = 25;
		int mRight = 15;
		int mTop = 20;
		int mBottom = 52;
		int gW = W-mLeft-mRight;
		int gH = H-mTop-mBottom;
		// A view shorter than 122 px would leave a plot under 50 px. The plot is held at 50 and
		// the bottom margin shrinks instead: for example, H=100 gives gH=50 and mBottom=30.
		if (gH < 50) {
			gH = 50;
			mBottom = H - gH - mTop;
		}
		
		long now = System.currentTimeMillis()/1000;
		
		Calendar cal = Calendar.getInstance();
		// Hours to the next multiple of 3, never 0. At 14:20, (24-14)%3=1, so end is 15:00. At
		// 15:00, 9%3=0 becomes 3, so end is 18:00.
		int add_hour = (24 - cal.get(Calendar.HOUR_OF_DAY)) % 3;
		if (add_hour == 0)
			add_hour = 3;
		cal.add(Calendar.HOUR_OF_DAY, add_hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		boolean hour3 = false;
		// True when end falls on 3, 9, 15 or 21 o'clock, so the six-hourly grid lines (0, 6, 12,
		// 18) sit half a column in from start.
		if (cal.get(Calendar.HOUR_OF_DAY) % 6 == 3) {
			hour3 = true;
		}
		long end = cal.getTimeInMillis()/1000;
		
		// Seconds, like the created column: box columns of 21600 s each, back from end.
		long start = end - box*6*60*60;
		
		ArrayList<BatteryPoint> bPoints = new ArrayList<BatteryPoint>();
		ArrayList<CpuPoint> cPoints = new ArrayList<CpuPoint>();
		ArrayList<LinePoint> dPoints = new ArrayList<LinePoint>();

		if (touching == false) {
			DBHelper helper = new DBHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor c = null;
			
			//  グラフ左端から前にさかのぼって、色替えポイントを引っ張ってくる
			c = db.query("battery", new String[] { 
					"status",
					"plugged",
					"level",
					"created"
			}, "created<"+start, null, null, null,
			"created DESC", "1");
			if (c.getCount() == 1) {
				c.moveToFirst();
				BatteryPoint point = new BatteryPoint(
					c.getInt(0),
					c.getInt(1),
					c.getInt(2),
					c.getLong(3)
				);
				point.makePoint(gW, gH, start, end);
				// The newest row before the window is pinned to the left edge with its own level
				// and state, so the first segment starts at x=0 instead of at the first row inside
				// the window.
				point.x = 0;
				bPoints.add(point);
			}
			c.close();

			//  範囲内の色替えポイントを引っ張ってくる
			c = db.query("battery", new String[] { 
					"status",
					"plugged",
					"level",
					"created"
			}, start+"<=created AND created<="+end, null, null, null,
					"created ASC");
			// Each row is reached by moveToPosition, so an empty cursor just skips the loop.
			c.moveToFirst();
			for (int i=0; i<c.getCount(); i++) {
				c.moveToPosition(i);
				BatteryPoint point = new BatteryPoint(
						c.getInt(0),
						c.getInt(1),
						c.getInt(2),
						c.getLong(3)
				);
				point.makePoint(gW, gH, start, end);
				bPoints.add(point);
			}
			c.close();
			
			//  現在のステータスを記録していれば、今のポイントを加える(暫定)
			boolean recording_battery = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("recording_battery", true);
			// When rows exist and recording is on, the last known state is extended to now. With
			// no rows at all, nothing is drawn.
			if (bPoints.size() > 0 && recording_battery) {
				BatteryPoint point = new BatteryPoint(bPoints.get(bPoints.size()-1));
				point.created = now;
				point.makePoint(gW, gH, start, end);
				bPoints.add(point);
			}
			
			//  cpu
			c = db.query("cpu", new String[] { 
					"level",
					"created"
			}, start+"<=created AND created<="+end, null, null, null,
					"created ASC");
			c.moveToFirst();
			for (int i=0; i<c.getCount(); i++) {
				c.moveToPosition(i);
				CpuPoint point = new CpuPoint(
						c.getInt(0),
						c.getLong(1)
				);
				point.makePoint(gW, gH, start, end);
				cPoints.add(point);
			}
			c.close();

			//  device
			c = db.query("device", new String[] { 
					"wifi",
					"bluetooth",
					"gps",
					"created"
			}, "created<"+start, null, null, null,
			"created DESC", "1");
			if (c.getCount() == 1) {
				c.moveToFirst();
				LinePoint point = new LinePoint(
					c.getInt(0),
					c.getInt(1),
					c.getInt(2),
					c.getLong(3)
				);
				point.makePoint(gW, start, end);
				// Same left-edge pinning as for the battery, so a device track that was already on
				// when the window starts is filled from x=0.
				point.x = 0;
				dPoints.add(point);
			}
			c.close();

			//  範囲内のポイントを引っ張ってくる
			c = db.query("device", new String[] { 
					"wifi",
					"bluetooth",
					"gps",
					"created"
			}, start+"<=created AND created<="+end, null, null, null,
					"created ASC");
			c.moveToFirst();
			for (int i=0; i<c.getCount(); i++) {
				c.moveToPosition(i);
				LinePoint point = new LinePoint(
						c.getInt(0),
						c.getInt(1),
						c.getInt(2),
						c.getLong(3)
				);
				point.makePoint(gW, start, end);
				dPoints.add(point);
			}
			c.close();
			boolean device = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("monitoring_device", true);
			if (dPoints.size() > 0 && device) {
				// Created on demand so its current wifi, bluetooth and gps fields can close the
				// last device track at now.
				if (BatteryMixApplication.dTask == null) {
					BatteryMixApplication.dTask = new DeviceWatchTask();
				}
				LinePoint point = new LinePoint(
						BatteryMixApplication.dTask.wifi,
						BatteryMixApplication.dTask.bluetooth,
						BatteryMixApplication.dTask.gps,
						now
				);
				point.makePoint(gW, start, end);
				dPoints.add(point);
			}
		}

		//  cpu
		if (touching == false) {
			paint.setColor(COLOR_CPU);
			paint.setStrokeWidth(4f);
			for (int i=0; i<cPoints.size(); i++) {
				CpuPoint point = cPoints.get(i);
				// One 4-px bar per CPU row, from its level down to the bottom of the plot.
				canvas.drawLine(point.x + mLeft, point.y + mTop, point.x+mLeft, mTop+gH, paint);
			}
		}
		
		paint.setColor(COLOR_GRID);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1f);
		// Grid lines at 0, 25, 50, 75 and 100 percent, using the same y formula as makePoint.
		for (int i=0; i<=100; i+=25) {
			canvas.drawLine(mLeft, (100-i)*gH/100+mTop, W-mRight, (100-i)*gH/100+mTop, paint);
		}
		paint.setColor(COLOR_STRING);
		// Label baselines sit at mTop+5 below each line. The 0 label is raised 7 px so it stays
		// above the plot bottom.
		canvas.drawText("100", 1, gH*0/100+25, paint);
		canvas.drawText("75", 8, gH*25/100+25, paint);
		canvas.drawText("50", 8, gH*50/100+25, paint);
		canvas.drawText("25", 8, gH*75/100+25, paint);
		canvas.drawText("0", 15, gH*100/100+25-7, paint);

		//  アラームライン
		paint.setColor(COLOR_ALERMGRID);
		for (int i=1; i<=3; i++) {
			boolean enable = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alerm"+i+"_enable", false);
			if (enable == false) {
				continue;
			}
			// The alarm settings are stored as strings. An enabled alarm still gets no line when
			// its status or level is missing (-1 by default) or negative.
			int status = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm"+i+"_status", "-1"));
			int level = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm"+i+"_level", "-1"));
			if (status < 0 || level < 0) {
				continue;
			}
			canvas.drawLine(mLeft, (100-level)*gH/100+mTop, W-mRight, (100-level)*gH/100+mTop, paint);
		}

		//  境界線
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
		// Three 6-px tracks for Wi-Fi, Bluetooth and GPS, starting at H-32. The device loop fills
		// exactly these rectangles.
		canvas.drawRect(mLeft, H-32, W-mRight, H-32+6, paint);
		canvas.drawRect(mLeft, H-32+11, W-mRight, H-32+17, paint);
		canvas.drawRect(mLeft, H-32+22, W-mRight, H-32+28, paint);
		paint.setStyle(Paint.Style.FILL);

		//  interval
		int mStart = 0;
		if (hour3) {
			// Half a column, three hours, which shifts every grid line when hour3 is set.
			mStart = gW / (box*2);
		}	
		for (int i=0; i<=box; i++) {
			// With the half-column shift, line number box would land past end, so it is not drawn.
			if (hour3 && i==box) {
				break;
			}
			// Seconds of the i-th line, then milliseconds. Example: end 15:00 with box 4 gives
			// start 15:00 the day before, and the lines fall at 18:00, 0:00, 6:00 and 12:00.
			Date date = new Date(((hour3 ? 10800 : 0) + start+i*21600)*1000);
			SimpleDateFormat sdf1 = new SimpleDateFormat("H");
			String hour = sdf1.format(date);
			// Up to 8 columns (two days), every line gets an HH:mm label, with midnight in the
			// date color. Wider spans draw only midnight lines, labelled MM/dd.
			if (box <= 8) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				String str = sdf.format(date);
				paint.setColor(COLOR_STRING);
				canvas.drawText(str, gW*i/box+10+mStart, mTop+gH+14, paint);
				if (hour.equals("0")) {
					paint.setColor(COLOR_DATEGRID);
				} else {
					paint.setColor(COLOR_HOURGRID);
				}
				canvas.drawLine(gW*i/box+mLeft + mStart, mTop, gW*i/box+mLeft + mStart, H-mBottom, paint);
				// The same line is continued through the device tracks, skipping the gap between
				// them and the plot.
				canvas.drawLine(gW*i/box+mLeft + mStart, H-32, gW*i/box+mLeft + mStart, H-4, paint);
			} else {
				if (hour.equals("0")) {
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
					String str = sdf.format(date);
					paint.setColor(COLOR_STRING);
					canvas.drawText(str, gW*i/box+10+mStart, mTop+gH+14, paint);
					paint.setColor(COLOR_DATEGRID);
					canvas.drawLine(gW*i/box+mLeft + mStart, mTop, gW*i/box+mLeft + mStart, H-mBottom, paint);
					canvas.drawLine(gW*i/box+mLeft + mStart, H-32, gW*i/box+mLeft + mStart, H-4, paint);
				}
			}
		}		
		

		if (touching == false) {
			//  battery
			BatteryPoint lastPoint = null;
			paint.setStrokeWidth(3f);
			for (int i=0; i<bPoints.size(); i++) {
				BatteryPoint point = bPoints.get(i);
				if (i == 0) {
					lastPoint = point;
					continue;
				}
				// Each segment takes the color of its starting row, which is the state that held
				// until the next row.
				lastPoint.setPaintColor(paint);
				canvas.drawLine(lastPoint.x + mLeft, lastPoint.y + mTop, point.x + mLeft, point.y + mTop, paint);
				lastPoint = point;
			}
			
			//device
			LinePoint lastDPoint = null;
			paint.setColor(COLOR_DEVICE);
			paint.setStyle(Paint.Style.FILL);
			for (int i=0; i<dPoints.size(); i++) {
				LinePoint point = dPoints.get(i);
				if (i == 0) {
					lastDPoint = point;
					continue;
				}
				// A track is filled from this row to the next one when its flag was 1 at this row.
				// Row 0 only opens the run.
				if (lastDPoint.wifi == 1) {
					canvas.drawRect(lastDPoint.x + mLeft, H-32, point.x + mLeft, H-32+6, paint);
				}
				if (lastDPoint.bluetooth == 1) {
					canvas.drawRect(lastDPoint.x + mLeft, H-32+11, point.x + mLeft, H-32+17, paint);
				}
				if (lastDPoint.gps == 1) {
					canvas.drawRect(lastDPoint.x + mLeft, H-32+22, point.x + mLeft, H-32+28, paint);
				}
				lastDPoint = point;
			}

		}

		
		//  guide line
		paint.setStyle(Paint.Style.FILL);
		// Legend of battery states along the top. Each swatch ends just before its hard-coded
		// label x.
		int x = mLeft+2;
		paint.setColor(COLOR_AC);
		paint.setStrokeWidth(2);
		canvas.drawLine(x, 11, 36, 11, paint);
		paint.setStrokeWidth(1);
		canvas.drawText("AC", 37, 15, paint);
		x += 29;
		paint.setColor(COLOR_USB);
		paint.setStrokeWidth(2);
		canvas.drawLine(x, 11, 65, 11, paint);
		paint.setStrokeWidth(1);
		canvas.drawText("USB", 66, 15, paint);
		x += 36;
		paint.setColor(COLOR_FULL);
		paint.setStrokeWidth(2);
		canvas.drawLine(x, 11, 101, 11, paint);
		paint.setStrokeWidth(1);
		canvas.drawText("FULL", 102, 15, paint);
		x += 43;
		paint.setColor(COLOR_USING);
		paint.setStrokeWidth(2);
		canvas.drawLine(x, 11, 144, 11, paint);
		paint.setStrokeWidth(1);
		canvas.drawText("USING", 145, 15, paint);

		//  guide cpu
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		// Black box behind the CPU tag so the bars underneath do not show through the text.
		canvas.drawRect(28, mTop+gH-18, 55, mTop+gH-3, paint);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(28, mTop+gH-17, 55, mTop+gH-3, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText("CPU", 30, mTop+gH-5, paint);
		
		//  guide device
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		// Black boxes under the device labels, so they stay readable over the track outlines.
		canvas.drawRect(5f, H-34, 31, H-24, paint);
		canvas.drawRect(5f, H-23, 71, H-13, paint);
		canvas.drawRect(5f, H-12, 27, H-2, paint);
		paint.setColor(COLOR_DEVICE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText("WIFI", 5, H-24, paint);
		canvas.drawText("BLUETOOTH", 5, H-13, paint);
		canvas.drawText("GPS", 5, H-2, paint);

	}
	
	/**
	 * Each 50 px of drag from the DOWN point changes box by one: dragging right widens the span.
	 * From box 4, +120 px gives 4+2=6, and -230 px gives 4-4=0, which is clamped to 2. Returning
	 * true keeps the rest of the gesture coming here, and every event invalidates, so UP triggers
	 * a full draw with data.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		Log.d("onTouchEvent", x+","+y);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d("onTouchEvent", "DOWN");
			startBox = box;
			startTouchX = (int)event.getX();
			touching = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d("onTouchEvent", "UP");
			touching = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Log.d("onTouchEvent", "MOVE");
			int touchX = (int)event.getX();
			box = startBox + (touchX - startTouchX) / 50;
			if (box < 2) box = 2;
			if (box > 28) box = 28;
		}
		invalidate();
		return true;
	}
	
	/**
	 * Ends any drag state, so that the next draw reads the data again.
	 */
	public void init() {
		touching = false;
	}

	public void drawGraph() {
		invalidate();
	}

	/**
	 * Back first brings a changed span back to the default and is used up (false); at the
	 * default span it goes on (true).
	 */
	public boolean onBackButton() {
		// Already at the default span, Back is left to the caller.
		if (box == DEFAULT_BOX) {
			return true;
		}
		box = DEFAULT_BOX;
		invalidate();
		return false;
	}

	public void zoomIn() {
		// One column fewer, six hours less, never under 2.
		box -= 1;
		if (box < 2) box = 2;
		invalidate();
	}

	public void zoomOut() {
		// One column more, never over 28 (seven days).
		box += 1;
		if (box > 28) box = 28;
		invalidate();
	}
	
}
