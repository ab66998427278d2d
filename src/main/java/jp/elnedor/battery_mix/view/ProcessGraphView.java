/*
 * Draws a touch-driven line graph. For each app checked in the companion ProcessMiniListView, it
 * plots the stored "time" values against their "created" timestamps, using that view's colour for
 * the app. init() reads the "app" table through DBHelper and builds per-app AppPoint lists,
 * inserting zero points wherever the app was missing from a recording. setProcessMiniListView must
 * be called before the surface is created, because surfaceCreated runs init() and then the first
 * draw. One-finger drags move end, while pinches and double taps change term; both are clamped so
 * the window never reaches earlier than 24 hours before limitEnd, and the chosen term is saved to
 * preferences. While isTouch is set, drawGraph neither recomputes nor draws the app lines, so only
 * the background and grid follow the finger.
 */
package jp.elnedor.battery_mix.view;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import jp.elnedor.battery_mix.BatteryMix;
import jp.elnedor.battery_mix.DBHelper;

public class ProcessGraphView extends SurfaceView implements SurfaceHolder.Callback, OnGestureListener, OnDoubleTapListener
{
	/**
	 * Text size in pixels, recomputed by updateFontSize() on every draw; fW and fH are the width
	 * of "0" and the font ascent, set by updateMargin().
	 */
	int fSize = 16;
	int fW;
	int fH;

	private GestureDetector gestureDetector;
	private boolean isStarted;

	/**
	 * Maps app name to its points in ascending created order; key order follows getCheckedApp().
	 */
	LinkedHashMap<String, ArrayList<AppPoint>> points;

	SurfaceHolder holder;

	public static final int COLOR_STRING = Color.rgb(255, 255, 255);
	public static final int COLOR_GRID = Color.rgb(200, 200, 200);
	public static final int COLOR_LIGHTGRID = Color.rgb(70, 70, 70);
	public static final int COLOR_DATEGRID = Color.rgb(0, 200, 255);

	public static int COLORS[] = new int[] { Color.rgb(0xa8, 0x42, 0x3f), Color.rgb(0x86, 0xa4, 0x4a), Color.rgb(0x41, 0x6f, 0xa6), Color.rgb(0xda, 0x81, 0x37), Color.rgb(0xce, 0x8e, 0x8d), Color.rgb(0xb5, 0xca, 0x92),
			Color.rgb(0xa5, 0x97, 0xb9), Color.rgb(0x6e, 0x54, 0x8d), Color.rgb(0x3d, 0x96, 0xae), Color.rgb(0x8e, 0xa5, 0xcb) };

	LinkedHashMap<String, Integer> colorMap;

	/**
	 * maxTime scales the y axis; term is the visible span in seconds; end is the right edge of the
	 * window in epoch seconds; limitEnd is the latest end a drag or zoom may reach.
	 */
	long maxTime;
	long term;
	long end;
	long limitEnd;
	long now;
	int mLeft, mRight, mTop, mBottom;

	/**
	 * Finger x and end value captured at drag start; each MOVE is measured against this pair.
	 */
	int touchStartX;
	long touchStartEnd;

	private ProcessMiniListView processMiniListView;
	/** コンテキスト */
	Context context;

	public ProcessGraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		Log.d(getClass().getName(), "BatteryGraphView(" + getWidth() + " x " + getHeight() + ")");

		setFocusable(true);
		requestFocus();

		this.context = context;

		gestureDetector = new GestureDetector(this);
		gestureDetector.setOnDoubleTapListener(this);

		isStarted = false;

		maxTime = getMaxTime();

		Calendar tmpCal = Calendar.getInstance();

		// Moves end forward to the next hour after the current one that is a multiple of 3: at
		// 14:20, gap = 10 % 3 = 1 gives 15:00; at 15:10, gap is 0, becomes 3 and gives 18:00.
		int gap = (24 - tmpCal.get(Calendar.HOUR_OF_DAY)) % 3;
		if (gap == 0) gap = 3;
		tmpCal.add(Calendar.HOUR_OF_DAY, gap);
		tmpCal.set(Calendar.MINUTE, 0);
		tmpCal.set(Calendar.SECOND, 0);

		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("graph_saveterm", true))
		{
			// Restores the span last chosen by pinch or double tap, in seconds; the default is 24
			// hours.
			term = PreferenceManager.getDefaultSharedPreferences(context).getInt("graph_saveterm_process", 24 * 60 * 60);
		}
		else
		{
			term = 24 * 60 * 60;
		}
		now = System.currentTimeMillis() / 1000;
		end = tmpCal.getTimeInMillis() / 1000;
		limitEnd = end;
	}

	public void init()
	{
		// Pause in milliseconds after each drag or pinch redraw.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_highspeed", true))
		{
			moveInterval = 10;
		}
		else
		{
			moveInterval = 50;
		}
		points = new LinkedHashMap<String, ArrayList<AppPoint>>();
		colorMap = processMiniListView.getColorMap();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();

		// createdリスト
		ArrayList<Long> createdList = new ArrayList<Long>();
		// Distinct created stamps across all apps in ascending order, that is, every recording
		// moment; they are used to detect recordings in which a given app has no row.
		Cursor c = db.query(true, "app", new String[] { "created" }, "", null, null, null, "created ASC", null);
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++)
		{
			c.moveToPosition(i);
			createdList.add(c.getLong(0));
		}
		c.close();

		for (String name : processMiniListView.getCheckedApp())
		{
			ArrayList<AppPoint> points = new ArrayList<AppPoint>();

			// Column 0 is time and column 1 is created; cj walks createdList in step with this
			// app's rows.
			Cursor csr = db.query("app", new String[] { "time", "created" }, "name=?", new String[] { String.valueOf(name) }, null, null, "created ASC");
			csr.moveToFirst();
			int cj = 0;
			for (int i = 0; i < csr.getCount(); i++)
			{
				csr.moveToPosition(i);
				long time = csr.getLong(1);
				// 間gap
				AppPoint start = null;
				AppPoint end = null;
				// Consumes every recording stamp earlier than this row; the first and last skipped
				// stamps become zero points so the line drops to zero across the gap. Example:
				// stamps [100,200,300,400] and rows at 100 and 400 give (t,100), (0,200), (0,300),
				// (t,400).
				while (cj < createdList.size() && createdList.get(cj) < time)
				{
					end = new AppPoint(0, createdList.get(cj));
					if (start == null)
						start = end;
					cj++;
					if (cj >= createdList.size())
						break;
				}
				// Steps past the stamp equal to this row's own created value.
				cj++;
				// A gap before the app's first row is not plotted, so its line starts at its first
				// real value.
				if (start != null && points.size() > 0)
				{
					points.add(start);
				}
				if (end != null && start != end)
				{
					points.add(end);
				}
				points.add(new AppPoint(csr.getLong(0), time));
			}
			csr.close();

			if (points.size() > 0)
			{
				// cj already points at the stamp after the last row's own created value.
				if (cj < createdList.size())
				{
					// 最後にポイントを入れる
					points.add(new AppPoint(0, createdList.get(cj)));
				}

				// 前後の0地点を準備
				AppPoint first = points.get(0);
				// Zero points one second before the first point and after the last make the line
				// rise from and return to the baseline.
				AppPoint last = points.get(points.size() - 1);
				points.add(0, new AppPoint(0, first.created - 1));
				points.add(new AppPoint(0, last.created + 1));
			}

			this.points.put(name, points);

		}
	}

	/**
	 * Only registers the callback; loading and drawing start in surfaceCreated.
	 */
	public void start()
	{
		holder = getHolder();
		holder.addCallback(this);

	}

	public boolean isStarted()
	{
		return isStarted;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d("surfaceCreated()", getWidth() + " x " + getHeight());

		holder.setFixedSize(getWidth(), getHeight());

		isTouch = false;

		isStarted = true;

		init();

		drawGraph();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{

	}

	/**
	 * lockCanvas gives null while the surface is unavailable, and then nothing is drawn; drawing
	 * runs on the calling thread.
	 */
	public void drawGraph()
	{
		{
			Canvas canvas = holder.lockCanvas();
			if (canvas == null)
			{
				return;
			}
			{
				drawGraph(canvas);
			}
			holder.unlockCanvasAndPost(canvas);
		}
	}

	void drawGraph(Canvas canvas)
	{
		Log.d(getClass().getName(), "drawGraph()");

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// フォントサイズを決める
		updateFontSize();
		paint.setTextSize(fSize);

		int width = getWidth();
		int height = getHeight();

		// マージン計算
		updateMargin(paint);

		// Plot area size; points and grid positions are offsets from (mLeft, mTop).
		int gw = width - (mLeft + mRight);
		int gh = height - (mTop + mBottom);

		// 〜時間表示
		long sleepStart = end - term;

		paint.setColor(Color.BLACK);
		paint.setStyle(Style.FILL);

		canvas.drawRect(0, 0, width, height, paint);

		paint.setColor(COLOR_STRING);
		paint.setStyle(Style.STROKE);

		// /////////////////////////////////////////////////////////////////////////////////////////////////計算

		if (!isTouch)
		{
			// Converts every point to pixels for the current window; skipped during touch because
			// the lines are not drawn then.
			for (ArrayList<AppPoint> points : this.points.values())
			{
				for (AppPoint p : points)
				{
					p.makePoint(maxTime, gw, gh, sleepStart, end);
				}
			}
		}

		// ///////////////////////////////////////////////////////////////////////////////////////////////////グリッド

		// 横
		paint.setColor(COLOR_GRID);
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(fSize / 12);
		for (int h = 0; h <= 100; h += 25)
		{
			// Horizontal lines at 0, 25, 50, 75 and 100 percent of maxTime.
			canvas.drawLine(mLeft, mTop + gh * (100 - h) / 100, width - mRight, mTop + gh * (100 - h) / 100, paint);
		}

		// 縦
		paint.setStyle(Style.FILL);
		long fromSleep = sleepStart;

		// 表示時間帯の設定
		long toSleep = end;
		Date startDate = new Date(sleepStart * 1000);
		Date endDate = new Date(end * 1000);
		long gridInterval = 0;
		// Spans under 18 hours get an hourly grid and longer ones a 6-hour grid. fromSleep is
		// rounded up and toSleep down to those boundaries: a 13:20 start gives 14:00 hourly, or
		// (24-13)%6 = 5 hours later minus 20 minutes, which is 18:00.
		if (term < 60 * 60 * 18)
		{
			// 1時間単位
			fromSleep += (60 - startDate.getMinutes()) % 60 * 60;
			toSleep -= endDate.getMinutes() * 60;
			gridInterval = 60 * 60;
		}
		else
		{
			// 6時間単位
			fromSleep += (24 - startDate.getHours()) % 6 * 60 * 60;
			fromSleep -= startDate.getMinutes() * 60;
			toSleep -= (endDate.getHours() % 6) * 60 * 60;
			toSleep -= endDate.getMinutes() * 60;
			gridInterval = 60 * 60 * 6;
		}

		fromSleep -= startDate.getSeconds();
		toSleep -= endDate.getSeconds();

		// グリッドを表示
		for (long h = fromSleep; h <= toSleep; h += gridInterval)
		{
			// Computed in long arithmetic before conversion, so the position is truncated to whole
			// pixels.
			float grid_x = gw * (h - sleepStart) / (end - sleepStart);
			if (grid_x < 0 || gw < grid_x)
				continue;
			Date d = new Date(h * 1000);
			int hour = d.getHours();

			String dispTime = null;
			// Midnight lines carry the date in the date colour, other multiples of 6 hours use the
			// bright grid colour, and the remaining hours use the dim one.
			if (hour == 0)
			{
				dispTime = BatteryMix.getShortDate(context, d);
				paint.setColor(COLOR_DATEGRID);
			}
			else
			{
				dispTime = BatteryMix.getShortTime(context, d);
				if (hour % 6 == 0)
				{
					paint.setColor(COLOR_GRID);
				}
				else
				{
					paint.setColor(COLOR_LIGHTGRID);
				}
			}
			// 小さい端末だとフラグを立てる
			boolean small = false;
			// Labels are crowded when one grid interval is narrower than six digit widths: gw 600
			// with 12 hourly intervals is 50 px, under 60 for fW 10, so odd-hour labels are
			// dropped.
			if (gw / (term / gridInterval) < (fW * 6))
			{
				small = true;
			}
			if (!small || (hour % 2) != 1)
			{
				// 目盛り値を入れる
				canvas.drawText(dispTime, -paint.measureText(dispTime) / 2 + mLeft + grid_x, mTop + gh + fH + 3, paint);
			}

			// 目盛り線
			canvas.drawLine(mLeft + grid_x, mTop, mLeft + grid_x, height - mBottom, paint);

		}

		// ///////////////////////////////////////////////////////////////////////////////////////////////////描画

		if (!isTouch)
		{
			paint.setStrokeWidth(fSize / 6);
			for (String name : points.keySet())
			{
				ArrayList<AppPoint> points = this.points.get(name);
				paint.setColor(colorMap.get(name));
				AppPoint before = null;
				for (int i = 0; i < points.size(); i++)
				{
					AppPoint p = points.get(i);
					// A segment is drawn from the previous point once the current point is at or
					// after the window start. The loop stops after the first point past end, so
					// the segment crossing the right edge is still drawn.
					if (p.created >= sleepStart && before != null)
					{
						// Two zero points in a row are skipped, as are segments lying flat on the
						// left or right edge, where makePoint clamps out-of-window points.
						if (before.time == 0 && p.time == 0)
						{
							// 同じなので飛ばす
						}
						else if (before.x == p.x && (p.x == 0 || p.x == gw))
						{

						}
						else
						{
							canvas.drawLine(mLeft + before.x, mTop + before.y, mLeft + p.x, mTop + p.y, paint);
						}
						if (end < p.created)
						{
							break;
						}
					}
					before = p;
				}
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only onDoubleTap returns true among the listener methods, so double taps are consumed
		// here and everything else falls through.
		boolean ret = gestureDetector.onTouchEvent(event);

		if (ret) return true;

		if (event.getPointerCount() == 1)
		{
			int x = (int) event.getX();
			// 動きの判定
			Log.d("onTouchEvent", x + "," + (int) event.getY());

			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				Log.d("onTouchEvent", "DOWN");
				touchStartEnd = end;
				touchStartX = x;
				isTouch = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				Log.d("onTouchEvent", "MOVE");
				int gw = getWidth() - (mLeft + mRight);
				// Converts pixels to seconds with term/gw; dragging left moves later in time. With
				// term 86400 and gw 600, a 100 px drag left adds 14400 s to end.
				end = touchStartEnd + (touchStartX - x) * term / gw;
				// Clamping also re-anchors the drag, so reversing direction takes effect at once
				// instead of first working off the overshoot.
				if (limitEnd < end)
				{
					end = limitEnd;

					touchStartEnd = end;
					touchStartX = (int) event.getX();
				}
				else if (end - term < limitEnd - 24 * 60 * 60)
				{
					end = limitEnd - 24 * 60 * 60 + term;
					touchStartEnd = end;
					touchStartX = (int) event.getX();
				}
				isTouch = true;
				drawGraph();
				drawSleep();
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				Log.d("onTouchEvent", "UP");
				isTouch = false;
				drawGraph();
			}
			// Forgets the pinch distance so the next two-finger gesture starts from a fresh
			// baseline.
			doubletouchLastDistance = -1;
		}
		else if (event.getPointerCount() >= 2)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				Log.d("onTouchEvent", "MULTI_DOWN");
				isTouch = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				Log.d("onTouchEvent", "MULTI_MOVE");
				isTouch = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				Log.d("onTouchEvent", "MULTI_UP");
			}

			int newDistance = (int) Math.sqrt((event.getX(1) - event.getX(0)) * (event.getX(1) - event.getX(0)) + (event.getY(1) - event.getY(0)) * (event.getY(1) - event.getY(0)));

			if (newDistance > 0)
			{
				if (doubletouchLastDistance > 0 && newDistance > 0)
				{
					long oldTerm = term;
					// Scales term by last/new finger distance: spreading from 100 to 200 px halves
					// 24 hours to 12. The result is clamped to 6–24 hours.
					term = (long) (oldTerm / ((float) newDistance / (float) doubletouchLastDistance));

					if (term < 60 * 60 * 6)
					{
						term = 60 * 60 * 6;
					}
					else if (term > 60 * 60 * 24)
					{
						term = 60 * 60 * 24;
					}
					// Keeps the right edge fixed at limitEnd, keeps the left edge fixed when the
					// window is at its earliest, and otherwise keeps the centre fixed.
					if (end == limitEnd)
					{
						end += 0;
					}
					else if (end - oldTerm == limitEnd - 60 * 60 * 24)
					{
						end += term - oldTerm;
					}
					else
					{
						end += (term - oldTerm) / 2;
					}
					if (limitEnd < end)
					{
						end = limitEnd;
						touchStartEnd = end;
					}
					else if (end - term < limitEnd - 24 * 60 * 60)
					{
						end = limitEnd - 24 * 60 * 60 + term;
						touchStartEnd = end;
					}
					drawGraph();
					drawSleep();

					// Saved so the constructor restores this span when graph_saveterm is on.
					Editor edit2 = PreferenceManager.getDefaultSharedPreferences(context).edit();
					edit2.putInt("graph_saveterm_process", (int) term);
					edit2.commit();
				}

				doubletouchLastDistance = newDistance;
			}
			else
			{
				doubletouchLastDistance = -1;
			}
		}
		return true;

	}

	/** 前回のダブルタッチの距離 */
	int doubletouchLastDistance;

	/** 動きの遅延時間 */
	long moveInterval = 50;

	private void drawSleep()
	{
		drawSleep(moveInterval);
	}

	/**
	 * Blocks the calling thread for the given number of milliseconds.
	 */
	private void drawSleep(long sleep)
	{
		try
		{
			Thread.sleep(sleep);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTapEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	boolean isTouch;

	/*
	 * (非 Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTap(android.view.MotionEvent)
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		Log.d("onDoubleTap", "onDoubleTap");
		{
			long oldTerm = term;
			long oldEnd = end;

			// Cycles the span: 24h to 12h, 12h to 6h, 6h back to 24h; spans between 6 and 12 hours
			// go to 6 hours.
			if (term <= 60 * 60 * 6)
			{
				term = 60 * 60 * 24;
			}
			else if (term <= 60 * 60 * 12)
			{
				term = 60 * 60 * 6;
			}
			else
			{
				term = 60 * 60 * 12;
			}
			// Same edge-anchoring rule as the pinch zoom.
			if (end == limitEnd)
			{
				end += 0;
			}
			else if (end - oldTerm == limitEnd - 60 * 60 * 24)
			{
				end += term - oldTerm;
			}
			else
			{
				end += (term - oldTerm) / 2;
			}
			if (limitEnd < end)
			{
				end = limitEnd;
			}
			else if (end - term < limitEnd - 24 * 60 * 60)
			{
				end = limitEnd - 24 * 60 * 60 + term;
			}

			Long now = System.currentTimeMillis();
			isTouch = true;

			// アニメーション
			long oldNewTerm = term;
			long oldNewEnd = end;
			term = oldTerm;
			end = oldEnd;

			for (int i = 1; i <= 7; i++)
			{
				term += (oldNewTerm - term) / 2;
				end += (oldNewEnd - end) / 2;
				drawGraph();

				while ((System.currentTimeMillis() < now + 30))
				{
					drawSleep(10);
				}
				now = System.currentTimeMillis();
			}

			isTouch = false;
			term = oldNewTerm;
			end = oldNewEnd;
		}

		drawGraph();

		Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putInt("graph_saveterm_process", (int) term);
		edit.commit();
		return true;
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent e)
	{
		Log.d("onLongPress", "onLongPress");
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onSingleTapConfirmed(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return false;
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	/*
	 * (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Log.d("onMeasure()", widthMeasureSpec + " x " + heightMeasureSpec);
	}

	public void setProcessMiniListView(ProcessMiniListView processMiniListView)
	{
		this.processMiniListView = processMiniListView;
	}

	/**
	 * 最大のtime値
	 */
	public long getMaxTime()
	{
		// 通常表示
		String where = "";
		// 設定よりベースを非表示
		boolean hide = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_base", true);
		// The optional filter leaves out "system" and names starting with "android" when computing
		// the scale.
		if (hide)
		{
			where = "NOT (name='system' OR name LIKE 'android%')";
		}

		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		Cursor c = db.query("app", new String[] { "MAX(time)" }, where, null, null, null, "", "1");
		// Remains 1 when the query returns no row.
		long max = 1;
		if (c.getCount() == 1)
		{
			c.moveToFirst();
			max = c.getLong(0);
		}
		c.close();
		return max;
	}

	class AppPoint
	{
		float x, y;
		long time, created;

		AppPoint(long time, long created)
		{
			this.time = time;
			this.created = created;
		}

		/**
		 * x is clamped to [0, right_x]. y maps time to a whole percent of maxTime+1 from the
		 * bottom: with maxTime 99 and time 50, y is half the height. The +1 keeps the divisor
		 * non-zero when maxTime is 0.
		 */
		void makePoint(long maxTime, int right_x, int bottom_y, long start, long end)
		{
			// 計算

			// x
			if (created < start)
			{
				this.x = 0;
			}
			else if (end < created)
			{
				this.x = right_x;
			}
			else
			{
				this.x = right_x * (created - start) / (end - start);
			}

			// y
			this.y = bottom_y * (100 - (int) (time * 100 / (maxTime + 1))) / 100;

		}

	}

	void updateFontSize()
	{
		// The preference is a string, and "0" selects the density-based size; a non-numeric value
		// makes parseInt throw.
		int graph_fontsize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("graph_fontsize", "0"));
		if (graph_fontsize != 0)
		{
			fSize = graph_fontsize;
			return;
		}
		float density = getContext().getResources().getDisplayMetrics().density;
		// 12 pixels per density unit, clamped to 10..32: density 2 gives 24.
		fSize = (int) (12 * density);
		Log.d("density", "density=" + density + ", fSize=" + fSize);
		if (fSize < 10)
		{
			fSize = 10;
		}
		if (fSize > 32)
		{
			fSize = 32;
		}
	}

	void updateMargin(Paint paint)
	{

		fW = (int) paint.measureText("0");
		fH = Math.abs((int) paint.getFontMetrics().ascent);

		Log.d("updateMargin", "fW=" + fW + ", fH=" + fH + ", descent=" + paint.getFontMetrics().descent + ", ascent=" + paint.getFontMetrics().ascent);

		// Side margins leave about two and a half digit widths for half of a centred time label;
		// the bottom margin fits a label placed fH+3 below the plot.
		mLeft = fW * 2 + fW / 2 + 4;
		mRight = fW * 2 + fW / 2 + 4;
		mTop = 5;
		mBottom = fH + 3 + 3;
	}

}
