/*
 * An ad view that, on any touch, hides the host activity's advertising area and saves the start of
 * the current day as the last ad click in the default shared preferences. It then passes the touch
 * to the parent ad view. setActivity must be called before any touch arrives, because the touch
 * handler reaches both the area and the preferences through that activity.
 */
package jp.elnedor.battery_mix.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.nobot.libAdMaker.libAdMaker;
import jp.elnedor.battery_mix.BatteryMix;
import jp.elnedor.battery_mix.R;

/**
*
* @class ExtendAdMaker アドメーカー拡張クラス。広告タップ時に広告領域を非表示にし、タップした日を保存する。
*/
public class ExtendAdMaker extends libAdMaker {

	/** アクティビティ */
	Activity activity;

	public ExtendAdMaker(Context context) {
		super(context);
	}

	public ExtendAdMaker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	*
	* 親アクティビティを設定する。
	*/
	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * タッチ時に広告領域を隠し、当日の開始時刻をタップ日時として保存する。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		Log.d("onTouchEvent", "ad click");
		((FrameLayout)activity.findViewById(R.id.advertising_area)).setVisibility(View.INVISIBLE);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		editor.putLong("last_ad_click", BatteryMix.getTodayStartTime());
		// commit writes the value synchronously, before the touch is passed to the parent.
		editor.commit();
		return super.onTouchEvent(e);
	}
}
