package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import start.Rig;
import standin.StandInBattery;

/** The protection records screen, from the main screen's protection icon and from HomeFragment. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionRecordsTest {

    private static final String CLEAR = "0106100100011d0a";
    // Kind n: first, second and third counts are the n-th count bytes of d103/4, d105/6, d107/8.
    private static final List<String> COUNTS = Arrays.asList("1 12 8 4", "2 11 7 3", "3 10 6 2", "4 9 5 1");

    @Test
    public void showsCountsPerKindAndResetClearsTheBatteryOnce() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        StandInBattery battery = new StandInBattery("CBT-BMS", "AA:BB:CC:DD:EE:01", Steps.defaultRegisters());
        Rig.connect(main, battery);
        Steps.awaitQueries(battery, 0, Steps.READ_D100);

        main.findViewById(R.id.protection_icon).performClick();
        Activity protect = Rig.follow(main).get();
        Steps.run(300); // its first request goes out after 100 ms; the home page answers at once
        assertEquals(COUNTS, rows(protect));

        protect.findViewById(R.id.buttonReset).performClick();
        Steps.run(3500); // two poll ticks (1.5 s) and the 500 ms after the query
        assertEquals(1, Collections.frequency(battery.received(), CLEAR));
        assertEquals(1, (int) battery.registers().get(0x1001));

        protect.findViewById(R.id.buttonExit).performClick();
        assertTrue(protect.isFinishing());
    }

    @Test
    public void fromHomeFragmentItsPollerClearsTheBatteryOnce() throws Exception {
        Rig.serveBle();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInBattery battery = new StandInBattery("CBT-BMS", "AA:BB:CC:DD:EE:01", Steps.defaultRegisters());
        Steps.connectOnOldMain(main, battery);
        Steps.awaitQueries(battery, 0, Steps.READ_D100);

        main.findViewById(R.id.buttonProtection).performClick();
        Activity protect = Rig.follow(main).get();
        Steps.run(300);
        assertEquals(COUNTS, rows(protect));

        protect.findViewById(R.id.buttonReset).performClick();
        Steps.run(2600); // two poll ticks (1 s) and the 500 ms after the query
        assertEquals(1, Collections.frequency(battery.received(), CLEAR));
    }

    /** Each row's texts joined by spaces. */
    private static List<String> rows(Activity protect) {
        RecyclerView list = Rig.layOut(protect.findViewById(R.id.recycleProtectInfo));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                texts.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            rows.add(String.join(" ", texts));
        }
        return rows;
    }
}
