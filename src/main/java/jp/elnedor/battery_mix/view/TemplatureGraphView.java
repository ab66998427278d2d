/*
 * Draws a histogram of battery temperature over the past seven days, read from the "battery"
 * table, where each bar shows how long readings stayed at one whole degree. onDraw first queries
 * MAX and MIN temperature in the window to fix the degree range. It then walks the rows in time
 * order and spreads the time gap between consecutive samples over every degree between them, into
 * TempPoint buckets kept in a LinkedHashMap. The fullest bucket scales the bars, and tick lines
 * and labels fall every warify degrees. A time-weighted average is printed at the top right inside
 * a black outline.
 */
package jp.elnedor.battery_mix.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Calendar;
import java.util.LinkedHashMap;

import jp.elnedor.battery_mix.DBHelper;
import jp.elnedor.battery_mix.R;
import jp.elnedor.battery_mix.receiver.Battery;

/**
 * バッテリー温度のグラフ Viewクラス
 */
public class TemplatureGraphView extends View {
	/**
	 * Kept so onDraw can open DBHelper and format temperatures through Battery.
	 */
	Context context;

	public TemplatureGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.view.View#onMeasure(int, int)
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(12.0f);
		paint.setStyle(Paint.Style.STROKE);

		// 各Paddingを考慮に入れた表示エリアの幅・高さを求める
		int dw = getWidth();
		int dh = getHeight();
		// The plot leaves 15 px on each side, 5 px at the top and 30 px below for labels; a
		// 300x200 view gives gw 270 and gh 165.
		int gw = dw - 30;
		int gh = dh - 35;

		// 基準となる時刻
		Calendar requestTime = Calendar.getInstance();
		int h = requestTime.get(Calendar.HOUR_OF_DAY);
		// Hours to the next multiple of three: at 14:xx, 24-14=10 and 10%3=1, so 15:00; at 15:xx,
		// 9%3=0 becomes 3, so 18:00.
		h = 24 - h;
		h = h % 3;
		if (h == 0) h = 3;
		requestTime.add(Calendar.HOUR_OF_DAY, h);
		requestTime.set(Calendar.MINUTE, 0);
		requestTime.set(Calendar.SECOND, 0);

		long end = System.currentTimeMillis()/1000;
		// The window is the last seven days in seconds (604800), the same unit as created.
		long begin = end - (60*60*24*7);

		// 最大温度/最小温度を求める
		int maxTemplature = 100;
		int minTemplature = 0;
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		Cursor c = db.query(
				"battery",
				new String[]{ "MAX(temperature)" },
				begin+"<=created AND created<="+end,
				null, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			// Temperatures are stored in tenths of a degree, and integer division truncates them,
			// so 356 becomes 35.
			maxTemplature = c.getInt(0)/10;
		}
		c.close();
		c = db.query(
				"battery",
				new String[]{ "MIN(temperature)" },
				begin+"<=created AND created<="+end,
				null, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			minTemplature = c.getInt(0)/10;
		}
		c.close();
		int diff = maxTemplature-minTemplature;
		int warify = 5; // 表示の細かさ
		// Wider ranges get sparser ticks; a range of 60 degrees gives a tick every 10.
		if (diff > 200) warify = 40;
		else if (diff > 100) warify = 20;
		else if (diff > 50) warify = 10;

		// Adds one empty degree at each end, so min 25 and max 35 give the 13 buckets 24 through
		// 36.
		minTemplature = minTemplature - 1;
		maxTemplature = maxTemplature + 1;
		LinkedHashMap<Integer, TempPoint> tPointMap = new LinkedHashMap<>();
		// One bucket per degree, inserted in ascending order, so values() later iterates by
		// temperature.
		for (int t=minTemplature; t<=maxTemplature; t++) {
			tPointMap.put(t, new TempPoint(t));
		}
		c = db.query(
				"battery",
				new String[]{ "temperature", "created" },
				begin+"<=created AND created<="+end,
				null, null, null, "created ASC");
		long beforeD = 0;
		// -1000 marks that no earlier sample has been read yet.
		int beforeT = -1000;
		c.moveToFirst();
		for (int idx=0; idx<c.getCount(); idx++) {
			c.moveToPosition(idx);
			int t = c.getInt(0)/10;
			long d = c.getLong(1);
			if (beforeT != -1000) {
				// 1時間を超えて離れたサンプルは無視する
				long diffD = d - beforeD;
				if (diffD <= 3600 ) {
					// The gap is split evenly over each degree crossed, both ends included: 600 s
					// from 30 to 32 gives 600/3 = 200 to each of 30, 31 and 32; an unchanged
					// degree gets the whole gap.
					int point = (int)diffD/(Math.abs(t-beforeT)+1);
					int s = Math.min(t, beforeT);
					int l = Math.max(t, beforeT);
					for ( ; s<=l; s++) {
						// Both ends lie inside the bucket range because that range came from the
						// same window's MIN and MAX.
						tPointMap.get(s).addPoint(point);
					}
				}
			}
			beforeD = d;
			beforeT = t;
		}
		c.close();
		// Starting at 1 keeps the bar height division away from zero when no gaps were counted.
		int maxCount = 1;
		for (int t=minTemplature; t<maxTemplature; t++) {
			int count = tPointMap.get(t).point;
			if (count > maxCount) {
				maxCount = count;
			}
		}

		paint.setStyle(Paint.Style.FILL);

		// Each bar takes an equal share of gw less a 1 px gap, and never less than 1 px.
		float gridgw = (float)gw / (float)(maxTemplature-minTemplature+1);
		gridgw = gridgw - 1;
		if (gridgw < 1) gridgw = 1;
		int t;
		for (t=minTemplature; t<=maxTemplature; t++) {
			Log.d(""+t, ""+tPointMap.get(t).point);

			// Left edge of the bucket's bar; with 13 buckets and gw 260, the third bucket starts
			// at 15+40 = 55.
			float gridx = 15 + ((float)(t-minTemplature)/(float)(maxTemplature-minTemplature+1))*gw;
			if (t%warify == 0) {
				// 目盛り線は棒の中央に引く
				float linex = gridx + (gridgw/2);
				// The degree is scaled back to tenths before formatting, matching the stored
				// scale.
				String mes = ""+Battery.getTemperatureInteger(context, t*10);
				paint.setColor(Color.GRAY);
				canvas.drawLine(linex, 5, linex, 5+gh, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(mes, linex-(mes.getBytes().length*7/2), 5+gh+13, paint);
			}
			paint.setColor(Color.WHITE);
			// Bars are scaled so the fullest bucket reaches 90% of gh, all standing on the
			// baseline at 5+gh.
			canvas.drawRect(gridx, 5+gh-gh*((float)tPointMap.get(t).point/maxCount)*0.9f, gridx+gridgw, 5+gh, paint);
		}
		if (Battery.isCelsius(context)) {
			canvas.drawText("(\u2103)", 15+gw-12, 5+gh+25, paint);
		} else {
			canvas.drawText("(\u2109)", 15+gw-12, 5+gh+25, paint);
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(2.0f);
		paint.setColor(Color.WHITE);
		canvas.drawLine(15, 5+gh, dw-15, 5+gh, paint);
		canvas.drawLine(15, 5, 15, 5+gh, paint);
		paint.setStrokeWidth(1.0f);

		int mod = minTemplature%warify;
		// The lowest degree gets its own label only if it is not a tick and the next degree is not
		// a tick either, so labels don't collide.
		if (mod != 0 && mod != warify-1) {
			String val = ""+Battery.getTemperatureInteger(context, minTemplature*10);
			canvas.drawText(val, 15+gridgw/2-val.getBytes().length*7/2, 5+gh+12, paint);
		}
		mod = maxTemplature%warify;
		// Likewise, the highest degree is labelled only when neither it nor the degree just below
		// it carries a tick.
		if (mod != 0 && mod != 1) {
			String val = ""+Battery.getTemperatureInteger(context, maxTemplature*10);
			canvas.drawText(val, 15+gw-1-val.getBytes().length*7/2, 5+gh+12, paint);
		}

		int sum = 0;
		int count = 0;
		for (TempPoint p : tPointMap.values()) {
			// Each degree is weighted by its accumulated seconds; sum*10/count returns the average
			// in tenths for formatting.
			sum += p.temp*p.point;
			count += p.point;
		}
		if (count > 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
			String mes = context.getString(R.string.temperature_average)+":"+Battery.getTemperatureString(context, sum*10/count);
			// Views under 300 px wide use 12 px text, others 24 px; eight black copies offset
			// around the final white one draw an outline that keeps the text readable over the
			// bars.
			if (dw < 300) {
				float gridx = gw+15;
				paint.setTextSize(12.0f);
				paint.setColor(Color.BLACK);
				canvas.drawText(mes, gridx-1, 16, paint);
				canvas.drawText(mes, gridx-2, 17, paint);
				canvas.drawText(mes, gridx-1, 18, paint);
				canvas.drawText(mes, gridx, 15, paint);
				canvas.drawText(mes, gridx, 19, paint);
				canvas.drawText(mes, gridx+1, 16, paint);
				canvas.drawText(mes, gridx+2, 17, paint);
				canvas.drawText(mes, gridx+1, 18, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(mes, gridx, 17, paint);
			} else {
				float gridx = gw+15;
				paint.setTextSize(24.0f);
				paint.setColor(Color.BLACK);
				canvas.drawText(mes, gridx-1, 28, paint);
				canvas.drawText(mes, gridx-2, 29, paint);
				canvas.drawText(mes, gridx-1, 30, paint);
				canvas.drawText(mes, gridx, 27, paint);
				canvas.drawText(mes, gridx, 31, paint);
				canvas.drawText(mes, gridx+1, 28, paint);
				canvas.drawText(mes, gridx+2, 29, paint);
				canvas.drawText(mes, gridx+1, 30, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(mes, gridx, 29, paint);
			}
			paint.setTextAlign(Paint.Align.LEFT);
		}
	}


	/**
	 * One degree's bucket: point sums the seconds assigned to it and count tallies how many gaps
	 * added to it.
	 */
	class TempPoint {
		int temp;
		int point;
		int count;
		float x;
		float y;
		TempPoint(int t) {
			temp = t;
			point = 0;
			count = 0;
		}
		void addPoint(int p) {
			point += p;
			++count;
		}
	}
}
