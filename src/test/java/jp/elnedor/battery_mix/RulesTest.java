/*
 * Checks the rules behind the app's jobs, mostly through Battery's static helpers, its constructor
 * and onReceive, plus ProcessListView's term mapping. Each test resets static state and uses the
 * application context. Scores and estimates come from rows written straight into the battery
 * table. Alarm notifications come from broadcasts delivered to the started service.
 */
package jp.elnedor.battery_mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.Arrays;

import jp.elnedor.battery_mix.receiver.Battery;
import jp.elnedor.battery_mix.view.ProcessListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: statistics and scores, alarm conditions, units, terms, icons. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The application context, set afresh for each test after the reset.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
        context = Fixture.context();
    }

    @Test
    public void statisticsAreHundredthsOfPointsPerHour() {
        // -3 points over 5400 s (1.5 h) is -2 points per hour, returned in hundredths as -200. No
        // change gives 0.
        assertEquals(-200, Battery.getStatisticsInt(-3, 5400));
        assertEquals(0, Battery.getStatisticsInt(0, 5400));
        // Positive rates get a "+". A rate of 0 means unknown and shows as "?? P/H".
        assertEquals("-2.0 P/H", Battery.getCalcString(-200));
        assertEquals("+4.5 P/H", Battery.getCalcString(450));
        assertEquals("?? P/H", Battery.getCalcString(0));
        // Past five values the smallest and the largest are left out of the mean.
        assertEquals(3, Battery.getAverage(Arrays.asList(1, 2, 3, 4, 5, 15), 30));
        // In both calls the second argument equals the list's sum (30, then 6). Six values drop 1
        // and 15: (30-1-15)/4 = 14/4 = 3 in integer division. Two values keep both: 6/2 = 3.
        assertEquals(3, Battery.getAverage(Arrays.asList(2, 4), 6));
    }

    @Test
    public void scoresRebuiltFromTheLastTwoDaysKeepOnlyPlausibleRatesWithinOneStatus() {
        long now = Fixture.now();
        int using = BatteryManager.BATTERY_STATUS_DISCHARGING;
        int charging = BatteryManager.BATTERY_STATUS_CHARGING;
        // 40 h ago, still inside the two-day window the scores are rebuilt from.
        Fixture.batteryRow(using, 0, 80, now - 40 * 3600);
        Fixture.batteryRow(using, 0, 79, now - 30 * 3600);        // 0.1 P/H: too slow, left out
        Fixture.batteryRow(using, 0, 78, now - 30 * 3600 + 1800); // -2 P/H
        Fixture.batteryRow(charging, 0, 78, now - 29 * 3600);     // a new status starts afresh
        // 78 to 79 in an hour is +1 P/H. The expected charge score of 200 matches the +2 P/H step
        // that follows, not a mean with this step.
        Fixture.batteryRow(charging, 0, 79, now - 28 * 3600);
        Fixture.batteryRow(charging, 0, 81, now - 27 * 3600);     // +2 P/H

        Battery battery = new Battery(context);
        // The use score comes from the single accepted -2 P/H step.
        assertEquals(-200, battery.calcUseScore);
        assertEquals(200, battery.calcChargeScore);
        // The constructor takes the level from the newest row, 81.
        assertEquals(81, battery.level);
        // 19 points to go at 2 points an hour.
        assertEquals("9h30min", battery.getBatteryChargeRemaining(context));
    }

    @Test
    public void broadcastLevelsAreScaledAndAFullBatteryNearTheTopShowsFull() {
        Battery battery = new Battery(context);
        // Level 150 on a scale of 200 must come out as 75 percent.
        Intent scaled = Fixture.battery(150, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300)
                .putExtra(BatteryManager.EXTRA_SCALE, 200);
        battery.onReceive(context, scaled);
        assertEquals(75, battery.level);
        // A FULL status at 98 is shown as "100%", with the full result.
        battery.onReceive(context, Fixture.battery(98, BatteryManager.BATTERY_STATUS_FULL, 0, 300));
        assertEquals("100%", battery.getBatteryLevel());
        assertEquals(Battery.BATTERY_RESULT_FULL, battery.getResult());
    }

    @Test
    public void alarmsFireOnEnteringTheLevelOrOnFullAtTheTopButNotOnTheFirstReading() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Fixture.startService();
        // The first reading at 15 only sets the starting point, so no alarm notification (id 2)
        // appears.
        Fixture.discharging(15);
        assertNull("the first reading is no change", shadowOf(nm).getNotification(2));

        // The alarm settings are stored as strings, as the app reads them.
        Fixture.pref("alerm1_status", "3");
        Fixture.pref("alerm1_level", "100");
        // Two charging readings, 99 then 100, reach the level but not the FULL status, so id 2
        // stays empty.
        Fixture.sendBattery(99, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 300);
        Fixture.sendBattery(100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 300);
        assertNull("charging is not full", shadowOf(nm).getNotification(2));
        // The same level with the FULL status fires alarm notification 2, with the text "100% :
        // Full".
        Fixture.sendBattery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, 300);
        Notification full = shadowOf(nm).getNotification(2);
        assertNotNull(full);
        assertEquals("100% : Full", full.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void temperaturesFollowTheChosenUnit() {
        assertEquals("31.5℃", Battery.getTemperatureString(context, 315));
        Fixture.pref("temperature", "f");
        // 31.5 × 9/5 + 32 = 88.7℉. The integer form keeps 88, and the rough form of 31 gives 87.8,
        // shown as 87℉.
        assertEquals("88.7℉", Battery.getTemperatureString(context, 315));
        assertEquals(88, Battery.getTemperatureInteger(context, 315));
        assertEquals("87℉", Battery.getTemperatureRoughString(context, 31));
        assertEquals("F", Battery.getTemperatureUnitRoughString(context));
    }

    @Test
    public void termsMapToTheEntriesOfTheTermDialog() {
        String[] entries = context.getResources().getStringArray(R.array.select_term);
        // Every term round-trips through hour2index and index2hour. Its dialog entry reads "1
        // hour" or "N hours".
        int[] hours = {1, 3, 6, 12, 24};
        for (int hour : hours) {
            assertEquals(hour, ProcessListView.index2hour(ProcessListView.hour2index(hour)));
            assertEquals(hour + (hour == 1 ? " hour" : " hours"), entries[ProcessListView.hour2index(hour)]);
        }
        // An hour not in the list maps to index 0, and an index past the end maps back to 1 hour.
        assertEquals(0, ProcessListView.hour2index(5));
        assertEquals(1, ProcessListView.index2hour(9));
    }

    @Test
    public void batteryIconIsTheDesignsImageForTheLevelOrNoData() {
        Fixture.pref("icon_design", "whale");
        Battery battery = new Battery(context);
        // Before any broadcast the icon is whale101, the image used when there is no reading.
        assertEquals("whale101", context.getResources().getResourceEntryName(battery.getBatteryIcon(context)));
        battery.onReceive(context, Fixture.battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 300));
        // After a reading at 57 the icon is the design's three-digit level image, whale057.
        assertEquals("whale057", context.getResources().getResourceEntryName(battery.getBatteryIcon(context)));
    }
}
