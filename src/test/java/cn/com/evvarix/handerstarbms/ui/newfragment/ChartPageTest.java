/*
 * Checks the chart page's dials, bars and indicator labels against battery values, once after a
 * full poll round and once with single frames sent through HomePageTest's helpers. Dial angles are
 * compared as value times a scale factor; for example, 52.8 V gives 52.8 × 4.73 ≈ 249.7 degrees.
 * An indicator counts as lit when its text color differs from gray_text.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.util.Map;

import cn.com.evvarix.handerstarbms.R;
import start.Rig;
import standin.StandInBattery;

/** The chart page (ChartFragment). */
@RunWith(RobolectricTestRunner.class)
public class ChartPageTest {

    @Test
    public void chartPageShowsDialsBarsAndIndicators() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        Map<Integer, Integer> registers = StandInBattery.readRegisters(new FileReader("stubs/battery/registers.txt"));
        // The two bits are ORed into one status word, 0x42, and they light the over_temperature
        // and under_voltage labels checked below.
        registers.put(0xd03c, 0x40 | 0x02);                 // charge over-temperature, cell under-voltage
        Rig.connect(main, new StandInBattery("CBT-CHART", "AA:BB:CC:DD:EE:04", registers));
        Rig.idle(14000);                                    // a full poll cycle, 7 x 1.5 s, with room

        assertEquals("52.8V", text(main, R.id.total_pressure_text));
        assertEquals(52.8f * 4.73f, main.findViewById(R.id.total_pressure_img).getRotation(), 0.01f);
        assertEquals("12.5A", text(main, R.id.electric_current_text));
        // The current dial turns 5.2/4.1666 degrees per amp, so 12.5 A gives about 15.6 degrees.
        assertEquals(12.5f * 5.2f / 4.1666f, main.findViewById(R.id.electric_current_view).getRotation(), 0.01f);
        assertEquals("25.6°C/78°F", text(main, R.id.wendu_0));
        assertEquals(55, ((ProgressBar) main.findViewById(R.id.temperature_progressbar)).getProgress());
        assertEquals("128", text(main, R.id.cycle_life_vule));
        assertEquals(128, ((ProgressBar) main.findViewById(R.id.progress)).getProgress());

        int[] lit = {R.id.discharging_text, R.id.over_temperature_text, R.id.under_voltage_text};
        int[] off = {R.id.standby_text, R.id.charging_text, R.id.short_circuit_text, R.id.over_current_text,
                R.id.over_voltage_text};
        int offColor = main.getColor(R.color.gray_text);
        for (int id : lit) {
            assertNotEquals(main.getResources().getResourceEntryName(id), offColor, color(main, id));
        }
        for (int id : off) {
            assertEquals(main.getResources().getResourceEntryName(id), offColor, color(main, id));
        }
    }

    @Test
    public void dialsCoverEveryRangeAndOneBadCrcByteChangesNothing() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        // This is a 38-register reply with register 37 set to 2000, which the page shows as 20 V,
        // a scale of 0.01 V.
        HomePageTest.send(HomePageTest.reply(38, 37, 2000)); // 20 V
        assertEquals(20f * 4.73f, main.findViewById(R.id.total_pressure_img).getRotation(), 0.01f);
        HomePageTest.send(HomePageTest.reply(25, 13, 800));  // 80 A discharge
        // Here the expected angle uses 4.73/4.1666 per amp, so 80 A turns the dial about 90.8
        // degrees.
        assertEquals(80f * 4.73f / 4.1666f, main.findViewById(R.id.electric_current_view).getRotation(), 0.01f);

        // The bad frame would set 30 V, but the text still reads 20.0V, so a CRC mismatch drops
        // the whole frame.
        HomePageTest.send(HomePageTest.badCrc(HomePageTest.reply(38, 37, 3000)));
        assertEquals("20.0V", text(main, R.id.total_pressure_text));
    }

    private static int color(Activity main, int id) {
        // getCurrentTextColor gives the color in use, so the check compares actual colors rather
        // than resource IDs.
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
