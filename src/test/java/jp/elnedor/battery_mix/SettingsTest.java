/*
 * Tests three settings screens built with Robolectric: the main screen's clear-log and app-info
 * dialogs, the battery bar's overlay permission and drawn bar, and the pro screen with no
 * purchase. Each test opens a screen with setupActivity and idles, clicks a preference by key
 * through Fixture, then works the latest alert dialog or reads the next started activity. For
 * clear log, every table is first given one row, so that an emptied table shows as a count of 0.
 */
package jp.elnedor.battery_mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** Settings screens: main settings' clear log (J13), battery bar (J14), pro screen (J19). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Both fillTables and the clear-log assertions walk this list, so a table is covered only once
     * it is listed here.
     */
    private static final String[] TABLES = {"app", "battery", "cpu", "log", "device", "statistics_data", "statistics_history", "display", "running"};

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
    }

    private static void fillTables() {
        for (String table : TABLES) {
            if (table.equals("battery")) {
                Fixture.batteryRow(3, 0, 50, Fixture.now()); // its columns are NOT NULL
            } else {
                // The other tables are expected to accept a row with only the created column set.
                Fixture.row(table, "created", Fixture.now());
            }
        }
    }

    private static void answerClearLog(int button) {
        // A new settings activity for each answer, so the latest alert dialog is the one this call
        // opened.
        MainPreference settings = Robolectric.setupActivity(MainPreference.class);
        Fixture.idle();
        Fixture.clickPreference(settings, "clearlog");
        // button is a DialogInterface button constant; performClick runs that button's listener as
        // a tap would.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Fixture.idle();
    }

    @Test
    public void clearLogEmptiesTheTablesOnOkOnly() {
        fillTables();
        // Cancel first, so every table must still hold its one row; then OK on a second dialog
        // must empty them all.
        answerClearLog(DialogInterface.BUTTON_NEGATIVE);
        for (String table : TABLES) {
            assertEquals(table, 1, Fixture.count(table));
        }
        answerClearLog(DialogInterface.BUTTON_POSITIVE);
        for (String table : TABLES) {
            assertEquals(table, 0, Fixture.count(table));
        }
    }

    @Test
    public void appInfoShowsTheVersionAndTheDatesOfTheManifest() {
        MainPreference settings = Robolectric.setupActivity(MainPreference.class);
        Fixture.idle();
        Fixture.clickPreference(settings, "appinfo");
        String info = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        // startsWith allows more text after the dates, and passing info as the message prints the
        // whole text on failure.
        assertTrue(info, info.startsWith("Version : 1.0 (code:1, db:5)\nUpdate : 2026/12/18\nRelease : 2026/12/18"));
    }

    @Test
    public void batteryBarNeedsTheOverlayPermission() {
        // With overlay permission denied, ticking the bar must send the user to the permission
        // screen instead.
        ShadowSettings.setCanDrawOverlays(false);
        BatteryBarPreference screen = Robolectric.setupActivity(BatteryBarPreference.class);
        Fixture.idle();
        Fixture.clickPreference(screen, "batterybar_view");
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", ask.getAction());
        // Cancelling that screen must leave both the checkbox and the stored value off; the
        // default true in getBoolean makes a missing key fail too.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(((CheckBoxPreference) screen.findPreference("batterybar_view")).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("batterybar_view", true));
    }

    @Test
    public void batteryBarIsAsLongAsTheLevelInTheLevelsColour() {
        ShadowSettings.setCanDrawOverlays(true);
        // Permission and preference are set before the service starts, so the overlay view exists
        // by the time the level arrives.
        Fixture.pref("batterybar_view", true);
        Fixture.startService();
        Fixture.discharging(40);

        ImageView bar = BatteryMixApplication.overlayView.findViewById(R.id.batterybarimage);
        int width = ((WindowManager) Fixture.context().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // Integer arithmetic scales the bar to the level: on an 800 px wide display, 40 * 800 /
        // 100 gives 320 px.
        assertEquals(40 * width / 100, bar.getLayoutParams().width);
        // 40% is yellow; 70% opacity is 0xb2.
        assertEquals(Color.parseColor("#b2ffff00"), ((ColorDrawable) bar.getBackground()).getColor());
        ImageView text = BatteryMixApplication.overlayView.findViewById(R.id.batterybartext);
        // Only that a text image was set is checked, not what it shows.
        assertTrue(text.getDrawable() != null);
    }

    @Test
    public void freeEditionDisablesProItemsAndOffersTheStorePage() {
        ProPreference screen = Robolectric.setupActivity(ProPreference.class);
        Fixture.idle();
        // With no purchase, all four pro items must be disabled.
        for (String key : new String[]{"pro_hidead", "pro_exicon", "pro_highspeed", "pro_export"}) {
            assertFalse(key, screen.findPreference(key).isEnabled());
        }
        Fixture.clickPreference(screen, "proinfo");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is expected to open the paid edition's market page; idling lets the
        // click's work finish before the started activity is read.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Fixture.idle();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=jp.elnedor.batterymix_pro", store.getDataString());
    }
}
