/*
 * Gives the Robolectric tests a shared toolkit. reset() clears the app's static state and makes
 * AsyncTask background work run inline. Other helpers start the service or the main screen, send
 * battery broadcasts, write rows into the app's tables, count them, and tap preference rows. Each
 * helper that sets app work going ends with idle(), so the main looper has drained before the test
 * asserts. Table helpers open a writable database through a new DBHelper on every call.
 */
package jp.elnedor.battery_mix;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: a clean process state, battery broadcasts and table rows. */
final class Fixture {
    private Fixture() {}

    /** Robolectric keeps static fields from test to test; the app keeps its state in them. */
    static void reset() throws Exception {
        // The field is private, so it is reached by reflection. set(null, ...) works only because
        // the field is static. Clearing it means the next db() call does not start from the
        // previous test's value.
        Field db = DBHelper.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
        BatteryMixApplication.battery = null;
        BatteryMixApplication.display = null;
        BatteryMixApplication.pTask = null;
        BatteryMixApplication.cTask = null;
        BatteryMixApplication.dTask = null;
        BatteryMixApplication.overlayView = null;
        // The two interval fields are numbers, so they go back to zero rather than null.
        BatteryMixApplication.watch_interval_minute = 0;
        BatteryMixApplication.delete_interval_hour = 0;
        // AsyncTasks run their background part at once; their results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SQLiteDatabase db() {
        return new DBHelper(context()).getWritableDatabase();
    }

    static void pref(String key, String value) {
        // commit() writes synchronously, unlike apply(), so the value is in place before the
        // test's next line reads it.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, value).commit();
    }

    static void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(key, value).commit();
    }

    /** Starts the service as the app does, with a start command. */
    static ServiceController<BatteryMixForgroundService> startService() {
        // The service is started with its start action. launchMain instead reuses the intent the
        // activity itself sends.
        Intent intent = new Intent(context(), BatteryMixForgroundService.class)
                .setAction(BatteryMixForgroundService.FORGROUND_SERVICE_START);
        // create() runs onCreate, then startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1.
        return Robolectric.buildService(BatteryMixForgroundService.class, intent).create().startCommand(0, 1);
    }

    /** Launches the main screen and starts the service with the very intent the activity sends. */
    static ActivityController<BatteryMix> launchMain() {
        ActivityController<BatteryMix> controller = Robolectric.buildActivity(BatteryMix.class).setup();
        // Robolectric only records the service the activity started during setup and never runs
        // it. getNextStartedService takes that intent so the service can be built here with it.
        Intent service = shadowOf(controller.get()).getNextStartedService();
        Robolectric.buildService(BatteryMixForgroundService.class, service).create().startCommand(0, 1);
        idle();
        return controller;
    }

    static Intent battery(int level, int status, int plugged, int temperature) {
        // Scale is fixed at 100, so the level is already a percentage. Temperature is in tenths of
        // a degree, so 315 reads as 31.5℃ in the tests. The fixed voltage of 4012 shows as 4.01V.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    }

    /** Sends a battery broadcast to the receivers the app registered, and lets it run. */
    static void sendBattery(int level, int status, int plugged, int temperature) {
        // sendBroadcast only queues delivery on the main looper. The idle() that follows runs the
        // receivers.
        context().sendBroadcast(battery(level, status, plugged, temperature));
        idle();
    }

    static void discharging(int level) {
        // Plugged 0 means no power source, and 315 tenths is 31.5℃.
        sendBattery(level, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 315);
    }

    static void idle() {
        // Advances the paused main looper's clock by three seconds and runs every task due by
        // then, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static long now() {
        // Seconds, the unit that batteryRow and row write into the created column.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Only status, plugged, level and created vary. Health, voltage, temperature and technology
     * get fixed values.
     */
    static void batteryRow(int status, int plugged, int level, long created) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("health", BatteryManager.BATTERY_HEALTH_GOOD);
        values.put("level", level);
        values.put("plugged", plugged);
        values.put("voltage", 4000);
        values.put("temperature", 300);
        values.put("technology", "Li-ion");
        values.put("created", created);
        db().insert("battery", "", values);
    }

    /**
     * Arguments alternate column name, then value, and each value is stored as its String form.
     * For example, row("cpu", "level", 50, "created", 1000) stores "50" and "1000". An odd
     * argument count fails on the last name's missing value.
     */
    static void row(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        db().insert(table, "", values);
    }

    static int count(String table) {
        // Queries every row with no filter just to take the count, and closes the cursor before
        // returning.
        Cursor cursor = db().query(table, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Clicks a preference's row in the activity's list, as a tap does. */
    static void clickPreference(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // Walks the adapter's positions and matches items by preference key. Non-preference items
        // and other keys are skipped.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Passes a null view with the matched position and id. The list's item click
                // listener receives that position and id.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no row carries the key, so the test fails here.
        throw new AssertionError("no preference " + key);
    }
}
