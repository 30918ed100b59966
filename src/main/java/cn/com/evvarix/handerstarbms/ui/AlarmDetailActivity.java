/*
 * Shows the battery management system's alarms in one list that switches between hardware-fault
 * labels and battery-protection labels. The screen opens with the hardware tab and takes its first
 * alarm values from the "alarmRealtimeDataList" string list in the launching Intent; it then
 * registers a local receiver that pushes newer lists into the same adapter. Each value is written
 * to the adapter by position, so entry i of the incoming list belongs to row i. Tapping any row
 * ten times turns brief mode off, and the receiver is unregistered when the screen is destroyed.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.alarmAdapter;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.util.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlarmDetailActivity extends BaseActivity {

    private boolean isBriefMode=false;
    private TextView tvTitle,tvHardwaremessage,tvBatteryInfo;
    private View hardwareInentify,batteryIdentify;
    private Button exitButton;
    private Button hardwareButton,batteryButton;
    private List<String> alarmList,batteryInfoList;
    private RecyclerView AlarmRecyclerView;
    private alarmAdapter mAlarmadapter;
    /**
     * Counts row taps across the whole screen; it is never reset, so every tap from the tenth
     * onward sets brief mode off again.
     */
    private int clickCount=0;
    private ArrayList<String> alarmRealtimeDataList;
    private BLEMsgReceiver PReceiever;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_detail);

        tvTitle = (TextView)findViewById(R.id.TextviewTitle);
        tvTitle.setText(getString(R.string.warningMessage));

        tvHardwaremessage=(TextView)findViewById(R.id.textViewHardwareerror);
        tvHardwaremessage.setText(getString(R.string.hardwareAlarm));
        tvBatteryInfo=(TextView)findViewById(R.id.textViewBatteryProtect);
        tvBatteryInfo.setText(getString(R.string.batteryAlarm));

        Intent intent=getIntent();
        // Reads the alarm values passed in by the caller; the loop below needs this list, so the
        // launching Intent must carry it under this key.
        alarmRealtimeDataList=getIntent().getExtras().getStringArrayList("alarmRealtimeDataList");


        //硬件警告
        String hardwarealarmname[]= {
                getString(R.string.ComError_AFE1),
                getString(R.string.ComError_AFE2),
                getString(R.string.ComError_Can),
                getString(R.string.ComError_E2P),
                getString(R.string.ComError_SPI),
                getString(R.string.ComError_Upper),
                getString(R.string.ComError_Client1),
                getString(R.string.ComError_Screen),
                getString(R.string.ComError_Wifi),
                getString(R.string.bluetoothdevice),
                getString(R.string.ComError_App),
                getString(R.string.short_circuit),
                getString(R.string.Error_StoreE2P),
                getString(R.string.Error_HSE),
                getString(R.string.Error_LSE),
                getString(R.string.Error_Flash),
                getString(R.string.Error_ADC),
                getString(R.string.Heating),
                getString(R.string.condensation),
                getString(R.string.Res5),
                getString(R.string.Res6),
                getString(R.string.Error_CBC_DSG)};



        //电池保护
        String batterywaringname[]={
                getString(R.string.Single_section_overvoltage),
                getString(R.string.Single_low_pressure),
                getString(R.string.Total_pressure_overvoltage),
                getString(R.string.Total_pressure_low),
                getString(R.string.Charge_overcurrent),
                getString(R.string.Discharge_overcurrent),
                getString(R.string.Over_temperature_charging),
                getString(R.string.Charging_low_temperature),
                getString(R.string.Discharge_over_temperature),
                getString(R.string.Discharge_low_temperature),
                getString(R.string.Vdelta_0p),
                getString(R.string.Res),
                getString(R.string.MOS_over_temperature),
                getString(R.string.SOC_over_low_temperature),
                getString(R.string.Equilibrium),
        };

        // Arrays.asList gives fixed-size lists backed by the arrays, so neither label list can be
        // added to or shortened later.
        alarmList= Arrays.asList(hardwarealarmname);
        batteryInfoList=Arrays.asList(batterywaringname);
        AlarmRecyclerView=(RecyclerView)findViewById(R.id.recycleProtectInfo);
        AlarmRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAlarmadapter=new alarmAdapter(alarmList,null,this);
        AlarmRecyclerView.setAdapter(mAlarmadapter);
        mAlarmadapter.addDevices(alarmList);
        mAlarmadapter.clearData();
        mAlarmadapter.setOnItemClickListener(new alarmAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // Example: the first nine taps only count; the tenth tap, on any row, sets brief
                // mode off and redraws the whole list.
                clickCount++;
                if (clickCount>=10){
                    mAlarmadapter.setBriefmode(false);
                    mAlarmadapter.notifyDataSetChanged();
                }
            }
        });

        // Brief mode is set before the values are filled in, so the first drawing already uses the
        // short form.
        mAlarmadapter.setBriefmode(true);
        // Example: a list of three values fills positions 0, 1 and 2 with setColValue, and rows
        // past that keep what the adapter already holds.
        for (int i=0;i<alarmRealtimeDataList.size();i++){
            String value=alarmRealtimeDataList.get(i);
            mAlarmadapter.setColValue(i,value);

        }
        mAlarmadapter.notifyDataSetChanged();
        hardwareInentify=(View)findViewById(R.id.inditifyViewHardware);
        batteryIdentify=(View)findViewById(R.id.inditifyViewBattery);
        // Only the hardware tab's indicator is visible at first, matching the hardware labels
        // loaded above.
        batteryIdentify.setVisibility(View.INVISIBLE);
        //硬件错误
        hardwareButton=(Button)findViewById(R.id.buttonHardwareError);
        hardwareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hardwareInentify.setVisibility(View.VISIBLE);
                batteryIdentify.setVisibility(View.INVISIBLE);
                // Switching tabs only replaces the label list; it does not reapply the alarm
                // values, so the values set earlier are what the rows show.
                mAlarmadapter.addDevices(alarmList);
                mAlarmadapter.notifyDataSetChanged();
            }
        });

        exitButton=(Button)findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        batteryButton=(Button)findViewById(R.id.buttonBatteryError);
        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hardwareInentify.setVisibility(View.INVISIBLE);
                batteryIdentify.setVisibility(View.VISIBLE);
                mAlarmadapter.addDevices(batteryInfoList);
                mAlarmadapter.notifyDataSetChanged();
            }
        });





        //注册广播
        PReceiever=new BLEMsgReceiver();
        IntentFilter intentFilter=new IntentFilter();
        // Registered through LocalBroadcastManager, so only broadcasts sent with this action
        // inside the same app process reach the receiver.
        intentFilter.addAction("com.aashop.homeya.broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(PReceiever,intentFilter);
    }


    /**
     * Handles live alarm updates: when TYPE is "alarmRealtimeDataList", it takes the new list from
     * the "bundle" extra and writes each value to the adapter at its index.
     */
    private class BLEMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent != null) {
                String type=intent.getStringExtra("TYPE");
                Log.e("intent","intent:"+type);
                if (type.equals("alarmRealtimeDataList")){
                    Bundle mBundle = intent.getBundleExtra("bundle");
                    // The list is stored back into the field as well, so the latest values replace
                    // the ones that came with the launching Intent.
                    alarmRealtimeDataList=(ArrayList<String>)mBundle.getSerializable("alarmRealtimeDataList");
                    for ( int i =0;i<alarmRealtimeDataList.size();i++){
                        String value=alarmRealtimeDataList.get(i);
                        mAlarmadapter.setColValue(i,value);
                    }
                    mAlarmadapter.notifyDataSetChanged();


                }
                }

            }
        }
        //一定要在onDestroy中取消广播的注册
        @Override
        public void onDestroy() {
            // Unregistering before super.onDestroy stops the receiver from updating the adapter
            // once this screen is gone.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(PReceiever);
            super.onDestroy();
        }

}
