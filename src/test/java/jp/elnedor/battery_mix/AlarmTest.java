/*
 * Robolectric tests of the battery alarm slots. One test sets slot preferences, drives the battery
 * level down through Fixture, and checks which notification id is posted. The other opens
 * AlermPreference and checks the slot summaries, the list dialog and the test item.
 */
package jp.elnedor.battery_mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Battery alarms (J3): raised by Battery.onReceive, set on AlermPreference. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from Fixture's reset state.
        Fixture.reset();
    }

    /**
     * Returns null when nothing was posted under that id, which is what the assertNull checks
     * depend on.
     */
    private static Notification alarm(int slot) {
        NotificationManager nm = (NotificationManager) Fixture.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Slots 1-3 use notification ids 2-4.
        return shadowOf(nm).getNotification(slot + 1);
    }

    @Test
    public void enabledSlotRaisesItsAlarmAtItsLevelAndStatusOnly() {
        // Slot 1 by default: on, while using, at 15%. Slot 2: on, while charging, at 15%.
        Fixture.pref("alerm2_enable", true);
        Fixture.pref("alerm2_status", "2");
        Fixture.pref("alerm2_level", "15");
        Fixture.startService();
        // At 16% the level is still above slot 1's 15% threshold, so no alarm is posted yet.
        Fixture.discharging(16);
        assertNull(alarm(1));
        Fixture.discharging(15);

        Notification raised = alarm(1);
        assertNotNull(raised);
        assertEquals("Battery alarm 1", raised.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("15% : Using", raised.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Slot 2 is enabled at the same 15% but waits for charging status, so a discharging
        // battery never raises it.
        assertNull(alarm(2));
    }

    @Test
    public void alarmScreenShowsTheSlotsAndItsTestItemRaisesTheAlarm() {
        AlermPreference screen = Robolectric.setupActivity(AlermPreference.class);
        Fixture.idle();
        assertEquals("Status 1", screen.findPreference("alerm1_status").getTitle().toString());
        assertEquals("Status : Using", screen.findPreference("alerm1_status").getSummary().toString());
        assertEquals("Level : 30", screen.findPreference("alerm2_level").getSummary().toString());

        // The list dialog shows one text per slot. Slot 2 reads Disabled here even though its
        // level summary shows 30.
        Fixture.clickPreference(screen, "alerm_list");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Level :  15%\nStatus : Using\n", ((TextView) list.findViewById(R.id.alerm_text1)).getText().toString());
        assertEquals("Disabled", ((TextView) list.findViewById(R.id.alerm_text2)).getText().toString());

        // The test item posts slot 2's notification at its configured 30% even though that slot is
        // disabled.
        Fixture.clickPreference(screen, "alerm2_test");
        assertEquals("30% : Using", alarm(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
