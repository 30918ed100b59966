/*
 * Reads a connected device's configuration over broadcasts and shows it in an expandable list.
 * onResume, the refresh button or a REFRESHWRITECONFIG broadcast starts a chain on a main-thread
 * Handler: the Runnable sends one hex frame per second as a WRITE broadcast, and DATAMsgReceiver
 * hands each DID_UPDATE_DATA reply to updateUI, which decodes it into fields and the adapter.
 * updateUI tells replies with the same third byte apart by queryOrder, which the Runnable has
 * already advanced, so the order and timing of the chain are part of the parsing. At the last step
 * the cached raw replies go to the adapter and the list is enabled.
 */
package cn.com.evvarix.handerstarbms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import cn.com.evvarix.handerstarbms.Adapter.MyExpandableListViewAdapter;
import cn.com.evvarix.handerstarbms.util.BaseActivity;
import cn.com.evvarix.handerstarbms.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class WriteConfigActivity extends BaseActivity {
    private Button refreshButton;
    private Button exitButton;
    private TextView titleTextview;
    private DATAMsgReceiver BLEReceiever;
    private ExpandableListView mExpandableListView = null;
    private List<String> mGroupNameList = null;
    private List<List<String>> mItemNameList = null;
    private MyExpandableListViewAdapter mAdapter = null;
    private Handler mHandler;
    private boolean viewIsVisible;
    private Runnable r;
    /**
     * Step of the read chain: 0 to 7 choose the frame to send, 8 hands cached replies to the
     * adapter, and it returns to 0 when the chain ends, which is also what the refresh button
     * tests for idle.
     */
    private int queryOrder = 0;
    /**
     * Raw hex replies kept per reply kind, so step 8 can give the adapter the whole set at once.
     */
    String bleData46;//基本设置
    String bleData47;//mos
    String bleData42;//充放电控制
    String bleData41;//安全保护
    String bleData44;//静态保护
    String bleData45;
    String bleData34;
    String bleData43;
    private boolean isReadSafteyData;
    public ProgressBar mProgressBar;
    /**
     * Decoded values from the latest replies; updateUI fills them and passes them straight on to
     * the adapter.
     */
    private int  serialCount;
    private int resistanceValue;
    private int resistanceCount;
    private int preChargeDischargeTime;
    private int batteryCapacity;
    private int loopCount;
    /**
     * Mode fields hold the masked bit itself, not 0 or 1: sleepMode, for example, is either 0 or
     * 0x200.
     */
    private int sleepMode;
    private int balanceMode;
    private int coolMode;
    private int heatMode;
    private int mosRelayMode;
    private float chargeRefrenceCurrent;
    private float dischargeRefenceCurrent;
    private float chargeShortCurrent;
    private float dischargeShortCurrent;
    private int onetimePassword;
    private int permanentPassword;
    private int shortReserve;
    private int shortReserve2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_config);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        exitButton = (Button)findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshButton = (Button)findViewById(R.id.buttonRefresh);
        titleTextview = (TextView)findViewById(R.id.TextviewTitle);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts a read when no chain is in progress; a press mid-chain is ignored
                // rather than restarting it.
                if(queryOrder==0){
                    refresh();
                }

            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );//禁止横屏
        //设置适配器
        mExpandableListView = (ExpandableListView) findViewById(R.id.recycleDevicelist);
        mExpandableListView.setGroupIndicator(null);
        //初始化数据
        initData();

        mAdapter = new MyExpandableListViewAdapter(this, mGroupNameList, mItemNameList);
        mExpandableListView.setAdapter(mAdapter);

        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so a group whose name is empty never expands;
                // other groups expand as usual.
                String groupName = mGroupNameList.get(groupPosition);
                if (groupName.isEmpty()){
                    return true;
                }else
                    return false;
            }
        });

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A child position of 9999 shows the failure dialog, whose item listener does
                // nothing; returning false leaves every click to the list's default handling.
                if (childPosition==9999){
                    final String[] items = {getString(R.string.Confirm)};
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WriteConfigActivity.this);
                    builder.setTitle(getString(R.string.Parameter_setting_failed));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                        }
                    });
                    builder.show();

                }
                return false;
            }
        });


        // Registered here and unregistered in onDestroy, so replies keep reaching updateUI for the
        // whole life of the activity, also while it is stopped.
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        ContextCompat.registerReceiver(this,BLEReceiever,intentFilter,ContextCompat.RECEIVER_NOT_EXPORTED);

        isReadSafteyData=false;
        mHandler = new Handler();
        // Each run does one step and reposts itself a second later until step 8; while the view is
        // hidden it neither sends nor reposts, so the chain halts until onResume calls refresh.
        r = new Runnable() {
            @Override
            public void run() {
            if(viewIsVisible){
                String dataString;
                Log.e("query","query older"+queryOrder);
                switch (queryOrder){
                    case 0:
                        // The first step also announces the start of a config sync to the home
                        // receiver.
                        Intent intent = new Intent("com.handstart.home");
                        intent.putExtra("TYPE", "SYNC_CONFIG_START");
                        sendBroadcast(intent);
                       dataString="0103231c00048e4b";
                        break;

                    case 1:
                        dataString="0103d115000c6d37";
                        break;
                    case 2:
                        dataString="010323180004cf8a";
                        break;
                    case 3:
                        dataString="0103210000418fc6";
                        break;
                    case 4:
                        dataString="0103232000184f8e";
                        break;
                    case 5:
                        dataString="0103231000084e4d";
                        break;
                    case 6:
                        dataString="0103230000084f88";
                        break;
                    case 7:
                        dataString="010323080008ce4a";
                        break;
                    case 8:
                        // Step 8 sends no frame, because the send below needs queryOrder under 8;
                        // it only pushes the cached replies to the adapter and announces the end
                        // of the sync.
                        mAdapter.setStringdata(bleData46, bleData34, bleData45, bleData41, bleData47,bleData44,bleData42);// 从本地读取数据给adpter
                        mAdapter.notifyDataSetChanged();
                        Intent intent1 = new Intent("com.handstart.home");
                        intent1.putExtra("TYPE", "SYNC_CONFIG_END");
                        sendBroadcast(intent1);
                    default:
                        dataString="0103d0000026fcd0";
                        break;
                }

                if(queryOrder<8){
                    Intent intent = new Intent("com.handerstarBMS.BLE");
                    intent.putExtra("TYPE", "WRITE");
                    intent.putExtra("DATA", dataString);
                    sendBroadcast(intent);
                }
                // Advanced right after sending, so the reply to step N arrives while queryOrder is
                // already N+1, which is what updateUI matches on.
                queryOrder=queryOrder+1;
                // After step 8 it becomes 9, so it wraps to 0, hides the progress bar and enables
                // the list; the first full chain is what unlocks the list disabled in onCreate.
                if(queryOrder>8){
                    queryOrder=0;
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mExpandableListView.setEnabled(true);
                }else{
                    mHandler.postDelayed(this, 1000);
                }
            }
            }
        };
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        // Kept disabled until a whole read has finished.
        mExpandableListView.setEnabled(false);

    }
    /**
     * 初始化数据
     */
    private void initData() {
        // The two lists are parallel: group i uses child list i, so an entry added to one needs a
        // matching entry at the same index in the other. Both end with 19 entries; the first group
        // has 8 children and each other group has one.
        mGroupNameList = new ArrayList<>();
        mGroupNameList.add(getString(R.string.basic_setting));
        mGroupNameList.add(getString(R.string.Dormancy_function));
        mGroupNameList.add(getString(R.string.Heating_function));
        mGroupNameList.add(getString(R.string.Condensation_function));
        mGroupNameList.add(getString(R.string.Equilibrium_function));

        //保护参数
        mGroupNameList.add(getString(R.string.Single_section_overvoltage));
        mGroupNameList.add(getString(R.string.Single_low_pressure));
        mGroupNameList.add(getString(R.string.Total_pressure_overvoltage));
        mGroupNameList.add(getString(R.string.Total_pressure_low));
        mGroupNameList.add(getString(R.string.Charge_overcurrent));
        mGroupNameList.add(getString(R.string.Discharge_overcurrent));
        mGroupNameList.add(getString(R.string.Over_temperature_charging));
        mGroupNameList.add(getString(R.string.Charging_low_temperature));
        mGroupNameList.add(getString(R.string.Discharge_over_temperature));
        mGroupNameList.add(getString(R.string.Discharge_low_temperature));
        mGroupNameList.add(getString(R.string.MOS_over_temperature));
        mGroupNameList.add(getString(R.string.Pressure_difference_is_too_large));
        mGroupNameList.add(getString(R.string.Low_electricity_consumption));
        mGroupNameList.add(getString(R.string.shortProtection));



        mItemNameList = new ArrayList<>();
        List<String> childList = new ArrayList<>();
        childList.add("mos继电器设置");
        childList.add("电池设置");
        childList.add("串数");
        childList.add("电池包容量");
        childList.add("循环次数");
        childList.add("预充时间");
        childList.add("采样电阻阻值");
        childList.add("采样电阻数量");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("休眠功能");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("加热功能");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("冷凝功能");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("均衡功能");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("单节过压");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("单节低压");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("总压过压");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("总压低压");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("充电过流");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("放电过流");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("充电过温");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("充电低温");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("放电过温");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("放电低温");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("MOS过温");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("压差过大");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("电量过低");
        mItemNameList.add(childList);

        childList = new ArrayList<>();
        childList.add("电量过低");
        mItemNameList.add(childList);

    }
    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; the end broadcast goes out here as well, so the
        // end of the sync is announced even when step 8 never ran.
        unregisterReceiver(BLEReceiever);
        Intent intent = new Intent("com.handstart.home");
        intent.putExtra("TYPE", "SYNC_CONFIG_END");
        sendBroadcast(intent);
        super.onDestroy();
    }

    @Override
    public void onStop(){
        // A false value makes the next Runnable tick stop the chain without reposting.
        viewIsVisible = false;
        super.onStop();
    }
    @Override
    public void onResume() {
        // Each return to the foreground, the first one after onCreate included, starts a fresh
        // full read.
        viewIsVisible = true;
        refresh();
        super.onResume();

    }
    private void refresh() {
        // Clears the shown values first so that old data is not mixed with the new read.
        mAdapter.clearData();
        mProgressBar.setVisibility(View.VISIBLE);
        titleTextview.setText(getString(R.string.Config_device));
        // One read chain at a time, from its first query, as the cleared view needs every block.
        mHandler.removeCallbacks(r);
        queryOrder = 0;
        mHandler.postDelayed(r, 1000);//延迟发送
    }

    private void updateUI(String bleData) {
        // Works on unsigned byte values: each byte is masked with 0xff, so 0xF0 reads as 240, not
        // -16.
        byte[] byte_data= Utils.hexToBytes(bleData);

        //byte[] 转换成int[]
        int s = byte_data.length;
        int ret[] = new int[s];
        for (int i=0; i < s; i++)
        {
            ret[i] = byte_data[i] & 0xff;
        }

        // Frames shorter than 3 bytes have no third byte to classify, so they are dropped.
        if (ret.length < 3) return;
        int pos = 0;
        // 0x82 is 130, exactly 13 blocks of 10 bytes after 3 header bytes, so the length check
        // covers every pos up to 132. Each block holds five big-endian 16-bit values; for i=1,
        // j=2, pos is 3+10+4=17 and the value is ret[17]*256+ret[18].
        if (ret[2] == 0x82 && ret.length >= 3 + 13 * 10) { //安全保护参数
            for (int i = 0; i < 13; i++) {
                for (int j = 0; j < 5; j++) {
                    int value;

                    pos = 3 + i * 10 + j * 2;
                    value = (ret[pos] * 256 + ret[pos + 1]);

                    mAdapter.setSafteValue(i, j, value);
                }
            }
            bleData41 = bleData;
            if(!isReadSafteyData){
                isReadSafteyData = true;
            }
        }
        // Like the 0x82 branch this does not return, so the result check at the end still runs.
        // mode reads bytes 7 and 8 big-endian while res swaps them, so the relay bit 0x400 is bit
        // 2 of ret[8]. Example: ret[7]=0x82, ret[8]=0x60 gives mode 0x8260, with the sleep,
        // balance, cool and heat bits set, and res 0x6082, whose 0x400 bit is clear.
        if (ret[2] == 0x18 && ret.length >= 9) { //基本设置
            int minVoltage;
            int maxVoltage;
            int res;
            int mode;

            minVoltage = ret[3];
            maxVoltage = ret[4];
            mode = ret[7] * 256 + ret[8];
            res = ret[8] * 256 + ret[7];

            int sleepValue = mode&0x200;
            sleepMode = sleepValue;
            int balance = mode&0x8000;
            balanceMode = balance;
            int cool = mode&0x40;
            coolMode = cool;
            int heat = mode&0x20;
            heatMode = heat;
            int mosRelay = res&0x400;
            mosRelayMode = mosRelay;

            mAdapter.setMode(sleepValue,balance,cool,heat,mosRelay);
            bleData34 = bleData;
            Log.e("data", "read bledata34:" +bleData);

        }
        // Frames with third byte 0x30 are cached whatever the step, and like the next branches
        // return early, skipping the result check.
        if (ret[2] == 0x30) { //mos



            bleData47 = bleData;
            Log.e("data", "read bledata47");
            return;

        }else if(ret[2] == 0x10&&queryOrder==6){ //静态保护
            // Reply to the step-5 request, which arrives while queryOrder is already 6; a 0x10
            // reply at queryOrder 7 goes to the next branch, and one at 8 to the decoding further
            // down.
            bleData44 = bleData;
            Log.e("data", "read bledata44");
            return;

        }else if(ret[2] == 0x10&&queryOrder==7){ //充放电控制
            bleData42 = bleData;
            Log.e("data", "read bledata42");
            return;

        }else if(ret[2] == 0x08&&queryOrder==1){ //基本设置
            // Reply to the step-0 request (queryOrder now 1); reading index 10 needs at least 11
            // bytes, holding four big-endian 16-bit values after the header.
            if (ret.length < 11) return;
            serialCount = ret[3] * 256 + ret[4];
            resistanceValue = ret[5] * 256 + ret[6];
            resistanceCount = ret[7] * 256 + ret[8];
            preChargeDischargeTime = ret[9] * 256 + ret[10];
            mAdapter.set46(serialCount,resistanceValue,resistanceCount,preChargeDischargeTime);

            bleData46 = bleData;
            Log.e("data", "read bledata46");
            return;

        }else if(ret[2] == 0x08&&queryOrder==3){ //基本设置2
            // Reply to the step-2 request (queryOrder now 3). Capacity uses integer division, so
            // raw 1000 (0x03E8) gives 100, and raw 1005 gives 100 too.
            if (ret.length < 7) return;
            batteryCapacity = (ret[3] * 256 + ret[4])/10;
            loopCount = ret[5] * 256 + ret[6];
            mAdapter.set45(batteryCapacity,loopCount);

            bleData45 = bleData;
            Log.e("data", "read bledata45");
            return;

        }
        // Reply to the step-7 request, seen while queryOrder is 8, with 19 bytes for eight 16-bit
        // values. The first four are divided by 10 as floats, so raw 500 (0x01F4) becomes 50.0;
        // the other four stay raw. No return follows, so the result check below runs too.
        if (ret[2] == 0x10&&queryOrder==8&&ret.length >= 19) { //充放电控制

            chargeRefrenceCurrent = (ret[3] * 256 + ret[4])/10f;
            dischargeRefenceCurrent = (ret[5] * 256 + ret[6])/10f;
            chargeShortCurrent = (ret[7] * 256 + ret[8])/10f;
            dischargeShortCurrent = (ret[9] * 256 + ret[10])/10f;
            onetimePassword = ret[11] * 256 + ret[12];
            permanentPassword = ret[13] * 256 + ret[14];
            shortReserve = ret[15] * 256 + ret[16];
            shortReserve2 = ret[17] * 256 + ret[18];

            mAdapter.setShort(chargeRefrenceCurrent,dischargeRefenceCurrent,chargeShortCurrent,dischargeShortCurrent,onetimePassword,permanentPassword,shortReserve,shortReserve2);

            bleData43 = bleData;
            Log.e("data", "read bledata43:" +bleData);
        }

        // Reached only by frames that no branch above returned from. A second byte of 0x10 or 0x06
        // shows the success dialog, 0x90 or 0x86 the failure dialog, and any other value shows
        // nothing.
        if (ret[1] == 0x10 || ret[1] == 0x06){ // 参数成功写入
            final String[] items = {getString(R.string.Confirm)};
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WriteConfigActivity.this);
            builder.setTitle(getString(R.string.Parameter_setting_succeeded));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                }
            });
            builder.show();
        }else if( ret[1] == 0x90 || ret[1] == 0x86 ) {
            final String[] items = {getString(R.string.Confirm)};
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WriteConfigActivity.this);
            builder.setTitle(getString(R.string.Parameter_setting_failed));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                }
            });
            builder.show();
        }
    }

    /**
     * onReceive runs on the main thread, the same thread as mHandler, so updateUI and the Runnable
     * never run at the same time and queryOrder is read consistently.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                intent.getAction();
                String msgType = intent.getStringExtra("TYPE");

                if(msgType.equals("DID_UPDATE_DATA")) {
                    String newData = intent.getStringExtra("DATA");
                    updateUI(newData);
                    Log.e("data", "Read data2: "+newData );
                }
                if(msgType.equals("REFRESHWRITECONFIG")) {
                    refresh();
                }
                if(msgType.equals("ERRORFORMAT")) {
                    Toast.makeText(WriteConfigActivity.this, getString(R.string.entererror),Toast.LENGTH_LONG).show();
                }

            }

        }

    }


}
