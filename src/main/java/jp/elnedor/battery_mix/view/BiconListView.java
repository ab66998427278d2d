/*
 * Lists the battery icon designs as rows, each with a preview image and a radio button, and saves
 * the user's choice. The constructor builds twelve name and drawable entries and hands them to an
 * inner adapter. The adapter checks the row whose name matches the saved icon_design preference,
 * attaches this view as the radio listener, and records each button it binds. When a button is
 * checked, this view clears the others, saves the design name, sends an event, and refreshes the
 * notification and the widget. Static helpers turn a design name into its label string and into
 * the drawable ID of the saved design.
 */
package jp.elnedor.battery_mix.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elnedor.battery_mix.BatteryMix;
import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.R;

public class BiconListView extends ListView implements CompoundButton.OnCheckedChangeListener{
	private Context context;
	/**
	 * Handed to each radio button by the inner adapter as its check listener.
	 */
	private BiconListView thisView = this;
	/**
	 * Holds every radio button bound so far, so that a choice can uncheck all the others; recycled
	 * rows reuse the same button objects.
	 */
	private ArrayList<RadioButton> buttons;
	private boolean firstchange = false;
	// コンストラクタ定義
	public BiconListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		buttons = new ArrayList<RadioButton>();
		this.context = context;
		// Rows are built once, at inflation; the list is not rebuilt afterwards.
		makeList();
	}

	// 再描画
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
	}

	// 画面サイズ設定
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// 選択時
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// uncheckedのイベントは処理しない
		if(!isChecked) return;
		// チェックされていなければ処理しない
		if(!buttonView.isChecked()) return;
		// ログ出力
		Log.d("onCheckedChanged", "onCheckedChanged(" + (String)buttonView.getHint() + ")");
		// A button's hint holds its design name, while its text holds the translated label, so
		// rows are matched by hint. Each button unchecked here calls this method again with
		// isChecked false and returns at the first guard.
		for(RadioButton wbutton : buttons){
			if(!wbutton.getHint().equals(buttonView.getHint())){
				wbutton.setChecked(false);
				Log.d("button", (String)wbutton.getHint() + "=false");
			}
		}
		// If the button is already checked, this makes no change and fires no second event.
		buttonView.setChecked(true);
		Log.d("button", (String)buttonView.getHint() + "=true");

		// 設定
		SharedPreferences.Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// The stored value is the design name, which getIconDesign and the adapter both compare
		// against.
		settings_editor.putString("icon_design", (String)buttonView.getHint());
		settings_editor.commit();

		// イベント送信
		BatteryMixApplication.sendEvent(context, "BiconList", (String)buttonView.getHint(), "onCheckedChanged", 1);

		// 通知更新
		BatteryMixApplication.battery.notification(context);
		// ウィジェット更新
		BatteryMix.updateWidget(context);
	}

	// リストを組み立てる
	void putList(ArrayList<Map<String, Object>> items, int design, String name){
		Map<String, Object> item = new HashMap<String, Object>();
		// The keys listBicon and listBiconName are the ones getView reads back.
		item.put("listBicon", getResources().getDrawable(design));
		item.put("listBiconName", name);
		items.add(item);
	}
	public void makeList(){
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// リストに追加
		putList(items, R.drawable.default050, "default");
		putList(items, R.drawable.big050, "big");
		putList(items, R.drawable.scircle050, "scircle");
		putList(items, R.drawable.ccircle050, "ccircle");
		putList(items, R.drawable.round050, "round");
		putList(items, R.drawable.dropy050, "dropy");
		putList(items, R.drawable.battery050, "battery");
		putList(items, R.drawable.apple050, "apple");
		putList(items, R.drawable.heart050, "heart");
		putList(items, R.drawable.star050, "star");
		putList(items, R.drawable.droid050, "droid");
		putList(items, R.drawable.whale050, "whale");
		// アダプタ生成(コンテキスト、行レイアウト、対象項目)
		BiconListAdapter adapter = new BiconListAdapter(context, R.layout.bicon_list_row, items);
		// リストに適用
		setAdapter(adapter);
	}

	// アイコンの文字列を取得する
	static String getIconText(Context context, String icon){
		// Maps a design name to its display label; unknown names get the default label.
		if(icon.equals("default")) return context.getString(R.string.bicon_default);
		if(icon.equals("big")) return context.getString(R.string.bicon_big);
		if(icon.equals("scircle")) return context.getString(R.string.bicon_scircle);
		if(icon.equals("ccircle")) return context.getString(R.string.bicon_ccircle);
		if(icon.equals("round")) return context.getString(R.string.bicon_round);
		if(icon.equals("dropy")) return context.getString(R.string.bicon_dropy);
		if(icon.equals("battery")) return context.getString(R.string.bicon_battery);
		if(icon.equals("apple")) return context.getString(R.string.bicon_apple);
		if(icon.equals("heart")) return context.getString(R.string.bicon_heart);
		if(icon.equals("star")) return context.getString(R.string.bicon_star);
		if(icon.equals("droid")) return context.getString(R.string.bicon_droid);
		if(icon.equals("whale")) return context.getString(R.string.bicon_whale);
		// マッチしなければとりあえずdefaultを返す
		return context.getString(R.string.bicon_default);
	}

	// アイコンのリソースIDを取得する
	public static int getIconDesign(Context context){
		// When nothing is saved, this and the adapter's check both fall back to "scircle".
		String icon_name = PreferenceManager.getDefaultSharedPreferences(context).getString("icon_design", "scircle");
		// Returns the design's 000 drawable, while the list rows show its 050 drawable.
		if(icon_name.equals("default")) return R.drawable.default000;
		if(icon_name.equals("big")) return R.drawable.big000;
		if(icon_name.equals("scircle")) return R.drawable.scircle000;
		if(icon_name.equals("ccircle")) return R.drawable.ccircle000;
		if(icon_name.equals("round")) return R.drawable.round000;
		if(icon_name.equals("dropy")) return R.drawable.dropy000;
		if(icon_name.equals("battery")) return R.drawable.battery000;
		if(icon_name.equals("apple")) return R.drawable.apple000;
		if(icon_name.equals("heart")) return R.drawable.heart000;
		if(icon_name.equals("star")) return R.drawable.star000;
		if(icon_name.equals("droid")) return R.drawable.droid000;
		if(icon_name.equals("whale")) return R.drawable.whale000;
		// マッチしなければとりあえずdefaultを返す
		return R.drawable.default000;
	}


	// 配列アダプター
	class BiconListAdapter extends ArrayAdapter<Map<String, Object>> {
		private LayoutInflater inflater;
		List<Map<String, Object>> objects;
		public BiconListAdapter(Context context, int layoutResourceId, List<Map<String, Object>> objects) {
			super(context, layoutResourceId, objects);
			// Inflater used to build new rows when there is no view to recycle.
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.objects = objects;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertViewが無ければ生成する
			if (convertView == null) {
				// Passing false inflates with the parent's layout params without adding the row to
				// the list, which the list does itself.
				convertView = inflater.inflate(R.layout.bicon_list_row, parent, false);

			}
			// バインドする
			ImageView ivImage = (ImageView) convertView.findViewById(R.id.listBicon);
			Drawable image = (Drawable) objects.get(position).get("listBicon");
			ivImage.setImageDrawable(image);
			RadioButton rbSelect = (RadioButton) convertView.findViewById(R.id.listRadioButton);
			// The design name sets both the shown label and the hint, which onCheckedChanged uses
			// to tell buttons apart.
			String ftext = objects.get(position).get("listBiconName").toString();
			rbSelect.setText(BiconListView.getIconText(context, ftext));
			rbSelect.setHint(ftext);
			// A recycled view still holds this view as its listener; it is detached first so that
			// binding the saved state does not count as a choice.
			rbSelect.setOnCheckedChangeListener(null);
			// The preference is read on every bind, so rows scrolled back into view show the
			// latest saved choice.
			if(ftext.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("icon_design", "scircle"))){
				rbSelect.setChecked(true);
				Log.d("button", rbSelect.getText().toString() + "=true");
			}else{
				rbSelect.setChecked(false);
				Log.d("button", rbSelect.getText().toString() + "=false");
			}
			// Attached after the checked state is applied, so binding does not fire the listener.
			rbSelect.setOnCheckedChangeListener(thisView);
			// Recycled rows return the same button, and this check keeps it in the list only once.
			if(!buttons.contains(rbSelect)) buttons.add(rbSelect);
			// ビューを返す
			return convertView;
		}
	}

}
