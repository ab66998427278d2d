package jp.elnedor.battery_mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import jp.elnedor.battery_mix.view.BatteryGraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<BatteryMix> controller;
    private BatteryMix activity;

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
    }

    private void launch() {
        controller = Robolectric.buildActivity(BatteryMix.class).setup();
        activity = controller.get();
        // The activity asks for the service; it is started with that very intent.
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(BatteryMixForgroundService.class, service).create().startCommand(0, 1);
        Fixture.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void batteryTabShowsTheBroadcastAndTheEstimates() {
        long now = Fixture.now();
        // Three samples, one point every 30 minutes: 2 points an hour while using.
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 60, now - 3600);
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 59, now - 1800);
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 58, now);
        launch();
        Fixture.discharging(57);
        controller.pause().resume();
        Fixture.idle();

        assertEquals("57%", text(R.id.battery_level));
        assertEquals(" [ 31.5℃ ]", text(R.id.battery_detail));
        assertEquals("Using", text(R.id.battery_status));
        assertEquals(BatteryGraphView.COLOR_USING, ((TextView) activity.findViewById(R.id.battery_status)).getCurrentTextColor());
        // 57 points at 2 points an hour last 28.5 hours.
        assertEquals("28h30min", text(R.id.battery_use_remaining));
        assertEquals(" ( -2.0 P/H ) ", text(R.id.battery_use_score));
        assertEquals("??min", text(R.id.battery_charge_remaining));
        LinearLayout ads = activity.findViewById(R.id.admob_area);
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }
}
