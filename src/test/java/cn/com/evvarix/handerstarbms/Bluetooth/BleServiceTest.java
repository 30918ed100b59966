/*
 * Robolectric tests of BleService, driven through both of its client APIs: Messenger messages to
 * its binder, and broadcasts with action com.handerstarBMS.BLE and a TYPE extra. A StandInBattery
 * advertises to scans, accepts the GATT link and keeps a register map. Writes can therefore be
 * checked both as the bytes handed to the shadow GATT and as changed registers on the battery.
 * Replies come back as com.handerstarBMS.DATA broadcasts with their own TYPE, collected by
 * broadcasts() and updates(). Linking needs STARTSCAN, a wait until the scan sees the battery, and
 * then CONNECT, because the service's scan and connection run on timers in real time.
 */
package cn.com.evvarix.handerstarbms.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import start.Rig;
import standin.StandInBattery;

/** BleService's Messenger and broadcast API, its frame rebuilding, CRC, split and scan filter. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * The answer below carries the values 1 to 8 that registers() puts at 0x2310.
     */
    private static final String READ_2310 = "0103231000084e4d";
    private static final String ANSWER_2310 = "010310000100020003000400050006000700087298";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messengerClientsScanConnectQueryAndDisconnect() throws Exception {
        // serveBle returns the running service, so its binder can be reached through onBind.
        BleService service = Rig.serveBle();
        StandInBattery battery = new StandInBattery("CBT-BMS", MAC, registers());
        Messenger toService = new Messenger(service.onBind(new Intent(app, BleService.class)));
        List<String> kept = new ArrayList<>();
        List<String> gone = new ArrayList<>();
        // Two clients register and the second one unregisters before anything happens, so it must
        // hear nothing while the first hears every state change.
        Messenger leaving = client(gone);
        toService.send(message(BleService.MSG_REGISTER, client(kept)));
        toService.send(message(BleService.MSG_REGISTER, leaving));
        toService.send(message(BleService.MSG_UNREGISTER, leaving));
        toService.send(message(BleService.MSG_START_SCAN, null));
        scanSees(battery);
        BleDevice device = new BleDevice();
        device.setDeviceAddress(MAC);
        Message connect = message(BleService.MSG_DEVICE_CONNECT, null);
        connect.getData().putSerializable("KEY_CHOOSE_DEVICE", device);
        toService.send(connect);
        waitFor(() -> kept.contains("state CONNECTED"));
        // The first GATT opened on the battery's device is the service's link; its written bytes
        // are read back below.
        BluetoothGatt gatt = shadowOf(battery.device()).getBluetoothGatts().get(0);

        // A query with count 0 writes a frame, read back as hex from the shadow GATT.
        toService.send(query(0));
        Rig.idle(0);
        assertEquals("aa550b000b0a0d", StandInBattery.hex(shadowOf(gatt).getLatestWrittenBytes()));
        // Without the BLUETOOTH_CONNECT grant a query writes nothing.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        toService.send(query(9));
        Rig.idle(0);
        assertEquals("aa550b000b0a0d", StandInBattery.hex(shadowOf(gatt).getLatestWrittenBytes()));

        toService.send(message(BleService.MSG_DEVICE_DISCONNECT, null));
        Rig.idle(0);
        // The kept client hears three states in order, then one message whose what is 72.
        assertEquals(List.of("state SCANNING", "state CONNECTED", "state DISCONNECTED", "message 72"), kept);
        assertEquals(List.of(), gone);
    }

    @Test
    public void writeCrcAppendsTheModbusCrcAndSplitsLongFrames() throws Exception {
        StandInBattery battery = linked();
        // The last two bytes, given as 0000, are replaced by the computed CRC before the frame is
        // sent.
        send("WRITECRC", "0103d00000260000");
        Rig.idle(200);
        assertEquals("0103d0000026fcd0", last(battery.received()));

        // 17 registers from 0x2100: a 43-byte frame goes as 20, 20 and 3 bytes, 100 ms apart.
        StringBuilder frame = new StringBuilder("01102100001122");
        for (int k = 1; k <= 17; k++) {
            frame.append(String.format("%04x", k));
        }
        send("WRITECRC", frame + "0000");
        BluetoothGatt gatt = shadowOf(battery.device()).getBluetoothGatts().get(0);
        // Each piece is checked as the latest write, then 100 ms pass so the next piece goes out.
        for (int size : new int[]{20, 20, 3}) {
            assertEquals(size, shadowOf(gatt).getLatestWrittenBytes().length);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The battery receives the pieces joined back into one frame, with the CRC in place of
        // 0000.
        assertEquals(frame + "56ef", last(battery.received()));
        assertEquals(17, (int) battery.registers().get(0x2110)); // the battery took it: the CRC holds

        // 8 registers from 0x2310: a 25-byte frame goes as 20 and 5 bytes, and nothing after.
        send("WRITECRC", "01102310000810" + "00090008000700060005000400030002" + "0000");
        // Here 7 + 16 + 2 = 25 bytes go as 20, then 5; the third check still sees the 5-byte piece
        // because nothing follows it.
        for (int size : new int[]{20, 5, 5}) {
            assertEquals(size, shadowOf(gatt).getLatestWrittenBytes().length);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The first value written at 0x2310 is 9, replacing the 1 that registers() put there.
        assertEquals(9, (int) battery.registers().get(0x2310));

        // The link drops after the first piece: the rest of the frame is not sent.
        send("WRITECRC", frame + "0000");
        // The link is dropped right after the first 20-byte piece; 300 ms later the latest write
        // is still that piece.
        battery.dropLink();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(20, shadowOf(gatt).getLatestWrittenBytes().length);
    }

    @Test
    public void aBatteryWithoutTheUartServiceLinksAndTakesNoWrites() throws Exception {
        Rig.serveBle();
        StandInBattery battery = new StandInBattery("CBT-BMS", MAC, registers());
        // It accepts the link but offers the battery service (0x180f), not the UART one.
        shadowOf(battery.device()).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            // The interceptor completes the link 50 ms later on the main looper, after offering
            // only the battery service.
            new Handler(Looper.getMainLooper()).postDelayed(gatt::connect, 50);
        });
        link(battery);
        send("WRITECRC", "0103d00000260000");
        // Null latest bytes mean no write reached this GATT at all.
        assertNull(shadowOf(shadowOf(battery.device()).getBluetoothGatts().get(0)).getLatestWrittenBytes());
    }

    @Test
    public void scanListsOnlyNamesHoldingCbtOrBtUntilStopped() throws Exception {
        Rig.serveBle();
        StandInBattery cbt = new StandInBattery("CBT-48V", MAC, registers());
        // JBD-BT12 holds BT but not CBT, so either token is enough, while Headset holds neither.
        StandInBattery bt = new StandInBattery("JBD-BT12", "AA:BB:CC:DD:EE:02", registers());
        StandInBattery headset = new StandInBattery("Headset", "AA:BB:CC:DD:EE:03", registers());
        send("STARTSCAN", null);
        scanSees(cbt);
        bt.advertise();
        headset.advertise();
        send("GET_DEVICE_LIST", null);
        Intent reply = last(broadcasts("com.handerstarBMS.Devicelist"));
        // The list is compared as a set, so order is ignored, but it must hold exactly these two
        // names.
        assertEquals(Set.of("CBT-48V", "JBD-BT12"), new HashSet<>(reply.getStringArrayListExtra("DEVICE_LIST")));
        send("STOPSCAN", null);
        // scanSees waits for advertise() to rise above 0; 0 here shows that no scan sees the
        // battery after STOPSCAN.
        assertEquals(0, cbt.advertise());
    }

    @Test
    public void notificationsAreRebuiltIntoWholeFrames() throws Exception {
        StandInBattery battery = linked();
        // A 21-byte read answer comes as 20 + 1 bytes: one DID_UPDATE_DATA.
        send("WRITE", READ_2310);
        Rig.idle(200);
        // updates() returns every DID_UPDATE_DATA so far, so each later assert lists the earlier
        // frames too.
        assertEquals(List.of(ANSWER_2310), updates());
        // A write's echo (the value it holds): a lone 0x01, then 7 bytes.
        send("WRITECRC", "0106231000010000");
        Rig.idle(200);
        assertEquals(List.of(ANSWER_2310, "010623100001424b"), updates());
        // A packet that starts no frame while none is open is dropped.
        battery.notifyPackets(new byte[]{0x02, 0x03, 0x04});
        // RESET_DATA drops half a frame (20 of 81 bytes), so the next answer comes whole.
        battery.notifyPackets(new byte[]{1, 3, 0x4c, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0});
        send("RESET_DATA", null);
        send("WRITE", READ_2310);
        Rig.idle(200);
        // Three frames in all: the dropped packet and the discarded half frame add none.
        assertEquals(List.of(ANSWER_2310, "010623100001424b", ANSWER_2310), updates());
    }

    /**
     * 17 zeroed registers at 0x2100, the target of the long write, and 8 at 0x2310 holding 1 to 8,
     * which the read answer and the 25-byte write use; the TreeMap keeps them in address order.
     */
    private static Map<Integer, Integer> registers() {
        Map<Integer, Integer> map = new TreeMap<>();
        for (int k = 0; k < 17; k++) {
            map.put(0x2100 + k, 0);
        }
        for (int k = 0; k < 8; k++) {
            map.put(0x2310 + k, k + 1);
        }
        return map;
    }

    /** A battery linked through the broadcast API: STARTSCAN, then CONNECT by name. */
    private StandInBattery linked() throws Exception {
        Rig.serveBle();
        return link(new StandInBattery("CBT-BMS", MAC, registers()));
    }

    private StandInBattery link(StandInBattery battery) {
        send("STARTSCAN", null);
        scanSees(battery);
        // CONNECT names the device by its advertised name in ROW, not by its address.
        Intent connect = new Intent("com.handerstarBMS.BLE").putExtra("TYPE", "CONNECT").putExtra("ROW", "CBT-BMS");
        app.sendBroadcast(connect);
        // The battery counts as linked once a DATA broadcast of TYPE CONNECT_STATUS_CHANGED has
        // been sent.
        waitFor(() -> broadcasts("com.handerstarBMS.DATA").stream()
                .anyMatch(i -> "CONNECT_STATUS_CHANGED".equals(i.getStringExtra("TYPE"))));
        return battery;
    }

    /** The service's scan and connection start on timer threads: wait for them. */
    private static void scanSees(StandInBattery battery) {
        waitFor(() -> battery.advertise() > 0);
    }

    /**
     * Checks for up to five seconds of wall time, calling Rig.idle(100) between checks. It does
     * not fail on timeout; the callers' own asserts do that.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Rig.idle(100);
        }
        // One more Rig.idle(0) runs after the loop, whether or not the condition came true.
        Rig.idle(0);
    }

    /**
     * A null data sends no DATA extra. The main looper is idled afterwards so the service's
     * receiver has handled the broadcast before the caller goes on.
     */
    private void send(String type, String data) {
        Intent intent = new Intent("com.handerstarBMS.BLE").setPackage(app.getPackageName()).putExtra("TYPE", type);
        app.sendBroadcast(data == null ? intent : intent.putExtra("DATA", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // The shadow keeps every broadcast the app sent, in order, so the filtered list is in send
        // order too.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The DATA of every DID_UPDATE_DATA broadcast so far. */
    private List<String> updates() {
        List<String> frames = new ArrayList<>();
        for (Intent intent : broadcasts("com.handerstarBMS.DATA")) {
            if ("DID_UPDATE_DATA".equals(intent.getStringExtra("TYPE"))) {
                frames.add(intent.getStringExtra("DATA"));
            }
        }
        return frames;
    }

    private static Messenger client(List<String> heard) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // MSG_STATE_CHANGED is logged as "state NAME", with arg1 read as the State
                // ordinal; any other message is logged as "message N" by its what.
                heard.add(msg.what == BleService.MSG_STATE_CHANGED
                        ? "state " + BleService.State.values()[msg.arg1] : "message " + msg.what);
            }
        });
    }

    private static Message message(int what, Messenger replyTo) {
        Message msg = Message.obtain(null, what);
        // replyTo carries the client for MSG_REGISTER and MSG_UNREGISTER and is null for the other
        // messages.
        msg.replyTo = replyTo;
        return msg;
    }

    private static Message query(int count) {
        Message msg = Message.obtain(null, BleService.MSG_QUERY);
        msg.getData().putInt("count", count);
        return msg;
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so callers must have something received or broadcast first.
        return list.get(list.size() - 1);
    }
}
