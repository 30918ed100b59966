/*
 * Robolectric tests of the older MainActivity and its HomeFragment. They cover the start's
 * Bluetooth and permission prompts, the choice of language, live values from a linked battery, the
 * screens its buttons open, and the broadcast requests it answers. Most tests link a
 * StandInBattery built from stubs/battery/registers.txt through HomeFragment's Bluetooth button,
 * then call settle() to let main-looper time pass, so the home page polls and shows the answers. A
 * change to the battery's registers shows up after the next polls. Other screens ask HomeFragment
 * for data by broadcasting com.handstart.home with a TYPE; ask() sends such requests and listen()
 * has catcher collect the replies into replies.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import cn.com.evvarix.handerstarbms.ui.AlarmDetailActivity;
import cn.com.evvarix.handerstarbms.ui.home.HomeFragment;
import cn.com.evvarix.handerstarbms.ui.newfragment.DeviceListFragment;
import cn.com.evvarix.handerstarbms.ui.newfragment.HomePageTest;
import cn.com.evvarix.handerstarbms.ui.socActivity;
import cn.com.evvarix.handerstarbms.utility.PrefUtils;
import start.Rig;
import standin.StandInBattery;

/** The older main screen MainActivity and its home tab HomeFragment. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The summary rows HomeFragment shows in MOS mode for the register file's values, each as
     * "name value"; the ALARM reply is also checked against this list's size, 16.
     */
    private static final List<String> MOS_ROWS = Arrays.asList("SOC 76.0%", "Total voltage 52.8V",
            "Current 12.5A", "Startup 1", "Pre-charge MOS 0", "Charge MOS 1", "Discharge MOS 1",
            "Cell voltage difference 20mV", "Highest cell voltage 3310mV", "Lowest cell voltage 3290mV",
            "Highest voltage cell no. 7", "Lowest voltage cell no. 11", "Highest battery temperature 25.6℃",
            "Lowest battery temperature 24.8℃", "Remaining capacity 74480mAh", "Full capacity 98000mAh");

    /**
     * Every intent catcher receives lands here; ask() clears the list before each request.
     */
    private final List<Intent> replies = new ArrayList<>();
    private final BroadcastReceiver catcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    };

    /** Starts the declared MainActivity as Android would; answers its Bluetooth prompt. */
    public static ActivityController<MainActivity> startMain(int bluetoothAnswer) {
        // An explicit intent naming the declared class makes the activity start as the system
        // would start it.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // HomeFragment's first SOC display
        MainActivity main = controller.get();
        ShadowActivity.IntentForResult ask;
        // Drains every pending start-for-result. Only the Bluetooth enable prompt gets the given
        // answer, and it must use request code 1.
        while ((ask = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(ask.intent.getAction())) {
                assertEquals(1, ask.requestCode);
                shadowOf(main).receiveResult(ask.intent, bluetoothAnswer, null);
            }
        }
        // Plain activity starts left over are drained, so later getNextStartedActivity calls see
        // only what the test causes.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the prompts above are answered
        }
        return controller;
    }

    /** The page the bottom navigation shows. */
    public static Fragment shownPage(MainActivity main) {
        // The nav host's primary navigation fragment is the page currently shown.
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The rows a RecyclerView shows, each as the texts of the given views joined by spaces. */
    public static List<String> rows(RecyclerView list, int... ids) {
        // Each view's text is trimmed and the texts are joined by single spaces; for example,
        // views "1" and " 3301mV " give "1 3301mV".
        Rig.layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                row.append(' ').append(((TextView) list.getChildAt(i).findViewById(id)).getText().toString().trim());
            }
            rows.add(row.toString().trim());
        }
        return rows;
    }

    /** Lets time pass until the condition holds (BleService's timers run in real time). */
    public static void waitFor(BooleanSupplier condition) {
        // Allows up to ten seconds of wall time and, unlike a bare loop, fails by assert if the
        // condition never holds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Rig.idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static StandInBattery battery(String name, String mac) throws Exception {
        // The register file path is relative to the directory the tests run in.
        return new StandInBattery(name, mac, StandInBattery.readRegisters(new FileReader("stubs/battery/registers.txt")));
    }

    /** HomeFragment's Bluetooth button, then the battery's row in the device list screen. */
    private static MainActivity connectFromHome(StandInBattery battery) throws Exception {
        MainActivity main = startMain(Activity.RESULT_OK).get();
        assertTrue(Rig.connect(main, R.id.buttonBluetooth, battery).isFinishing()); // closed on CONNECTED
        // Five seconds of polling let the home page fill before the callers' asserts.
        settle(5);
        return main;
    }

    /** Main-looper time only: once the link is up, the polls and answers all run there. */
    public static void settle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(ImageView view, int drawable) {
        // Bitmaps are compared pixel by pixel with sameAs against a fresh decode of the resource.
        return ((BitmapDrawable) view.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(view.getResources(), drawable));
    }

    /**
     * Returns the data list of the first reply whose TYPE matches, or null if there is none. Calls
     * with an empty reply type only send a command, and their result is ignored.
     */
    private List<?> ask(String type, String reply) {
        replies.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.handstart.home")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("TYPE", type));
        Rig.idle(0);
        for (Intent intent : replies) {
            if (reply.equals(intent.getStringExtra("TYPE"))) {
                return (List<?>) intent.getBundleExtra("bundle").getSerializable("data");
            }
        }
        return null;
    }

    private void listen() {
        Context app = RuntimeEnvironment.getApplication();
        // The replies are caught whether they come as an app broadcast or through
        // LocalBroadcastManager.
        ContextCompat.registerReceiver(app, catcher, new IntentFilter("com.aashop.homeya.broadcast"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        LocalBroadcastManager.getInstance(app).registerReceiver(catcher, new IntentFilter("com.aashop.homeya.broadcast"));
    }

    @Test
    public void startAsksForBluetoothAndPermissionsAndShowsTwoTabs() {
        Rig.serveBle();
        // Location is denied, so the start must ask for it along with storage.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startMain(Activity.RESULT_OK).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        // The request asks for storage, fine location and coarse location, in that order, under
        // request code 1.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(asked.requestedPermissions));
        assertFalse(main.isFinishing());
        assertTrue(shownPage(main) instanceof HomeFragment);
        // Item 1 of the bottom menu is the devices tab.
        assertEquals("Devices", String.valueOf(((BottomNavigationView) main.findViewById(R.id.nav_view))
                .getMenu().getItem(1).getTitle()));
        main.findViewById(R.id.navigation_dashboard).performClick();
        Rig.idle(0);
        assertTrue(shownPage(main) instanceof DeviceListFragment);
        assertEquals("the home page's receivers go with its view", 0, homeReceivers());
        main.findViewById(R.id.navigation_home).performClick();
        Rig.idle(0);
        assertTrue(shownPage(main) instanceof HomeFragment);
        // Back on the home tab, its new view registers two receivers again.
        assertEquals(2, homeReceivers());

        // Refusing the Bluetooth prompt makes the activity finish.
        assertTrue(startMain(Activity.RESULT_CANCELED).get().isFinishing());
    }

    private static long homeReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.broadcastReceiver.getClass().getEnclosingClass() == HomeFragment.class).count();
    }

    /** Starts MainActivity on a system in the given language with the given stored language. */
    private static Locale languageOfStart(String system, String stored) {
        // The qualifiers set the system locale before the start; the stored value is written next.
        RuntimeEnvironment.setQualifiers(system);
        PrefUtils.putString("language", stored, RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> screen = startMain(Activity.RESULT_OK);
        // The locale of the started activity's resources is the language MainActivity picked.
        Locale shown = screen.get().getResources().getConfiguration().locale;
        screen.pause().stop().destroy();
        return shown;
    }

    @Test
    public void languageIsTakenFromTheSystemOnceAndKept() {
        Rig.serveBle();
        Context app = RuntimeEnvironment.getApplication();
        // A real start finds the Application's default "en-us" stored: MainActivity keeps it.
        assertEquals(Locale.ENGLISH, languageOfStart("zh-rCN", PrefUtils.getString("language", "", app)));
        assertEquals("en-us", PrefUtils.getString("language", "", app));
        // Nothing stored is MainActivity's first start: the system's language is chosen and kept.
        assertEquals(Locale.SIMPLIFIED_CHINESE, languageOfStart("zh-rCN", ""));
        // Once "cn" is stored, it wins over an English system.
        assertEquals(Locale.SIMPLIFIED_CHINESE, languageOfStart("en-rUS", PrefUtils.getString("language", "", app)));
        assertEquals("cn", PrefUtils.getString("language", "", app));
        // With the store emptied again, an English system stores "en", which then outlasts a
        // Chinese system.
        assertEquals(Locale.ENGLISH, languageOfStart("en-rUS", ""));
        assertEquals(Locale.ENGLISH, languageOfStart("zh-rCN", PrefUtils.getString("language", "", app)));
        assertEquals("en", PrefUtils.getString("language", "", app));
    }

    @Test
    public void homeShowsTheConnectedBatteryUntilItDrops() throws Exception {
        Rig.serveBle();
        StandInBattery battery = battery("CBT-01", "00:11:22:33:44:55");
        MainActivity main = connectFromHome(battery);
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(main.isConnected);
        assertEquals("connected", PrefUtils.getString("BluetoothStatus", "", app));
        assertEquals("CBT-01", text(main, R.id.TextviewTitle));
        assertEquals(MOS_ROWS, rows(main.findViewById(R.id.recyclerViewCollection),
                R.id.textViewCollectionName, R.id.textViewCollectionValue));
        assertEquals("76.0%", text(main, R.id.textViewSOC));
        assertEquals(144f, main.findViewById(R.id.imageViewPointer).getRotation(), 0f); // -63 + 76% of 273
        assertEquals("52.8V", text(main, R.id.textViewVoltageValue));
        assertEquals("12.5A", text(main, R.id.textViewCurrentValue));
        assertEquals("25.6℃", text(main, R.id.textViewTemperatureValue));
        // 25.6 × 1.8 + 32 = 78.08: the highest battery temperature in Fahrenheit.
        assertEquals("78.08℉", text(main, R.id.textViewTemperatureValueF));
        assertEquals("74480mAh", text(main, R.id.textViewAvailBatteryValue));
        // The range is the lowest and highest cell voltages of the summary rows, joined by ~.
        assertEquals("3290mV~3310mV", text(main, R.id.textViewVoltageRangeValue));
        assertTrue(shows(main.findViewById(R.id.imageViewChargeSwitch), R.drawable.switchon));
        assertTrue(shows(main.findViewById(R.id.imageViewDischargeSwitch), R.drawable.switchon));
        assertEquals("Hardware alarms : 0  Battery alarms : 0", text(main, R.id.textViewAlarmDetail));
        assertEquals("Normal", text(main, R.id.textViewBatteryStatusValue));

        RecyclerView cells = main.findViewById(R.id.recycleCell);
        // buttonSwitch toggles the cell list between visible and invisible.
        main.findViewById(R.id.buttonSwitch).performClick();
        assertEquals(View.VISIBLE, cells.getVisibility());
        List<String> pairs = rows(cells, R.id.valueLeft, R.id.textviewStatusLeft, R.id.valueRight, R.id.textviewStatusRight);
        // 16 cells, two per row, make 8 rows: the left cell's number and voltage, then the right
        // cell's.
        assertEquals(8, pairs.size());
        assertEquals("1 3301mV 2 3298mV", pairs.get(0));
        assertEquals("15 3293mV 16 3307mV", pairs.get(7));
        battery.registers().put(0xd00f, 65535); // cell 16 goes: the last row holds cell 15 alone
        // Four seconds of polls let the home page read the changed register.
        settle(4);
        pairs = rows(cells, R.id.valueLeft, R.id.textviewStatusLeft, R.id.valueRight, R.id.textviewStatusRight);
        assertEquals(Arrays.asList(8, "15 3293mV"), Arrays.asList(pairs.size(), pairs.get(7)));
        main.findViewById(R.id.buttonSwitch).performClick();
        assertEquals(View.INVISIBLE, cells.getVisibility());

        View mute = main.findViewById(R.id.buttonMute);
        mute.performClick();
        // The first tap turns the mute background grey, and the second turns it back to blue.
        assertEquals(0xFF9E9E9E, ((GradientDrawable) mute.getBackground()).getColor().getDefaultColor());
        mute.performClick();
        assertEquals(0xFF1E88E5, ((GradientDrawable) mute.getBackground()).getColor().getDefaultColor());

        battery.dropLink();
        // The toast shows that the drop was handled; it arrives through BleService, hence waitFor
        // rather than settle.
        waitFor(() -> "Device disconnected".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isConnected);
        assertEquals("disconnected", PrefUtils.getString("BluetoothStatus", "", app));
        assertEquals("Offline", text(main, R.id.textViewDetail));
    }

    @Test
    public void homeButtonsOpenTheirScreensWithItsValues() throws Exception {
        Rig.serveBle();
        MainActivity main = connectFromHome(battery("CBT-01", "00:11:22:33:44:55"));
        main.findViewById(R.id.buttonAlarmDetail).performClick();
        // The alarm screen is started with the 37 alarm values, all "0" for this register file.
        Intent alarms = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmDetailActivity.class.getName(), alarms.getComponent().getClassName());
        assertEquals(Collections.nCopies(37, "0"), alarms.getStringArrayListExtra("alarmRealtimeDataList"));
        // The status value opens the same alarm screen.
        main.findViewById(R.id.textViewBatteryStatusValue).performClick();
        assertEquals(AlarmDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // catcher now also hears com.handstart.home requests, which is how ProtectActivity's polls
        // are seen.
        ContextCompat.registerReceiver(main, catcher, new IntentFilter("com.handstart.home"), ContextCompat.RECEIVER_NOT_EXPORTED);
        main.findViewById(R.id.buttonProtection).performClick();
        ActivityController<Activity> protect = Rig.follow(main);
        assertTrue(protect.get() instanceof ProtectActivity);
        settle(3);
        // Within three seconds, ProtectActivity must have sent at least one PROTECTION request.
        assertTrue(replies.stream().anyMatch(asked -> "PROTECTION".equals(asked.getStringExtra("TYPE"))));
        protect.pause().stop().destroy();
        replies.clear();
        settle(5);
        // With the screen destroyed, five more seconds must bring no PROTECTION request.
        assertTrue("its poll ends with it", replies.stream().noneMatch(asked -> "PROTECTION".equals(asked.getStringExtra("TYPE"))));

        main.findViewById(R.id.buttonSoc).performClick();
        Activity soc = Rig.follow(main).get();
        assertTrue(soc instanceof socActivity);
        settle(1);
        // After one second, socActivity shows SOC as a whole percent, where the home page shows
        // 76.0%.
        assertEquals("76%", text(soc, R.id.textViewSocValue));
        assertEquals("98%", text(soc, R.id.textViewSohValue));
        assertEquals("74480mAh", text(soc, R.id.textViewAvailableCapacityValue));
        assertEquals("98000mAh", text(soc, R.id.textViewFullCapacityValue));
        assertEquals("100000mAh", text(soc, R.id.textViewFactoryCapacityValue));
        assertEquals("128", text(soc, R.id.textViewLoopCountValue));
    }

    @Test
    public void homeAnswersTheRequestsOfOtherScreens() throws Exception {
        Rig.serveBle();
        StandInBattery battery = battery("CBT-01", "00:11:22:33:44:55");
        MainActivity main = connectFromHome(battery);
        listen();
        // The ALARM reply has as many entries as MOS_ROWS.
        assertEquals(MOS_ROWS.size(), ask("ALARM", "GET_ARARM").size());
        assertEquals(Arrays.asList("12", "8", "4", "11", "7", "3", "10", "6", "2", "9", "5", "1"),
                ask("PROTECTION", "GET_PROTECTION"));
        assertEquals(Collections.emptyList(), ask("LOG", "RETURNLOGDATA")); // logging is off

        // CLEARPROTECTION is only a command: the empty reply type matches no reply.
        ask("CLEARPROTECTION", "");
        settle(2);
        // Two seconds later, the battery has received the clear frame and its register 0x1001
        // holds 1.
        assertTrue(battery.received().contains("0106100100011d0a"));
        assertEquals(1, (int) battery.registers().get(0x1001));

        ask("SYNC_CONFIG_START", "");
        int sent = battery.received().size();
        settle(3);
        // Between SYNC_CONFIG_START and SYNC_CONFIG_END, nothing is sent for three seconds.
        assertEquals(sent, battery.received().size());
        ask("SYNC_CONFIG_END", "");
        settle(3);
        // After SYNC_CONFIG_END, three seconds bring exactly three more frames.
        assertEquals(sent + 3, battery.received().size());
    }

    @Test
    public void frameWithOneBadCrcByteChangesNothing() {
        Rig.serveBle();
        MainActivity main = startMain(Activity.RESULT_OK).get();
        HomePageTest.send(HomePageTest.reply(25, 14, 50));  // 0xd026 block: SOC 50 %
        assertEquals("50.0%", text(main, R.id.textViewSOC));
        // badCrc alters one byte of the frame's CRC, so the frame is ignored and SOC stays 50.0%
        // rather than 90.
        HomePageTest.send(HomePageTest.badCrc(HomePageTest.reply(25, 14, 90)));
        assertEquals("50.0%", text(main, R.id.textViewSOC));
    }

    @Test
    public void summaryFollowsMosOrRelayMode() throws Exception {
        Rig.serveBle();
        StandInBattery battery = battery("CBT-01", "00:11:22:33:44:55");
        MainActivity main = connectFromHome(battery);
        RecyclerView summary = main.findViewById(R.id.recyclerViewCollection);
        int[] row = {R.id.textViewCollectionName, R.id.textViewCollectionValue};

        battery.registers().put(0xd115, 0xE1); // started, charge, discharge and main relay on; no MOS
        settle(4);
        List<String> relay = rows(summary, row);
        // Relay mode shows 17 rows, one more than MOS mode, because of the Main relay row.
        assertEquals(17, relay.size());
        assertEquals(Arrays.asList("Startup 1", "Pre-charge relay 0", "Main relay 1", "Charge relay 1",
                "Discharge relay 1", "Cell voltage difference 20mV"), relay.subList(3, 9));
        assertEquals("Full capacity 98000mAh", relay.get(16));
        assertTrue(shows(main.findViewById(R.id.imageViewDischargeSwitch), R.drawable.switchon));

        battery.registers().put(0xd115, 0x01); // no MOS and no relay on: relay mode, both switches off
        settle(4);
        // Index 5 is still the Main relay row, now 0, because relay mode stays on when neither MOS
        // nor relay is on.
        assertEquals("Main relay 0", rows(summary, row).get(5));
        assertTrue(shows(main.findViewById(R.id.imageViewChargeSwitch), R.drawable.switchoff));
        assertTrue(shows(main.findViewById(R.id.imageViewDischargeSwitch), R.drawable.switchoff));

        battery.registers().put(0xd115, 0x05); // the charge MOS alone brings MOS mode back
        settle(4);
        List<String> mos = rows(summary, row);
        // Back in MOS mode, the list has 16 rows and no Main relay row.
        assertEquals(16, mos.size());
        assertEquals(Arrays.asList("Startup 1", "Pre-charge MOS 0", "Charge MOS 1", "Discharge MOS 0"), mos.subList(3, 7));
        assertTrue(shows(main.findViewById(R.id.imageViewChargeSwitch), R.drawable.switchon));
        assertTrue(shows(main.findViewById(R.id.imageViewDischargeSwitch), R.drawable.switchoff));
    }

    @Test
    public void logRowsAreWrittenEveryIntervalWhileLoggingIsOn() throws Exception {
        Rig.serveBle();
        Context app = RuntimeEnvironment.getApplication();
        // What the log switch of the settings list stores; the interval is in poll seconds.
        PrefUtils.putString("isLogOn", "YES", app);
        PrefUtils.putString("TimeInterval", "2", app);
        connectFromHome(battery("CBT-01", "00:11:22:33:44:55"));
        listen();
        // The rows logged before the settle are counted, so only the new ones are checked.
        int before = ask("LOG", "RETURNLOGDATA").size();
        settle(6); // one row every third poll
        List<?> logged = ask("LOG", "RETURNLOGDATA");
        // Six seconds at an interval of 2 add exactly 2 rows.
        assertEquals(before + 2, logged.size());
        // The newest row holds cell 1's voltage, the SOC and probe 0's temperature, in the forms
        // the home page shows.
        String last = (String) logged.get(logged.size() - 1);
        assertTrue(last, last.contains(" cell 1: 3301mV") && last.contains(" SOC:76.0% ")
                && last.contains("probe 0: 25.6℃"));

        // CLEARLOG empties the log, so the next LOG reply is an empty list.
        ask("CLEARLOG", "");
        assertEquals(Collections.emptyList(), ask("LOG", "RETURNLOGDATA"));
    }
}
