/*
 * Places home-screen widgets with the shadow app-widget manager, starts the service, sends a
 * battery change and reads each widget's views back through the shadow. ImageViews are compared by
 * the drawable resource they were created from, which can be checked against R.drawable values.
 * The icon widget test also picks a background in the main settings and checks that the placed
 * widget is redrawn with it.
 */
package jp.elnedor.battery_mix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.elnedor.battery_mix.view.BatteryGraphView;
import jp.elnedor.battery_mix.view.BiconListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home-screen widgets (J12), placed on the app-widget manager and redrawn by battery changes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private AppWidgetManager manager;

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
        manager = AppWidgetManager.getInstance(Fixture.context());
    }

    private static int image(View widget, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from; it only works for
        // drawables set by resource id.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void iconWidgetShowsTheLevelAndTheBackgroundChosenInTheSettings() {
        // The widget is placed before the service starts, so the first battery update has a widget
        // to reach.
        int id = shadowOf(manager).createWidget(BatteryMixWidgetProvider.class, R.layout.widget);
        Fixture.startService();
        Fixture.discharging(57);

        View widget = shadowOf(manager).getViewFor(id);
        // The same base-plus-level rule as the notification icon: 57 gives base + 57.
        assertEquals(BiconListView.getIconDesign(Fixture.context()) + 57, image(widget, R.id.widget_image));
        // Gray is the background shown before any setting is made.
        assertEquals(R.drawable.widgetbg_gray_v, image(widget, R.id.widgetbg));

        MainPreference settings = Robolectric.setupActivity(MainPreference.class);
        Fixture.idle();
        Fixture.clickPreference(settings, "widgetbg");
        // Item 1 of the background list is White; the widget's view is fetched again after the
        // update.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // White
        Fixture.idle();
        assertEquals(R.drawable.widgetbg_white_v, image(shadowOf(manager).getViewFor(id), R.id.widgetbg));
    }

    @Test
    public void detailWidgetShowsRemainingTimeAndTemperature() {
        int id = shadowOf(manager).createWidget(BatteryMixWidgetDetailProvider.class, R.layout.widget_detail);
        Fixture.startService();
        // Charging at 40% on AC, with 305 tenths of a degree, which shows as 30.5℃.
        Fixture.sendBattery(40, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 305);

        View widget = shadowOf(manager).getViewFor(id);
        TextView score = widget.findViewById(R.id.widget_score);
        // After a single change no remaining time is known yet, so ?? is shown, in the charge
        // colour because the battery is charging.
        assertEquals("??min", score.getText().toString());
        assertEquals(BatteryGraphView.COLOR_CHARGE, score.getCurrentTextColor());
        assertEquals("30.5℃", ((TextView) widget.findViewById(R.id.widget_temp)).getText().toString());
        assertEquals(R.drawable.widgetbg_gray_v, image(widget, R.id.widgetbg));
    }
}
