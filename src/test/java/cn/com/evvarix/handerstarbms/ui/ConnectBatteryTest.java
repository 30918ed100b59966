/*
 * Drives a battery connection end to end: the main screen is launched, Rig.connect goes through
 * the device list to the StandInBattery, and the tests then read back what the app broadcast and
 * what the battery received. Broadcasts come from the shadow application's record through sent and
 * types, so each check sees every intent since launch, in send order. The first test checks the
 * command order, the link flags and one poll round of queries and replies. The second drops the
 * link and checks that the app goes offline and stops polling.
 */
package cn.com.evvarix.handerstarbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.myApplication;
import cn.com.evvarix.handerstarbms.ui.newfragment.NewMainActivity;
import start.Rig;
import standin.StandInBattery;

/** The Bluetooth icon, the device list, a tap on the battery's row, the link and the poller. */
@RunWith(RobolectricTestRunner.class)
public class ConnectBatteryTest {

    @Test
    public void userConnectsTheBatteryFromTheBluetoothIcon() throws Exception {
        Rig.serveBle();
        StandInBattery battery = battery();
        Activity main = Rig.launch().get();

        Activity list = Rig.connect(main, battery);

        // Only the first three BLE commands are compared, so later commands such as the poller's
        // writes don't affect this check.
        assertEquals(List.of("DISCONNECT", "STARTSCAN", "CONNECT"), types(sent("com.handerstarBMS.BLE")).subList(0, 3));
        Intent status = sent("com.handerstarBMS.DATA", "CONNECT_STATUS_CHANGED").get(0);
        assertEquals("CONNECTED", status.getStringExtra("STATUS"));
        assertTrue(list instanceof DeviceListActivity && list.isFinishing());
        assertTrue(NewMainActivity.isConnected);
        assertTrue(myApplication.isBleConnect);
        assertEquals("CBT-BMS", myApplication.bleConnectName);
        // Idling the main looper advances the fake clock, which runs the poller's delayed posts;
        // 11 s covers one whole round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000)); // a whole poll cycle
        assertTrue(battery.received().containsAll(List.of("0103d0000026fcd0", "0103d02600195d0b",
                "0103d115000c6d37", "0103d1000015bd39", "0103231c00048e4b", "0103d2000001bd72")));
        // Their answers came back as notifications (so these were turned on), one frame each.
        Set<String> byteCounts = new HashSet<>();
        // A reply frame starts with its address, function and byte-count bytes, so its first six
        // hex digits tell which block it answers; for example, a 38-register reply built as in
        // HomePageTest.reply starts "01034c".
        for (Intent frame : sent("com.handerstarBMS.DATA", "DID_UPDATE_DATA")) {
            byteCounts.add(frame.getStringExtra("DATA").substring(0, 6));
        }
        assertEquals(Set.of("01034c", "010332", "010318", "01032a", "010308", "010302"), byteCounts);
    }

    @Test
    public void droppedLinkTakesTheAppOffline() throws Exception {
        Rig.serveBle();
        StandInBattery battery = battery();
        Activity main = Rig.launch().get();
        Rig.connect(main, battery);

        battery.dropLink();
        Rig.idle(0);

        List<Intent> status = sent("com.handerstarBMS.DATA", "CONNECT_STATUS_CHANGED");
        // The last status is taken because the earlier connect already broadcast CONNECTED on the
        // same action.
        assertEquals("DISCONNECT", status.get(status.size() - 1).getStringExtra("STATUS"));
        // Message 72 from the service: the toast and the offline flag.
        assertEquals(main.getString(R.string.devicedisconnect), ShadowToast.getTextOfLatestToast());
        assertFalse(NewMainActivity.isConnected);
        // Counting frames before the wait lets the 3 s idle show whether any further query reached
        // the battery.
        int frames = battery.received().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(frames, battery.received().size()); // the poller stopped
    }

    private static StandInBattery battery() throws Exception {
        // Each call builds a new battery from the register file, so one test's dropLink or
        // received list never carries into another.
        return new StandInBattery("CBT-BMS", "AA:BB:CC:DD:EE:01",
                StandInBattery.readRegisters(new FileReader("stubs/battery/registers.txt")));
    }

    /** Every broadcast the app sent on the action (of the given TYPE, if one is given), in order. */
    private static List<Intent> sent(String action, String... type) {
        List<Intent> found = new ArrayList<>();
        // The shadow keeps every broadcast sent since the test started, in order, so the result
        // also holds intents from earlier steps.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // An empty type array means no TYPE filter; when types are given, only the first is
            // used.
            if (action.equals(intent.getAction())
                    && (type.length == 0 || type[0].equals(intent.getStringExtra("TYPE")))) {
                found.add(intent);
            }
        }
        return found;
    }

    private static List<String> types(List<Intent> intents) {
        List<String> types = new ArrayList<>();
        for (Intent intent : intents) {
            // An intent without a TYPE extra adds null, so the list keeps the same length and
            // order as its input.
            types.add(intent.getStringExtra("TYPE"));
        }
        return types;
    }
}
