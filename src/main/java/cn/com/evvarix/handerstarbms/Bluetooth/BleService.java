/*
 * Runs a bound Android service that scans for Bluetooth LE devices whose names contain "BT",
 * connects to one chosen device over GATT, and relays bytes between the app and that device.
 * Commands arrive on two paths: Messenger messages handled by IncomingHandler (register clients,
 * scan, connect, disconnect, query) and in-app broadcasts on "com.handerstarBMS.BLE" whose TYPE
 * extra picks the action (scan, connect by name, write, reset, list). Results go out as
 * "com.handerstarBMS.DATA" broadcasts (device list, connection status, reassembled frames as hex)
 * and as Messenger messages to registered clients (state changes, disconnect). Calls must follow
 * the order scan, connect, service discovery, write: connect only accepts addresses the current
 * scan found, and writes are dropped until discovery has set mWriteCharacteristic. The GATT
 * callback and the broadcast receiver share the frame-reassembly fields dataLength, tempDataLength
 * and wholeData.
 */
package cn.com.evvarix.handerstarbms.Bluetooth;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.evvarix.handerstarbms.utility.PrefUtils;
import cn.com.evvarix.handerstarbms.utility.ReadRssiResponse;
import cn.com.evvarix.handerstarbms.utility.Utils;
import cn.com.evvarix.handerstarbms.utility.VibratorUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleService extends Service implements BluetoothAdapter.LeScanCallback{
    public static final String TAG = "BleService";
    public static final String KEY_DEVICE_ADDRESS = "KEY_DEVICE_ADDRESS";
    public static final String KEY_DEVICE_NAME = "KEY_DEVICE_NAME";
    public static final String KEY_LIST_ALLDEVICES = "KEY_LIST_ALLDEVICES";
    public static final String KEY_MAC_ADDRESSES = "KEY_MAC_ADDRESSES";
    public static final String KEY_IS_SHAKE = "KEY_IS_SHAKE";
    public static final String KEY_ALARM_MODE = "KEY_ALARM_MODE";
    public static final String KEY_CHOOSE_RING = "KEY_CHOOSE_RING";//设备列表选择铃声
    public static final String KEY_DISTANCE_LOCK = "KEY_DISTANCE_LOCK";
    public static final String KEY_RING_NUM = "KEY_RING_NUM";
    public static final String KEY_DEVICE_CODE = "KEY_DEVICE_CODE";
    public static final String KEY_RETURN_BATTERY = "KEY_RETURN_BATTERY";
    public static final String KEY_LOCK_MODE_ISSUCCESS = "KEY_LOCK_MODE_ISSUCCESS";
    public static final String ACTION_RECEIVER = "com.femtoapp.lock.RECEIVER";

    /**
     * Command to service, to register a client, receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client.
     */
    public static final int MSG_REGISTER = 1;

    /**
     * Command to service, to unregister a client.
     */
    public static final int MSG_UNREGISTER = 2;
    public static final int MSG_START_SCAN = 3;

    /**
     * Sent from the service to clients by setState; arg1 carries the new State's ordinal.
     */
    public static final int MSG_STATE_CHANGED = 4;
    public static final int MSG_DEVICE_FOUND = 5;
    public static final int MSG_DEVICE_CONNECT = 6;
    public static final int MSG_DEVICE_DISCONNECT = 7;
    public static final int MSG_TEST = 8;
    public static final int MSG_REFRESH_LIST = 9;
    public static final int MSG_beg_BATTERY = 10;
    public static final int MSG_RETURN_BATTERY = 11;
    public static final int MSG_SHOW_UI = 12;
    public static final int MSG_WRITEDATA = 31;
    public static final int MSG_QUERY = 32;
    public static final int MSG_READ = 33;
    public static final int MSG_UNLOCK = 34;
    public static final int MSG_LOGIN_FINGER = 35;
    public static final int MSG_DEL_FINGER = 36;
    public static final int MSG_CALL = 37;
    public static final int MSG_RECORD = 38;
    public static final int MSG_UNBIND_UI = 39;
    public static final int MSG_UNLOCK_SUCCESS = 40;//开锁成功返回
    public static final int MSG_SETTING_SUCCESS = 41;
    public static final int MSG_FINGER_SUCCESS = 42;
    public static final int MSG_FINGER_DEL_SUCCESS = 43;
    public static final int MSG_LOCK_SUCCESS = 44;//锁车成功返回
    public static final int MSG_LOCK = 45;//，发送锁车指令到锁上
    public static final int MSG_FINGER_SUCCESS_AFTER = 46;
    public static final int MSG_CHOOSE_RING = 71;//，，选择铃声
    public static final int MSG_DEVICE_DISCONNECTED = 72;
    public static final int MSG_CLICK_SUCCESS = 73;
    public static final int MSG_DEVICE_SETPASS_SUCCESS = 74;//密码设置成功
    public static final int MSG_DEVICE_VERIFIED_SUCCESS = 75;//密码验证完成
    public static final int MSG_LOCK_ERROR = 76;//异常码
    public static final int MSG_LOCK_QUERYDEVICE = 77;//查询设备
    public static final int MSG_LOCK_STARTCONNECT = 78;
    public static final int MSG_LOCK_STARTBIND = 79;
    public static final int MSG_LOCK_CONNECTSUCCESS = 80;//连接成功
    public static final int MSG_LOCK_QUERYFAIL = 81;
    public static final int MSG_LOCK_BINDFAIL = 82;
    public static final int MSG_LOCK_DISCONNECTED = 83;
    public static final int MSG_LOCK_CONNECTFAIL = 84;
    public static final int MSG_SET_AUT_MT_SUCCESS = 85;//自动计量设置返回
    public static final int MSG_LOCK_BINDBYOTHER = 214;

    private List<BluetoothGatt> gattList = new ArrayList<>();
    private BluetoothGattService mWriteService, mReadService;
    private BluetoothGattCharacteristic mWriteCharacteristic, mSystemCharacteristic;
    /**
     * Static, so it outlives a service instance; set by MSG_DEVICE_CONNECT and cleared to null
     * when the link drops.
     */
    private static BleDevice mChooseDevice;
    private static final byte[] TRYVALUE = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xAA};
    private static final byte[] REMOVEVALUE = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,(byte) 0x85};
    private static final byte[] NEWVALUE = new byte[]{(byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04,(byte) 0xCB};

    private static final Queue<Object> sWriteQueue = new ConcurrentLinkedQueue<>();
    private static boolean sIsWriting = false;

    private static final String DEVICE_NAME = "CBT";

    private static final String DEVICE_NAME_VB = "BT";
    private final List<Messenger> mClients = Collections.synchronizedList(new LinkedList<Messenger>());
    private static int mPosition;
    /**
     * Devices found in the current scan, keyed by MAC address; connect only accepts addresses held
     * here, and startScan empties it.
     */
    private final Map<String, BluetoothDevice> mDevices = new HashMap<String, BluetoothDevice>();
    /**
     * RSSI per address as a decimal string, recorded when the device is first seen in a scan.
     */
    private final Map<String, String> mRSSIs = new HashMap<String, String>();
    private final Map<String, String> mPasswordHistorys = new HashMap<String, String>();
    private ArrayList<BleDevice> mAlreadySaveDevices = new ArrayList<BleDevice>();
    private ArrayList<BleDevice> mNewDevices = new ArrayList<BleDevice>();
    /**
     * Names in this list are what the CONNECT broadcast matches and what GET_DEVICE_LIST reports.
     */
    private ArrayList<BleDevice> mAll = new ArrayList<BleDevice>();
    private boolean isNoUnind = true;

    /**
     * The single live GATT client; connect replaces it, the disconnect callback closes it and sets
     * it to null, and every write path checks it before writing.
     */
    private BluetoothGatt mGatt = null;
    private static final long SCAN_PERIOD = 2000;
    private int isLessThan = 0;
    private boolean isAutoLockPerformed = false;
    private boolean isAutoUnlockPerformed = false;
    private BluetoothDevice mCurrentConnectBluetoothDevice;


    private Vibrator vibrator;
    /**
     * Frame reassembly state: -1 means no frame is in progress; otherwise the byte count the
     * current frame needs, with tempDataLength counting bytes received so far and wholeData
     * holding them as hex.
     */
    private int dataLength = -1;
    private int tempDataLength = 0;
    private String wholeData = "";

    /**
     * Write and notify services share one UUID, so both lookups in discoverChartacteristic return
     * the same service; the app writes to the ...0002 characteristic and receives notifications on
     * ...0003.
     */
    private static final UUID
            UUID_WRITE_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID_NOTIFY_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID_WRITE_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID_NOTIFY_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
            ;

    private BluetoothAdapter mBluetooth = null;
    /**
     * Starts as UNKNOWN; setState sends clients a message only when this value actually changes.
     */
    private State mState = State.UNKNOWN;
    private Timer timer;
    private Timer sendAAtimer;
    private Timer sendCBtimer;
    private boolean isReceivedDataAfterSendAA;//判断是否收到指令码为AA后数据返回标志
    private boolean isReceivedDataAfterSendCB;
    private boolean isVerified;//单次连接中指令验证类型
    private BLEMsgReceiver BLEReceiever;
    private int Rssi;
    private int klRssi;
    private MediaPlayer mPlayer;
    private ReadRssiResponse rssiResponse;
    private  String mRadomCodeString;//随机码
    private  String chooseMedia;


    @Override
    public void onCreate() {

        // Registered with RECEIVER_NOT_EXPORTED, so only broadcasts sent from inside this app
        // reach the receiver.
        BLEReceiever = new BLEMsgReceiver();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.handerstarBMS.BLE");
        ContextCompat.registerReceiver(this, this.BLEReceiever, intentFilter1, ContextCompat.RECEIVER_NOT_EXPORTED);



        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("bluetooth", "service binded");
        // Clients talk to the service through this Messenger; to receive callbacks they must send
        // MSG_REGISTER with replyTo set.
        return mMessenger.getBinder();
    }


    /**
     * Unbind the service.
     *
     * @param mConnection The {@link ServiceConnection} to unbind
     */
    @Override
    public void unbindService(ServiceConnection mConnection) {
        // Runs only when this service, as a Context, unbinds from some other service; a client
        // unbinding from this service does not call it.
        super.unbindService(mConnection);
        unregisterReceiver(this.BLEReceiever);
    }

    /**
     * Only requests the disconnect; closing mGatt, clearing characteristics and notifying clients
     * happen later in onConnectionStateChange when STATE_DISCONNECTED arrives.
     */
    private void disConnect() {
        if (mGatt != null) {
            Log.e(TAG, "主动断开连接");
            mGatt.disconnect();
        }
    }

    private void stopScan() {
        if(mBluetooth != null) {
            mBluetooth.stopLeScan(this);
        }
    }

    private void startScan() {
        Log.e(TAG,"当前设备状态："+ mState);
        // Scanning
        if (mState != State.CONNECTED && mState != State.CONNECTING) {
            mNewDevices.clear();
            if (mDevices != null){
                this.mDevices.clear();
            }
            setState(State.SCANNING);
            // The adapter is fetched on first use and kept; if it is still null or Bluetooth is
            // off, the state becomes BLUETOOTH_OFF and no scan starts.
            if(mBluetooth == null){
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetooth = bluetoothManager.getAdapter();
            }

            if (mBluetooth != null && mBluetooth.isEnabled()) {
                // Stops any scan this callback already has running before restarting it.
                mBluetooth.stopLeScan(this);
                // Start the scan after a short delay
                Timer timer =new Timer();
                // The restart runs on a Timer thread 500 ms later; this code sets no time limit on
                // the scan, and stopScan or connect ends it.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mBluetooth.startLeScan(BleService.this);
                        Log.e(TAG,"开始扫描???");
                    }
                }, 500);


            } else {
                setState(State.BLUETOOTH_OFF);
            }

        }

    }

    @Override
    public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {

        // Any name containing "BT" passes, which includes every name containing "CBT"; devices
        // without a name, and devices already in mDevices, are ignored.
        if ((device != null && !mDevices.containsValue(device) && device.getName()!= null && device.getName().contains(DEVICE_NAME))
                ||(device != null && !mDevices.containsValue(device) && device.getName()!= null && device.getName().contains(DEVICE_NAME_VB)) ) {
            mDevices.put(device.getAddress(), device);
            mRSSIs.put(device.getAddress(), String.valueOf(rssi));

            // Each newly found device rebuilds the whole list and broadcasts it, so listeners
            // always get the full set of names rather than only the new one.
            filterConnect(mDevices);
            Log.e(TAG, "Added " + device.getName() + ": " + device.getAddress() + "   " + rssi);
        }
    }

    /*
        Rebuilds the device list from the scanned devices and broadcasts their names.
     */
    private void filterConnect(Map<String, BluetoothDevice> devices) {
        if (this.mNewDevices != null)
            this.mNewDevices.clear();
        if (this.mAlreadySaveDevices != null)
            this.mAlreadySaveDevices.clear();

        for (String address : devices.keySet()) {
            BluetoothDevice b = devices.get(address);

            // setDevice returns null when the address or name is empty, and such devices are left
            // out; the RSSI is the one recorded at first sighting, since a device already in
            // mDevices is never added again.
            BleDevice mDevice = setDevice(b.getAddress(), b.getName(), false, mRSSIs.get(address));
            if (mDevice != null) {
                this.mNewDevices.add(mDevice);
                Log.e("zsy11", "发现设备:" + mDevice.getDeviceName());
            }
        }

        if (this.mAll != null){
            this.mAll.clear();
        }

        // mAll ends up holding exactly the devices from this rebuild.
        this.mAll.addAll(mNewDevices);
        ///广播把设备List传出去
        Intent intent = new Intent("com.handerstarBMS.DATA");
        intent.setPackage(getPackageName());
        ArrayList<String>deviceNames = new ArrayList<>();
        for(int i = 0; i < mAll.size();i++){
            deviceNames.add(mAll.get(i).getDeviceName());
        }
        // Only names are broadcast; the CONNECT broadcast maps a name back to an address through
        // mAll.
        intent.putStringArrayListExtra("DEVICE_LIST", deviceNames);
        intent.putExtra("TYPE","DEVICE_LIST" );
        sendBroadcast(intent);
    }



    public void connect(final String address) {
        // Addresses not found by the current scan make connect return without doing anything.
        final BluetoothDevice device = mDevices.get(address);
        mCurrentConnectBluetoothDevice = mDevices.get(address);
        if (device == null) {
            return;
        }
        // Resets the per-connection verification flag before a new link starts.
        isVerified = false;

        // Disconnects the old link and stops scanning at once; closing the old GATT client and
        // opening the new one wait 1000 ms on a Timer thread.
        disConnect();
        mBluetooth.stopLeScan(this);
        Timer timer =new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mGatt != null) {
                    mGatt.close();
                    mGatt = null;
                }
                if (mCurrentConnectBluetoothDevice != null && mGattCallback != null) {
                    // autoConnect is false, so the system makes one direct connection attempt
                    // instead of waiting in the background for the device.
                    mGatt = device.connectGatt(getApplicationContext(), false, mGattCallback);//回调连接，这是连接的关键；
                    // RSSI is requested right after connectGatt returns, before the link is
                    // reported up.
                    mGatt.readRemoteRssi();
                }
                Log.e(TAG,"开始连接"+device.getAddress());
            }
        }, 1000);

        final Timer timer1 =new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if(mState == (State.DISCONNECTED)){
                    Log.e(TAG,"连接设备超时，断开连接");
                }
            }
        };

    }


    /**
     * Cancels any earlier timer first so only one polling timer exists, then calls the no-argument
     * readRssi every 1000 ms with no initial delay.
     */
    private void startReadRSSI() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
               readRssi();
            }
        }, 0, 1000);
    }


    /**
     * Tells clients the device is disconnected, then logs the stored alarm-mode flag, whose
     * default is true.
     */
    private void doAlarm() {
                Message msg = Message.obtain(null, MSG_DEVICE_DISCONNECTED);
                if (msg != null) {
                    sendMessage(msg);
                }

        Log.e(TAG,"isaram : "+PrefUtils.getBoolean(BleService.KEY_ALARM_MODE,true,this));



    }

    /**
     * Sends clients MSG_DEVICE_VERIFIED_SUCCESS; disableUI sends MSG_DEVICE_DISCONNECTED and runs
     * on every link loss.
     */
    private void enableUI() {
        Message msg = Message.obtain(null, MSG_DEVICE_VERIFIED_SUCCESS);
        if (msg != null) {
            sendMessage(msg);
        }
    }

    private void disableUI() {
        Message msg = Message.obtain(null, MSG_DEVICE_DISCONNECTED);
        if (msg != null) {
            sendMessage(msg);
        }
    }

    /**
     * 返回电量
     * @param bytes
     */
    private void returnBattery(byte[] bytes) {
        if (bytes != null){
            // Byte 4 of the reply is the battery level, read as a signed byte, so 0x64 gives 100.
            int battery = bytes[4];
            Log.e(TAG,"电量值是---"+battery);
            Message msg = Message.obtain(null, MSG_RETURN_BATTERY);
            Bundle b = new Bundle();
            b.putInt(KEY_RETURN_BATTERY, battery);
            msg.setData(b);
            sendMessage(msg);
        }else {
            Log.e(TAG,"电量值为空--returnBattery");
        }
    }

    private void sendDeviceSetPassSuccessMessage() {
        Message msg = Message.obtain(null, MSG_DEVICE_SETPASS_SUCCESS);
        if (msg != null) {
            sendMessage(msg);
        }
    }

    /**
     * Reached from onServicesDiscovered; it is the step that finds the characteristics and enables
     * notifications.
     */
    private void writeByFilter(BluetoothGatt mBluetoothGatt) {
        discoverChartacteristic(mBluetoothGatt, TRYVALUE);

    }

    private void bindDevice(BluetoothGatt mBluetoothGatt) {
        for (String address : mDevices.keySet()) {
            Log.e(TAG, address + "----" + mDevices.get(address).getName());
        }
    }

    /**
     * Sends the hex string as one write with no checksum and no splitting; before discovery has
     * set the characteristic the data is dropped silently.
     */
    private void writeData(String data) {
        if (mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(Utils.hexToBytes(data));
            if (mGatt != null) {
                mGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }
    }

    /**
     * The caller's hex must already end with two placeholder bytes: the CRC covers every byte
     * except the last two, then overwrites them.
     */
    private void writeDataCrc(String data) {
        byte[] b = Utils.hexToBytes(data);
        int len = b.length;// 获取长度
        // CRC-16 as used by Modbus: start at 0xFFFF, XOR in each byte, then for each of its 8 bits
        // shift right and XOR with 0xA001 when the bit shifted out was 1.
        int crc = 0xFFFF;
        for (int n = 0; n < len - 2; n++) {
            crc = crc ^ (b[n] & 0xFF); // 异或
            for (int i = 0; i < 8; i++) {
                int TT;
                TT = crc & 1;
                crc = crc >> 1;
                crc = crc & 0x7FFF;
                if (TT == 1) {
                    crc = crc ^ 0xA001;
                }
                crc = crc & 0xFFFF;
            }
        }
        // The CRC is stored low byte first: crc 0x1234 gives qb 0x12, so b[len-2] = 0x34 and
        // b[len-1] = 0x12.
        int qb = crc / 256;
        b[len - 2] = (byte) (crc - qb * 256);
        b[len - 1] = (byte) qb;
        if (mWriteCharacteristic != null) {
            // 20 bytes is the payload that fits one write at the default ATT MTU of 23, so longer
            // frames are split.
            if (b.length <= 20) {
                mWriteCharacteristic.setValue(b);
                if (mGatt != null) {
                    mGatt.writeCharacteristic(mWriteCharacteristic);
                }
            } else {
                Log.e("writeDateWithCRC", "length:" + b.length);
                final byte[] tempData = new byte[20];
                // Pieces are sized 20, then up to 20, then the rest: a 45-byte frame splits into
                // 20, 20 and 5; a 30-byte frame into 20 and 10, with the third array allocated but
                // never sent.
                final byte[] tempData1 = new byte[b.length <= 40 ? b.length - 20 : 20];
                final byte[] tempData2 = new byte[b.length <= 40 ? 20 : b.length - 40];
                for (int i = 0; i < b.length; i++) {
                    if (i < 20) {
                        tempData[i] = b[i];
                    } else if (i < 40) {
                        tempData1[i - 20] = b[i];
                    } else {
                        tempData2[i - 40] = b[i];
                    }
                }
                mWriteCharacteristic.setValue(tempData);
                if (mGatt != null) {
                    mGatt.writeCharacteristic(mWriteCharacteristic);
                    // Each further piece is written 100 ms after the previous one on the main
                    // looper. This leaves time for the earlier write to finish before the shared
                    // characteristic value is replaced. A frame of 40 bytes or fewer has no third
                    // piece, and a link that drops in between takes the rest of the frame with it.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGatt == null || mWriteCharacteristic == null) {
                                return;
                            }
                            mWriteCharacteristic.setValue(tempData1);
                            mGatt.writeCharacteristic(mWriteCharacteristic);
                            if (b.length <= 40) {
                                return;
                            }
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mGatt == null || mWriteCharacteristic == null) {
                                        return;
                                    }
                                    mWriteCharacteristic.setValue(tempData2);
                                    mGatt.writeCharacteristic(mWriteCharacteristic);
                                }
                            }, 100);
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Builds the 7-byte frame AA 55 opr 00 sum 0A 0D, where sum replaces byte 4; the number
     * argument plays no part in the frame.
     */
    private void queryDevice(int number, int opr, int dataLength) {
        byte[] b = {(byte) 0xAA, (byte) 0x55, (byte) opr, (byte) 0x00, (byte) 0x02, (byte) 0x0A, (byte) 0x0D};
        int crc = opr + dataLength;
        // With dataLength 0, as every caller passes, the loop does not run and the sum is just
        // opr: opr 0x0B gives AA 55 0B 00 0B 0A 0D.
        for (int n = 4; n < dataLength + 4; n++) {
            crc += b[n];
        }
        crc &= 0xff;
        b[4] = (byte) crc;
        if (mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(b);
            if (mGatt != null) {
                // When BLUETOOTH_CONNECT has not been granted the frame is left in the
                // characteristic but never written.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // TODO: Consider calling
                    //    ActivityCompat#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for ActivityCompat#requestPermissions for more details.
                    return;
                }
                mGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }
    }


    /**
     * Drives the connection: connect, then discover services, then find characteristics and enable
     * notifications, then reassemble incoming notification frames and broadcast them.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e(TAG, "Connection State Changed: " + (newState == BluetoothProfile.STATE_CONNECTED ? "Connected" : "Disconnected"));
            Log.e(TAG, "Connection State Changed: " + newState + ",0");
                // On link loss the characteristics and GATT client are cleared so writes stop;
                // clients get MSG_STATE_CHANGED, then MSG_DEVICE_DISCONNECTED, and the app gets a
                // DISCONNECT status broadcast.
                if(newState == BluetoothProfile.STATE_DISCONNECTED){
                    mWriteService = null;
                    mSystemCharacteristic = null;
                    mWriteCharacteristic = null;
                    if (mGatt != null) {
                        mGatt.close();
                    }
                    mGatt = null;
                    setState(State.DISCONNECTED);
                    mChooseDevice = null;
                    mCurrentConnectBluetoothDevice = null;
                    disableUI();

                    Log.e(TAG,"断开处理，isverify= " + isVerified);
                    Intent intent = new Intent("com.handerstarBMS.DATA");
                    intent.setPackage(getPackageName());
                    intent.putExtra("TYPE", "CONNECT_STATUS_CHANGED");
                    intent.putExtra("STATUS", "DISCONNECT");
                    sendBroadcast(intent);
                }

                //连接成功同时发送广播标志位
                else if(newState == BluetoothProfile.STATE_CONNECTED){
                    Intent intent = new Intent("com.handerstarBMS.DATA");
                    intent.setPackage(getPackageName());
                    intent.putExtra("TYPE", "CONNECT_STATUS_CHANGED");
                    intent.putExtra("STATUS", "CONNECTED");
                    intent.putExtra("NAME", gatt.getDevice().getName());
                    sendBroadcast(intent);
                    setState(State.CONNECTED);
                    gatt.discoverServices();
                }else {
                    setState(State.IDLE);
                }


        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // When discovery fails the characteristics stay null, so every later write is dropped
            // until a new connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "ServicesDiscovered: " + status);
                writeByFilter(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG,"读到蓝牙硬件版本返回: "+characteristic.getStringValue(0));

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only notifications from the notify characteristic are handled; other characteristics
            // are ignored.
            if (characteristic.getUuid().equals(UUID_NOTIFY_CHAR)) {
                byte[]data=characteristic.getValue();//蓝牙返回的值
                String dataString=Utils.bytesToHexFun(data);
                // A packet starting with 0x01 begins a new frame; work out its total length
                if(data[0] == 1 && dataLength==-1){
                    // A one-byte packet 01 starts a frame treated as 8 bytes long.
                    if(data.length == 1){
                        dataLength = 8;
                        wholeData = "";
                    } else if ((data[1]&0xff) == 3){
                        dataLength = (data[2]&0xff);
                        dataLength +=5;
                    } else if ((data[1]&0x80) != 0){
                        // A refused request (function code | 0x80, e.g. 0x90, 0x86) is 5 bytes.
                        dataLength = 5;
                    }
                }

                // Packets that arrive while no frame is open and do not open one (first byte not
                // 1, or an unrecognised function code) leave dataLength at -1 and are dropped.
                if(dataLength > 0){
                    wholeData += dataString;
                    tempDataLength += data.length;
                    // The frame counts as complete once at least dataLength bytes have arrived;
                    // any extra bytes in the last packet stay in the broadcast hex.
                    if(tempDataLength >= dataLength) {
                        Intent intent = new Intent("com.handerstarBMS.DATA");
                        intent.setPackage(getPackageName());
                        intent.putExtra("TYPE", "DID_UPDATE_DATA");
                        intent.putExtra("DATA", wholeData);
                        sendBroadcast(intent);
                        // Clearing all three fields lets the next packet starting with 01 open a
                        // new frame.
                        tempDataLength = 0;
                        dataLength = -1;
                        wholeData = "";
                    }
                }

            }



        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };

    /**
     * setCharacteristicNotification only routes notifications locally; the descriptor write is
     * what asks the peripheral to send them, and the same value is written to every descriptor on
     * the characteristic.
     */
    private void enableNotify(BluetoothGatt mGatt, BluetoothGattCharacteristic chc, boolean enable) {
        Log.e(TAG, "enable " + chc.getUuid());
        if (mGatt.setCharacteristicNotification(chc, enable)) {

            List<BluetoothGattDescriptor> descriptorList = chc.getDescriptors();
            if (descriptorList != null && descriptorList.size() > 0) {
                for (BluetoothGattDescriptor descriptor : descriptorList) {
                    if (descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                            && mGatt.writeDescriptor(descriptor)) {
                        Log.e("enableNotify", "enable notify success..........");
                    }
                }
            }
        } else {
            Log.e("enableNotify", "enable notify fail..........");
        }
    }

    private void discoverChartacteristic(BluetoothGatt mBluetoothGatt, final byte[] b) {
        /*检索里里面许多的service，但是总有一个是用定的，
        UUID_SERVICE == service.getUuid()，有着文档的帮助就可以找到*/
        Log.e(TAG,"查找服务");
        // Looks the services up through the mGatt field rather than the method's argument; since
        // both UUIDs match, both services are the same object.
        mWriteService = mGatt.getService(UUID_WRITE_SERVICE);
        mReadService = mGatt.getService(UUID_NOTIFY_SERVICE);
        mSystemCharacteristic = mReadService == null ? null : mReadService.getCharacteristic(UUID_NOTIFY_CHAR);
        mWriteCharacteristic = mWriteService == null ? null : mWriteService.getCharacteristic(UUID_WRITE_CHAR);
        Log.e("write characteristic", "uuid" + (mWriteCharacteristic == null ? null : mWriteCharacteristic.getUuid()));
        // Notifications are enabled only when both the write and notify characteristics exist.
        if (mWriteCharacteristic != null && mSystemCharacteristic != null) {
            enableNotify(mGatt, mSystemCharacteristic, true);
            Log.e(TAG, "found notify characteristic： " + mWriteCharacteristic);
        }
    }

    /**
     * Stops any sound and vibration already running, optionally vibrates in a 500/2000 ms pattern,
     * then passes isOnce as the looping flag; exceptions are printed and mPlayer is returned as it
     * then stands.
     */
    public MediaPlayer playRing(int id,boolean isOnce,boolean isVibrateOn){
        System.out.println("s= playing");
        try {
            if(isPlaying()){
                mPlayer.stop();
                mPlayer =null;
                VibratorUtil.cancelVibrate();
            }

            if (isVibrateOn){
                VibratorUtil.Vibrate(this,new long[]{500,2000,500,2000},false);
            }

            mPlayer = MediaPlayer.create(this,getRaw(id));//重新设置要播放的音频
            mPlayer.setLooping(isOnce);
            mPlayer.start();//开始播放
        } catch(Exception e) {
            e.printStackTrace();
        }

        return mPlayer;

    }
    public boolean isPlaying(){
        if(mPlayer != null && mPlayer.isPlaying()){
            return true;
        }else{
            return false;
        }
    }


    private int getRaw(int id){
        return -1;
    }

    /**
     * Skipping unchanged states keeps clients from getting duplicate MSG_STATE_CHANGED messages.
     */
    private void setState(State state) {
        if (mState != state) {
            mState = state;
            Message msg = getStateMessage();
            if (msg != null) {
                sendMessage(msg);
            }
        }
    }


    private Message getStateMessage() {
        Message msg = Message.obtain(null, MSG_STATE_CHANGED);
        if (msg != null) {
            // Clients decode arg1 by State order, so reordering the enum changes what they
            // receive.
            msg.arg1 = this.mState.ordinal();
        }

        return msg;
    }

    /**
     * Iterates from the end so removing a dead client does not skip the next one. The GATT
     * callbacks call this off the main thread, where clients register, so the list is locked.
     */
    private void sendMessage(Message msg) {
        // Broadcast to all clients the new value.
        synchronized (mClients) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
                Messenger client = mClients.get(i);
                if (!sendMessage(client, msg)) {
                    // If we couldn't send the message, we're pretty sure the
                    // client has died, so we remove it from the list.
                    mClients.remove(client);
                }
            }
        }
    }

    private boolean sendMessage(Messenger messenger, Message msg) {
        try {
            // Each client gets its own copy: a Message can be queued only once.
            messenger.send(Message.obtain(msg));
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "Lost connection to client", e);
            return false;
        }
    }

    /**
     * Every TYPE is tested with a separate if, so each broadcast runs at most the one branch whose
     * string matches.
     */
    private class BLEMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null){
              String action = intent.getAction();
              String type = intent.getStringExtra("TYPE");


              // disConnect only requests the disconnect, so if mState is still CONNECTED when
              // startScan runs, startScan does nothing.
              if(type.equals("STARTSCAN")){
                  if (mAll != null){
                      //第一步，断开连接，清除列表
                      disConnect();
                      mAll.clear();
                  }
                  startScan();

              }

              if(type.equals("CONNECT")){

                  // ROW carries a device name, not a position; every entry in mAll with that name
                  // triggers connect.
                  String row = intent.getStringExtra("ROW");
                  Log.e("zsy","position="+row+"  mAll"+mAll.size());
                  if (mAll.size()>0){
                      for (BleDevice device : mAll){
                          if (device.getDeviceName().equals(row)){
                              Log.e("zsy",device.getDeviceAddress());
                              connect(device.getDeviceAddress());
                              Log.e(TAG,"接收来自Activity的消息 开始连接");
                          }
                      }
                  }

              }

              if(type.equals("WRITE")){
                  String data = intent.getStringExtra("DATA");

                  BleService.this.writeData(data);
              }

              // DATA must end with two placeholder bytes that writeDataCrc replaces with the CRC.
              if(type.equals("WRITECRC")){
                  String data = intent.getStringExtra("DATA");
                  BleService.this.writeDataCrc(data);
              }

                // Drops any half-received frame so the next packet starting with 01 opens a new
                // one.
                if(type.equals("RESET_DATA")){
                        tempDataLength = 0;
                        dataLength = -1;
                        wholeData = "";
                }

              if(type.equals("STOPSCAN")){
                  stopScan();
              }
              if(type.equals("DISCONNECT")){
                  disConnect();
              }
              // Answers on the "com.handerstarBMS.Devicelist" action, not the DATA action used
              // when a scan finds a device.
              if(type.equals("GET_DEVICE_LIST")){
                  Intent intent1 = new Intent("com.handerstarBMS.Devicelist");
                  intent1.setPackage(getPackageName());
                  ArrayList<String>deviceNames = new ArrayList<>();
                  for(int i = 0; i < mAll.size();i++){
                      deviceNames.add(mAll.get(i).getDeviceName());
                  }
                  intent1.putStringArrayListExtra("DEVICE_LIST", deviceNames);
                  intent1.putExtra("TYPE","DEVICE_LIST" );
                  sendBroadcast(intent1);
              }


            }
            }
        }



    /**
     * Returns null for an empty address or name, which filterConnect relies on to skip such
     * devices.
     */
    private  BleDevice setDevice(String address, String name, boolean isSaved, String CurrentRSSI) {
        BleDevice mDevice = new BleDevice();
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name)) {
            return null;
        }
        mDevice.setDeviceName(name);
        mDevice.setDeviceAddress(address);
        mDevice.setBind(isSaved);
        mDevice.setRSSI(CurrentRSSI);

        return mDevice;
    }

    private  BleDevice setDevice(String address, String name, String password, boolean isSaved, String CurrentRSSI) {
        BleDevice mDevice = new BleDevice();
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name)) {
            return null;
        }
        mDevice.setDeviceName(name);
        mDevice.setDeviceAddress(address);
        mDevice.setCode(password);
        mDevice.setBind(isSaved);
        mDevice.setRSSI(CurrentRSSI);
        return mDevice;
    }
    private int getMedia(){
        SharedPreferences sp = getSharedPreferences("configureText", MODE_PRIVATE);
        int media = sp.getInt("media",0);
        return media;
    }
    private int getAlarmState(){
        SharedPreferences sp = getSharedPreferences("configureText", MODE_PRIVATE);
        int media = sp.getInt("media",0);
        return media;
    }

    private int getVibrateState(){
        SharedPreferences sp = getSharedPreferences("configureText", MODE_PRIVATE);
        int media = sp.getInt("media",0);
        return media;
    }
    /**
     * A stored 80, which is also the default, comes back as -80.
     */
    private int getSeekBarVal(){
        SharedPreferences sp = getSharedPreferences("configureText", MODE_PRIVATE);
        int a = sp.getInt("seekbarValue",80);
        return -1 * a;
    }
    /**
     * Keeps the response object and asks the device for its RSSI; nothing happens without a live
     * GATT client.
     */
    private void readRssi(ReadRssiResponse readRssiResponse) {
        this.rssiResponse = readRssiResponse;
        if (mGatt != null) {
            mGatt.readRemoteRssi();
        }
    }
    private void readRssi() {
    }

    /**
     * Clients receive these values as ordinals in MSG_STATE_CHANGED arg1.
     */
    public enum State {
        UNKNOWN, // Initialising
        IDLE,
        SCANNING,
        BLUETOOTH_OFF,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    /**
     * Holds the service through a weak reference so queued messages do not keep a destroyed
     * service alive; once it is collected, incoming messages are ignored.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<BleService> mService;

        public IncomingHandler(BleService service) {
            mService = new WeakReference<BleService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BleService service = mService.get();
            if (service != null) {
                switch (msg.what) {
                    case MSG_REGISTER:
                        // replyTo becomes a callback target for every later sendMessage broadcast.
                        service.mClients.add(msg.replyTo);
                        Log.e(TAG, "Registered");
                        break;
                    case MSG_UNREGISTER:
                        service.mClients.remove(msg.replyTo);
                        Log.e(TAG, "Unegistered");
                        break;
                    case MSG_START_SCAN:
                        service.startScan();
                        Log.e(TAG, "Start Scan!");
                        break;
                    case MSG_DEVICE_CONNECT: {
                        Bundle bundle = msg.getData();
                        if(bundle != null){
                            // The bundle must carry a serialized BleDevice under
                            // KEY_CHOOSE_DEVICE, and its address must be in the current scan
                            // results for connect to act.
                            mChooseDevice = (BleDevice) bundle.getSerializable("KEY_CHOOSE_DEVICE");
                            service.connect(mChooseDevice.getDeviceAddress());
                            Log.e(TAG,"接收来自Activity的消息 开始连接");
                        }
                        break;
                    }
                    case MSG_DEVICE_DISCONNECT:
                        service.disConnect();
                        break;
                    case MSG_WRITEDATA: {
                        Bundle data = msg.getData();
                        break;
                    }
                    case MSG_QUERY: {
                        // count selects the opcode: 0→0x0B, 1→0x09, 2→0x15, 3→0x21, 4→0x0C, 5 to 8
                        // map to 0x05 to 0x08, 9→0x0A; count 4 sends AA 55 0C 00 0C 0A 0D, and any
                        // other count sends nothing.
                        int count = msg.getData().getInt("count");
                        if(count == 0){
                            service.queryDevice(0, 0x0b, 0);
                        }
                        if(count == 1){
                            service.queryDevice(0, 0x09, 0);
                        }
                        if(count == 2){
                            service.queryDevice(0, 0x15, 0);
                        }
                        if(count == 3){
                            service.queryDevice(0, 0x21, 0);
                        }
                        if(count == 4){
                            service.queryDevice(0, 0x0C, 0);
                        }
                        if(count == 5){
                            service.queryDevice(0, 0x05, 0);
                        }
                        if(count == 6){
                            service.queryDevice(0, 0x06, 0);
                        }
                        if(count == 7){
                            service.queryDevice(0, 0x07, 0);
                        }
                        if(count == 8){
                            service.queryDevice(0, 0x08, 0);
                        }
                        if(count == 9){
                            service.queryDevice(0, 0x0A, 0);
                        }
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }



    /**
     * The Handler is built when the service object is constructed on the main thread, so client
     * messages are handled there; it must be initialized before mMessenger, which wraps it.
     */
    private final IncomingHandler mHandler = new IncomingHandler(this);
    private final Messenger mMessenger = new Messenger(mHandler);

    @Override
    public void onDestroy() {
        Log.e(TAG,"bluetooth onDestory");
        // Requests the disconnect and then closes the GATT client right away to release it.
        if (mGatt != null) {
            disConnect();
            mGatt.close();
            mGatt = null;

        }
        unregisterReceiver(this.BLEReceiever);

        super.onDestroy();

    }

}
