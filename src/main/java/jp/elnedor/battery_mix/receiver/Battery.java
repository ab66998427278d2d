/*
 * Receives Android battery-change broadcasts and keeps the newest reading in public fields. It
 * saves readings to the "battery" table and keeps running use and charge totals in default shared
 * preferences. The constructor loads the newest row and replays the last two days of rows into a
 * HistoryKeeper, which turns level changes into drain and charge rates. onReceive normalizes each
 * broadcast, updates those rates and the totals, saves a row when the status or level changes or
 * the last save is stale, refreshes the notification, widget and bar, and fires matching alarms.
 * Rates are integers in hundredths of a percent per hour, which the formatting and remaining-time
 * helpers convert back.
 */
package jp.elnedor.battery_mix.receiver;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;

import jp.elnedor.battery_mix.BatteryBar;
import jp.elnedor.battery_mix.BatteryMix;
import jp.elnedor.battery_mix.BatteryMixApplication;
import jp.elnedor.battery_mix.DBHelper;
import jp.elnedor.battery_mix.MainPreference;
import jp.elnedor.battery_mix.NotificationHelper;
import jp.elnedor.battery_mix.R;
import jp.elnedor.battery_mix.view.BiconListView;

/**
 * Instances keep state between calls: onReceive compares each broadcast with the last* fields left
 * by the previous call on the same object, so a new instance treats its first broadcast as a
 * change of status.
 */
public class Battery extends BroadcastReceiver {
    /**
     * Result codes produced by getResultInt and turned into text by the two getResultString
     * overloads.
     */
    public static final int BATTERY_RESULT_USING = 1;
    public static final int BATTERY_RESULT_AC = 2;
    public static final int BATTERY_RESULT_USB = 3;
    public static final int BATTERY_RESULT_FULL = 4;

    /**
     * Newest reading. After onReceive, level is clamped to 0..100. The formatters treat voltage as
     * millivolts and temperature as tenths of a degree Celsius. created is in epoch seconds.
     */
    public int status, health, level, plugged, voltage, temperature;
    public String technology;
    public long created;
    /**
     * False only when the constructor found no row and no broadcast has arrived since; the getters
     * then return "??" or "No Data" placeholders.
     */
    public boolean existBatteryData;

    /**
     * Values from the previous broadcast on this instance, -1 until the first onReceive.
     * lastUpdate is the time of the last broadcast that led to a save.
     */
    int lastStatus, lastLevel;
    long lastUpdate;
    /**
     * Time and level at which the current run of one status began, used by
     * getBatterySequentialTerm and getBatterySequentialAmount.
     */
    long sequentialLastUpdate;
    int sequentialLastLevel;

    /**
     * Running totals mirrored in preferences. Use amounts add up negative level changes and charge
     * amounts add up positive ones, both in percent points. Terms are in seconds.
     */
    int totalUseAmount, totalUseTerm;
    int totalChargeAmount, totalChargeTerm, totalChargeCount;

    HistoryKeeper hKeeper;
    /**
     * Start of the current same-status run used for rate sampling; -1 when no run is open.
     */
    int calcStartLevel;
    long calcStartDatetime;
    /**
     * Rates from the 6-hour windows in hundredths of a percent per hour, negative for use. 0 means
     * there is no estimate yet.
     */
    public int calcUseScore, calcChargeScore;

    // コンストラクタ
    public Battery(Context context) {
        // Opens the database once for both queries: the newest row gives the starting reading, and
        // the last two days give the rate history.
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query(
                "battery",
                new String[]{"status", "health", "level", "plugged", "voltage", "temperature", "technology", "created"},
                "",
                null,
                null, null,
                "created DESC",
                "1"
        );
        // On an empty table every reading field keeps its Java default, so level is 0 and created
        // is 0.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            status = cursor.getInt(0);
            health = cursor.getInt(1);
            level = cursor.getInt(2);
            plugged = cursor.getInt(3);
            voltage = cursor.getInt(4);
            temperature = cursor.getInt(5);
            technology = cursor.getString(6);
            created = cursor.getLong(7);
            existBatteryData = true;
        } else {
            existBatteryData = false;
        }
        cursor.close();
        lastStatus = -1;
        lastLevel = -1;
        lastUpdate = -1;
        // The run is assumed to start at the stored row, because the time of the status change
        // before it is not known here.
        sequentialLastUpdate = created;
        sequentialLastLevel = level;

        // Each total starts at 0 when its key has not been written yet.
        totalUseAmount = PreferenceManager.getDefaultSharedPreferences(context).getInt("total_use_amount", 0);
        totalUseTerm = PreferenceManager.getDefaultSharedPreferences(context).getInt("total_use_term", 0);
        totalChargeAmount = PreferenceManager.getDefaultSharedPreferences(context).getInt("total_charge_amount", 0);
        totalChargeTerm = PreferenceManager.getDefaultSharedPreferences(context).getInt("total_charge_term", 0);
        totalChargeCount = PreferenceManager.getDefaultSharedPreferences(context).getInt("total_charge_count", 0);

        hKeeper = new HistoryKeeper();

        // 直近2日間の記録から履歴を復元する
        cursor = db.query(
                "battery",
                new String[]{"status", "level", "created"},
                (System.currentTimeMillis() / 1000 - (60 * 60 * 24 * 2)) + "<created",
                null,
                null, null,
                "created ASC"
        );
        // Rows come oldest first, from those created in the last 172800 seconds (two days). They
        // are replayed with the same pairing rule that onReceive uses live.
        cursor.moveToFirst();
        int sts, lvl;
        long rec;
        // These locals shadow the fields of the same names, so the replay leaves the fields
        // lastStatus and lastLevel at -1.
        int lastLevel = -1;
        long lastTime = -1;
        int lastStatus = -1;
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            sts = cursor.getInt(0);
            lvl = cursor.getInt(1);
            rec = cursor.getLong(2);
            // A level change counts only if the previous row had the same status and this level is
            // 1..99; any other row closes the run. Example: (discharging, 80, t) then
            // (discharging, 79, t+600) gives add(-1, 600), a score of -600.
            if (lastStatus == sts && 1 <= lvl && lvl <= 99) {
                if (lastLevel != -1) {
                    if (lvl != lastLevel) {
                        // 遷移した場合（２レベル以上は居ない想定）
                        hKeeper.add(lvl - lastLevel, (int) (rec - lastTime));
                        // The start point moves only when the level changes, so a term runs from
                        // the first row at the old level to the first row at the new level.
                        lastLevel = lvl;
                        lastTime = rec;
                    }
                } else {
                    lastLevel = lvl;
                    lastTime = rec;
                }
            } else {
                // リセットする条件
                lastLevel = -1;
                lastTime = -1;
            }
            lastStatus = sts;
        }
        cursor.close();
        // The live run always starts fresh, because the first broadcast sees lastStatus == -1 and
        // resets anyway.
        calcStartLevel = -1;
        calcStartDatetime = -1;
        calcUseScore = hKeeper.getUseScore();
        calcChargeScore = hKeeper.getChargeScore();
    }

    // バッテリー状態の変化を受け取る
    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver runs only for ACTION_BATTERY_CHANGED and ignores any other action.
        if (context == null || intent == null) return;

        if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) return;

        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        created = System.currentTimeMillis() / 1000;
        // The reading is timestamped on arrival in whole seconds, the same unit the database and
        // the history terms use.
        existBatteryData = true;

        int ScaleValue = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int IconSmallValue = intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
        boolean PresentValue = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

        // Rescales to percent when the device reports another scale. Example: level 150 with scale
        // 200 gives 150*100/200 = 75.
        if (ScaleValue != 100) {
            level = level * 100 / ScaleValue;
        }
        if (level < 0) {
            level = 0;
        } else if (level > 100) {
            level = 100;
        }
        // A FULL status at 98 or 99 percent is shown as 100.
        if (status == BatteryManager.BATTERY_STATUS_FULL && level >= 98) {
            level = 100;
        }

        String StatusValue = getStatusString(status);
        String HealthValue = getHealthString(health);
        String PluggedValue = getPluggedString(plugged);
        {
            // Logs the status, level, temperature in degrees (tenths divided by 10) and plug type
            // through DBHelper.log.
            DBHelper.log(context, this.getClass().getName(), "onReceive(" + StatusValue + "," + level + "," + (temperature / 10.0) + "," + plugged + ")");
        }
        Log.v("status", StatusValue);
        Log.v("health", HealthValue);
        Log.v("present", String.valueOf(PresentValue));
        Log.v("level", String.valueOf(level));
        Log.v("scale", String.valueOf(ScaleValue));
        Log.v("icon_small", String.valueOf(IconSmallValue));
        Log.v("plugged", PluggedValue);
        Log.v("voltage", String.valueOf(voltage));
        Log.v("temperature", String.valueOf(temperature));
        Log.v("technology", technology);

        // 計算（統計）処理
        if (lastStatus == status) {
            if (1 <= level && level <= 99) {
                if (calcStartLevel == -1) {
                    // 何もなく開始
                    calcStartLevel = level;
                    calcStartDatetime = created;
                } else {
                    // 遷移した場合（２レベル以上は居ない想定）
                    if (level != calcStartLevel) {
                        // Example: the run started at 50 at time t and now reads 49 at t+900. That
                        // gives add(-1, 900), a score of -400, which passes the filter. Only the
                        // score for the direction that changed is refreshed, and a new run starts
                        // at 49.
                        int diffAmount = level - calcStartLevel;
                        int diffTime = (int) (created - calcStartDatetime);
                        hKeeper.add(diffAmount, diffTime);
                        if (diffAmount < 0) calcUseScore = hKeeper.getUseScore();
                        else if (diffAmount > 0) calcChargeScore = hKeeper.getChargeScore();
                        calcStartLevel = level;
                        calcStartDatetime = created;
                    }
                }
            } else {
                // リセットする条件
                calcStartLevel = -1;
                calcStartDatetime = -1;
            }
        } else {
            //　常にリセットする
            calcStartLevel = -1;
            calcStartDatetime = -1;
        }

        // 途中結果を展開
        if (lastStatus != status) {
            // A new status starts a new stretch for the sequential term and amount display.
            sequentialLastUpdate = created;
            sequentialLastLevel = level;
        }

        // Saves on a change of status or level, or when more than 1200 seconds (20 minutes) have
        // passed since the last save. On the first broadcast lastStatus is -1, so it is always
        // saved.
        if (lastStatus != status || lastLevel != level || created - lastUpdate > 60 * 20) {
            // データを保存する
            saveBatteryData(context);
            // Counts entering CHARGING from another status when the previous level was below 100.
            // On an instance's first broadcast lastLevel is -1, so a first reading that is already
            // charging is also counted.
            if (lastStatus != BatteryManager.BATTERY_STATUS_CHARGING && status == BatteryManager.BATTERY_STATUS_CHARGING && lastLevel < 100) {
                // カウント実行する
                totalChargeCount++;
                SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                spEditor.putInt("total_charge_count", totalChargeCount);
                spEditor.commit();
            }
            // Intervals are measured between saves, and the first save of an instance has no
            // earlier save to measure from. Example: a save at 60, then one at 58 after 1800 s,
            // adds -2 to totalUseAmount and 1800 to totalUseTerm.
            if (lastUpdate > 0) {
                // 要素を追加
                int diffAmount = level - lastLevel;
                int diffTime = (int) (created - lastUpdate);
                if (diffAmount < 0) {
                    totalUseAmount += diffAmount;
                    totalUseTerm += diffTime;
                } else if (diffAmount > 0) {
                    totalChargeAmount += diffAmount;
                    totalChargeTerm += diffTime;
                } else {
                    // ０のとき
                    switch (lastStatus) {
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                            // 充電中
                            totalChargeTerm += diffTime;
                            break;
                        case BatteryManager.BATTERY_STATUS_FULL:
                            break;
                        default:
                            totalUseTerm += diffTime;
                            break;
                    }
                }

                // commit writes synchronously, so the totals are stored before the method goes on.
                SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                spEditor.putInt("total_use_amount", totalUseAmount);
                spEditor.putInt("total_use_term", totalUseTerm);
                spEditor.putInt("total_charge_amount", totalChargeAmount);
                spEditor.putInt("total_charge_term", totalChargeTerm);
                spEditor.commit();
            }
            // Advances only when a save happens, so the next interval is measured from this save.
            lastUpdate = created;
        }
        // 通知を更新する
        if (lastStatus != status || lastLevel != level) {
            // Refreshes through the static BatteryMixApplication.battery object rather than this
            // receiver. When that object is null, a new Battery is built and reads its values from
            // the newest database row.
            if (BatteryMixApplication.battery == null) {
                BatteryMixApplication.battery = new Battery(context);
            }
            BatteryMixApplication.battery.notification(context);
            BatteryMix.updateWidget(context);
            BatteryBar.updateBatteryBar(context);
        }

        // Alarms are checked when the level changes from a known level (so never on an instance's
        // first broadcast), or when charging ends in FULL at 100 even if the level stayed the
        // same.
        if ((lastLevel != level && 0 <= lastLevel) || (level == 100 && lastStatus == BatteryManager.BATTERY_STATUS_CHARGING && status == BatteryManager.BATTERY_STATUS_FULL)) {
            // 設定値に従ってアラームを出す
            boolean usingenaber;
            boolean chargingenaber;
            boolean fullenaber;
            // Checks three alarm slots. Status 1 matches use, 2 matches charging and 3 matches
            // full, and an alarm fires only when the level equals the configured level exactly.
            // isUsing, isCharging and isFull already see the new reading.
            for (int i = 1; i <= 3; i++) {
                if (MainPreference.getDefaultSharedPreferencesAlermEnable(context, i)) {
                    int as = MainPreference.getDefaultSharedPreferencesAlermStatus(context, i);
                    int al = MainPreference.getDefaultSharedPreferencesAlermLevel(context, i);
                    usingenaber = as == 1 && isUsing();
                    chargingenaber = as == 2 && isCharging();
                    fullenaber = as == 3 && isFull();
                    if (al == level && (usingenaber || chargingenaber || fullenaber)) {
                        alermNotification(context, i, status, level);
                    }
                }
            }
        }
        // Must run last, because every comparison above needs the previous broadcast's values.
        lastStatus = status;
        lastLevel = level;
    }

    /**
     * The caller passes the sum of the list. With more than five values, one minimum and one
     * maximum are dropped. Example: {10,20,30,40,50,60} with sum 210 gives (210-10-60)/4 = 35.
     * With up to five values it returns the plain integer mean, and 0 for an empty list.
     */
    public static int getAverage(Collection<Integer> list, int sum) {
        if (list.size() == 0) return 0;
        if (list.size() > 5) {
            // 最大最小値を取り除く
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int i : list) {
                if (i < min) {
                    min = i;
                }
                if (max < i) {
                    max = i;
                }
            }
            return (sum - min - max) / (list.size() - 2);
        } else {
            return sum / list.size();
        }
    }

    /**
     * Joins the values with ", " and returns "" for an empty collection.
     */
    public static String getCollectionList(Collection<Integer> list) {
        String str = "";
        for (int i : list) {
            if (str.length() > 0) str += ", ";
            str += i;
        }
        return str;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // データを保存
    void saveBatteryData(Context context) {
        boolean recording_battery;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        recording_battery = sp.getBoolean("recording_battery", true);
        // Recording is on by default; when the "recording_battery" preference is false, nothing is
        // written.
        if (!recording_battery) return;

        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("health", health);
        values.put("level", level);
        values.put("plugged", plugged);
        values.put("voltage", voltage);
        values.put("temperature", temperature);
        values.put("technology", technology);
        values.put("created", created);
        // Stores one row with the current public fields, including created in seconds, which is
        // what the constructor's queries order and filter by.
        db.insert("battery", "", values);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // 通知表示
    public void notification(Context context) {
        // タスク通知を更新する
        setNotification(context);
    }

    // タスク通知 セット
    public void setNotification(Context context) {
        // ID 1 is the status notification, shared with cancelNotification. Alarms use IDs 2 to 4,
        // so the two kinds never replace each other.
        int notificationId = 1;

        NotificationManagerCompat nmanager = NotificationManagerCompat.from(context);
        nmanager.notify(notificationId, getNotification(context));
    }

    public Notification getNotification(Context context) {
        // Title such as "75% : 31.5℃, 4.12V"; the text adds the result label and the rate that
        // matches the current status.
        String title = getBatteryLevel() + " : " + getBatteryTemperature(context) + ", " + getBatteryVoltage();
        String text = getBatteryResult(context) + " : " + getBatteryScore();
        NotificationHelper notificationHelper = new NotificationHelper(context);
        return notificationHelper.getGeneralNotification(getBatteryIcon(context), title, text).build();
    }

    // タスク通知 キャンセル
    public void cancelNotification(Context context) {
        int notificationId = 1;

        NotificationManagerCompat nmanager = NotificationManagerCompat.from(context);
        nmanager.cancel(notificationId);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // アラーム通知表示
    public static void alermNotification(Context context, int no, int status, int level) {
        int notificationId = 0;
        // Clears IDs 2 to 4 first, so only the newest alarm stays visible. Slot numbers 1 to 3 map
        // to IDs 2 to 4.
        for (int i = 1; i <= 3; i++) {
            NotificationManagerCompat nmanager = NotificationManagerCompat.from(context);
            nmanager.cancel(i + 1);
        }
        notificationId = no + 1;
        String title = context.getString(R.string.alarm_name) + " " + no;
        String message = level + "% : ";
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            message += context.getString(R.string.battery_result_string_charging);
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            message += context.getString(R.string.battery_result_string_full);
        } else {
            message += context.getString(R.string.battery_result_string_using);
        }
        Locale locale = Locale.getDefault();
        // For Japanese locales the message is replaced by a level-band message. A reading that is
        // neither charging nor full at level 0 or 100 keeps the generic message built above.
        if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            // 日本語のみ
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                message = level + "%まで充電しました";
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                message = level + "%まで充電が完了しました";
            } else if (0 < level && level <= 15) {
                message = "バッテリー残量が" + level + "%です。充電が必要です。";
            } else if (15 < level && level <= 30) {
                message = "バッテリー残量が" + level + "%です。充電の準備をおすすめします。";
            } else if (30 < level && level <= 50) {
                message = "バッテリー残量が" + level + "%です。残量が減ってきました。";
            } else if (50 < level && level <= 75) {
                message = "バッテリー残量が" + level + "%です。残量が少し減ってきました。";
            } else if (75 < level && level <= 99) {
                message = "バッテリー残量が" + level + "%です。まだ十分な残量があります。";
            }
        }


        NotificationHelper notificationHelper = new NotificationHelper(context);
        Notification notification = notificationHelper.getAlarmNotification(R.drawable.alerm, title, message).build();

        NotificationManagerCompat nmanager = NotificationManagerCompat.from(context);
        nmanager.notify(notificationId, notification);
    }


    // バッテリーデータがある場合
    public boolean isExistBatteryData() {
        return existBatteryData;
    }

    public int getBatteryIcon(Context context) {
        // Offsets the base value from getIconDesign by the level (0..100). With no data it uses
        // the offset 101, just past the last level.
        int icons = BiconListView.getIconDesign(context);
        int ic;
        if (existBatteryData) {
            ic = icons + level;
        } else {
            ic = 100 + 1 + icons;
        }
        return ic;
    }

    /**
     * With no data the result is reported as using.
     */
    public int getResult() {
        if (existBatteryData) {
            return getResultInt(status, plugged);
        } else {
            return BATTERY_RESULT_USING;
        }
    }

    public String getBatteryResult(Context context) {
        if (existBatteryData) {
            return getResultString(context, getResultInt(status, plugged));
        } else {
            return "No Data";
        }
    }

    public boolean isUsing() {
        // Unlike getResult, this does not check existBatteryData. A blank status of 0 maps to
        // using.
        int result = getResultInt(status, plugged);
        return result == BATTERY_RESULT_USING;
    }

    public boolean isCharging() {
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public boolean isFull() {
        return status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public String getBatteryLevel() {
        if (existBatteryData) {
            return level + "%";
        } else {
            return "??%";
        }
    }

    public String getBatteryHealth() {
        if (existBatteryData) {
            return getHealthString(health);
        } else {
            return "No Data";
        }
    }

    public String getBatteryVoltage() {
        if (existBatteryData) {
            return getVoltageString(voltage);
        } else {
            return "??V";
        }
    }

    public String getBatteryTemperature(Context context) {
        if (existBatteryData) {
            return getTemperatureString(context, temperature);
        } else {
            return getNoTemperatureString(context);
        }
    }

    public String getBatteryTwolineTemperature(Context context) {
        if (existBatteryData) {
            return getTemperatureTwolineString(context, temperature);
        } else {
            return getNoTemperatureString(context);
        }
    }

    public String getBatteryTechnology() {
        if (existBatteryData) {
            return technology;
        } else {
            return "No Data";
        }
    }

    public String getBatteryDate(Context context) {
        if (existBatteryData) {
            return BatteryMix.convertMediumDate(context, created);
        } else {
            return "No Data";
        }
    }

    public String getBatteryScore() {
        // Any status other than using, whether charging over AC or USB or full, shows the charge
        // rate.
        if (isUsing()) {
            return getBatteryUseScore();
        } else {
            return getBatteryChargeScore();
        }
    }

    public String getBatteryUseScore() {
        return getCalcString(calcUseScore);
    }

    public String getBatteryChargeScore() {
        return getCalcString(calcChargeScore);
    }

    // 残り使用可能時間
    public String getBatteryUseRemaining(Context context) {
        // Divides the level by the drain rate. Example: calcUseScore -500 is 5.0 %/h, and at level
        // 60 that gives 12 h, or 720 minutes.
        String bufs = "??" + context.getString(R.string.minute);
        if (calcUseScore != 0) {
            int value = calcUseScore;
            double scoreperh = -value / 100.0;
            double canuseh = level / scoreperh;
            bufs = BatteryMix.minuteConvert(context, (int) (canuseh * 60));
        }
        return bufs;
    }

    // バッテリー充電完了予想時間
    public String getBatteryChargeRemaining(Context context) {
        String bufs = "??" + context.getString(R.string.minute);
        // Divides the missing percent by the charge rate. Example: calcChargeScore 2000 is 20 %/h,
        // and at level 60 that gives 40/20 = 2 h, or 120 minutes.
        if (calcChargeScore != 0) {
            int value = calcChargeScore;
            double scoreperh = value / 100.0;
            double canchargeh = (100 - level) / scoreperh;
            bufs = BatteryMix.minuteConvert(context, (int) (canchargeh * 60));
        }
        return bufs;
    }


    // 途中結果を取得
    public String getBatterySequentialTerm(Context context) {
        if (existBatteryData) {
            // Minutes since the current status stretch began, measured to the current clock rather
            // than to the last broadcast.
            return BatteryMix.minuteConvert(context, (int) (System.currentTimeMillis() / 1000 - sequentialLastUpdate) / 60);
        } else {
            return "??" + context.getString(R.string.minute);
        }
    }

    public String getBatterySequentialAmount(Context context) {
        if (existBatteryData) {
            // Level change since the stretch began. Example: 80 at the start and 65 now gives "-15
            // P".
            return (level - sequentialLastLevel) + " P";
        } else {
            return "?? P";
        }
    }

    public static String getResultString(Context context, int result) {
        // Localized label for a result code; an unknown code gives "".
        switch (result) {
            case BATTERY_RESULT_USING:
                return context.getString(R.string.battery_result_string_using);
            case BATTERY_RESULT_AC:
                return context.getString(R.string.battery_result_string_charging_ac);
            case BATTERY_RESULT_USB:
                return context.getString(R.string.battery_result_string_charging_usb);
            case BATTERY_RESULT_FULL:
                return context.getString(R.string.battery_result_string_full);
        }
        return "";
    }

    public static String getVoltageString(int voltage) {
        DecimalFormat ft = new DecimalFormat("#0.00");
        // Millivolts to volts with two decimals. Example: 4123 becomes "4.12V".
        return ft.format(voltage / 1000.0) + "V";
    }

    public static String getVoltageNoUnitString(int voltage) {
        DecimalFormat ft = new DecimalFormat("#0.00");
        return ft.format(voltage / 1000.0);
    }

    public static boolean isCelsius(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the stored value "f" selects Fahrenheit; any other value, or no value, means
        // Celsius.
        String temperature_unit = sp.getString("temperature", "c");
        return !temperature_unit.equals("f");
    }

    public static int getTemperatureInteger(Context context, int temperature) {
        // Input is in tenths of a degree and the result is truncated. Example: 315 gives 31, or in
        // Fahrenheit 31.5*9/5+32 = 88.7, which gives 88.
        double value = temperature / 10.0;
        if (!isCelsius(context)) {
            value = temperature / 10.0 * 9.0 / 5.0 + 32.0;
        }
        return (int) value;
    }

    public static String getTemperatureString(Context context, int temperature) {
        String tham = "##0.0";
        if (isCelsius(context)) {
            return new DecimalFormat(tham).format(temperature / 10.0) + "℃";
        } else {
            return new DecimalFormat(tham).format((double) temperature / 10.0 * 9.0 / 5.0 + 32.0) + "℉";
        }
    }

    public static String getTemperatureRoughString(Context context, int temperature) {
        // Unlike its neighbours, this takes whole degrees. The Fahrenheit branch uses integer
        // arithmetic: 30 gives 30*9/5+32 = 86.
        if (isCelsius(context)) {
            return temperature + "℃";
        } else {
            return new DecimalFormat("##0").format(temperature * 9 / 5 + 32) + "℉";
        }
    }

    public static String getTemperatureTwolineString(Context context, int temperature) {
        String tham = "##0.0";
        if (isCelsius(context)) {
            return new DecimalFormat(tham).format(temperature / 10.0) + "\n℃";
        } else {
            return new DecimalFormat(tham).format((double) temperature / 10.0 * 9.0 / 5.0 + 32.0) + "\n℉";
        }
    }

    public static String getTemperatureNoUnitString(Context context, int temperature) {
        String tham = "##0.0";
        if (isCelsius(context)) {
            return new DecimalFormat(tham).format(temperature / 10.0);
        } else {
            return new DecimalFormat(tham).format((double) temperature / 10.0 * 9.0 / 5.0 + 32.0);
        }
    }

    public static String getTemperatureUnitString(Context context) {
        if (isCelsius(context)) {
            return "℃";
        } else {
            return "℉";
        }
    }

    public static String getTemperatureUnitRoughString(Context context) {
        if (isCelsius(context)) {
            return "C";
        } else {
            return "F";
        }
    }

    public static String getNoTemperatureString(Context context) {
        return "??" + getTemperatureUnitString(context);
    }

    // 100P/hの精度へ変換
    public static int getStatisticsInt(int amount, long term) {
        // Narrows the long term to int before delegating.
        return getStatisticsInt(amount, (int) term);
    }

    public static int getStatisticsInt(int amount, int term) {
        // Converts a level change over seconds into hundredths of a percent per hour, truncated
        // toward zero. Example: -3 over 1800 s is -3/0.5 = -6 %/h, which gives -600. A zero amount
        // or zero term gives 0.
        if (amount != 0 && term != 0) {
            double termh = term / 3600.0;
            double tta = amount / termh * 100.0;
            return (int) tta;
        }
        return 0;
    }

    public static String getCalcString(int value) {
        String bufs = "";
        // 0 is shown as unknown. Otherwise the value is divided by 100 with one decimal, and
        // positive values get a "+": 250 becomes "+2.5 P/H" and -600 becomes "-6.0 P/H".
        if (value == 0) {
            bufs = "?? P/H";
        } else if (value > 0) {
            String tham = "###0.0";
            bufs = "+" + new DecimalFormat(tham).format(value / 100.0) + " P/H";
        } else {
            String tham = "###0.0";
            bufs = new DecimalFormat(tham).format(value / 100.0) + " P/H";
        }
        return bufs;
    }

    public String getCalcLog() {
        // Shows the score and entry count of all six history windows, including those not used for
        // the displayed rates.
        return hKeeper.getLog();
    }

    public static String getHealthString(int health) {
        String buff = "";
        // Health codes not listed here give "".
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                buff = "UNKNOWN";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                buff = "GOOD";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                buff = "OVERHEAT";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                buff = "DEAD";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                buff = "UNSPECIFIED FAILURE";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                buff = "OVER VOLTAGE";
                break;
        }
        return buff;
    }

    ////////////////////////////////////////////////////////////////////////////////

    public static int getResultInt(int status, int plugged) {
        // FULL takes priority. While charging, only USB is reported as USB, and any other plug
        // type, including wireless, is reported as AC.
        int res = BATTERY_RESULT_USING;
        if (status == BatteryManager.BATTERY_STATUS_FULL) {
            res = BATTERY_RESULT_FULL;
        } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                res = BATTERY_RESULT_USB;
            } else {
                res = BATTERY_RESULT_AC;
            }
        } else {
            res = BATTERY_RESULT_USING;
        }
        return res;
    }

    /**
     * Fixed English labels for the result codes, unlike the localized overload.
     */
    public static String getResultString(int res) {
        switch (res) {
            case BATTERY_RESULT_USING:
                return "USING";
            case BATTERY_RESULT_AC:
                return "CHARGING(AC)";
            case BATTERY_RESULT_USB:
                return "CHARGING(USB)";
            case BATTERY_RESULT_FULL:
                return "FULL";
        }
        return "";
    }

    public static String getPluggedString(int plugged) {
        String buff = "";
        // Wireless is labeled "qi"; unplugged or unknown values give "".
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                buff = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                buff = "USB";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                buff = "qi";
                break;
        }
        return buff;
    }

    public static String getStatusString(int status) {
        String buff = "";
        // Status codes not listed here give "".
        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                buff = "UNKNOWN";
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                buff = "CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                buff = "DISCHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                buff = "NOT CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                buff = "FULL";
                break;
        }
        return buff;
    }

    // 履歴を保存するオブジェクト
    private class HistoryKeeper {
        /**
         * Keeps separate use and charge windows covering about 1, 6 and 24 hours of sampled time.
         * Only the 6-hour windows feed the displayed rates; the others appear in getLog.
         */
        HistoryRecord hkUseShort = new HistoryRecord(60 * 60);    // 1 hour
        HistoryRecord hkUseMiddle = new HistoryRecord(60 * 60 * 6);   // 6 hour
        HistoryRecord hkUseLong = new HistoryRecord(60 * 60 * 24); // a day
        HistoryRecord hkChargeShort = new HistoryRecord(60 * 60);     // 1 hour
        HistoryRecord hkChargeMiddle = new HistoryRecord(60 * 60 * 6);    // 6 hour
        HistoryRecord hkChargeLong = new HistoryRecord(60 * 60 * 24);  // a day

        HistoryKeeper() {
        }

        void add(int amount, int term) {
            // Zero changes and non-positive terms are ignored, so each window's term sum stays
            // positive.
            if (amount == 0 || term <= 0) return;
            int score = getStatisticsInt(amount, term);

            {
                History hs = new History(amount, term);
                // Drops rates under 20 (0.2 %/h) or over 50000 (500 %/h). Example: 1 level in 4 h
                // scores 25 and is kept; 1 level in 6 h scores 16 and is dropped; 1 level in 5 s
                // scores 72000 and is dropped.
                if (Math.abs(hs.score) < 20 || 50000 < Math.abs(hs.score)) return;
                if (amount < 0) {
                    hkUseShort.add(hs);
                    hkUseMiddle.add(hs);
                    hkUseLong.add(hs);
                } else if (amount > 0) {
                    hkChargeShort.add(hs);
                    hkChargeMiddle.add(hs);
                    hkChargeLong.add(hs);
                }
            }
        }

        public int getUseScore() {
            // The 6-hour window gives the displayed drain rate.
            return hkUseMiddle.getScore();
        }

        public int getChargeScore() {
            return hkChargeMiddle.getScore();
        }

        public String getLog() {
            String str = "";
            str += "UseShort:" + getCalcString(hkUseShort.getScore()) + "(" + hkUseShort.size() + "),";
            str += "UseMiddle:" + getCalcString(hkUseMiddle.getScore()) + "(" + hkUseMiddle.size() + "),";
            str += "UseLong:" + getCalcString(hkUseLong.getScore()) + "(" + hkUseLong.size() + "),";
            str += "ChargeShort:" + getCalcString(hkChargeShort.getScore()) + "(" + hkChargeShort.size() + "),";
            str += "ChargeMiddle:" + getCalcString(hkChargeMiddle.getScore()) + "(" + hkChargeMiddle.size() + "),";
            str += "ChargeLong:" + getCalcString(hkChargeLong.getScore()) + "(" + hkChargeLong.size() + "),";
            return str;
        }

        // ログ記録オブジェクト
        private class HistoryRecord {
            /**
             * Entries are kept oldest first, with running sums so the score needs no walk through
             * the list.
             */
            int maxTerm;
            LinkedList<History> his;
            int amountSum, termSum;

            HistoryRecord(int mt) {
                maxTerm = mt;
                his = new LinkedList<History>();
                amountSum = 0;
                termSum = 0;
            }

            /**
             * Adds the entry, then removes the oldest while at least three are held and the term
             * sum exceeds maxTerm. Example: with maxTerm 3600 and terms 2000, 1500 and 1000, the
             * sum 4500 drops the 2000 entry, leaving 2500 over two entries, and the loop stops
             * because fewer than three remain.
             */
            void add(History hs) {
                his.add(hs);
                amountSum += hs.amount;
                termSum += hs.term;
                // 最低3件は残しつつ、期間を超えた古い要素を削除
                while (his.size() >= 3) {
                    if (termSum > maxTerm) {
                        hs = his.remove();
                        amountSum -= hs.amount;
                        termSum -= hs.term;
                    } else {
                        break;
                    }
                }
            }

            int getScore() {
                // The window's rate is the total change over the total time, so long entries weigh
                // more than short ones.
                return getStatisticsInt(amountSum, termSum);
            }

            int size() {
                return his.size();
            }
        }

        // ログオブジェクト
        private class History {
            /**
             * One level change with its precomputed rate, used by the range filter in
             * HistoryKeeper.add.
             */
            int amount, term, score;

            History(int amount, int term) {
                this.amount = amount;
                this.term = term;
                score = getStatisticsInt(amount, term);
            }
        }
    }
}
