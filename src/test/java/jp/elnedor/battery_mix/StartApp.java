/*
 * Launches the app's main activity under Robolectric with a battery state taken from system
 * properties, then prints the visible texts of the first tab and the ongoing notification and
 * saves a PNG of the window. Native graphics mode and the fixed 360x640 dp xhdpi qualifiers make
 * the screenshot real pixels of a known size. The battery change is sent after launch, and the
 * activity is paused and resumed before its screen is read.
 */
package jp.elnedor.battery_mix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here (not a test: Surefire's patterns skip it).
 * README: mvn -q test -Dtest=StartApp -Dlevel=57 -Dstatus=discharging -Dplugged=none -Dtemperature=31.5
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Each property falls back to its default; a level or temperature that is not a number
        // throws NumberFormatException before the app starts.
        int level = Integer.parseInt(System.getProperty("level", "57"));
        String status = System.getProperty("status", "discharging");
        String plugged = System.getProperty("plugged", "none");
        // Sent in tenths of a degree: 31.5 gives 315, and 30.04 rounds to 300.
        int temperature = (int) Math.round(Double.parseDouble(System.getProperty("temperature", "31.5")) * 10);
        // Made absolute so the printed path does not depend on the working directory.
        File shot = new File(System.getProperty("screenshot", "target/main-screen.png")).getAbsoluteFile();

        Fixture.reset();
        ActivityController<BatteryMix> controller = Fixture.launchMain();
        BatteryMix activity = controller.get();
        // Unknown status words fall back to discharging, and unknown plug words to 0, which means
        // not plugged.
        Fixture.sendBattery(level,
                status.equals("charging") ? BatteryManager.BATTERY_STATUS_CHARGING
                        : status.equals("full") ? BatteryManager.BATTERY_STATUS_FULL
                        : BatteryManager.BATTERY_STATUS_DISCHARGING,
                plugged.equals("ac") ? BatteryManager.BATTERY_PLUGGED_AC
                        : plugged.equals("usb") ? BatteryManager.BATTERY_PLUGGED_USB : 0,
                temperature);
        controller.pause().resume();
        Fixture.idle();

        System.out.println("== Battery tab");
        View tab = activity.findViewById(R.id.tab_content1);
        printTexts(tab);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the ongoing notification's id; its title and text are printed as posted.
        Notification notification = shadowOf(nm).getNotification(1);
        System.out.println("== Ongoing notification");
        System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        View decor = activity.getWindow().getDecorView();
        // The decor view's laid-out size sets the bitmap size; createBitmap throws if either side
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The default target directory may not exist yet; the mkdirs result is not checked, so a
        // failure shows when the stream opens.
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + shot);
    }

    private static void printTexts(View view) {
        // A depth-first walk that prints only shown, non-empty TextViews, which skips hidden tabs
        // and blank labels; subclasses such as Button print as well.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
