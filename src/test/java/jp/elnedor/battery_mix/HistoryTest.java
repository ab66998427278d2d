/*
 * Tests the paged battery history list and the raw log screen. The history test seeds 18 rows four
 * hours apart. It keeps selecting the list's last position until the footer is gone, then expects
 * every row in order. An empty table must show no footer and no rows. The raw log test starts the
 * service, sends one broadcast, checks the formatted entry, then fills demo data into three
 * tables.
 */
package jp.elnedor.battery_mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Battery history (J16) and the raw log screen (J17). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Before
    public void setUp() throws Exception {
        Fixture.reset();
    }

    @Test
    public void historyLoadsOlderDaysAsTheListIsScrolledToItsEnd() {
        long now = Fixture.now();
        // One row every 4 hours over three days, the newest with level 1 and the oldest with 18.
        for (int i = 1; i <= 18; i++) {
            // Row i is created about i × 4 hours ago (60 s newer), at level i. For example, i = 18
            // is 71 h 59 min old, at level 18.
            Fixture.batteryRow(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, i, now - i * 4 * 3600 + 60);
        }
        ListDisplayActivity activity = Robolectric.setupActivity(ListDisplayActivity.class);
        ListView list = activity.findViewById(R.id.battery_list);
        Fixture.idle();
        // Each pass selects the last adapter position and idles so a load can run. The loop stops
        // once the footer is gone, or after ten passes so it cannot spin forever.
        for (int i = 0; i < 10 && list.getFooterViewsCount() > 0; i++) {
            list.setSelection(list.getAdapter().getCount() - 1);
            Fixture.idle();
        }

        // A footer still present here would mean a page was still pending after ten scrolls.
        assertEquals(0, list.getFooterViewsCount());
        // The next frame draws the list as it stands once the footer is gone.
        draw(list);
        ListAdapter rows = list.getAdapter();
        // All 18 rows loaded, newest first, so position i holds level i+1 as text, e.g. position 0
        // is "1%".
        assertEquals(18, rows.getCount());
        for (int i = 0; i < 18; i++) {
            // Each item is a Map keyed by column name; "level" holds the formatted percentage.
            assertEquals((i + 1) + "%", ((Map<?, ?>) rows.getItem(i)).get("level"));
        }
    }

    @Test
    public void anEmptyHistoryShowsNoFooterAndReadsNoPage() {
        ListDisplayActivity activity = Robolectric.setupActivity(ListDisplayActivity.class);
        ListView list = activity.findViewById(R.id.battery_list);
        // The footer is checked before the looper runs, and again after idling and a draw. Neither
        // setup nor a later load may add one.
        assertEquals(0, list.getFooterViewsCount());
        Fixture.idle();
        draw(list);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(0, list.getAdapter().getCount());
    }

    private static void draw(ListView list) {
        // Draws into an offscreen bitmap the size of the list, so one frame of the list is drawn.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void rawLogListsTheBatteryRowsAndFillsDemoData() {
        // Starting the service first matters: the broadcast that follows is expected to leave one
        // battery row.
        Fixture.startService();
        Fixture.discharging(64);
        RawLogActivity activity = Robolectric.setupActivity(RawLogActivity.class);
        ListView log = activity.findViewById(R.id.loglist);

        activity.findViewById(R.id.log_btn_battery).performClick();
        // The log holds a count line followed by one entry per row, so one row gives two items.
        assertEquals(2, log.getAdapter().getCount());
        assertEquals("count : 1", log.getAdapter().getItem(0));
        // Status, level, voltage (4012 as 4.01V) and temperature (315 as 31.5℃), one per line.
        // Only the start of the entry is checked.
        assertTrue(((String) log.getAdapter().getItem(1)).startsWith("DISCHARGING\n64\n4.01V\n31.5℃\n"));

        activity.findViewById(R.id.log_btn_demo).performClick();
        // The demo button must add more than 50 rows to each of the battery, cpu and device
        // tables.
        assertTrue(Fixture.count("battery") > 50);
        assertTrue(Fixture.count("cpu") > 50);
        assertTrue(Fixture.count("device") > 50);
    }
}
