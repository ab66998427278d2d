/*
 * Drives the tabbed main activity through Fixture.launchMain, which also starts the service the
 * activity asks for. The tests cover the battery tab's texts and estimates after a broadcast, and
 * the menu items and buttons that start other screens. They also cover the Japanese exit
 * confirmation, the battery detail dialog and its three views, and choosing an icon design on the
 * third tab. The last test covers the process tab's shares, its term dialog and the process graph
 * screen. The default Locale is saved per instance and restored after each test.
 */
package jp.elnedor.battery_mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.android.gms.ads.AdView;

import jp.elnedor.battery_mix.view.BatteryGraphView;
import jp.elnedor.battery_mix.view.BiconListView;
import jp.elnedor.battery_mix.view.ProcessGraphView;
import jp.elnedor.battery_mix.view.ProcessMiniListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Both are set by launch(). The controller is kept so a test can drive pause and resume.
     */
    private ActivityController<BatteryMix> controller;
    private BatteryMix activity;

    /**
     * JUnit builds one instance per test method, so this captures the default before that test
     * changes it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
    }

    @After
    public void tearDown() {
        // Without this, the Japanese locale set by one test would carry over into later tests in
        // the same JVM.
        Locale.setDefault(locale);
    }

    private void launch() {
        controller = Fixture.launchMain();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void batteryTabShowsTheBroadcastAndTheEstimates() {
        long now = Fixture.now();
        // Three samples, one point every 30 minutes: 2 points an hour while using.
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 60, now - 3600);
        // The levels go 60, 59, 58 over one hour, 30 minutes apart: two points lost per hour, a
        // rate of -200 in hundredths.
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 59, now - 1800);
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 58, now);
        launch();
        // The broadcast arrives after launch, with level 57 and temperature 315.
        Fixture.discharging(57);
        // Pausing and resuming runs the activity's resume path again after the new reading. The
        // idle() that follows runs what that path posted.
        controller.pause().resume();
        Fixture.idle();

        assertEquals("57%", text(R.id.battery_level));
        assertEquals(" [ 31.5℃ ]", text(R.id.battery_detail));
        assertEquals("Using", text(R.id.battery_status));
        assertEquals(BatteryGraphView.COLOR_USING, ((TextView) activity.findViewById(R.id.battery_status)).getCurrentTextColor());
        // 57 points at 2 points an hour last 28.5 hours.
        assertEquals("28h30min", text(R.id.battery_use_remaining));
        // The -200 hundredths rate, shown with its sign and one decimal.
        assertEquals(" ( -2.0 P/H ) ", text(R.id.battery_use_score));
        // No charging rows exist, so there is no charge rate and the remaining time is unknown.
        assertEquals("??min", text(R.id.battery_charge_remaining));
        LinearLayout ads = activity.findViewById(R.id.admob_area);
        // The ad view is the area's first child once the activity is set up.
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    private String startedActivity() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // activity started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuItemsAndButtonsOpenTheirScreens() {
        launch();
        // Menu items are clicked by id. Ids 1 to 3 start preference screens, and id 0 shows the
        // detail dialog.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(AlermPreference.class.getName(), startedActivity());
        shadowOf(activity).clickMenuItem(2);
        assertEquals(MainPreference.class.getName(), startedActivity());
        shadowOf(activity).clickMenuItem(3);
        assertEquals(ProPreference.class.getName(), startedActivity());
        shadowOf(activity).clickMenuItem(0);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.detail_dialog_battery_level) != null);

        // Parallel arrays: clicking buttons[i] must start screens[i].
        int[] buttons = {R.id.BtnBatteryBar, R.id.BtnAlarm, R.id.BtnSetting, R.id.BtnProcessGraph};
        Class<?>[] screens = {BatteryBarPreference.class, AlermPreference.class, MainPreference.class, ProcessGraphActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), startedActivity());
        }
        // No system settings screen exists here: the app says "Error".
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an activity that nothing resolves throws. The power
        // usage intent therefore fails and the app shows the "Error" toast.
        activity.findViewById(R.id.BtnPowerUsage).performClick();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksBeforeClosingInJapanese() {
        // Set before launch, as the exit message asserted below is the Japanese one.
        Locale.setDefault(Locale.JAPAN);
        launch();
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BatteryMixを終了しますか？", shadowOf(ask).getMessage().toString());
        // Showing the dialog alone does not finish the activity. Only the positive button does,
        // once its click has run on the looper.
        assertFalse(activity.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixture.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailDialogShowsTheBatteryAndOpensItsThreeViews() {
        launch();
        // Level 88, charging on USB, at 301 tenths. This gives "88%", "Charging (USB)" and "30.1℃"
        // below.
        Fixture.sendBattery(88, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, 301);
        activity.findViewById(R.id.status_layout).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("88%", ((TextView) detail.findViewById(R.id.detail_dialog_battery_level)).getText().toString());
        assertEquals("Charging (USB)", ((TextView) detail.findViewById(R.id.detail_dialog_battery_status)).getText().toString());
        assertEquals("30.1℃", ((TextView) detail.findViewById(R.id.detail_dialog_battery_temperature)).getText().toString());
        // Voltage comes from Fixture's fixed 4012 mV.
        assertEquals("4.01V", ((TextView) detail.findViewById(R.id.detail_dialog_battery_voltage)).getText().toString());
        assertEquals("Time charging", ((TextView) detail.findViewById(R.id.detail_dialog_sequential_string)).getText().toString());

        detail.findViewById(R.id.BtnStatisticsGraph).performClick();
        // The statistics graph dialog has no total charge field. This tells it apart from the
        // total info dialog opened next.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.detail_dialog_total_charge_amount) == null);
        detail.findViewById(R.id.BtnTotalInfo).performClick();
        // No charge history has been recorded, so the total charge is "0 P".
        assertEquals("0 P", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.detail_dialog_total_charge_amount)).getText().toString());
        detail.findViewById(R.id.BtnListDisplay).performClick();
        assertEquals(ListDisplayActivity.class.getName(), startedActivity());
        // A long click on the dialog's image opens the raw log screen.
        detail.findViewById(R.id.detail_dialog_image).performLongClick();
        assertEquals(RawLogActivity.class.getName(), startedActivity());
    }

    @Test
    public void choosingADesignStoresItAndChangesTheNotificationIcon() {
        launch();
        Fixture.discharging(42);
        // Switches the real TabHost, which the RealTabs shadows let run, to the design list on tab
        // index 2.
        activity.getTabHost().setCurrentTab(2);
        Fixture.idle();
        ListView designs = activity.findViewById(R.id.BiconListView);
        // Only rows on screen exist as child views. Selecting position 9 brings the star row among
        // them before the children are searched.
        designs.setSelection(9);
        Fixture.idle();
        for (int i = 0; i < designs.getChildCount(); i++) {
            RadioButton button = designs.getChildAt(i).findViewById(R.id.listRadioButton);
            // Each radio button's hint holds its design name.
            if ("star".equals(button.getHint())) {
                button.performClick();
            }
        }
        assertEquals("star", PreferenceManager.getDefaultSharedPreferences(activity).getString("icon_design", ""));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 is expected to use star000's id plus the level, 42. This assumes the
        // level images have consecutive resource ids.
        assertEquals(R.drawable.star000 + 42, shadowOf(nm).getNotification(1).getSmallIcon().getResId());
    }

    @Test
    public void processTabListsSharesAndOpensTheProcessGraph() throws Exception {
        long now = Fixture.now();
        // Two apps in one snapshot 600 s ago. Mail has 300 of 400 time units (75%) and maps has
        // 100 (25%).
        Fixture.row("app", "name", "com.example.mail", "time", 300, "created", now - 600);
        Fixture.row("app", "name", "com.example.maps", "time", 100, "created", now - 600);
        launch();
        // An app whose label is styled text, not a String.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = new SpannableString("Mail");
        shadowOf(activity.getPackageManager()).installPackage(mail);
        activity.getTabHost().setCurrentTab(1);
        Fixture.idle();
        ListView processes = activity.findViewById(R.id.ProcessListView);
        // Process recording starts off here; the check box turns it on and asks for usage access.
        assertEquals(1, processes.getAdapter().getCount());
        activity.findViewById(R.id.ProcessListCheckBox).performClick();
        Fixture.idle();
        assertEquals("Usage access", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(2, processes.getAdapter().getCount());
        assertEquals("75.00%", ((Map<?, ?>) processes.getAdapter().getItem(0)).get("listPsPct"));
        assertEquals("Mail", ((Map<?, ?>) processes.getAdapter().getItem(0)).get("listPsName"));
        assertEquals("25.00%", ((Map<?, ?>) processes.getAdapter().getItem(1)).get("listPsPct"));

        // The title opens the term dialog; 1 hour is its first entry.
        activity.findViewById(R.id.ListTitle).performClick();
        // Item 0 is the first term entry, 1 hour. getInt returns the stored 1; its default of 24
        // would show only if nothing were stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Fixture.idle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("select_term", 24));

        // A row click opens its mini graph, whose click opens the process graph screen for it.
        View row = processes.getChildAt(0);
        // Clicks position 0 with the real child view, so the handler can fill that row's hidden
        // box.
        processes.performItemClick(row, 0, 0);
        LinearLayout mini = row.findViewById(R.id.listHideBox);
        assertEquals(1, mini.getChildCount());
        mini.getChildAt(0).performClick();
        Intent graph = shadowOf(activity).getNextStartedActivity();
        // The started intent names the chosen package in its "app" extra.
        assertEquals("com.example.mail", graph.getStringExtra("app"));
        // Mail is missing from a later snapshot, so its line falls to zero at that snapshot.
        Fixture.row("app", "name", "com.example.maps", "time", 100, "created", now - 300);
        ProcessGraphActivity screen = Robolectric.buildActivity(ProcessGraphActivity.class, graph).setup().get();
        ProcessMiniListView checked = screen.findViewById(R.id.ProcessMiniListView);
        assertEquals(java.util.Collections.singletonList("com.example.mail"), checked.getCheckedApp());
        ProcessGraphView lines = screen.findViewById(R.id.ProcessGraphView);
        // init() is called directly to build the points from the database without waiting for a
        // draw.
        lines.init();
        // points is private, so it is read by reflection. It maps a package name to a list of
        // point objects, each with a private created field.
        Field points = ProcessGraphView.class.getDeclaredField("points");
        points.setAccessible(true);
        List<Long> created = new ArrayList<>();
        for (Object point : ((Map<?, List<?>>) points.get(lines)).get("com.example.mail")) {
            Field field = point.getClass().getDeclaredField("created");
            field.setAccessible(true);
            created.add((Long) field.get(point));
        }
        // Mail's line has four timestamps. There is one second before and at its own snapshot (601
        // and 600 s ago). There is one at the later snapshot, where mail has no row, and one
        // second after it (300 and 299 s ago).
        assertEquals(Arrays.asList(now - 601, now - 600, now - 300, now - 299), created);
    }
}
