/*
 * Robolectric test of CSV export. It seeds three battery rows at known ages and picks the output
 * folder by clicking through FileExplorer's FileListView. It hands the explorer's result back to
 * ExportActivity, then exports all rows and a chosen period. Each export is read from the file
 * whose path the result dialog shows. setPeriod and exportLines both use the export field, so
 * export must be set up before either runs.
 */
package jp.elnedor.battery_mix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** CSV export (J18): a folder chosen through FileExplorer, all rows or a period. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private ExportActivity export;

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
    }

    /**
     * Clicks the entry whose text equals name, as a tap would, so FileListView moves to that
     * folder and refills. The test fails when no entry matches, for example when the folder does
     * not exist.
     */
    private static void open(FileListView folders, String name) {
        ListAdapter items = folders.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).equals(name)) {
                folders.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /**
     * from and to are epoch seconds, multiplied by 1000 for Date. The buttons hold only minutes,
     * so any seconds are dropped.
     */
    private void setPeriod(long from, long to) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        // What the date and time pickers write on the buttons.
        ((Button) export.findViewById(R.id.from_date)).setText(date.format(new Date(from * 1000)));
        ((Button) export.findViewById(R.id.from_time)).setText(time.format(new Date(from * 1000)));
        ((Button) export.findViewById(R.id.to_date)).setText(date.format(new Date(to * 1000)));
        ((Button) export.findViewById(R.id.to_time)).setText(time.format(new Date(to * 1000)));
    }

    /** Exports and returns the lines of the file the result dialog names. */
    private List<String> exportLines() throws Exception {
        export.findViewById(R.id.export_start).performClick();
        Fixture.idle();
        // The result dialog's message is the path of the written file, which is read back whole.
        String path = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        return Files.readAllLines(new File(path).toPath());
    }

    @Test
    public void exportsTheRowsNewestFirstIntoTheChosenFolder() throws Exception {
        long now = Fixture.now();
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 30, now - 3 * 86400);
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, 40, now - 2 * 86400);
        Fixture.batteryRow(BatteryManager.BATTERY_STATUS_FULL, 0, 100, now - 3600);
        export = Robolectric.setupActivity(ExportActivity.class);
        File folder = new File(FileExplorer.getDefaultStragePath(), "csv");
        // Created after ExportActivity starts but before FileExplorer is built, so the folder list
        // can show it.
        folder.mkdirs();

        export.findViewById(R.id.export_dir).performClick();
        Intent ask = shadowOf(export).getNextStartedActivity();
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, ask).setup().get();
        FileListView folders = explorer.findViewById(R.id.fe_view);
        // Going into csv, up with .., and back into csv exercises both kinds of click and must end
        // on the same path.
        open(folders, "csv");
        open(folders, "..");
        open(folders, "csv");
        assertEquals(folder.getPath(), ((EditText) explorer.findViewById(R.id.fe_text)).getText().toString());
        explorer.findViewById(R.id.btn_ok).performClick();
        // Delivers FileExplorer's result code and intent to ExportActivity, as the system would
        // once the explorer finishes.
        shadowOf(export).receiveResult(ask, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());

        // Expects a header plus one line per row, newest first: FULL at now-3600, USB at two days
        // back, USING at three days back. The last column is cut off before comparing, since it
        // holds the row's date.
        List<String> all = exportLines();
        assertEquals("Level(%),Temp(C),Voltage(V),Status,Date", all.get(0));
        assertEquals(4, all.size());
        assertEquals(folder.getPath(), new File(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()).getParent());
        assertEquals(Arrays.asList("100,30.0,4.00,FULL", "40,30.0,4.00,CHARGING(USB)", "30,30.0,4.00,USING"),
                Arrays.asList(all.get(1).substring(0, all.get(1).lastIndexOf(',')),
                        all.get(2).substring(0, all.get(2).lastIndexOf(',')),
                        all.get(3).substring(0, all.get(3).lastIndexOf(','))));

        ((RadioButton) export.findViewById(R.id.period_specify)).performClick();
        // The period from two days and an hour ago to two minutes ahead holds the two newer rows
        // but not the three-day-old one. Trimming seconds keeps both bounds on the same side of
        // every row, so the result is the header plus the same two lines as the full export.
        setPeriod(now - 2 * 86400 - 3600, now + 120);
        List<String> period = exportLines();
        assertEquals(3, period.size());
        assertEquals(all.subList(1, 3), period.subList(1, 3));

        // With the bounds swapped, the file is the same, so the order of from and to does not
        // matter.
        setPeriod(now + 120, now - 2 * 86400 - 3600);
        assertEquals(period, exportLines());

        // The export screen opened again shows the folder chosen before.
        assertEquals(folder.getPath(), ((Button) Robolectric.setupActivity(ExportActivity.class).findViewById(R.id.export_dir)).getText().toString());
    }
}
