/*
 * Builds screens directly with Robolectric over a connected battery, because nothing in the app
 * opens them. The cell screen is checked as the poller fills it and again after its disconnect
 * button. Each toolbar screen is then checked for an action bar and a shown toolbar. The shared
 * main-looper clock, advanced by pass, drives the poller that feeds the cell screen.
 */
package cn.com.evvarix.handerstarbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.time.Duration;
import java.util.List;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.ui.newfragment.NewMainActivity;
import cn.com.evvarix.handerstarbms.ui.newfragment.ProtectRecordsActivity;
import standin.StandInBattery;
import start.Rig;

/** Screens nothing in the app starts, started here by their own intents. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {

    @Test
    public void cellGridFollowsTheBatteryAndToolbarScreensShow() throws Exception {
        Rig.serveBle();
        StandInBattery battery = new StandInBattery("CBT-48V", "C0:FF:EE:00:00:13",
                StandInBattery.readRegisters(new FileReader("stubs/battery/registers.txt")));
        NewMainActivity main = (NewMainActivity) Rig.launch().get();
        Rig.connect(main, battery);

        // The screen is built after the connection, so it is registered before the next poll round
        // delivers the cell block.
        ProtectRecordsActivity cells = Robolectric.buildActivity(ProtectRecordsActivity.class,
                new Intent(main, ProtectRecordsActivity.class)).setup().get();
        pass(11000); // one round of the main poller: the cell block is in
        // Laying out the recycler view creates its child rows, so getChildAt can reach each cell
        // by position.
        RecyclerView grid = Rig.layOut(cells.findViewById(R.id.recycler_view));
        assertEquals(16, grid.getAdapter().getItemCount());
        assertEquals("Cell  1", text(grid.getChildAt(0), R.id.cell_title1));
        assertEquals("3301mv", text(grid.getChildAt(0), R.id.cell_value1));
        // Child 10 is the eleventh cell, which the register file gives a different voltage from
        // cell 1.
        assertEquals("3290mv", text(grid.getChildAt(10), R.id.cell_value1));

        cells.findViewById(R.id.disconnect_btn).performClick();
        pass(500);
        // The grid is laid out again so its rows show the adapter's contents after the disconnect.
        grid = Rig.layOut(grid);
        assertEquals("the grid empties when the link drops", 4, grid.getAdapter().getItemCount());
        assertEquals("0mv", text(grid.getChildAt(0), R.id.cell_value1));
        cells.findViewById(R.id.buttonExit).performClick();
        assertTrue(cells.isFinishing());

        for (Class<? extends AppCompatActivity> type : List.of(FirmwareActivity.class, SyncSettingActivity.class)) {
            // setup runs each screen through create, start and resume, so its toolbar is attached
            // before the checks.
            AppCompatActivity screen = Robolectric.buildActivity(type, new Intent(main, type)).setup().get();
            assertNotNull(type.getSimpleName(), screen.getSupportActionBar());
            assertTrue(type.getSimpleName(), screen.findViewById(R.id.toolbar).isShown());
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void pass(long millis) {
        // Idling for a duration advances the fake clock and runs every main-thread task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
