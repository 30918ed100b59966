/*
 * Stand-in for the battery (the BMS device), which these machines lack. It plays the peripheral
 * against Robolectric's Bluetooth shadows: it advertises to the app's LE scan, accepts the GATT
 * connection with the UART service, and answers Modbus RTU frames written to the write
 * characteristic with notifications on the notify characteristic, at most 20 bytes each. Reads
 * (0x03) are answered from its register map; writes (0x06, 0x10) change the map and are echoed,
 * and a write to a register the map does not hold is refused with exception 0x02. The map is read
 * from a text file of "<hex address> <value>" lines (stubs/battery/registers.txt by default).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class StandInBattery {

    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How long the battery takes to answer, as a device would. */
    public static final long ANSWER_DELAY_MS = 50;

    private final Map<Integer, Integer> registers;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> received = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private byte[] pending = new byte[0];
    /** A peripheral notifies only once the client has written "enable" to the CCC descriptor. */
    private boolean notifying;

    public StandInBattery(String name, String address, Map<Integer, Integer> registers) {
        this.registers = registers;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Reads "<hex address> <value>" lines; '#' starts a comment; values are decimal or 0x hex. */
    public static Map<Integer, Integer> readRegisters(Reader source) throws IOException {
        Map<Integer, Integer> map = new TreeMap<>();
        BufferedReader in = new BufferedReader(source);
        for (String line; (line = in.readLine()) != null; ) {
            String text = line.replaceAll("#.*", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("\\s+");
            map.put(Integer.parseInt(parts[0].replaceFirst("^0[xX]", ""), 16), Integer.decode(parts[1]) & 0xFFFF);
        }
        return map;
    }

    public Map<Integer, Integer> registers() {
        return registers;
    }

    /** Every complete frame the app wrote, as lower-case hex, in order. */
    public List<String> received() {
        return received;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Shows itself to every LE scan running now; returns how many scans saw it. */
    public int advertise() {
        List<BluetoothAdapter.LeScanCallback> scans =
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, -60, new byte[0]);
        }
        return scans.size();
    }

    /** The battery goes away: the app sees the link drop. */
    public void dropLink() {
        if (gatt != null) {
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] packet = c.getValue().clone();
                main.post(() -> take(packet));
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = d.getUuid().equals(CCC_DESCRIPTOR)
                        && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, status);
            }
        });
        // connectGatt runs on the service's timer thread; the link comes up on the main looper.
        main.postDelayed(newGatt::connect, ANSWER_DELAY_MS);
    }

    /** Gathers written packets into whole frames; a frame with a bad CRC is dropped. */
    private void take(byte[] packet) {
        byte[] all = Arrays.copyOf(pending, pending.length + packet.length);
        System.arraycopy(packet, 0, all, pending.length, packet.length);
        pending = all;
        int length = frameLength(pending);
        if (length < 0 || pending.length < length) {
            if (length < 0) {
                pending = new byte[0];
            }
            return;
        }
        byte[] frame = Arrays.copyOf(pending, length);
        pending = new byte[0];
        received.add(hex(frame));
        if (crc(frame, length - 2) == ((frame[length - 2] & 0xFF) | (frame[length - 1] & 0xFF) << 8)) {
            final byte[] answer = answer(frame);
            main.postDelayed(() -> send(answer), ANSWER_DELAY_MS);
        }
    }

    private static int frameLength(byte[] b) {
        if (b.length > 0 && b[0] != 1) {
            return -1;
        }
        if (b.length < 2) {
            return Integer.MAX_VALUE;
        }
        switch (b[1]) {
            case 0x03:
            case 0x06:
                return 8;
            case 0x10:
                return b.length < 7 ? Integer.MAX_VALUE : 9 + (b[6] & 0xFF);
            default:
                return -1;
        }
    }

    private byte[] answer(byte[] f) {
        int function = f[1];
        int start = (f[2] & 0xFF) << 8 | (f[3] & 0xFF);
        int count = (f[4] & 0xFF) << 8 | (f[5] & 0xFF);
        if (function == 0x03) {
            byte[] reply = new byte[5 + count * 2];
            reply[0] = 1;
            reply[1] = 3;
            reply[2] = (byte) (count * 2);
            for (int k = 0; k < count; k++) {
                Integer value = registers.get(start + k);
                int v = value == null ? 0 : value;
                reply[3 + 2 * k] = (byte) (v >> 8);
                reply[4 + 2 * k] = (byte) v;
            }
            return withCrc(reply);
        }
        int n = function == 0x06 ? 1 : count;
        for (int k = 0; k < n; k++) {
            if (!registers.containsKey(start + k)) {
                return withCrc(new byte[]{1, (byte) (function | 0x80), 2, 0, 0});
            }
        }
        for (int k = 0; k < n; k++) {
            int at = function == 0x06 ? 4 : 7 + 2 * k;
            registers.put(start + k, (f[at] & 0xFF) << 8 | (f[at + 1] & 0xFF));
        }
        return withCrc(Arrays.copyOf(f, 8));
    }

    /** Notifies the answer: 20 bytes a packet, and a write's echo as a lone 0x01 first. */
    private void send(byte[] answer) {
        List<byte[]> packets = new ArrayList<>();
        int from = 0;
        if (answer.length == 8) {
            packets.add(new byte[]{answer[0]});
            from = 1;
        }
        for (; from < answer.length; from += 20) {
            packets.add(Arrays.copyOfRange(answer, from, Math.min(answer.length, from + 20)));
        }
        for (byte[] packet : packets) {
            if (gatt == null || !shadowOf(gatt).isConnected() || !notifying) {
                return;
            }
            notify.setValue(packet);
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    private static byte[] withCrc(byte[] frame) {
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /** CRC-16/Modbus: start 0xFFFF, reflected polynomial 0xA001. */
    public static int crc(byte[] b, int length) {
        int crc = 0xFFFF;
        for (int n = 0; n < length; n++) {
            crc ^= b[n] & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xFF));
        }
        return s.toString();
    }

    /** Notifies the given packets as they are, one notification each, as a device may send them. */
    public void notifyPackets(byte[]... packets) {
        for (byte[] packet : packets) {
            notify.setValue(packet);
            app.onCharacteristicChanged(gatt, notify);
        }
    }
}
