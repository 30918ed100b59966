/*
 * Robolectric tests of the alarm details screen, opened from the new home page's battery status
 * and from the older MainActivity's alarm button. Each test serves BLE through Rig and links a
 * StandInBattery whose register map sets the alarm values. It then waits for the home page's
 * queries to be answered and clicks through to the alarm screen. rows() reads the screen's
 * RecyclerView back as "mark name value" strings, and marks() reduces them to a string of R and G,
 * so one assert can compare the colours of a whole list. The hardware and battery tabs share one
 * RecyclerView, so rows() is called again after each tab click.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import start.Rig;
import standin.StandInBattery;

/** The alarm details, from the new home page's battery status and from HomeFragment. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDetailsTest {

    @Test
    public void showsTabsBriefAndFullListsWithMarksFromTheHomePage() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        // The map is mutable: each put below changes only the register it names and leaves the
        // rest at Steps' defaults.
        Map<Integer, Integer> registers = Steps.defaultRegisters();
        registers.put(0xd115, 1);      // no MOS or relay on, so the short-circuit bytes count
        registers.put(0xd109, 0x0100); // AFE1 1, AFE2 0
        registers.put(0xd10a, 0x0904); // CAN 9, EEPROM communication 4
        registers.put(0xd10e, 0x0a05); // APP 10, short circuit while charging 5
        registers.put(0xd10f, 0x0600); // EEPROM storage 6
        registers.put(0xd113, 0x0700); // short circuit (discharge) 7
        registers.put(0xd03c, 0x0105); // high byte: charge low temp.; low: cell and total over-voltage
        StandInBattery battery = new StandInBattery("CBT-BMS", "AA:BB:CC:DD:EE:01", registers);
        Rig.connect(main, battery);
        // Waits, counting from query 0, until the battery has answered these three reads, so the
        // home page holds the values set above before the details screen is opened.
        Steps.awaitQueries(battery, 0, Steps.READ_D026, Steps.READ_D115, Steps.READ_D100);

        main.findViewById(R.id.battery_status).performClick();
        // Rig.follow starts the activity the click asked for, so the alarm screen runs with the
        // intent the home page built.
        Activity alarms = Rig.follow(main).get();
        RecyclerView list = alarms.findViewById(R.id.recycleProtectInfo);
        // The brief hardware list: entries 0, 1, 3, 11, 12 and 21.
        assertEquals(Arrays.asList(row(alarms, "R", R.string.ComError_AFE1, "1"),
                row(alarms, "G", R.string.ComError_AFE2, "0"), row(alarms, "R", R.string.ComError_E2P, "4"),
                row(alarms, "R", R.string.short_circuit, "5"), row(alarms, "R", R.string.Error_StoreE2P, "6"),
                row(alarms, "R", R.string.Error_CBC_DSG, "7")), rows(list));
        // The hardware tab is the one shown on opening: its indicator is visible and the battery
        // tab's is not.
        assertEquals(View.VISIBLE, alarms.findViewById(R.id.inditifyViewHardware).getVisibility());
        assertEquals(View.INVISIBLE, alarms.findViewById(R.id.inditifyViewBattery).getVisibility());

        alarms.findViewById(R.id.buttonBatteryError).performClick();
        assertEquals(View.INVISIBLE, alarms.findViewById(R.id.inditifyViewHardware).getVisibility());
        assertEquals(View.VISIBLE, alarms.findViewById(R.id.inditifyViewBattery).getVisibility());
        List<String> batteryRows = rows(list);
        // Index 0 and index 7 show the alarms of the low and high bytes of 0xd03c, set above, both
        // with value 1.
        assertEquals(row(alarms, "R", R.string.Single_section_overvoltage, "1"), batteryRows.get(0));
        assertEquals(row(alarms, "R", R.string.Charging_low_temperature, "1"), batteryRows.get(7));
        assertEquals("RGRGGGGRGGG", marks(batteryRows)); // brief: the first 11 of 15

        // Ten taps on the first row switch the list from its brief form to the full one. The 11
        // battery rows become 15, and the hardware list then shows 22 marks.
        for (int tap = 0; tap < 10; tap++) {
            list.getChildAt(0).performClick();
        }
        assertEquals(15, rows(list).size());
        alarms.findViewById(R.id.buttonHardwareError).performClick();
        assertEquals(View.VISIBLE, alarms.findViewById(R.id.inditifyViewHardware).getVisibility());
        List<String> hardware = rows(list);
        // CAN is not in the brief hardware list but sits at index 2 of the full one; its value 9
        // is the high byte of 0xd10a.
        assertEquals(row(alarms, "R", R.string.ComError_Can, "9"), hardware.get(2));
        assertEquals("RGRRGGGGGGRRRGGGGGGGGR", marks(hardware));
    }

    @Test
    public void followsHomeFragmentsLiveValues() throws Exception {
        Rig.serveBle();
        // Built directly rather than through Rig.launch, so the older MainActivity and its
        // HomeFragment are the screens under test.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInBattery battery = new StandInBattery("CBT-BMS", "AA:BB:CC:DD:EE:01", Steps.defaultRegisters());
        Steps.connectOnOldMain(main, battery);
        Steps.awaitQueries(battery, 0, Steps.READ_D100);

        main.findViewById(R.id.buttonAlarmDetail).performClick();
        Activity alarms = Rig.follow(main).get();
        RecyclerView list = alarms.findViewById(R.id.recycleProtectInfo);
        // With the default registers, all six brief hardware rows are green.
        assertEquals("GGGGGG", marks(rows(list)));

        battery.registers().put(0xd10a, 0x0003); // an EEPROM communication fault comes up
        // Counting from the number of frames already received makes the wait end on a 0xd100 read
        // that comes after the change, not on one answered before it.
        Steps.awaitQueries(battery, battery.received().size(), Steps.READ_D100);
        // The screen that is already open follows the new value: row 2 turns red with value 3,
        // with no reopening.
        assertEquals(row(alarms, "R", R.string.ComError_E2P, "3"), rows(list).get(2));
    }

    /**
     * Builds the expected text in the same "mark name value" form that rows() produces, with the
     * name taken from the screen's string resources so it matches whatever language the screen
     * uses.
     */
    private static String row(Activity screen, String mark, int name, String value) {
        return mark + " " + screen.getString(name) + " " + value;
    }

    /**
     * Keeps only the first character of each row; for example, rows "R a 1" and "G b 0" give "RG".
     */
    private static String marks(List<String> rows) {
        StringBuilder marks = new StringBuilder();
        for (String row : rows) {
            marks.append(row.charAt(0));
        }
        return marks.toString();
    }

    /** Each row as "R|G name value" (R: red mark, G: green). */
    private static List<String> rows(RecyclerView list) {
        // Rig.layOut runs first so the RecyclerView has bound its children; only the laid-out
        // children are read.
        Rig.layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // Robolectric's shadow gives the resource id the mark's drawable was created from; any
            // drawable other than red or green gives "?".
            int mark = shadowOf(((ImageView) row.findViewById(R.id.imageViewIconLeft)).getDrawable()).getCreatedFromResId();
            rows.add((mark == R.drawable.red ? "R" : mark == R.drawable.green ? "G" : "?") + " "
                    + ((TextView) row.findViewById(R.id.valueLeft)).getText() + " "
                    + ((TextView) row.findViewById(R.id.valueMiddle)).getText());
        }
        return rows;
    }
}
