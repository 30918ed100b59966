/*
 * Exercises MainActivity's device list tab: batteries advertise while it scans, their rows appear,
 * a tap connects, a tap on another row switches the link, and a search filters the rows.
 * openDeviceList must run first in each test, because it sets the main and list fields that the
 * helpers read. Waiting relies on MainActivityTest.waitFor and settle, because the link work
 * passes through the BLE service and delayed handler messages. The switch test also checks that
 * leaving the page in the middle of a switch unregisters its receiver.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.com.evvarix.handerstarbms.MainActivity;
import cn.com.evvarix.handerstarbms.MainActivityTest;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.myApplication;
import start.Rig;
import standin.StandInBattery;

/** MainActivity's device list page. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListFragmentTest {

    /**
     * Set by openDeviceList; it stays null until then, so rows and tap can only run after that
     * call.
     */
    private MainActivity main;
    private RecyclerView list;

    /** MainActivity's second tab, scanning while the given batteries advertise. */
    private void openDeviceList(StandInBattery... batteries) {
        Rig.serveBle();
        main = MainActivityTest.startMain(Activity.RESULT_OK).get();
        main.findViewById(R.id.navigation_dashboard).performClick();
        Rig.idle(0);
        assertTrue(MainActivityTest.shownPage(main) instanceof DeviceListFragment);
        list = main.findViewById(R.id.recycleDevicelist);
        // Waits until the first battery's advertise returns a positive value, which is taken as
        // the scan running; the loop then advertises every battery, the first one again.
        MainActivityTest.waitFor(() -> batteries[0].advertise() > 0); // the scan is running
        for (StandInBattery battery : batteries) {
            battery.advertise();
        }
        Rig.idle(0);
    }

    private List<String> rows() {
        return MainActivityTest.rows(list, R.id.textViewTitleLeft, R.id.tv_battery);
    }

    private void tap(String name) {
        List<String> rows = MainActivityTest.rows(list, R.id.textViewTitleLeft);
        // indexOf gives -1 for a name that isn't shown, and getChildAt then yields null, so the
        // name must already be on screen.
        list.getChildAt(rows.indexOf(name)).performClick();
        Rig.idle(0);
    }

    @Test
    public void tapConnectsAndATapOnAnotherSwitchesTheLink() throws Exception {
        StandInBattery first = MainActivityTest.battery("CBT-A", "00:11:22:33:44:01");
        StandInBattery second = MainActivityTest.battery("CBT-B", "00:11:22:33:44:02");
        openDeviceList(first, second);
        List<String> names = MainActivityTest.rows(list, R.id.textViewTitleLeft);
        // Sorting makes the check independent of the order in which the advertisements arrive.
        Collections.sort(names);
        assertEquals(Arrays.asList("CBT-A", "CBT-B"), names);

        tap("CBT-A");
        MainActivityTest.waitFor(() -> "CBT-A".equals(myApplication.bleConnectName));
        assertTrue(myApplication.isBleConnect);
        assertTrue(rows().contains("CBT-A Connected"));
        // The test writes a query itself, because this page doesn't poll; the battery's received
        // list then shows that the link carries data.
        main.sendBroadcast(new Intent("com.handerstarBMS.BLE").putExtra("TYPE", "WRITE")
                .putExtra("DATA", "0103d0000026fcd0"));
        MainActivityTest.settle(1);
        assertFalse(first.received().isEmpty()); // the link carries a query

        tap("CBT-B"); // disconnects CBT-A, then connects CBT-B
        MainActivityTest.waitFor(() -> "CBT-B".equals(myApplication.bleConnectName));
        assertTrue(myApplication.isBleConnect);
        assertTrue(rows().contains("CBT-B Connected"));
        assertTrue(rows().contains("CBT-A"));
        // The count is taken after the switch, so any frame CBT-A gets from here on would mean it
        // was still linked.
        int polled = first.received().size();
        main.findViewById(R.id.navigation_home).performClick(); // its page polls the linked battery
        MainActivityTest.settle(2);
        // The home page's polling must reach only the battery that is now linked.
        assertEquals(polled, first.received().size());
        assertFalse(second.received().isEmpty());
    }

    @Test
    public void switchOutlivesAShorterListAndIsDroppedWithTheScreen() throws Exception {
        openDeviceList(MainActivityTest.battery("CBT-A", "00:11:22:33:44:01"),
                MainActivityTest.battery("CBT-B", "00:11:22:33:44:02"));
        List<String> names = MainActivityTest.rows(list, R.id.textViewTitleLeft);
        tap(names.get(0));
        MainActivityTest.waitFor(() -> myApplication.isBleConnect);
        tap(names.get(1));                                  // a switch: DISCONNECT, then CONNECT
        // The DEVICE_LIST broadcast lands between the disconnect and the connect of the switch, so
        // the list the tap indexed into is shorter when the connect runs.
        scanned(names.subList(1, 2));                       // the list shrinks before the CONNECT
        MainActivityTest.waitFor(() -> names.get(1).equals(myApplication.bleConnectName));

        scanned(names);
        tap(names.get(0));
        DeviceListFragment page = (DeviceListFragment) MainActivityTest.shownPage(main);
        // A pending message 1 shows that the page still holds the next step of the switch, so the
        // navigation below happens mid-switch.
        MainActivityTest.waitFor(() -> page.handler.hasMessages(1)); // the disconnect is in
        main.findViewById(R.id.navigation_home).performClick(); // leaves before the CONNECT
        MainActivityTest.settle(1);
        // Matching on the class name also covers inner or anonymous receivers of
        // DeviceListFragment, whose names contain the outer class name.
        for (ShadowApplication.Wrapper receiver : shadowOf(main.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver().getClass().getName().contains("DeviceListFragment"));
        }
    }

    /** What BleService broadcasts for a scan's devices. */
    private void scanned(List<String> names) {
        // The package is set so that the broadcast reaches only this app's receivers.
        main.sendBroadcast(new Intent("com.handerstarBMS.DATA").setPackage(main.getPackageName())
                .putExtra("TYPE", "DEVICE_LIST").putStringArrayListExtra("DEVICE_LIST", new ArrayList<>(names)));
        Rig.idle(0);
    }

    @Test
    public void searchShowsTheNamesHoldingTheKeyword() throws Exception {
        openDeviceList(MainActivityTest.battery("CBT-A", "00:11:22:33:44:01"),
                MainActivityTest.battery("BT-B", "00:11:22:33:44:02"));
        EditText box = main.findViewById(R.id.et_scan_ble);
        // Whitespace-only input counts as empty: the toast appears and both rows stay.
        box.setText("  ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows().size());

        box.setText("CBT");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Collections.singletonList("CBT-A"), rows());
        box.setText("cbt"); // the match is case-sensitive
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Collections.emptyList(), rows());

        // Clearing the box restores the whole list without pressing search.
        box.setText("");
        assertEquals(2, rows().size());

        // The name at row 1 of the full list is searched, so the tap shows that the filtered row
        // maps to the right device and not to row 0 of the full list.
        String second = rows().get(1); // a hit that is not the first row of the whole list
        box.setText(second);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tap(second);
        MainActivityTest.waitFor(() -> myApplication.isBleConnect);
        assertEquals(second, myApplication.bleConnectName);
    }
}
