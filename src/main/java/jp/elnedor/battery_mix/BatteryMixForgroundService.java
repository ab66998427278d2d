/*
 * Keeps a foreground service that owns the app's monitoring. On a start request it shows the
 * battery notification, registers the battery and display receivers, runs the process, CPU and
 * device watch tasks, schedules the repeating watch and log-delete alarms, and records a running
 * status row; each of these steps runs only while its shared object is still missing. Shared
 * objects live in static fields of BatteryMixApplication, where null or 0 means "create or
 * schedule again". A stop request still enters the foreground before stopping. onDestroy
 * unregisters the receivers, cancels the alarms, resets those fields and records status 0.
 */
package jp.elnedor.battery_mix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

import jp.elnedor.battery_mix.receiver.Battery;
import jp.elnedor.battery_mix.receiver.DeleteAlarmReceiver;
import jp.elnedor.battery_mix.receiver.DisplayReceiver;
import jp.elnedor.battery_mix.receiver.WatchAlarmReceiver;
import jp.elnedor.battery_mix.task.CpuWatchTask;
import jp.elnedor.battery_mix.task.DeviceWatchTask;
import jp.elnedor.battery_mix.task.ProcessWatchTask;

public class BatteryMixForgroundService extends Service {

    /**
     * onStartCommand compares the action with the stop value only, so any other action, or none,
     * takes the start path.
     */
    public static String FORGROUND_SERVICE_START = "start";
    public static String FORGROUND_SERVICE_STOP = "stop";

    /**
     * Each filter is created at the moment its receiver is registered, so non-null means this
     * service instance has registered it; the checks keep repeated start commands from registering
     * twice.
     */
    public IntentFilter battery_changed;
    public IntentFilter screen_on;
    public IntentFilter screen_off;
    public IntentFilter configuration_changed;

    /**
     * Holds the last status written to the running table; onCreate sets it to -1, which the code
     * never writes, so the first status always gets stored.
     */
    public int lastRunningStatus;

    /**
     * Once started this way, the service must call startForeground promptly. onStartCommand does
     * so for every intent, a stop request included.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BatteryMixForgroundService.class);
        intent.setAction(FORGROUND_SERVICE_START);
        context.startForegroundService(intent);
    }

    /**
     * The stop goes to onStartCommand as an intent rather than through stopService, so the service
     * handles the stop itself.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, BatteryMixForgroundService.class);
        intent.setAction(FORGROUND_SERVICE_STOP);
        context.startForegroundService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DBHelper.log(this, this.getClass().getName(), "onCreate()");

        lastRunningStatus = -1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DBHelper.log(this, this.getClass().getName(), "onStartCommand()");

        // START_STICKY restarts deliver a null intent, and that case, like an intent with no
        // action, takes the start path.
        if(intent == null || intent.getAction() == null || !intent.getAction().equals(FORGROUND_SERVICE_STOP)) {
            if (BatteryMixApplication.battery == null) {
                BatteryMixApplication.battery = new Battery(this);
            }
            if (BatteryMixApplication.battery != null) {
                // Notification id 1 is the one onDestroy cancels.
                startForeground(1, BatteryMixApplication.battery.getNotification(this));
            } else {
                startForeground(1, new NotificationHelper(this).getGeneralNotification().build());
            }

            if (battery_changed == null) {
                battery_changed = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // The battery receiver stays registered until onDestroy unregisters it.
                this.registerReceiver(BatteryMixApplication.battery, battery_changed);
            }

            if (BatteryMixApplication.display == null) {
                BatteryMixApplication.display = new DisplayReceiver(this);
            }

            // One DisplayReceiver instance carries three filters, and the single
            // unregisterReceiver call in onDestroy removes all of them.
            if (screen_on == null) {
                screen_on = new IntentFilter(Intent.ACTION_SCREEN_ON);
                this.registerReceiver(BatteryMixApplication.display, screen_on);
            }

            if (screen_off == null) {
                screen_off = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                this.registerReceiver(BatteryMixApplication.display, screen_off);
            }

            if (configuration_changed == null) {
                configuration_changed = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
                this.registerReceiver(BatteryMixApplication.display, configuration_changed);
            }

            // Each task is created and run only while its static field is null, so later start
            // commands skip tasks that already exist.
            if (BatteryMixApplication.pTask == null) {
                BatteryMixApplication.pTask = new ProcessWatchTask();
                BatteryMixApplication.pTask.run(this);
            }

            if (BatteryMixApplication.cTask == null) {
                BatteryMixApplication.cTask = new CpuWatchTask();
                BatteryMixApplication.cTask.run(this);
            }

            if (BatteryMixApplication.dTask == null) {
                BatteryMixApplication.dTask = new DeviceWatchTask();
                BatteryMixApplication.dTask.run(this);
            }

            // A value of 0 means no watch alarm is scheduled. The preference is stored as a string
            // and parsed, so the default "10" gives a 10-minute alarm, and a non-numeric value
            // would throw NumberFormatException here.
            if (BatteryMixApplication.watch_interval_minute == 0) {
                BatteryMixApplication.watch_interval_minute = Integer.parseInt(
                        PreferenceManager.getDefaultSharedPreferences(this).getString("watch_interval", "10"));
                setWatchAlarm(this, BatteryMixApplication.watch_interval_minute);
            }

            // The delete interval is fixed at 6 hours and does not read a preference.
            if (BatteryMixApplication.delete_interval_hour == 0) {
                BatteryMixApplication.delete_interval_hour = 6;
                setDeleteAlarm(this, BatteryMixApplication.delete_interval_hour);
            }

            BatteryBar.create(this);

            // This runs on every start command, but a row is stored only when the status changes,
            // so repeated starts add a single row.
            setDBRunningStatus(1);
        } else {
            // A stop may start the service anew, and a service started that way must still enter
            // the foreground before it stops.
            startForeground(1, new NotificationHelper(this).getGeneralNotification().build());
            stopForeground(true);
            stopSelf();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which re-enters
        // the start path with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers use only start and stop.
        return null;
    }

    @Override
    public void onDestroy() {
        // The status 0 row is written before the teardown steps below, so it is stored even if a
        // later step throws.
        setDBRunningStatus(0);
        DBHelper.log(this, this.getClass().getName(), "onDestroy()");

        // Cancelling id 1 removes the notification that onStartCommand put in the foreground.
        if (BatteryMixApplication.battery != null) {
            NotificationManagerCompat.from(this).cancel(1);
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered with this context; the exception is ignored so teardown continues.
            try {
                this.unregisterReceiver(BatteryMixApplication.battery);
            } catch(IllegalArgumentException e) {
            }
            // Clearing the field makes the next start command build and register a fresh Battery.
            BatteryMixApplication.battery = null;
        }
        if (BatteryMixApplication.display != null) {
            BatteryMixApplication.display.allOff(this);
            try {
                this.unregisterReceiver(BatteryMixApplication.display);
            } catch(IllegalArgumentException e) {
            }
            BatteryMixApplication.display = null;
        }
        if (BatteryMixApplication.dTask != null) {
            BatteryMixApplication.dTask.allOff(this);
            BatteryMixApplication.dTask = null;
        }
        BatteryBar.destroy(this);
        // Each clear method rebuilds a PendingIntent equal to the one scheduled, which is what
        // AlarmManager.cancel matches on.
        clearWatchAlarm(this);
        clearDeleteAlarm(this);
        // 0 marks the alarms as not scheduled, so the next start schedules them again.
        BatteryMixApplication.watch_interval_minute = 0;
        BatteryMixApplication.delete_interval_hour = 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        BatteryMix.updateWidget(this);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Inserts one row (status, created in Unix seconds) into the running table and skips a status
     * equal to the last one this instance wrote, so calls with 1, 1, 0 store two rows.
     * lastRunningStatus changes only after the insert.
     */
    public void setDBRunningStatus(int status) {
        if(status == lastRunningStatus) {
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        // DBHelper hands out one shared cached connection, so the handle is not closed here.
        SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("created", now);
        db.insert("running", "", values);
        lastRunningStatus = status;
    }

    /**
     * The first alarm is aligned to a minute counted back from the end of the hour in steps of
     * interval_minute. At 9:37 with 10, (60 - 37) % 10 = 3, giving 9:40:20. At 9:50, 10 % 10 = 0
     * becomes 10, giving 10:00:20. interval_minute must be nonzero or the modulo throws
     * ArithmeticException. Milliseconds keep their current value.
     */
    public static void setWatchAlarm(Context context, int interval_minute) {
        Calendar calendar = Calendar.getInstance();
        int next_minute = (60 - calendar.get(Calendar.MINUTE)) % interval_minute;
        if(next_minute == 0) {
            next_minute = interval_minute;
        }
        calendar.add(Calendar.MINUTE, next_minute);
        calendar.set(Calendar.SECOND, 20);
        Intent intent = new Intent(context, WatchAlarmReceiver.class);
        intent.setAction("WatchTask");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms do not wake the device; a due alarm is delivered when the device next wakes.
        // The period is interval_minute * 60000 ms, which is 600000 for 10.
        am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), interval_minute * 60 * 1000, pendingIntent);
    }

    public static void clearWatchAlarm(Context context) {
        Intent intent = new Intent(context, WatchAlarmReceiver.class);
        intent.setAction("WatchTask");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    public static void setDeleteAlarm(Context context, int interval_hour) {
        long now = System.currentTimeMillis();
        Intent intent = new Intent(context, DeleteAlarmReceiver.class);
        intent.setAction("Log Delete");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first run comes 10 minutes from now, then one every interval_hour hours; 6 gives
        // 21600000 ms. Both alarms use request code 0, and their different receivers and actions
        // keep the two PendingIntents apart.
        am.setRepeating(AlarmManager.RTC, now + 10 * 60 * 1000, interval_hour * 60 * 60 * 1000, pendingIntent);
    }

    public static void clearDeleteAlarm(Context context) {
        Intent intent = new Intent(context, DeleteAlarmReceiver.class);
        intent.setAction("Log Delete");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    ProcessWatchTask getProcessWatchTask() {
        return BatteryMixApplication.pTask;
    }

    void runProcessWatch() {
        if(BatteryMixApplication.pTask != null) {
            BatteryMixApplication.pTask.run(this);
        }
    }

    /**
     * Returns -1 when no process task exists, which keeps that case apart from any count.
     */
    int getWatchCount() {
        if (BatteryMixApplication.pTask == null) {
            return -1;
        }
        return BatteryMixApplication.pTask.getCount();
    }

}
