/*
 * Checks the main screen's battery graph view. One test seeds eight hours of battery, cpu and
 * device rows, launches the activity, and renders the view into a bitmap with native graphics. It
 * then searches fixed pixel rectangles for the view's public colour constants. The other test
 * drags across the graph and checks the two Back presses that follow. The pinned 360×640 dp xhdpi
 * screen keeps the pixel offsets in those rectangles meaningful.
 */
package jp.elnedor.battery_mix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import jp.elnedor.battery_mix.view.BatteryGraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The battery graph of the main screen (J4). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GraphTest {
    /**
     * Both fields are set by launch(), which each test calls after seeding the rows it needs.
     */
    private BatteryMix activity;
    private View graph;

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
    }

    private void launch() {
        // setup() runs the activity up to resumed and visible. The idle() that follows lets posted
        // work run before the graph view is looked up.
        activity = Robolectric.buildActivity(BatteryMix.class).setup().get();
        Fixture.idle();
        graph = activity.findViewById(R.id.graph_view);
    }

    /** Whether the colour is drawn inside the rectangle of the graph's bitmap. */
    private static boolean drawn(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        // Scans half-open ranges: rows top to bottom-1 and columns left to right-1. It returns on
        // the first pixel that equals the colour exactly, so blended edge pixels never match.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void drawsTheLevelInStatusColoursWithCpuBarsAndDeviceStrips() {
        long now = Fixture.now();
        // Discharging falls from 90 to 40, then AC charging rises from 45 to 95. No row has the
        // FULL status, which is why COLOR_FULL must be absent.
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 90, now - 8 * 3600);
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 40, now - 5 * 3600);
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 45, now - 4 * 3600);
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 95, now - 3600);
        // Seven cpu samples an hour apart, from 8 h to 2 h ago, each at level 50.
        for (int hour = 8; hour >= 2; hour--) {
            Fixture.row("cpu", "level", 50, "created", now - hour * 3600);
        }
        // WIFI is on at 8 h ago and off at 2 h ago, so its strip covers that span.
        Fixture.row("device", "wifi", 1, "bluetooth", 0, "gps", 0, "created", now - 8 * 3600);
        Fixture.row("device", "wifi", 0, "bluetooth", 0, "gps", 0, "created", now - 2 * 3600);
        launch();

        // The bitmap has the laid-out view's size. ARGB_8888 keeps full colour values, so getPixel
        // can equal the constants exactly.
        Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The plot, right of the axis labels and below the legend.
        assertTrue(drawn(bitmap, BatteryGraphView.COLOR_USING, 30, 25, w - 20, h - 60));
        assertTrue(drawn(bitmap, BatteryGraphView.COLOR_AC, 30, 25, w - 20, h - 60));
        assertTrue(drawn(bitmap, BatteryGraphView.COLOR_CPU, 30, 25, w - 20, h - 60));
        // Must fail to match, since none of the seeded rows is FULL.
        assertFalse(drawn(bitmap, BatteryGraphView.COLOR_FULL, 30, 25, w - 20, h - 60));
        // The WIFI strip, right of its label.
        assertTrue(drawn(bitmap, BatteryGraphView.COLOR_DEVICE, 80, h - 31, w - 20, h - 27));
    }

    @Test
    public void backFirstRestoresADraggedSpanThenGoesOn() {
        launch();
        long t = SystemClock.uptimeMillis();
        // A horizontal drag from x 100 to x 300 at y 100, made of down, move and up events within
        // 20 ms.
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 100, 0));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // After the drag the first Back returns false. The second returns true, which is the order
        // this test requires.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }
}
