/*
 * Checks the home page of the main screen against live battery data, taken either from a full poll
 * round or from single reply frames broadcast the way BleService does. reply builds a read reply
 * with a valid CRC and badCrc spoils it, so a test can feed exact register values. Each send idles
 * the main looper once, so the page has handled the frame before the assertions run. The state
 * test feeds blocks in a set order, because the status text depends on values kept from earlier
 * frames.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.util.List;
import java.util.Locale;

import cn.com.evvarix.handerstarbms.R;
import start.Rig;
import standin.StandInBattery;

/** The live home page (NewHomeFragment). */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Before
    public void decimalPoint() {
        // Under a locale that uses a decimal comma, the voltage would format as "52,8 V" and the
        // text checks would fail.
        Locale.setDefault(Locale.US);                       // the page formats with DecimalFormat
    }

    @Test
    public void homePageShowsTheBatteryAndItsLink() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        assertEquals("Offline", text(main, R.id.detail_tips));
        StandInBattery battery = new StandInBattery("CBT-HOME", "AA:BB:CC:DD:EE:03",
                StandInBattery.readRegisters(new FileReader("stubs/battery/registers.txt")));
        Rig.connect(main, battery);
        Rig.idle(14000);                                    // a full poll cycle, 7 x 1.5 s, with room

        assertEquals("CBT-HOME", text(main, R.id.detail_title));
        assertEquals("Connected", text(main, R.id.detail_tips));
        assertEquals("76", text(main, R.id.quan_elect));
        // The progress of round_progress_bar is read by reflection from a field named progress on
        // the view.
        assertEquals(76, (int) ReflectionHelpers.getField(main.findViewById(R.id.round_progress_bar), "progress"));
        assertEquals("52.8 V", text(main, R.id.voltage_text));
        assertEquals("74.48 Ah", text(main, R.id.capacity_text));
        assertEquals("Discharging", text(main, R.id.status_text));
        assertEquals("Normal", text(main, R.id.battery_status_text));

        battery.dropLink();
        Rig.idle(0);
        assertEquals("Offline", text(main, R.id.detail_tips));
        // The title is cleared on disconnect rather than left showing the last name.
        assertEquals("", text(main, R.id.detail_title));
    }

    @Test
    public void frameWithBadCrcChangesNothing() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        // In the 25-register block, register 14 holds the SOC and register 16 the capacity in
        // hundredths of Ah, so 5000 shows as "50 Ah".
        send(reply(25, 14, 50, 16, 5000));                  // SOC 50 %, 50 Ah
        assertEquals("50", text(main, R.id.quan_elect));

        // The bad frame would set SOC 90 and 90 Ah, but both texts keep the earlier values.
        send(badCrc(reply(25, 14, 90, 16, 9000)));
        assertEquals("50", text(main, R.id.quan_elect));
        assertEquals("50 Ah", text(main, R.id.capacity_text));
    }

    @Test
    public void stateTextFollowsItsOrder() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        // 0xd026 block: register 12 charge current, 13 discharge current, 22 safety status.
        send(reply(25, 12, 30, 13, 20, 22, 0xFF));
        assertEquals("Discharging", text(main, R.id.status_text));
        // Without register 13 the discharge current is 0, so the same charge current now reads
        // Charging; safety status 0xFF still gives Fault.
        send(reply(25, 12, 30, 22, 0xFF));
        assertEquals("Charging", text(main, R.id.status_text));
        assertEquals("Fault", text(main, R.id.battery_status_text));

        // These faults depend on the 0xd115 and 0xd100 blocks arriving first, because the page
        // keeps values across frames.
        send(reply(12, 0, 0));                              // 0xd115: no MOS, no relay on
        send(reply(21, 19, 0x0100));                        // 0xd100: short circuit while discharging
        send(reply(25, 22, 0x20 | 0x80 | 0x08));            // discharge over-current, over-temp., under-voltage
        assertEquals("Short circuit", text(main, R.id.status_text));
        // After this frame, short circuit no longer shows, so the next state in the order takes
        // the text; each following frame removes one fault to walk down the order.
        send(reply(12, 0, 0x0D));                           // MOS on: no short circuit
        assertEquals("Overcurrent", text(main, R.id.status_text));
        send(reply(25, 22, 0x80 | 0x08));
        assertEquals("Over-temperature", text(main, R.id.status_text));
        send(reply(25, 22, 0x08));
        assertEquals("Undervoltage", text(main, R.id.status_text));
        assertEquals("Fault", text(main, R.id.battery_status_text));
        // A 25-register block of all zeros clears every flag, which gives Standby and Normal.
        send(reply(25));
        assertEquals("Standby", text(main, R.id.status_text));
        assertEquals("Normal", text(main, R.id.battery_status_text));
    }

    @Test
    public void alarmRequestGetsTheAlarmValues() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        // Register 9 of the 0xd100 block set to 0x0100 raises the alarm whose value comes back
        // first, as "1", in the list checked below.
        send(reply(21, 9, 0x0100));                         // 0xd100: an AFE1 alarm
        main.sendBroadcast(new Intent("com.handstart.home").setPackage(main.getPackageName())
                .putExtra("TYPE", "ALARM"));
        Rig.idle(0);
        Intent alarms = shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "GET_ARARM".equals(sent.getStringExtra("TYPE"))).findFirst().get();
        List<?> data = (List<?>) alarms.getBundleExtra("bundle").getSerializable("data");
        assertEquals(37, data.size());
        assertEquals("1", data.get(0));
    }

    /** A read reply of count registers, all 0 but the (index, value) pairs given, with its CRC. */
    public static String reply(int count, int... pairs) {
        // The frame is address, function, byte count, 2*count data bytes and two CRC bytes; for
        // example, reply(25) is 55 bytes.
        byte[] frame = new byte[5 + 2 * count];
        frame[0] = 1;
        frame[1] = 3;
        frame[2] = (byte) (2 * count);
        for (int k = 0; k < pairs.length; k += 2) {
            // Each pair writes its value big-endian into the two bytes of that register index; an
            // index at or past count throws ArrayIndexOutOfBoundsException.
            frame[3 + 2 * pairs[k]] = (byte) (pairs[k + 1] >> 8);
            frame[4 + 2 * pairs[k]] = (byte) pairs[k + 1];
        }
        // The CRC covers every byte except the last two, and it is stored low byte first.
        int crc = StandInBattery.crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return StandInBattery.hex(frame);
    }

    /** The frame with the high byte of its CRC wrong and the low byte right. */
    public static String badCrc(String frame) {
        // The last two hex digits are the CRC's high byte, because it is stored last; flipping its
        // lowest bit leaves the low byte right.
        int crcHigh = Integer.parseInt(frame.substring(frame.length() - 2), 16);
        return frame.substring(0, frame.length() - 2) + String.format("%02x", crcHigh ^ 1);
    }

    /** What BleService broadcasts for a whole frame. */
    public static void send(String hex) {
        Intent intent = new Intent("com.handerstarBMS.DATA")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("TYPE", "DID_UPDATE_DATA").putExtra("DATA", hex);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling with zero time runs the receiver at once, so assertions made right after send see
        // the update.
        Rig.idle(0);
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
