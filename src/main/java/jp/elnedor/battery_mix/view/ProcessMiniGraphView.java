/*
 * Draws a 100-pixel-high bar chart of one process's logged time over the 24 hours that end at the
 * next 3-hour boundary, for placing under a process list row. Each onDraw queries the app table
 * for that process's rows in the window and turns each row into an AppPoint. Each point is scaled
 * against the largest single time of any process, taken from getMaxTime. It then draws a vertical
 * bar per row and overlays the horizontal grid, the 6-hour vertical grid and the time labels.
 */
package jp.elnedor.battery_mix.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.elnedor.battery_mix.DBHelper;

public class ProcessMiniGraphView extends View {
	
	final static int COLOR_DATEGRID = Color.rgb(0, 200, 255); // midnight grid line
	final static int COLOR_HOURGRID = Color.rgb(100, 100, 100); // hour grid line
	final static int COLOR_GRID = Color.rgb(200, 200, 200);   // horizontal grid
	final static int COLOR_STRING = Color.rgb(255, 255, 255); // labels
	final static int COLOR_FULL = Color.rgb(0,255,0);
	
	Context context;
	int startBox;
	int boxCount;
	String app;
	
	public ProcessMiniGraphView(Context context, String app) {
		super(context);
		this.context = context;
		this.app = app;
		this.setBackgroundColor(Color.BLACK);
		boxCount = 4;
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COLOR_STRING);
        paint.setTextSize( 12 );
        paint.setStyle(Paint.Style.STROKE);
        final int GRPS = 10; // left/top margin of the graph
        final int GRPB = 10; // bottom margin of the graph
		int width = getWidth();
		int height = getHeight();
		int graphWidth = width - GRPS * 2;
		// Leaves 20 pixels under the graph for the time labels; at the fixed height of 100, this
		// gives a 70-pixel graph.
		int graphHeight = height - GRPB - 20;

		
		// The graph ends at the next 3-hour boundary
		Calendar cal = Calendar.getInstance();
		// At 14:xx, (24 - 14) % 3 = 1 moves the end to 15:00; at 15:xx the remainder is 0, so 3
		// hours are added and the end is 18:00, never the current hour.
		int additional = (24 - cal.get(Calendar.HOUR_OF_DAY)) % 3;
		cal.add(Calendar.HOUR_OF_DAY, additional==0? 3: additional);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		
		// Vertical grid lines are shifted by 3 hours when the end is not on a 6-hour boundary
		boolean hasOffset = cal.get(Calendar.HOUR_OF_DAY) % 6 == 3;
		
		final long nowTime = System.currentTimeMillis() / 1000;
		final long endTime = cal.getTimeInMillis() / 1000;
		// The window holds boxCount boxes of 6 hours each, so with 4 boxes it spans exactly 24
		// hours.
		final long startTime = endTime - boxCount * 6 * 60 * 60;

		ArrayList<AppPoint> points = new ArrayList<AppPoint>();
		
		// The scale is shared across processes, so the bar heights of different apps can be
		// compared.
		long maxTime = getMaxTime();

		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		Cursor cursor = db.query("app",
				new String[] { "time", "created" }, startTime
						+ "<=created AND created<=" + endTime + " AND name=?",
				new String[] { app }, null, null,
				"created ASC");
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			points.add(new AppPoint(cursor.getLong(0), cursor.getLong(1)));
		}
		cursor.close();

		// Points are scaled before drawing, because x and y are set only by makePoint.
		for (int i = 0; i < points.size(); i++) {
			points.get(i).makePoint(maxTime, graphWidth, graphHeight, startTime, endTime);
		}
		

		paint.setColor(COLOR_FULL);
		paint.setStrokeWidth(4);
		for (int i = 0; i < points.size(); i++) {
			AppPoint point = points.get(i);
			// Each row becomes a vertical bar from its scaled height down to the bottom edge of
			// the graph.
			canvas.drawLine(GRPS + point.x, GRPS + point.y, GRPS + point.x, GRPS + graphHeight, paint);
		}

		
		// Horizontal grid
		paint.setColor(COLOR_GRID);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		for (int i = 0; i <= 4; i++) {
			float y = GRPS + graphHeight * i / 4;
			canvas.drawLine(GRPS, y, width - GRPS, y, paint);
		}

		// Vertical grid and time labels
		int hstr = (hasOffset)? graphWidth / (boxCount*2) : 0;
		
		// With an offset end such as 15:00, the grid lines sit half a box in, at 18:00, 00:00,
		// 06:00 and 12:00, and the fifth line is skipped because it would fall past the right
		// edge; otherwise the lines run at box edges 0 to 4.
		for (int h = 0; h <= boxCount; h++) {
			if(hasOffset && h == boxCount){
				break;
			}
			
			Date date = new Date((startTime + h * 6 * 60 * 60 + (hasOffset? 3*60*60: 0)) * 1000);
			String dateS = new SimpleDateFormat("H").format(date);
			String dateS2 = new SimpleDateFormat("HH:mm")
					.format(date);
			paint.setColor(COLOR_STRING);
			// Without an offset, the first and last labels move 7 pixels inward so they stay
			// inside the view.
			canvas.drawText(dateS2, graphWidth * h / boxCount - 5
					+ (hasOffset==false && h==0? 7:0)
					+ (hasOffset==false && h==boxCount? -7:0)
					+ hstr,
					height - GRPB+5, paint);
			// Midnight gets its own color
			if (dateS.equals("0")) {
				paint.setColor(COLOR_DATEGRID);
			} else {
				paint.setColor(COLOR_HOURGRID);
			}
			canvas.drawLine(GRPS + graphWidth * h / boxCount + hstr, GRPS, GRPS
					+ graphWidth * h / boxCount + hstr, height
					- GRPB - 10, paint);
		}
	}

	/**
	 * Starts at 1 and takes the largest single time logged for any process only when the query
	 * yields exactly one row; the hide_base filter here excludes system and names starting with
	 * android.
	 */
	public long getMaxTime() {
		long maxTime = 1;
		
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String where = "";
		if (sharedPref.getBoolean("hide_base", true)) {
			where += "NOT (name='system' OR name LIKE 'android%')";
		}

		// Largest single logged time of any process
		SQLiteDatabase db = new DBHelper(context)
				.getWritableDatabase();
		Cursor cursor = db.query("app", new String[] { "MAX(time)" },
				where, null, null, null, "", "1");
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			maxTime = cursor.getLong(0);
		}
		cursor.close();
		return maxTime;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	class AppPoint {
		private long time;
		private long created;
		float x, y;

		AppPoint(long time, long created) {
			this.time = time;
			this.created = created;
		}

		void makePoint(long maxTime, int graphWidth, int graphHeight,
				long startTime, long endTime) {
			// created and the times are longs, so the division truncates before the result is
			// stored in the float x.
			x = graphWidth * (created - startTime) / (endTime - startTime);
			// yR is a percentage of maxTime + 1, and the +1 keeps the divisor nonzero: time 50
			// with maxTime 99 gives 50, which is raised to 51, so y is 49% of the height down from
			// the top.
			int yR = (int)(100 * time / (maxTime + 1));
			yR = time > 0? yR + 1: yR; // any nonzero time stays visible
			y = graphHeight * (100 - yR) / 100;
		}
	}
}
