/*
 * Shows live readings from a battery management system and logs them to SQLite, talking to the
 * link side only through broadcasts. onCreateView wires the views, registers two receivers and
 * starts a one-second Handler tick that broadcasts one of four fixed hex read requests in turn.
 * Each reply reaches DATAMsgReceiver and then updateUI, which checks its CRC and decodes the block
 * chosen by the frame's third byte into fields. It then pushes those fields to the cell list, the
 * collection list, the alarm panel, the SOC dial and the top values. The periodic log line, the
 * alarm broadcasts and the answers to HomeMsgReceiver requests all read whatever the latest frames
 * left in those shared fields. onDestroyView releases the receivers, the player, the tick and the
 * database that onCreateView opened.
 */
package cn.com.evvarix.handerstarbms.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.alarmAdapter;
import cn.com.evvarix.handerstarbms.Adapter.cellAdapter;
import cn.com.evvarix.handerstarbms.Adapter.myCollectionAdapter;
import cn.com.evvarix.handerstarbms.MainActivity;
import cn.com.evvarix.handerstarbms.ProtectActivity;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.ui.AlarmDetailActivity;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;
import cn.com.evvarix.handerstarbms.ui.socActivity;
import cn.com.evvarix.handerstarbms.utility.PrefUtils;
import cn.com.evvarix.handerstarbms.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;

    private HomeMsgReceiver HomeReceiever;
    private MainActivity mActivity;
    /**
     * Index of the request the next poll tick sends. It runs 0, 1, 2, 3 and then wraps, so each
     * request goes out every fourth second.
     */
    private int queryOrder = 0;
    /**
     * Six probe temperatures in ℃, decoded from 0x32 frames and kept so that writeLog can print
     * them.
     */
    private final float[] temperatureSensor = new float[6];
    /**
     * Cell voltages in mV for indices 0..31, from 0x4c frames. writeLog prints all 32 of them.
     */
    private final int[] serialVoltage = new int[32];
    /**
     * While true the poll tick sends no request but still reschedules itself. SYNC_CONFIG_START
     * sets it and SYNC_CONFIG_END clears it, both through HomeMsgReceiver.
     */
    private boolean isSyncConfig;
    private boolean hiddenPageShow;

    private List<String> alarmList;

    private List<String> collectionList;

    private List<String> logListArray;

    private cellAdapter mCelladapter ;
    private alarmAdapter mAlarmadapter;
    private myCollectionAdapter mCollectionAdapter;
    private TextView textViewAlarmStatus;
    private ImageView imageViewAlarmStatus;
    private AssetManager assetManager;
    private RecyclerView cellRecyclerView;
    private RecyclerView CollectionRecyclerView;
    private ConstraintLayout alarmLayout;

    //handler for poll read data
    private Handler mHandler;
    private Runnable pollRunnable;
    private TextView titleTextview;
    private TextView tvSoc;
    private TextView tvVoltageTitle;
    private TextView tvTemperatureTitle;
    private TextView tvCurrentTitle;
    private TextView tvAvailableBatteryTitle;
    private TextView tvChargeSwitchTitle;
    private TextView tvDischargeTitle;
    private TextView tvDiffTitle;
    private Button tvBatteryStatusValue;
    private TextView tvBatteryStatusTitle;
    private TextView tvCurrentValue;
    private TextView tvVoltageValue;
    private TextView tvTemperature;
    private TextView tvTemperatureF;
    private TextView tvAvailableBatteryValue;
    private TextView tvDiffValue;
    private TextView tvVoltageRangeValue;
    private TextView tvVoltageRangetitle;
    private TextView tvDischargeValue;
    private TextView tvChargeSwitchValue;
    private ImageView ivChargeSwitch;
    private ImageView ivDischargeSwitch;
    private TextView detailTextview;
    private Button alarmDetailbutton;
    private Button socButton;
    /**
     * Whether the per-cell list is shown. The SOC button opens the SOC page only while this is
     * false.
     */
    private boolean cellDisplayOn = false;
    private Button bluetoothButton;
    private Button protectButton;
    private Button mutebutton; //void alarm

    private DATAMsgReceiver BLEReceiever;
    private Button switchButton;
    /**
     * Copied from MainActivity in onCreateView and then kept current by CONNECT_STATUS_CHANGED
     * broadcasts. The poll tick broadcasts requests and counts toward the log only while it is
     * true.
     */
    private boolean isConnected;
    private boolean viewIsVisible;
    private int isRelayMode = 0; //0: MOS mode   1: Relay mode
    private List<String> cellList;
    /**
     * Set by playSound and cleared by the completion listener, so the clip is started at most once
     * at a time.
     */
    private boolean isPlayerplaying = false; //ui play sound flag
    private MediaPlayer player = null;

    /**
     * The 37 flag strings that syncAlarmAdapter rebuilds on every valid frame. The alarm detail
     * page receives this list as an extra.
     */
    private ArrayList<String> alarmRealtimeDataList;
    private String currentStrategy;

    private ImageView pointImageview;
    /**
     * Twelve byte values from the last 0x2a frame. It stays empty until such a frame arrives and
     * is sent out on a PROTECTION request.
     */
    private List<String> protectionArray = new ArrayList<>();

    /**
     * "YES" lets the poll tick call writeLog. It is reloaded from preferences in onResume.
     */
    private String logStatus = "NO"; //response log button
    /**
     * Decimal text read in onResume and parsed on each connected tick. A log line is due once
     * curLogCount exceeds this value.
     */
    private String logInterval;
    /**
     * Only "YES" lets a battery alarm show the mute button and reach playSound.
     */
    private String soundStatus = "NO";
    /**
     * Connected ticks since the last log check fired. It resets whether or not a line was written.
     */
    private int curLogCount = 0;
    /**
     * One-shot flag armed by CLEARPROTECTION. The next poll tick clears it and queues a single
     * write broadcast.
     */
    private boolean isNeedForClearProtectRecord=false;

    /**
     * SOC straight from the 0x32 block with no scaling. It is shown with a "%" and drives the dial
     * angle.
     */
    private float soc;
    private float soh;
    private float current;
    private int availableCapicity;
    private int fullCapicity;
    private int factoryCapicity;
    private float batteryLoopCount;
    /**
     * Charge and discharge current in A, computed as raw / 10. current takes the charge value when
     * it is above zero and the discharge value otherwise.
     */
    float currentChg;
    float currentDsg;
    private float environmentTemperature1;
    private float environmenTemperature2;
    private float environmenTemperature3;

    //alarm info
    private int AFE1;
    private int AFE2;
    private int CAN;
    private int EEPcommunicate;
    private int SPI;
    private int  Upper;
    private int Client1;
    private int LCD;
    private int Wifi;
    private int BLE;
    private int APP;
    private int cbc_CHG;
    private int EEPstorage;
    private int HSE;
    private int LSE;
    private int FLASH;
    private int BALANCE;
    private int ADC;
    private int HEAT;
    private int COOL;
    private int res5;
    private int res6;
    /**
     * true makes playSound return at once. The mute button toggles it.
     */
    private boolean isMute;
    private int cbc_DSG;
    /**
     * Switch flags from 0x18 frames, each 0 or 1. The MOS flags also choose between MOS mode and
     * relay mode.
     */
    private int startUp;
    private int preMOS;
    private int chgMOS;
    private int dsgMOS;
    private int preRelay;
    private int chgRelay;
    private int dsgRelay;
    private int mainRelay;

    /**
     * Voltage spread in mV and total voltage in V, both from 0x4c frames.
     */
    private int differentialPressure;
    private float totalPressure;
    private int VcellMax;
    private int Vcellmin;
    private int VcellMaxPosition;
    private int VcellminPosition;
    private float batteryHighTemperature;
    private float batteryLowTemperature;
    private float mosHighTemperature;
    private float mosLowTemperature;

    /**
     * The two safety status bytes from the 0x32 block, reduced to 8 bits before they are split
     * into the single-bit flags below.
     */
    private int thirdSafeystatus;
    private int thirdSafeystatusSecondbyte;

    private int Vcell_0v;
    private int Vcell_UV;
    private int Vbat_0V;
    private int Vbat_UV;
    private int CHG_0C;
    private int DSG_0C;
    private int Cellchg_0T;
    private int Cellchg_UT;
    private int Celldsg_0T;
    private int Celldsg_UT;
    private int Vdelta_0p;
    private int res;
    private int Tmos_OTP;
    private int SOC_low_p;


    /**
     * Builds the page and starts everything that onDestroyView must stop: two receivers, the poll
     * tick, the database and the player. The host must be MainActivity, because its connection
     * flag and its Tx/Rx counters are read and written directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);

        View root = inflater.inflate(R.layout.fragment_home, container, false);

        tvSoc = root.findViewById(R.id.textViewSOC);


        tvTemperatureTitle = root.findViewById(R.id.textViewTemperature);
        tvTemperatureTitle.setText(getActivity().getString(R.string.Temperature));

        tvCurrentTitle = root.findViewById(R.id.textViewCurrent);
        tvAvailableBatteryTitle = root.findViewById(R.id.textViewAvailBatteryTtile);
        tvAvailableBatteryTitle.setText(getActivity().getString(R.string.Residual_capacity));
        tvAvailableBatteryValue = root.findViewById(R.id.textViewAvailBatteryValue);


        tvCurrentTitle.setText(getActivity().getString(R.string.current)+"(A)");

        tvTemperature = root.findViewById(R.id.textViewTemperatureValue);
        tvTemperatureF = root.findViewById(R.id.textViewTemperatureValueF);

        ivChargeSwitch=root.findViewById(R.id.imageViewChargeSwitch);
        ivDischargeSwitch=root.findViewById(R.id.imageViewDischargeSwitch);

        tvCurrentValue = root.findViewById(R.id.textViewCurrentValue);
        tvVoltageValue = root.findViewById(R.id.textViewVoltageValue);
        tvBatteryStatusValue = root.findViewById(R.id.textViewBatteryStatusValue);
        tvVoltageRangeValue = root.findViewById(R.id.textViewVoltageRangeValue);
        tvDiffValue = root.findViewById(R.id.textViewVoltageDiffValue);

        tvVoltageTitle =  root.findViewById(R.id.textViewVoltage);
        tvVoltageTitle.setText(getActivity().getString(R.string.voltage)+"(V)");
        tvChargeSwitchTitle = root.findViewById(R.id.textViewChargeSwitchTitle);
        tvChargeSwitchTitle.setText(getActivity().getString(R.string.chargeSwitch));
        tvDischargeTitle = root.findViewById(R.id.textViewDisChargeSwitchTitle);
        tvDischargeTitle.setText(getActivity().getString(R.string.dischargeSwitch));
        tvBatteryStatusTitle = root.findViewById(R.id.textViewBatteryStatusTitle);
        tvBatteryStatusTitle.setText(getActivity().getString(R.string.battereyStatus));
        tvVoltageRangetitle = root.findViewById(R.id.textViewVoltageRangeTitle);
        tvVoltageRangetitle.setText(getActivity().getString(R.string.voltageRange));
        tvDiffTitle = root.findViewById(R.id.textViewVoltageDiffTitle);
        tvDiffTitle.setText(getActivity().getString(R.string.differential_pressure));

        alarmLayout = root.findViewById(R.id.constraintLayoutAlarm);
        alarmLayout.setVisibility(View.INVISIBLE);

        mutebutton = root.findViewById(R.id.buttonMute); //floatButton mute alarm
        // Flips isMute and redraws the icon. playSound checks isMute before each start, so muting
        // blocks later starts but leaves a clip that is already playing alone.
        mutebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isMute == false){
                    isMute = true; //不播放
                }else{
                    isMute = false; //播放
                }
                updateMuteIconStatus(); //更新图标
            }
        });
        protectButton = root.findViewById(R.id.buttonProtection); //protection button
        protectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ProtectActivity.class);
                startActivity(intent);
            }
        });
        pointImageview = root.findViewById(R.id.imageViewPointer);

        titleTextview = root.findViewById(R.id.TextviewTitle);
        detailTextview = root.findViewById(R.id.textViewDetail);
        textViewAlarmStatus = root.findViewById(R.id.textViewAlarmDetail);
        imageViewAlarmStatus = root.findViewById(R.id.imageViewAlarmStatus);


        titleTextview.setText(getString(R.string.title_home));

        alarmRealtimeDataList = new ArrayList<>();

        // This cast fails unless the host is MainActivity. isConnected is copied once here and
        // afterwards follows the status broadcasts.
        mActivity = (MainActivity) getActivity();
        isConnected = mActivity.isConnected;
        if (isConnected) {
            detailTextview.setText(getString(R.string.online));
        } else {
            detailTextview.setText(getString(R.string.offline));
        }
        alarmDetailbutton = root.findViewById(R.id.buttonAlarmDetail);
        // putExtras copies the bundle's contents at call time. The first call therefore adds
        // nothing, and the second one carries the alarm list.
        alarmDetailbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AlarmDetailActivity.class);
                Bundle bundle=new Bundle();
                intent.putExtras(bundle);
                bundle.putStringArrayList("alarmRealtimeDataList", alarmRealtimeDataList);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        bluetoothButton = root.findViewById(R.id.buttonBluetooth);
        // Broadcasts a DISCONNECT request on the BLE action first, then opens the device list.
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE", "DISCONNECT");
                getActivity().sendBroadcast(intent);

                Intent intent1 = new Intent(getActivity(), DeviceListActivity.class);
                startActivity(intent1);
            }
        });

        switchButton = root.findViewById(R.id.buttonSwitch);
        // Toggles the per-cell list. The adapter is refreshed when the list is shown.
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cellDisplayOn == false){
                    cellDisplayOn = true;
                    cellRecyclerView.setVisibility(View.VISIBLE);
                    mCelladapter.notifyDataSetChanged();
                }else{
                    cellDisplayOn = false;
                    cellRecyclerView.setVisibility(View.INVISIBLE);
                }
            }
        });

        BLEReceiever = new DATAMsgReceiver();
        IntentFilter BLEIntentFilter = new IntentFilter();
        BLEIntentFilter.addAction("com.handerstarBMS.DATA");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app. Replies and
        // connection changes both arrive on the DATA action.
        ContextCompat.registerReceiver(getActivity(), BLEReceiever, BLEIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        CollectionRecyclerView = root.findViewById(R.id.recyclerViewCollection);
        LinearLayoutManager layoutCollectionManager = new LinearLayoutManager(getActivity());
        CollectionRecyclerView.setLayoutManager(layoutCollectionManager);
        mCollectionAdapter = new myCollectionAdapter(collectionList, new ItemClick(),getActivity());

        socButton = root.findViewById(R.id.buttonSoc);
        // Opens the SOC page only while the cell list is hidden. While the list is shown, the
        // click does nothing.
        socButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isNowDisplayCell = false;
                if (cellDisplayOn == false){
                    isNowDisplayCell = false;
                }else{
                    isNowDisplayCell = true;
                }
                if(isNowDisplayCell == false){
                    Intent intent = new Intent(getActivity(), socActivity.class);
                    startActivity(intent);
                }
            }
        });

        CollectionRecyclerView.setAdapter(mCollectionAdapter);


        cellRecyclerView = root.findViewById(R.id.recycleCell);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        cellRecyclerView.setLayoutManager(layoutManager);
        mCelladapter = new cellAdapter(cellList,null,getActivity());
        cellRecyclerView.setAdapter(mCelladapter);

        collectionList = new ArrayList<>();

        alarmList = new ArrayList<>();

        cellList = new ArrayList<>();

        // Sets the collection labels for the current mode before the value slots are seeded.
        // isRelayMode starts at 0, so this is MOS mode.
        setTopSectionDisplayItems();
        // Seeds all 32 cell rows with voltage "0", no balancing and 0.00 ℃, so the list has
        // content before the first frame.
        for (int i = 0; i < 32; i++) {
            mCelladapter.setSerialVoltage(i, "0");
            mCelladapter.setBalance(i, 0);
            mCelladapter.setSerialTemperature(i, 0.00f);
        }

        // Seeds 19 value slots with "--". MOS mode fills 16 of them and relay mode fills 17.
        for(int i = 0; i < 19; i++) {
            mCollectionAdapter.setColValue(i, "--");
        }

        // Created on the main thread, so every tick runs on the main looper and can touch views
        // and fields without locking.
        mHandler = new Handler();
        // Each tick does four things in order: it sends the next read request, may queue a
        // protection-record clear, counts toward the next log write, and advances queryOrder.
        pollRunnable = new Runnable() {
            @Override
            public void run() {

                if (!isSyncConfig) {
                    String cmd = "0103d0000026fcd0";
                    // Chooses the request for this tick from queryOrder. The initial value covers
                    // any index without a case.
                    switch (queryOrder) {
                        case 0:
                            cmd = "0103d0000026fcd0";
                            break;
                        case 1:
                            cmd = "0103d02600195d0b";
                            break;
                        case 2:
                            cmd = "0103d115000c6d37";
                            break;
                        case 3:
                            cmd = "0103d1000015bd39";
                            break;
                        case 4:
                            cmd = "0103231c00048e4b";
                            break;
                    }
                    // Counted on every tick that is not paused, even while disconnected. updateUI
                    // shows it as Tx beside the Rx count.
                    mActivity.sendCount += 1;
                    if (isConnected) {
                        Intent intent = new Intent("com.handerstarBMS.BLE");
                        intent.putExtra("TYPE", "WRITE");
                        intent.putExtra("DATA", cmd);
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(intent);
                        }
                    }

                    // The clear is sent 500 ms after this tick's request, halfway to the next
                    // tick, as its own WRITE broadcast.
                    if(isNeedForClearProtectRecord == true){
                        isNeedForClearProtectRecord = false;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                            public void run() {
                                Intent intent = new Intent("com.handerstarBMS.BLE");
                                intent.putExtra("TYPE", "WRITE");
                                String cmd = "0106100100011d0a";
                                intent.putExtra("DATA", cmd);
                                if (getActivity() != null) {
                                    getActivity().sendBroadcast(intent);
                                }
                            }
                        }, 500);
                    }
                    if (isConnected) {
                        curLogCount = curLogCount + 1;
                        // With logInterval "5" the count has to reach 6, so a line is written
                        // every sixth connected tick, about every 6 s. With the default "1" a line
                        // is written every second tick.
                        if (curLogCount > Integer.valueOf(logInterval)) {
                            if(logStatus.equals("YES")) {
                                writeLog();
                            }
                            curLogCount = 0;
                        }
                    }
                    // Wraps after 3, so the order is 0, 1, 2, 3, 0 and so on.
                    queryOrder += 1;
                    if (queryOrder > 3) {
                        queryOrder = 0;
                    }
                }
                // Reschedules even while paused, so polling resumes by itself when SYNC_CONFIG_END
                // clears the flag.
                mHandler.postDelayed(this, 1000);
            }
        };
        // The first tick runs one second after the view is created.
        mHandler.postDelayed(pollRunnable, 1000);
        initSql();
        syncAlarmAdapter(); // init alarm panel
        HomeReceiever = new HomeMsgReceiver();
        IntentFilter homeIntentFilter = new IntentFilter();
        homeIntentFilter.addAction("com.handstart.home");
        ContextCompat.registerReceiver(getActivity(), HomeReceiever, homeIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        //init mediaplayer and set source
        player = new MediaPlayer();
        // openFd returns a descriptor into the packaged assets, so the offset and length have to
        // be passed with it. The descriptor is closed right after setDataSource.
        assetManager = getResources().getAssets();
        try {
            AssetFileDescriptor afd = assetManager.openFd("bbb.wav");
            player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
            afd.close();
            asyncPrepare();
        }catch (IOException e){
            e.printStackTrace();
        }
        // Clears the playing flag so the next battery alarm can start the clip again.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.e("mp","播放完成");
                isPlayerplaying = false;
            }
        });
        // Returning false makes MediaPlayer call the completion listener as well, which also
        // clears the playing flag.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener(){

            @Override
            public boolean onError(MediaPlayer mediaPlayer,int arg1,int arg2) {
                Log.e("mp","播放错误");

                return false;
            }
        });

        soundStatus = PrefUtils.getString("isSoundOn", "NO", getActivity());//floating button status
        logStatus = PrefUtils.getString("isLogOn","NO",getActivity()); //record log button status

        Log.e("home","create view");

        // Sets the dial to -63°, the angle updateUI's mapping gives for SOC 0. displaySoc reads
        // the view's width and height, which are 0 until layout, and this call is deferred 500 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
            public void run() {

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        displaySoc(-63);
                    }
                });

            }
        }, 500);

        PrefUtils.putString("isSoundOn","NO",getActivity());

        if(PrefUtils.getString("isSoundOn","NO",getActivity()).equals("YES")){
            isMute = false;
        }

        // The status chip opens the same alarm detail page as the detail button, with the same
        // list.
        tvBatteryStatusValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AlarmDetailActivity.class);
                Bundle bundle=new Bundle();
                intent.putExtras(bundle);
                bundle.putStringArrayList("alarmRealtimeDataList", alarmRealtimeDataList);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        return root;
    }

    /**
     * Marks the page hidden and broadcasts RESET_DATA to the link side. The poll tick keeps
     * running until onDestroyView.
     */
    @Override
    public void onStop() {
        viewIsVisible = false; //hide view
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE", "RESET_DATA");
        getActivity().sendBroadcast(intent);
        super.onStop();
    }

    // What onCreateView starts is released with its view, since a return to this page creates it again.
    @Override
    public void onDestroyView() {
        if(HomeReceiever!= null) {
            getActivity().unregisterReceiver(HomeReceiever);
        }
        if(BLEReceiever!= null) {
            getActivity().unregisterReceiver(BLEReceiever);
        }
        if(player!= null){
            player.release();
            player = null;
            isPlayerplaying = false;
        }
        // The tick stops before the database closes. A later tick could otherwise reach writeLog
        // and insert into a closed database.
        mHandler.removeCallbacks(pollRunnable);
        db.close();
        Log.e("home","destory");
        super.onDestroyView();
    }


    /**
     * Reloads the log switch, the sound switch and the log interval every time the page returns,
     * so changes made on other pages take effect. logInterval defaults to "1".
     */
    @Override
    public void onResume() {
        viewIsVisible = true;
        logStatus = PrefUtils.getString("isLogOn","NO",getActivity()); //record log button status
        soundStatus = PrefUtils.getString("isSoundOn", "NO", getActivity());//floating button status
        logInterval = PrefUtils.getString("TimeInterval", "1", getActivity());//time interval
        super.onResume();
    }

    // update UI cell Info
    private void updateUI(String readData) {

        Log.e("zsy",readData);

        Date currentTime = new Date();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒");
        String dateString = formatter.format(currentTime);

        Log.e("HOME", readData);

        // Converts the hex text to bytes, then masks each byte to 0..255 so the arithmetic below
        // sees unsigned values. For example, byte -1 becomes 255.
        byte[] data = Utils.hexToBytes(readData);

        Log.e("Main", "received：Len:" + readData.length() + " [" + readData + "]");

        int intData[] = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            intData[i] = data[i]&0xff;
        }

        int  len = intData.length;
        // Frames shorter than 3 bytes are dropped: the CRC needs the last two bytes and the block
        // type is byte 2.
        if (len < 3) {
            Log.e("data","length <3");
            return;
        }


        // CRC-16 with seed 0xFFFF and reflected polynomial 0xA001 over every byte except the last
        // two, which must hold it low byte first. For example, a crc of 0x1234 needs byte len-2 to
        // be 0x34 and byte len-1 to be 0x12.
        int crc = 0xFFFF;
        for(int pos = 0; pos < (len - 2); pos++) {
            crc ^= intData[pos]&0xff;
            for (int i = 8; i !=0; i--) {
                if ((crc & 0x0001) !=0) {
                    crc >>= 1;
                    crc ^= 0xA001;
                }else {
                    crc >>= 1;
                }
            }
        }
        // For that example crcHi is 0x1234/256 = 0x12 and crcLo is 0x1234 - 0x1200 = 0x34. A
        // mismatch in either byte drops the frame before any field changes.
        int crcHi = crc/256;
        int crcLo = (crc-crcHi*256);
        boolean crcError = (crcHi != (intData[len-1]&0xff));
        crcError |= !(crcLo == (intData[len-2]&0xff));
        if (crcError) {
            Log.e("Main", "received crc error：Len:" + readData.length() + " [" + readData + "]");
            return;
        }

        // sendCount is set to -1 on connect. A good frame that arrives while it is still -1 zeroes
        // both counters; any other good frame adds one to the Rx count.
        if (mActivity.sendCount == -1) {
            mActivity.sendCount = 0;
            mActivity.receieveCount = 0;
        } else {
            mActivity.receieveCount += 1;
        }

        if (isConnected) {
            if (mActivity.sendCount != -1) {
                // While connected, the Tx/Rx counts replace the online text.
                detailTextview.setText("Tx:"+mActivity.sendCount+" Rx:"+mActivity.receieveCount);
            }
        }

        //0x2a alarm info
        if ((len > 20) & (intData[2] == 0x2a)) {
            //don't use 0~8 byte
            AFE1= intData[21];
            // Bytes 21..41 hold one alarm value each and are copied as read. syncAlarmAdapter
            // treats any value above zero as set.
            AFE2= intData[22];
            CAN = intData[23];
            EEPcommunicate = intData[24];
            SPI = intData[25];
            Upper = intData[26];
            Client1 = intData[27];
            LCD = intData[28];
            Wifi = intData[29];
            BLE = intData[30];
            APP = intData[31];

            EEPstorage = intData[33];
            HSE = intData[34];
            LSE = intData[35];
            FLASH = intData[36];
            BALANCE = intData[37];
            ADC = intData[38];
            HEAT = intData[39];
            COOL = intData[40];
            cbc_CHG = intData[32];

            cbc_DSG = intData[41];



            // These MOS and relay flags are the ones left by the last 0x18 frame. While any of
            // them is on, both cbc values are forced to 0 before the alarm check.
            if((preMOS > 0) | (chgMOS > 0) |(dsgMOS > 0)| (preRelay > 0)|(chgRelay > 0)|(dsgRelay > 0)|(mainRelay > 0)){
                cbc_CHG = 0;
                cbc_DSG = 0;
            }

            // Protection bytes 9..20 are taken with a stride of four: 9, 13, 17, then 10, 14, 18,
            // then 11, 15, 19, then 12, 16, 20.
            protectionArray.clear();
            protectionArray.add(String.valueOf(intData[9]));
            protectionArray.add(String.valueOf(intData[13]));
            protectionArray.add(String.valueOf(intData[17]));
            protectionArray.add(String.valueOf(intData[10]));
            protectionArray.add(String.valueOf(intData[14]));
            protectionArray.add(String.valueOf(intData[18]));
            protectionArray.add(String.valueOf(intData[11]));
            protectionArray.add(String.valueOf(intData[15]));
            protectionArray.add(String.valueOf(intData[19]));
            protectionArray.add(String.valueOf(intData[12]));
            protectionArray.add(String.valueOf(intData[16]));
            protectionArray.add(String.valueOf(intData[20]));
        }

        //0x4c cell voltages
        if ((len > 74) & (intData[2] == 0x4c)) {
            differentialPressure = intData[75] * 256 + intData[76]; //in mv
            // Total voltage arrives in units of 10 mV. Raw bytes 0x14, 0xB4 give 5300, which the
            // next step turns into 5300 * 10 / 1000 = 53.0 V.
            totalPressure = intData[77] * 256 + intData[78];

            int totalPressuremV = intData[77];
            int totalPressureUv = intData[78];
            totalPressure = totalPressure*10 / 1000.00f;
            Log.e("zsy","totalPressure=" + totalPressure);

            VcellMax = intData[67] * 256 + intData[68]; //in mv
            Vcellmin = intData[69] * 256 + intData[70];
            VcellMaxPosition = intData[71] * 256 + intData[72];
            VcellminPosition = intData[73] * 256 + intData[74];

            int bytesPerCell = 2;

            int firstValueV;
            // Bytes 3..66 hold 32 big-endian cell voltages in mV. For example, bytes 0x0C, 0xE4
            // give 3300.
            for(int i=0;i<32;i++) {
                firstValueV = (intData[3 + i * bytesPerCell] & 0xff)  * 256;
                serialVoltage[i] = firstValueV+intData[3 + i * bytesPerCell + 1];
                mCelladapter.setSerialVoltage(i, String.valueOf(serialVoltage[i]));
            }
            mCelladapter.notifyDataSetChanged();
        }

        //0x32 balance status
        if((len > 30) & (intData[2] == 0x32)) {
            Log.e("data","data32");
            // Balance bitmasks: bit i of lowBalance is cell i and bit i of highBalance is cell
            // i+16. A lowBalance of 0x0005 marks cells 0 and 2 as balancing.
            int lowBalance = intData[49] * 256 + intData[50];
            int highBalance = intData[51] * 256 + intData[52];

            int serialBalance[] = new int[32];
            int balance = 1;

            for (int i=0; i<16; i++) {
                serialBalance[i] = ((lowBalance & (balance<<i)) > 0) ? 1 : 0;
                mCelladapter.setBalance(i, serialBalance[i]);
            }
            for (int i=0; i<16; i++) {
                serialBalance[i+16] = ((highBalance & (balance<<i)) > 0) ? 1 : 0;
                mCelladapter.setBalance(i+16, serialBalance[i+16]);
            }

            // SOC and SOH are plain 16-bit big-endian values with no scaling.
            soc = intData[31] * 256 + intData[32];
            soh = intData[33] * 256 + intData[34];
            // Temperatures are in tenths of a degree with a 400 offset. Raw 650 gives (650 - 400)
            // / 10 = 25.0 ℃ and raw 350 gives -5.0 ℃.
            batteryHighTemperature = (intData[23] * 256 + intData[24] - 400.0f) / 10.0f;
            batteryLowTemperature = (intData[25] * 256 + intData[26] - 400.0f) / 10.0f;
            float rawTemperature1 = intData[15]*256.0f + intData[16];
            float rawTemperature2 = intData[17]*256.0f + intData[18];
            float rawTemperature3 = intData[19]*256.0f + intData[20];

            float environmentTemperatureMax = rawTemperature2 > rawTemperature1 ? rawTemperature2:rawTemperature1;
            int status = rawTemperature3 > environmentTemperatureMax ? 1 : rawTemperature3 == environmentTemperatureMax ? 0 : -1;

            float environmentTemperatureMin = rawTemperature2 < rawTemperature1 ? rawTemperature2:rawTemperature1;
            status = rawTemperature3 < environmentTemperatureMin ? -1 : rawTemperature3 == environmentTemperatureMin ? 0 : 1;

            environmentTemperature1 = (rawTemperature1-400.0f) / 10.0f;
            environmenTemperature2 = (rawTemperature2-400.0f) / 10.0f;
            environmenTemperature3 = (rawTemperature3-400.0f) / 10.0f;

            int tempIndex = 2;
            int temp = 0;
            // Six probe temperatures sit at bytes 3..14 with the same offset and scale. They fill
            // cell-list temperature slots 0..5, and the three ambient values fill slots 6..8.
            for(int i=0;i<6;i++) {
                temp = intData[3 + i * tempIndex] * 256;
                temperatureSensor[i] = ( temp + intData[3 + i * tempIndex+1] - 400) / 10.0f;
                mCelladapter.setSerialTemperature(i, temperatureSensor[i]);
            }

            mCelladapter.setSerialTemperature(6,environmentTemperature1);
            mCelladapter.setSerialTemperature(7,environmenTemperature2);
            mCelladapter.setSerialTemperature(8,environmenTemperature3);


            fullCapicity = intData[37] * 256 + intData[38];//in 10mAh
            fullCapicity *= 10;
            // Capacities come in units of 10 mAh, so raw 1234 is stored as 12340 mAh.
            availableCapicity = intData[35] * 256 + intData[36];
            availableCapicity *= 10;
            Log.e("zsy","availableCapicity=" + availableCapicity);
            factoryCapicity = intData[39] * 256 + intData[40];
            factoryCapicity *= 10;
            batteryLoopCount = intData[41] * 256 + intData[42];
            // Currents come in tenths of an ampere, so raw 153 gives 15.3 A.
            currentChg = (intData[27] * 256.0f + intData[28]) / 10;
            currentDsg = (intData[29] * 256.0f + intData[30]) / 10;

            // Only one current is shown. For example, charge 0 and discharge 12.5 shows 12.5,
            // while charge 3.0 shows 3.0 whatever the discharge value is.
            current = currentDsg;
            if(currentChg>0.0f){
                current = currentChg;
            }

            // Each flag below is one bit and is stored as 1 when set. Bits 0..7 of the second byte
            // come first, then bits 0..5 of the first byte, in the order written.
            thirdSafeystatus = intData[47]; //safety status first byte
            thirdSafeystatus &= 0x00ff;
            thirdSafeystatusSecondbyte = intData[48]; //safety status second byte
            thirdSafeystatusSecondbyte &= 0x00ff;

            Vcell_0v = ((thirdSafeystatusSecondbyte & 0x0001) > 0) ? 1 : 0;
            Vcell_UV = ((thirdSafeystatusSecondbyte & 0x0002) > 0) ? 1 : 0;
            Vbat_0V = ((thirdSafeystatusSecondbyte & 0x0004) > 0) ? 1 : 0;
            Vbat_UV = ((thirdSafeystatusSecondbyte & 0x0008) > 0) ? 1 : 0;
            CHG_0C = ((thirdSafeystatusSecondbyte & 0x0010) > 0) ? 1 : 0;
            DSG_0C = ((thirdSafeystatusSecondbyte & 0x0020) > 0) ? 1 : 0;
            Cellchg_0T = ((thirdSafeystatusSecondbyte & 0x0040) > 0) ? 1 : 0;
            Celldsg_0T = ((thirdSafeystatusSecondbyte & 0x0080) > 0) ? 1 : 0;
            Cellchg_UT = ((thirdSafeystatus & 0x0001) > 0) ? 1 : 0;
            Celldsg_UT = ((thirdSafeystatus & 0x0002) > 0) ? 1 : 0;
            Vdelta_0p = ((thirdSafeystatus & 0x0004) > 0) ? 1 : 0;
            res = ((thirdSafeystatus & 0x0008) > 0) ? 1 : 0;
            SOC_low_p = ((thirdSafeystatus & 0x0010) > 0) ? 1 : 0;
            Tmos_OTP = ((thirdSafeystatus & 0x0020) > 0) ? 1 : 0;
        }

        // The 0x18 block: byte 4 holds eight switch flags, from bit 0 for startup up to bit 7 for
        // the main relay.
        if (intData[2] == 0x18) {
            //0x18
            int bmsStatusByte = intData[3];
            int bmsStatusSecondByte = intData[4];
            bmsStatusSecondByte &= 0x00ff;
            startUp = ((bmsStatusSecondByte & 0x0001) > 0) ? 1 : 0;
            preMOS = ((bmsStatusSecondByte & 0x0002) > 0) ? 1 : 0;
            chgMOS = ((bmsStatusSecondByte & 0x0004) > 0) ? 1 : 0;
            dsgMOS = ((bmsStatusSecondByte & 0x0008) > 0) ? 1 : 0;
            preRelay = ((bmsStatusSecondByte & 0x0010) > 0) ? 1 : 0;
            chgRelay = ((bmsStatusSecondByte & 0x0020) > 0) ? 1 : 0;
            dsgRelay = ((bmsStatusSecondByte & 0x0040) > 0) ? 1 : 0;
            mainRelay = ((bmsStatusSecondByte & 0x0080) > 0) ? 1 : 0;
            // Any MOS flag on means MOS mode; all three off means relay mode. The labels are
            // rebuilt only when the mode actually changes, because setTopSectionDisplayItems swaps
            // the whole label list.
            if((preMOS + chgMOS + dsgMOS) > 0){
                if(isRelayMode == 1){
                    isRelayMode = 0;
                    setTopSectionDisplayItems();
                }
                isRelayMode = 0;
            }else {

                if(isRelayMode == 0){
                    isRelayMode = 1;
                    setTopSectionDisplayItems();
                }
                isRelayMode = 1;

            }
        }

        // The values are pushed for every valid frame, whatever block it carried, so most of them
        // come from earlier frames.
        if (isRelayMode == 1) {
            syncCollectionAdapterRelayMode();
        }
        if (isRelayMode == 0) {
            syncCollectionAdapter();
        }
        mCelladapter.notifyDataSetChanged(); //cell Info Adapter
        mCollectionAdapter.notifyDataSetChanged();

        // The alarm panel is rebuilt and rebroadcast on every valid frame, so the sound can start
        // again as soon as the last clip has ended.
        syncAlarmAdapter();
        // Maps SOC 0..100 onto -63..210 degrees. For example, SOC 50 gives -63 + 0.5 * 273 = 73.5,
        // which the cast turns into 73.
        displaySoc((int) (-63.0 + soc / 100.00f * 273.0f));


        refreshNewUI();
    }

    /**
     * Fills the 16 MOS-mode slots. Slot i must hold the value for label i from
     * setTopSectionDisplayItems, so both lists change together.
     */
    private void syncCollectionAdapter(){
        Log.e("home","syncCollectionAdapter");
        mCollectionAdapter.setColValue(0,soc+"%");
        DecimalFormat df = new DecimalFormat("#.##");//保留两位小数
        String pressureString = df.format(totalPressure);
        mCollectionAdapter.setColValue(1,pressureString+"V");
        mCollectionAdapter.setColValue(2,decFormat(current)+"A");

        // Switch flags are shown as 0 or 1.
        mCollectionAdapter.setColValue(3,startUp+"");
        mCollectionAdapter.setColValue(4,preMOS+"");
        mCollectionAdapter.setColValue(5,chgMOS+"");
        mCollectionAdapter.setColValue(6,dsgMOS+"");

        mCollectionAdapter.setColValue(7,differentialPressure+"mV");
        mCollectionAdapter.setColValue(8,VcellMax+"mV");
        mCollectionAdapter.setColValue(9,Vcellmin+"mV");
        mCollectionAdapter.setColValue(10,VcellMaxPosition+"");
        mCollectionAdapter.setColValue(11,VcellminPosition+"");
        mCollectionAdapter.setColValue(12,batteryHighTemperature+"℃");
        mCollectionAdapter.setColValue(13,batteryLowTemperature+"℃");
        mCollectionAdapter.setColValue(14,availableCapicity+"mAh");
        mCollectionAdapter.setColValue(15,fullCapicity+"mAh");

    }

    /**
     * The relay-mode version fills 17 slots. Four relay flags take the place of three MOS flags,
     * so every slot from 7 on sits one further than in MOS mode.
     */
    private void syncCollectionAdapterRelayMode(){
        Log.e("home","syncCollectionAdapterRelayMode");
        mCollectionAdapter.setColValue(0,soc+"%");
        DecimalFormat df = new DecimalFormat("#.##");//保留两位小数
        String pressureString = df.format(totalPressure);
        mCollectionAdapter.setColValue(1,pressureString+"V");
        mCollectionAdapter.setColValue(2,decFormat(current)+"A");
        mCollectionAdapter.setColValue(3,startUp+"");
        mCollectionAdapter.setColValue(4,preRelay+"");
        mCollectionAdapter.setColValue(5,mainRelay+"");
        mCollectionAdapter.setColValue(6,chgRelay+"");
        mCollectionAdapter.setColValue(7,dsgRelay+"");
        mCollectionAdapter.setColValue(8,differentialPressure+"mV");
        mCollectionAdapter.setColValue(9,VcellMax+"mV");
        mCollectionAdapter.setColValue(10,Vcellmin+"mV");
        mCollectionAdapter.setColValue(11,VcellMaxPosition+"");
        mCollectionAdapter.setColValue(12,VcellminPosition+"");
        mCollectionAdapter.setColValue(13,batteryHighTemperature+"℃");
        mCollectionAdapter.setColValue(14,batteryLowTemperature+"℃");
        mCollectionAdapter.setColValue(15,availableCapicity+"mAh");
        mCollectionAdapter.setColValue(16,fullCapicity+"mAh");

    }
    /**
     * Rebuilds the 37-entry flag list, broadcasts it, then sets the status colour and decides on
     * the alarm sound. Entry order is fixed and must stay in step with whatever reads the list.
     */
    private void syncAlarmAdapter() {

        alarmRealtimeDataList.clear();
        alarmRealtimeDataList.add(String.valueOf(AFE1));
        alarmRealtimeDataList.add(String.valueOf(AFE2));
        alarmRealtimeDataList.add(String.valueOf(CAN));
        alarmRealtimeDataList.add(String.valueOf(EEPcommunicate));
        alarmRealtimeDataList.add(String.valueOf(SPI));
        alarmRealtimeDataList.add(String.valueOf(Upper));
        alarmRealtimeDataList.add(String.valueOf(Client1));
        alarmRealtimeDataList.add(String.valueOf(LCD));
        alarmRealtimeDataList.add(String.valueOf(Wifi));
        alarmRealtimeDataList.add(String.valueOf(BLE));
        alarmRealtimeDataList.add(String.valueOf(APP));

        alarmRealtimeDataList.add(String.valueOf(cbc_CHG));

        alarmRealtimeDataList.add(String.valueOf(EEPstorage));
        alarmRealtimeDataList.add(String.valueOf(HSE));
        alarmRealtimeDataList.add(String.valueOf(LSE));
        alarmRealtimeDataList.add(String.valueOf(FLASH));
        alarmRealtimeDataList.add(String.valueOf(ADC));
        alarmRealtimeDataList.add(String.valueOf(HEAT));
        alarmRealtimeDataList.add(String.valueOf(COOL));
        alarmRealtimeDataList.add(String.valueOf(res5));
        alarmRealtimeDataList.add(String.valueOf(res6));
        alarmRealtimeDataList.add(String.valueOf(cbc_DSG));
        alarmRealtimeDataList.add(String.valueOf(Vcell_0v));
        alarmRealtimeDataList.add(String.valueOf(Vcell_UV));
        alarmRealtimeDataList.add(String.valueOf(Vbat_0V));
        alarmRealtimeDataList.add(String.valueOf(Vbat_UV));

        alarmRealtimeDataList.add(String.valueOf(CHG_0C));
        alarmRealtimeDataList.add(String.valueOf(DSG_0C));
        alarmRealtimeDataList.add(String.valueOf(Cellchg_0T));
        alarmRealtimeDataList.add(String.valueOf(Cellchg_UT));
        alarmRealtimeDataList.add(String.valueOf(Celldsg_0T));
        alarmRealtimeDataList.add(String.valueOf(Celldsg_UT));
        alarmRealtimeDataList.add(String.valueOf(Vdelta_0p));
        alarmRealtimeDataList.add(String.valueOf(res));
        alarmRealtimeDataList.add(String.valueOf(Tmos_OTP));
        alarmRealtimeDataList.add(String.valueOf(SOC_low_p));

        alarmRealtimeDataList.add(String.valueOf(BALANCE));

        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "alarmRealtimeDataList");

        int vcell_0v_Status;
        int vcell_UV_Status;
        int vbat_0V_Status;
        int vbat_UV_Status;
        int chg_0C_Status;
        int dsg_0C_Status;
        int cellchg_0T_Status;
        int cellchg_UT_Status;
        int celldsg_0T_Status;
        int celldsg_UT_Status;
        int vdelta_0p_Status;
        int bbcalarm = 0;

        String soc_str = String.valueOf(soc);
        String soh_str = String.valueOf(soh);
        String availableCapicity_str = String.valueOf(availableCapicity);
        String fullCapicity_str = String.valueOf(fullCapicity);
        String factoryCapicity_str = String.valueOf(factoryCapicity);
        String batteryLoopCount_str = String.valueOf(batteryLoopCount);

        Bundle bundle = new Bundle();
        bundle.putSerializable("alarmRealtimeDataList", alarmRealtimeDataList);
        intent.putExtra("bundle", bundle);
        // This is a local broadcast, so only receivers registered with LocalBroadcastManager in
        // this process get it.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        vcell_0v_Status = (Vcell_0v > 0) ? 1 : 0;
        vcell_UV_Status = (Vcell_UV > 0) ? 1 : 0;
        vbat_0V_Status = (Vbat_0V > 0) ? 1 : 0;
        vbat_UV_Status = (Vbat_UV > 0) ? 1 : 0;
        chg_0C_Status = (CHG_0C > 0) ? 1 : 0;
        dsg_0C_Status = (DSG_0C > 0) ? 1 : 0;
        cellchg_0T_Status = (Cellchg_0T > 0) ? 1 : 0;
        cellchg_UT_Status = (Cellchg_UT > 0) ? 1 : 0;
        celldsg_0T_Status = (Celldsg_0T > 0) ? 1 : 0;
        celldsg_UT_Status = (Celldsg_UT > 0) ? 1 : 0;
        vdelta_0p_Status = (Vdelta_0p > 0) ? 1 : 0;

        // battery alarm: 1 if any of these protection flags is set
        bbcalarm = (vcell_0v_Status + vcell_UV_Status + vbat_0V_Status + vbat_UV_Status + chg_0C_Status + dsg_0C_Status + cellchg_0T_Status + cellchg_UT_Status + celldsg_0T_Status + celldsg_UT_Status + vdelta_0p_Status) > 0 ? 1 : 0;

        // hardware alarm: 1 if any of these hardware faults is set
        int hardwareNum = ((AFE1 > 0) || (AFE2 > 0) || (EEPcommunicate > 0) || (EEPstorage > 0) || (cbc_DSG > 0) || (cbc_CHG > 0)) ? 1 : 0;

        // Red when either summary is 1, green otherwise. For example, only Vcell_UV set gives
        // bbcalarm 1 and hardwareNum 0, which is red.
        if (hardwareNum + bbcalarm > 0) {
            imageViewAlarmStatus.setImageResource(R.drawable.red);
            tvBatteryStatusValue.setText(getActivity().getString(R.string.statusERROR));
            tvBatteryStatusValue.setBackgroundResource(R.drawable.redbutton);
        } else {
            imageViewAlarmStatus.setImageResource(R.drawable.green);
            tvBatteryStatusValue.setBackgroundResource(R.drawable.greenbutton);
            tvBatteryStatusValue.setText(getActivity().getString(R.string.statusOK));
        }

        // Only the battery group can sound; hardware faults only turn the chip red. With sound on,
        // the mute button appears and playSound decides whether to start the clip.
        if (bbcalarm > 0 ){
            if (soundStatus.equals("YES")) {
                updateMuteIconStatus();
                mutebutton.setVisibility(View.VISIBLE); //show
                playSound();
            }
        }
        // getString needs the fragment to be attached. A frame that arrives while detached skips
        // only this text.
        if(isAdded()){
            textViewAlarmStatus.setText(getString(R.string.hardwareAlarm)+" : "+ hardwareNum + "  "+getString(R.string.batteryAlarm)+" : " + bbcalarm);
        }
    }

    /**
     * Chooses the label list for isRelayMode and hands it to the collection adapter. Does nothing
     * while detached, because getString needs a context.
     */
    private void setTopSectionDisplayItems(){
        if(isAdded() == false){
            return;
        }
        if(isRelayMode == 0){

            List<String> collectionAlarmStringList = Arrays.asList(
                    "SOC",getString(R.string.total_voltage),getString(R.string.current),
                    getString(R.string.Startup),getString(R.string.prefill_MOS),getString(R.string.charge_MOS),getString(R.string.discharge_MOS),
                    getString(R.string.differential_pressure),getString(R.string.Single_section_maximum_voltage),getString(R.string.Single_section_minimum_voltage),getString(R.string.No_of_single_highest_voltage_cell),getString(R.string.No_of_single_lowest_voltage_cell),getString(R.string.Maximum_battery_temperature),getString(R.string.Minimum_battery_temperature),getString(R.string.Residual_capacity),getString(R.string.Full_capacity));
            // Arrays.asList gives a fixed-size list, so collectionList can be read or set but not
            // grown or shrunk.
            collectionList = collectionAlarmStringList;
            mCollectionAdapter.addDevices(collectionList);
        }else{
            List<String> collectionAlarmStringList = Arrays.asList(
                    "SOC",getString(R.string.total_voltage),getString(R.string.current),
                    getString(R.string.Startup),getString(R.string.pre_Relay),getString(R.string.main_Relay),getString(R.string.charge_Relay),getString(R.string.discharge_Relay),
                    getString(R.string.differential_pressure),getString(R.string.Single_section_maximum_voltage),getString(R.string.Single_section_minimum_voltage),getString(R.string.No_of_single_highest_voltage_cell),getString(R.string.No_of_single_lowest_voltage_cell),getString(R.string.Maximum_battery_temperature),getString(R.string.Minimum_battery_temperature),getString(R.string.Residual_capacity),getString(R.string.Full_capacity));
            collectionList = collectionAlarmStringList;
            mCollectionAdapter.addDevices(collectionList);

        }
    }

    //转换为文本写入log
    private void writeLog(){

        // Builds one text line from the values the latest frames left behind, then stores it. It
        // is skipped while detached because the labels come from string resources.
        if(isAdded() == false){
            return;
        }

        String cellVoltages = "";
        // Always covers 32 cells, giving text such as " cell 1: 3300mV cell 2: 3298mV".
        for (int i = 0; i < 32; i++) {
            cellVoltages = cellVoltages + " cell "+(i+1)+": "+serialVoltage[i]+"mV";
        }



        String logData = getCurtime()+ " CBC_chg:" + cbc_CHG + " CBC_dsg:" + cbc_DSG + " "+cellVoltages;
        logData = logData + getString(R.string.total_voltage) + " " + totalPressure +  "V " + getString(R.string.chargeCurrent)+currentChg+ getString(R.string.dischargeCurrent)+currentDsg+ "A ";
        logData = logData + " SOC:" + soc + "% " + getString(R.string.Residual_capacity)+":"+availableCapicity+"mAh ";
        logData = logData + getString(R.string.prefill_MOS)+": " + preMOS + " "+ getString(R.string.charge_MOS)+": " + chgMOS + " " + getString(R.string.discharge_MOS)+": " + dsgMOS;
        for(int i=0;i<6; i++){
            logData = logData + " "+ getString(R.string.Temperature_probes)+i+": "+ temperatureSensor[i] + "℃";
        }
        logData = logData + " "+getString(R.string.ambient_temperature)+"1: "+ environmentTemperature1 + "℃";
        logData = logData + " "+getString(R.string.ambient_temperature)+"2: "+ environmenTemperature2 + "℃";
        logData = logData + " "+getString(R.string.ambient_temperature)+"3: "+ environmenTemperature3 + "℃";
        logData = logData + " "+ getString(R.string.MOS_the_highest_temperature)+": "+ mosHighTemperature + "℃";
        logData = logData + " "+ getString(R.string.The_lowest_temperature_of_MOS)+": "+ mosLowTemperature + "℃";


        logData = logData + " "+ getString(R.string.Single_section_overvoltage)+": "+ Vcell_0v;
        logData = logData + " "+ getString(R.string.Single_low_pressure)+": "+ Vcell_UV;
        logData = logData + " "+ getString(R.string.Total_pressure_overvoltage)+": "+ Vbat_0V;
        logData = logData + " "+ getString(R.string.Total_pressure_low)+": "+ Vbat_UV;
        logData = logData + " "+ getString(R.string.Charge_overcurrent)+": "+ CHG_0C;
        logData = logData + " "+ getString(R.string.Discharge_overcurrent)+": "+ DSG_0C;
        logData = logData + " "+ getString(R.string.Over_temperature_charging)+": "+ Cellchg_0T;
        logData = logData + " "+ getString(R.string.Charging_low_temperature)+": "+ Cellchg_UT;
        logData = logData + " "+ getString(R.string.Discharge_over_temperature)+": "+ Celldsg_0T;
        logData = logData + " "+ getString(R.string.Discharge_low_temperature)+": "+ Celldsg_UT;
        logData = logData + " "+ getString(R.string.Vdelta_0p)+": "+ Vdelta_0p;
        logData = logData + " "+ getString(R.string.Res)+": "+ res;
        logData = logData + " "+ getString(R.string.MOS_over_temperature)+": "+Tmos_OTP;
        logData = logData + " "+ getString(R.string.SOC_over_low_temperature)+": "+ SOC_low_p;

        logData = logData + "\n";

        insertLogData(logData);
        Log.e("home","writelog"+logData);

    }
    //local save log to db
    private SQLiteDatabase db;
    /**
     * Opens or creates bms.db in the app's database folder and makes sure the logData table
     * exists, with an id, a text and a time column. This must run before any insert, query or
     * delete; onDestroyView closes the database.
     */
    private void initSql() {
        File databaseDir=getActivity().getDatabasePath("bms.db").getParentFile();
        // openOrCreateDatabase with a plain path does not create missing parent folders, so the
        // folder is created first.
        if (!databaseDir.exists()){
            databaseDir.mkdirs();
        }
        String databasePath = (databaseDir.getPath() + "/bms.db");
        db = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
        db.execSQL("create table if not exists logData(_id integer primary key autoincrement," +
                "logDataItem text ," +
                "logTime varchar(30))");
    }



    /**
     * Stores one log line along with its own timestamp text. Both values are bound as arguments,
     * so quotes inside the text are stored as they are.
     */
    private void insertLogData(String logData) {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒");
        String dateString = formatter.format(currentTime);
        Log.e("md", "时间sim为： " +dateString);
        Object[] bindArgs = {logData, dateString};
        Log.e("insert", "insert into logData(logDataItem, logTime) values(?,?)");
        db.execSQL("insert into logData(logDataItem, logTime) values(?,?)", bindArgs);
    }

    /**
     * Removes every log row. It runs on a CLEARLOG request.
     */
    private void delete() {
        Log.e("delete", "delete from logData");
        db.execSQL("delete from logData");
    }

    //log file list.
    public void queryLogFileList(){
        logListArray = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from logData limit 500 OFFSET 0 ", null);
        Log.e("查询", "开始查询");
        // On an empty table moveToFirst fails, and an empty list is still sent.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                // 依次是id，logDataItem, logTime
                int id = cursor.getInt(0);
                String logData = cursor.getString(1);
                logListArray.add(logData);
            }
        }
        cursor.close();
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "RETURNLOGDATA");
        String soc_str = String.valueOf(soc);
        String soh_str = String.valueOf(soh);
        String availableCapicity_str = String.valueOf(availableCapicity);
        String fullCapicity_str = String.valueOf(fullCapicity);
        String factoryCapicity_str = String.valueOf(factoryCapicity);
        String batteryLoopCount_str = String.valueOf(batteryLoopCount);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) logListArray);
        intent.putExtra("bundle", bundle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Keeps at most two decimals and drops trailing zeros: 15.0 gives "15", 15.5 gives "15.5" and
     * 3.14159 gives "3.14".
     */
    private String decFormat(float f) {
        DecimalFormat df = new DecimalFormat("#.##");//保留两位小数
        return  df.format(f);
    }
    //summary info
    private void sendSocData() {
        // Answers a SOC request with six strings in this order: soc, soh, available, full and
        // factory capacity, then cycle count. Unlike the alarm and log lists, this goes through
        // the context's global sendBroadcast rather than LocalBroadcastManager.
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "SOC_DATA");
        String[] statusInfo = {
                String.valueOf(soc),
                String.valueOf(soh),
                String.valueOf(availableCapicity),
                String.valueOf(fullCapicity),
                String.valueOf(factoryCapicity),
                String.valueOf(batteryLoopCount)};
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) Arrays.asList(statusInfo));
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }
    //send alarm info
    private void sendAlarmData() {
        // Answers an ALARM request with collectionList, the row labels last set by
        // setTopSectionDisplayItems, through a global broadcast.
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_ARARM");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) collectionList);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }
    private void sendProtectionData() {
        // Answers a PROTECTION request with the twelve values from the last 0x2a frame, through a
        // global broadcast.
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_PROTECTION");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) protectionArray);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    //start player (play music)
    private void playSound(){
        if(isMute){
            return; //当前处于静音模式，不播放音频。
        }
        if(isPlayerplaying)return; //当前正在播放
        // player is null after onDestroyView has released it.
        if(player == null)return;

        isPlayerplaying = true; //标记当前处于播放中
        Log.e("home","play sound start");
        player.start();
    }

    /**
     * prepareAsync returns at once and prepares the clip in the background, so onCreateView does
     * not wait for it.
     */
    private void asyncPrepare(){
        player.prepareAsync();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
            }
        });
    }

    //控制图标（静音）
    private void updateMuteIconStatus() {
        // getResources needs the fragment to be attached.
        if(isAdded() == false){
            return;
        }
        if (isMute == false) {
            mutebutton.setBackground(getResources().getDrawable(R.drawable.audio));
        } else {
            mutebutton.setBackground(getResources().getDrawable(R.drawable.mute));
        }
    }

    //get cur time to string.

    private String getCurtime(){
        Date currentTime = new Date();
        String str = currentTime.toLocaleString();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(currentTime);
    }
    //display the angle of pointer (soc)
    private void displaySoc(int power) {
        pointImageview.setPivotX(pointImageview.getWidth()/2);
        pointImageview.setPivotY(pointImageview.getHeight()/2);
        pointImageview.setRotation(power);
        tvSoc.setText(soc+"%");
    }

    /**
     * 处理各种广播消息
     */
    private class HomeMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                String type = intent.getStringExtra("TYPE");
                Log.e("intent","intent:"+type);
                if ( type.equals("SOC")) {
                    sendSocData();
                }
                if ( type.equals("ALARM")) {
                    sendAlarmData();
                }
                if ( type.equals("LOG")) {
                    queryLogFileList();
                }
                if ( type.equals("PROTECTION")) {
                    sendProtectionData();
                }
                if ( type.equals("CLEARLOG")) {
                    delete();
                }
                if ( type.equals("CLEARPROTECTION")) {
                    // This only arms the flag; the write itself goes out from the next poll tick.
                    isNeedForClearProtectRecord = true;
                }
                if ( type.equals("SYNC_CONFIG_START")) {
                    // Pauses request sending only. Replies that still arrive are decoded as usual.
                    isSyncConfig = true;
                }
                if ( type.equals("SYNC_CONFIG_END")) {
                    isSyncConfig = false;
                }
            }
        }
    }

    /**
     * Taps on collection rows are only logged.
     */
    class ItemClick implements myCollectionAdapter.OnRecyclerItemClickListener{
        @Override
        public void onItemClick(View view ,int position ){
            Log.e("home","click");
        }
    }

    /**
     * Writes the top-section values from the current fields. For example, 25.0 ℃ is also shown as
     * 32 + 1.8 * 25 = 77 ℉.
     */
    private void refreshNewUI() {
        DecimalFormat df = new DecimalFormat("#.##");//保留两位小数
        tvCurrentValue.setText(decFormat(current) + "A");
        String pressureString = df.format(totalPressure);
        tvVoltageValue.setText(pressureString + "V");
        tvTemperature.setText(batteryHighTemperature + "℃");
        float highT = 32 + (1.8f * batteryHighTemperature);
        tvTemperatureF.setText(decFormat(highT) + "℉");
        tvDiffValue.setText(differentialPressure + "mV");
        tvVoltageRangeValue.setText(Vcellmin + "mV~" + VcellMax + "mV");

        //chargSwitch
        if ((chgMOS != 1) && (chgRelay != 1) && (mainRelay != 1)) {
            ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchoff));
        } else {
            ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchon));
        }
        //discharSwitch
        if ((dsgMOS !=1) && (dsgRelay != 1) && (mainRelay != 1)) {
            ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchoff));
        } else {
            ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchon));
        }

        tvAvailableBatteryValue.setText(availableCapicity + "mAh");
    }
    private void setCellRecyclerViewPosition() {
    }
    /**
     * Receives data and link events from the link side. DID_UPDATE_DATA passes the hex frame to
     * updateUI; CONNECT_STATUS_CHANGED updates the online text, the title and the counters.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                String type = intent.getStringExtra("TYPE");
                if (type.equals("DID_UPDATE_DATA")) {
                    final String readData = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + readData);
                    updateUI(readData);
                }
                if (type.equals("CONNECT_STATUS_CHANGED")) {
                    String statusInfo = intent.getStringExtra("STATUS");
                    if (statusInfo.equals("CONNECTED")) {
                        String deviceName = intent.getStringExtra("NAME");
                        Log.e("ble", "device connected");
                        if(isAdded()) {
                            detailTextview.setText(getString(R.string.online));
                        }
                        isConnected = true;
                        // The next poll tick adds one and makes sendCount 0. If a good frame
                        // arrives before that tick, updateUI zeroes both counters instead.
                        mActivity.sendCount = -1;
                        mActivity.receieveCount = 0;
                        if (deviceName != null) {
                            if(isAdded()) {
                                titleTextview.setText(deviceName);
                            }
                        }
                    }
                    // On disconnect the title goes back to the config-device text, and the poll
                    // tick stops broadcasting requests until the next CONNECTED.
                    if (statusInfo.equals("DISCONNECT")) {
                        Log.e("ble", "device disconnected");
                        isConnected = false;
                        if(isAdded()){
                            detailTextview.setText(getString(R.string.offline));
                            titleTextview.setText(getString(R.string.Config_device));
                        }
                    }
                }
            }
        }
    }

}
