/*
 * Checks the cell list on the main screen against battery registers: one row per cell after a poll
 * round, only cells under 61000 mV, and every value reading 0 mV once the link goes. rows lays out
 * the recycler view and joins each row's title and value text, so the checks see what the screen
 * shows. Both tests connect through Rig and wait out a poll cycle before reading.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cn.com.evvarix.handerstarbms.R;
import start.Rig;
import standin.StandInBattery;

/** The cells page (ProtectRecordsFragment, NewCellAdapter). */
@RunWith(RobolectricTestRunner.class)
public class CellsPageTest {

    @Test
    public void cellsPageListsEachCellAndClearsWhenTheLinkDrops() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        StandInBattery battery = new StandInBattery("CBT-CELLS", "AA:BB:CC:DD:EE:05",
                StandInBattery.readRegisters(new FileReader("stubs/battery/registers.txt")));
        Rig.connect(main, battery);
        Rig.idle(14000);                                    // a full poll cycle, 7 x 1.5 s, with room

        List<String> rows = rows(main);
        // The register file yields sixteen rows; the titles keep a double space, as in "Cell  1".
        assertEquals(16, rows.size());
        assertEquals("Cell  1 3301mv", rows.get(0));
        assertEquals("Cell  7 3310mv", rows.get(6));
        assertEquals("Cell  11 3290mv", rows.get(10));
        assertEquals("Cell  16 3307mv", rows.get(15));

        battery.dropLink();
        Rig.idle(0);
        // After the drop, the rows must not keep any battery value, so each one must end in "
        // 0mv"; an empty list also passes this loop.
        for (String row : rows(main)) {                     // no battery value is left: the slots read 0
            assertTrue(row, row.endsWith(" 0mv"));
        }
    }

    @Test
    public void onlyCellsUnder61000mvAreListedAndTheButtonDisconnects() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        Map<Integer, Integer> registers = new TreeMap<>();
        // All 32 cell registers start at 65535, which is over the limit, so only the three cells
        // set below can be listed.
        for (int cell = 0; cell < 32; cell++) {
            registers.put(0xd000 + cell, 65535);
        }
        registers.put(0xd000, 3300);
        // 61000 is the boundary: cell 2 is left out while cell 3 at 60999 is listed, so the filter
        // is a strict less-than.
        registers.put(0xd001, 61000);
        registers.put(0xd002, 60999);
        StandInBattery battery = new StandInBattery("CBT-FEW", "AA:BB:CC:DD:EE:06", registers);
        Rig.connect(main, battery);
        Rig.idle(14000);                                    // a full poll cycle, 7 x 1.5 s, with room
        List<String> rows = rows(main);
        assertEquals(2, rows.size());
        assertEquals("Cell  1 3300mv", rows.get(0));
        // The title keeps the cell's own number, 3, not its row position, 2.
        assertEquals("Cell  3 60999mv", rows.get(1));

        main.findViewById(R.id.disconnect_btn).performClick();
        Rig.idle(0);
        // The status turning to Offline shows that the button dropped the link.
        assertEquals("Offline", ((TextView) main.findViewById(R.id.detail_tips)).getText().toString());
        for (String row : rows(main)) {
            assertTrue(row, row.endsWith(" 0mv"));
        }
    }

    /** The rows the cell list shows, "title value" each, after a layout pass. */
    private static List<String> rows(Activity main) {
        RecyclerView list = Rig.layOut(main.findViewById(R.id.recycler_view));
        List<String> rows = new ArrayList<>();
        // Reads the laid-out child views rather than the adapter, so each string is what the row
        // actually displays.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.cell_title1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.cell_value1)).getText());
        }
        return rows;
    }
}
