/*
 * Shows the app's main settings screen from R.xml.pref and reacts to edits and clicks on chosen
 * entries. A widget background change is pushed to one of the two widget providers. A new watch
 * interval restarts the service's watch alarm, and a status icon change refreshes the ongoing
 * notification. Turning process monitoring on greys out realtime drawing. Clicks open dialogs, the
 * battery bar screen, the export screen or the system notification settings, and both handlers
 * first pass the key to BatteryMixApplication.sendEvent. Static helpers read each alarm's enable,
 * status and level values with per-alarm defaults, so other code can read them without this
 * screen.
 */
package jp.elnedor.battery_mix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;

import jp.elnedor.battery_mix.view.builder.ClearLogDialogViewBuilder;
import jp.elnedor.battery_mix.view.builder.InfoDialogViewBuilder;
import jp.elnedor.battery_mix.view.builder.OtherappsDialogViewBuilder;
import jp.elnedor.battery_mix.view.builder.TermDialogViewBuilder;

/**
 * メイン設定画面
 * <p/>
 * メイン設定画面です。
 */
public class MainPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Keys of the values kept in default shared preferences, each followed by its meaning; the
     * alarm keys follow the pattern alerm<n>_<field> that the static getters below build at run
     * time, so renaming one here means renaming it there as well.
     */
    public static final String[] PREF_KEY = new String[]{
            "alerm1_enable", // アラーム設定1の有効化
            "alerm1_level", // アラーム設定1の閾値
            "alerm1_lights", // アラーム設定1のライト点灯
            "alerm1_sound", // アラーム設定1の通知音
            "alerm1_status", // アラーム設定1の監視対象
            "alerm1_vibration", // アラーム設定1のバイブレーション
            "alerm2_enable", // アラーム設定2の有効化
            "alerm2_level", // アラーム設定2の閾値
            "alerm2_lights", // アラーム設定2のライト点灯
            "alerm2_sound", // アラーム設定2の通知音
            "alerm2_status", // アラーム設定2の監視対象
            "alerm2_vibration", // アラーム設定2のバイブレーション
            "alerm3_enable", // アラーム設定3の有効化
            "alerm3_level", // アラーム設定3の閾値
            "alerm3_lights", // アラーム設定3のライト点灯
            "alerm3_sound", // アラーム設定3の通知音
            "alerm3_status", // アラーム設定3の監視対象
            "alerm3_vibration", // アラーム設定3のバイブレーション
            "graph_fontsize", // グラフ詳細画面のフォントサイズ
            "graph_saveterm", // グラフの保存期間
            "graph_temperature", // グラフ詳細画面に温度情報を表示するか
            "graph_view_cpu", // グラフ詳細画面にCPUの動作状況を表示するか
            "graph_view_temperature", // グラフ詳細画面に温度情報を表示するか
            "batterybar_view", // バッテリーバーの表示設定
            "batterybar_width", // バッテリーバーの幅設定
            "batterybar_position", // バッテリーバーの表示位置設定
            "batterybar_opposite", // バッテリーバーの表示方向設定
            "batterybar_color", // バッテリーバーの表色
            "batterybar_alpha", // バッテリーバーの透過設定
            "batterybar_text", // バッテリーバーの表示設定(テキスト)
            "batterybar_tposition", // バッテリーバーの表示位置(テキスト)
            "batterybar_tsize", // バッテリーバーの表示文字サイズ(テキスト)
            "batterybar_talpha", // バッテリーバーの透過設定(テキスト)
            "hide_base", // 永続通知(進行中通知)を非表示
            "icon_design", // アイコンデザイン
            "monitoring_cpurun", // CPUの動作状況を記録する(時間)
            "monitoring_device", // 端末の使用状況を記録する(時間)
            "monitoring_process", // プロセス情報も一緒に記録する
            "processlist_num", // 表示するプロセスリストの数
            "realtime_drawing", // グラフをリアルタイムに描画する
            "recording_battery", // バッテリーの使用状況を記録する(時間)
            "select_term", // 選択された期間
            "startup", // 起動時に実行
            "status_icon", // 通知領域のアイコン
            "temperature", // グラフの温度単位
            "watch_interval", // 監視間隔
            "widgetbg", // ウィジェットの背景
            "widgetbg_detail", // ウィジェットの背景
            "pro_highspeed", // 高速記録モードを使用する(PRO)
    };

    /**
     * Keys kept apart from PREF_KEY: bookkeeping values such as the charge and use totals and the
     * last dates named in the comments, rather than user settings.
     */
    public static final String[] PREF_NODISPATCH_KEY = new String[]{
            "dispatch_preference_lastdate", // プロ版への設定移行を行った最終日
            "dispatch_tracker_lastdate", // プロ版への使用状況移行を行った最終日
            "total_charge_count", // 充電回数を記録
            "total_charge_amount", // 充電量
            "total_charge_term", // 充電時間
            "total_use_amount", // 使用量
            "total_use_term", // 使用時間
    };

    /**
     * 作成処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, since until the XML is inflated every
        // lookup returns null and the listener registrations would throw.
        addPreferencesFromResource(R.xml.pref);

        BatteryMixApplication.sendScreenview(this, "/activity/MainPreference");

        // チェック時のイベント登録
        ListPreference list = (ListPreference) findPreference("widgetbg");
        // Each entry registered for change goes through onPreferenceChange and each registered for
        // click goes through onPreferenceClick; an entry not registered here is saved by the
        // framework without reaching this class.
        list.setOnPreferenceChangeListener(this);
        list = (ListPreference) findPreference("widgetbg_detail");
        list.setOnPreferenceChangeListener(this);
        findPreference("change_status_icon").setOnPreferenceClickListener(this);
        list = (ListPreference) findPreference("watch_interval");
        list.setOnPreferenceChangeListener(this);
        findPreference("batterybar_detail").setOnPreferenceClickListener(this);
        findPreference("select_term").setOnPreferenceClickListener(this);
        findPreference("pro_export").setOnPreferenceClickListener(this);
        findPreference("clearlog").setOnPreferenceClickListener(this);
        findPreference("otherapps").setOnPreferenceClickListener(this);
        findPreference("appinfo").setOnPreferenceClickListener(this);
        CheckBoxPreference check = (CheckBoxPreference) findPreference("monitoring_process");
        check.setOnPreferenceChangeListener(this);
        findPreference("status_icon").setOnPreferenceChangeListener(this);
        check = (CheckBoxPreference) findPreference("realtime_drawing");
        // Unlike the entries above, realtime_drawing is checked for null, so the screen still
        // opens when the XML has no such entry.
        if (check != null) {
            // プロセス情報の記録がオンの場合、リアルタイム描画は不能
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("monitoring_process", true)) {
                check.setEnabled(false);
                check.setSummary(R.string.pref_summary_realtime_drawing_invalid);
            } else {
                check.setEnabled(true);
                check.setSummary(R.string.pref_summary_realtime_drawing);
            }
        }
    }

    /**
     * 設定値の編集変更
     */
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Called before the new value is stored, so value is the pending one: a String for the
        // list entries and a Boolean for the checkbox. This is why the branches cast value rather
        // than reading shared preferences.
        BatteryMixApplication.sendEvent(this, "MainPreferenceChange", preference.getKey(), String.valueOf(value), 1);
        if (preference.getKey().equals("widgetbg")) {
            // 設定値を更新する
            BatteryMixWidgetProvider.updateWidget(this, (String) value);
        } else if (preference.getKey().equals("widgetbg_detail")) {
            // 設定値を更新する
            BatteryMixWidgetDetailProvider.updateWidget(this, (String) value);
        } else if (preference.getKey().equals("status_icon")) {
            // 常駐通知の為チャンネルの更新をする
            BatteryMixApplication.battery.setNotification(this);

        } else if (preference.getKey().equals("watch_interval")) {
            // いったん停止して再設定する
            BatteryMixForgroundService.clearWatchAlarm(this);
            // Clearing first leaves only the alarm for the new interval; parseInt expects the list
            // value to be a whole-number string, so "60" gives 60 and a non-numeric value would
            // throw NumberFormatException.
            BatteryMixForgroundService.setWatchAlarm(this, Integer.parseInt((String) value));
        } else if (preference.getKey().equals("monitoring_process")) {
            // Keeps the realtime drawing entry in step with the new monitoring_process value, the
            // same rule onCreate applies: true disables it, false enables it again.
            CheckBoxPreference check = (CheckBoxPreference) findPreference("realtime_drawing");
            if (check != null) {
                if ((Boolean) value) {
                    check.setEnabled(false);
                    check.setSummary(R.string.pref_summary_realtime_drawing_invalid);
                } else {
                    check.setEnabled(true);
                    check.setSummary(R.string.pref_summary_realtime_drawing);
                }
            }
        }
        // Returning true lets the framework save the new value for every key, including those with
        // no branch above.
        return true;
    }

    /**
     * 設定項目クリック時の処理
     */
    public boolean onPreferenceClick(Preference p) {
        // Every click is passed to sendEvent with the fixed label onPreferenceClick before the key
        // is matched, so keys without a branch are still sent but do nothing else.
        BatteryMixApplication.sendEvent(this, "MainPreferenceClick", p.getKey(), "onPreferenceClick", 1);
        if (p.getKey().equals("select_term")) {
            // ダイアログを表示
            new TermDialogViewBuilder(this, null).create().show();
        } else if (p.getKey().equals("clearlog")) {
            // ログ削除のダイアログを表示
            new ClearLogDialogViewBuilder(this).create().show();
        } else if (p.getKey().equals("otherapps")) {
            // 他のアプリダイアログを表示
            new OtherappsDialogViewBuilder(this).create().show();
        } else if (p.getKey().equals("appinfo")) {
            // このアプリの説明ダイアログを表示
            new InfoDialogViewBuilder(this).create().show();
        } else if (p.getKey().equals("batterybar_detail")) {
            // バッテリーバーの詳細設定画面に遷移する
            Intent intent = new Intent(this, BatteryBarPreference.class);
            startActivity(intent);
        } else if (p.getKey().equals("change_status_icon")) {
            // Opens the platform's per-app notification settings screen; the package is given both
            // under the plain app_package and app_uid extras and under Settings.EXTRA_APP_PACKAGE,
            // since the screen reads different extras across Android versions.
            final Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        } else if (p.getKey().equals("pro_export")) {
            startActivity(new Intent(this, ExportActivity.class));
        }
        // True marks the click as handled, so the framework takes no default action for the entry.
        return true;
    }

    /**
     * Reads whether alarm num is on from the key alerm<num>_enable; when nothing is stored only
     * alarm 1 defaults to on, so an unset alarm 2, or an out-of-range num such as 4, returns
     * false.
     */
    public static boolean getDefaultSharedPreferencesAlermEnable(Context context, int num) {
        // アラームが1の場合は有効、それ以外は無効がデフォルトとなる
        if (num == 1) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alerm" + (num) + "_enable", true);
        } else if (num == 2) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alerm" + (num) + "_enable", false);
        } else if (num == 3) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alerm" + (num) + "_enable", false);
        } else {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alerm" + (num) + "_enable", false);
        }
    }

    /**
     * The value is stored as a string and parsed here, so a stored value that is not a whole
     * number throws NumberFormatException. With nothing stored, num 2 gives 1 and num 0 gives -1.
     */
    public static int getDefaultSharedPreferencesAlermStatus(Context context, int num) {
        // 監視対象、アラーム1〜3の場合は1、それ以外は-1がデフォルトとなる
        if (num == 1) {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm" + (num) + "_status", "1"));
        } else if (num == 2) {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm" + (num) + "_status", "1"));
        } else if (num == 3) {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm" + (num) + "_status", "1"));
        } else {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm" + (num) + "_status", "-1"));
        }
    }

    /**
     * Returns the alarm threshold parsed from a string; for num outside 1 to 3 with nothing
     * stored, the default "-1" gives -1. For example, num 3 unset gives 50, and num 3 stored as
     * "20" gives 20.
     */
    public static int getDefaultSharedPreferencesAlermLevel(Context context, int num) {
        // 監視対象、アラームが1の場合は15、2の場合は30、3の場合は50
        if (num == 1) {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm" + (num) + "_level", "15"));
        } else if (num == 2) {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm" + (num) + "_level", "30"));
        } else if (num == 3) {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm" + (num) + "_level", "50"));
        } else {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm" + (num) + "_level", "-1"));
        }
    }
}
