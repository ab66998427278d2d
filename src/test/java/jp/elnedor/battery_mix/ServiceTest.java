/*
 * Tests the foreground battery service under Robolectric. Each test starts it through Fixture and
 * drives it with battery changes, broadcasts or its own scheduled alarms, then checks database
 * rows and the shadowed notification, alarm and service state. Scheduled alarms are found by the
 * receiver class named in their pending intent and fired at once, so no clock is advanced. The
 * stop path is checked twice: by the intent the static stop helper sends, and by the intent the
 * shutdown broadcast causes.
 */
package jp.elnedor.battery_mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import jp.elnedor.battery_mix.view.BiconListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The service and the receivers it registers or schedules: J2, J8, J9, J10, J11. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Before
    public void setUp() throws Exception {
        // The tests assert absolute row and alarm counts, so each one relies on starting from the
        // state Fixture.reset leaves.
        Fixture.reset();
    }

    private static Notification ongoing() {
        NotificationManager nm = (NotificationManager) Fixture.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the id the service is expected to post its ongoing notification under; the
        // shadow returns null for an id never posted, so a missing notification fails in the
        // caller.
        return shadowOf(nm).getNotification(1);
    }

    /** Fires the repeating alarm the service scheduled for the given receiver. */
    private static void fireAlarm(Class<?> receiver) throws Exception {
        AlarmManager am = (AlarmManager) Fixture.context().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Matches on the class name of the component in the intent saved in the alarm's
            // PendingIntent; the first match is sent at once, whatever its trigger time.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                alarm.operation.send();
                // The receiver's work is expected to have finished once Fixture.idle returns,
                // before the caller counts rows.
                Fixture.idle();
                return;
            }
        }
        // Reached when no scheduled alarm targets this receiver, so the failure names it.
        throw new AssertionError("no alarm for " + receiver);
    }

    @Test
    public void recordsBatteryRowsAndTheNotificationFollowsTheLevel() {
        ServiceController<BatteryMixForgroundService> service = Fixture.startService();
        Fixture.discharging(80);
        Fixture.discharging(79);

        // One battery row per change is expected: two changes give two rows.
        assertEquals(2, Fixture.count("battery"));
        Notification notification = ongoing();
        // Only the level 79 is set by this test; the temperature and voltage come from the values
        // Fixture's discharging change carries.
        assertEquals("79% : 31.5℃, 4.01V", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // After only these two changes the usage rate is expected to show as ?? rather than a
        // number.
        assertEquals("Using : ?? P/H", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Icon ids of one design are expected to run on from the design's base id, so level 79 is
        // base + 79.
        assertEquals(BiconListView.getIconDesign(Fixture.context()) + 79, notification.getSmallIcon().getResId());

        // The stop action, as BatteryMixForgroundService.stop sends it, stops the service.
        BatteryMixForgroundService.stop(Fixture.context());
        // Robolectric does not hand a startService intent to the controller, so the intent stop()
        // sent is read back from the application and delivered by hand.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startId 2 follows the first start command of this service.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Rows are ordered by rowid so the last one read is the newest; its status must be 0 once
        // the service has stopped and been destroyed.
        Cursor running = Fixture.db().query("running", new String[]{"status"}, null, null, null, null, "rowid");
        assertEquals(2, running.getCount());
        running.moveToLast();
        assertEquals(0, running.getInt(0));
        running.close();

        // A start after the stop schedules the watch and delete alarms again.
        Fixture.startService();
        AlarmManager am = (AlarmManager) Fixture.context().getSystemService(Context.ALARM_SERVICE);
        // The fresh start is expected to schedule exactly the watch alarm and the delete alarm.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void watchAlarmWritesDeviceAndCpuRows() throws Exception {
        // CPU monitoring is switched on before the start so that the watch alarm also samples the
        // CPU.
        Fixture.pref("monitoring_cpurun", true);
        Fixture.startService();
        // Read after the start, since starting may already write device rows; the alarm must add
        // exactly one more.
        int devices = Fixture.count("device");
        Thread.sleep(100); // lets /proc/stat move on between the two CPU samples
        fireAlarm(jp.elnedor.battery_mix.receiver.WatchAlarmReceiver.class);

        assertEquals(devices + 1, Fixture.count("device"));
        assertEquals(1, Fixture.count("cpu"));
    }

    @Test
    public void screenBroadcastsWriteDisplayRowsOnlyWhileDevicesAreMonitored() {
        Fixture.startService();
        Fixture.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Fixture.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Both broadcasts are queued first and handled by a single idle.
        Fixture.idle();
        assertEquals(2, Fixture.count("display"));

        // Device monitoring is turned off while the service runs, without a restart; the next
        // screen broadcast must not add a row, so the count stays at 2.
        Fixture.pref("monitoring_device", false);
        Fixture.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Fixture.idle();
        assertEquals(2, Fixture.count("display"));
    }

    @Test
    public void deleteAlarmPrunesOnlyOldRows() throws Exception {
        long now = Fixture.now();
        // 86400 is a day in seconds, so the battery rows are 9 and 2 days old, and the app rows 2
        // days and one hour old.
        Fixture.batteryRow(3, 0, 50, now - 9 * 86400);
        Fixture.batteryRow(3, 0, 50, now - 2 * 86400);
        Fixture.row("app", "name", "com.example.old", "time", 10, "created", now - 2 * 86400);
        Fixture.row("app", "name", "com.example.new", "time", 10, "created", now - 3600);
        Fixture.startService();
        fireAlarm(jp.elnedor.battery_mix.receiver.DeleteAlarmReceiver.class);

        // Battery rows are kept 8 days, app rows 1 day.
        assertEquals(1, Fixture.count("battery"));
        assertEquals(1, Fixture.count("app"));
    }

    @Test
    public void shutdownBroadcastStopsTheService() {
        ServiceController<BatteryMixForgroundService> service = Fixture.startService();
        Fixture.context().sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        Fixture.idle();

        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The shutdown broadcast is expected to start the service with the stop action, just as
        // stop() does, rather than stop it directly.
        assertEquals(BatteryMixForgroundService.FORGROUND_SERVICE_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A stop that starts the service anew still puts it in the foreground before it stops.
        BatteryMixForgroundService fresh = Robolectric.buildService(BatteryMixForgroundService.class, stop).create().startCommand(0, 1).get();
        // A service started for the foreground must call startForeground; the fresh service is
        // expected to do so with id 1 even when its first command is the stop.
        assertEquals(1, shadowOf(fresh).getLastForegroundNotificationId());
        assertTrue(shadowOf(fresh).isStoppedBySelf());
    }
}
