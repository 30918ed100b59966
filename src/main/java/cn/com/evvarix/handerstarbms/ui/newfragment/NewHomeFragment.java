/*
 * Shows live battery-management data on the home screen by decoding hex frames that arrive as
 * broadcasts. DATAMsgReceiver passes each DID_UPDATE_DATA string to updateUI. updateUI checks a
 * trailing CRC-16 and decodes fields by the frame's third byte into fields kept across frames. It
 * then calls refreshNewUI and syncAlarmAdapter, so the text views, progress ring and alarm list
 * show the latest value of every field. NewHomeMsgReceiver answers request broadcasts by sending
 * SOC, alarm or protection snapshots back out, and it sets static flags on NewMainActivity. Both
 * receivers are registered in onCreateView and unregistered in onDestroyView.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.myApplication;
import cn.com.evvarix.handerstarbms.ui.AlarmDetailActivity;
import cn.com.evvarix.handerstarbms.utility.PrefUtils;
import cn.com.evvarix.handerstarbms.utility.Utils;
import cn.com.evvarix.handerstarbms.view.RoundProgressBar;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Must be hosted by NewMainActivity, because initView casts getActivity() to it and the code reads
 * its sendCount field.
 */
public class NewHomeFragment extends Fragment {


    View view;
    private TextView  detail_title, detail_tips;
    private TextView status_text, battery_status_text,voltage_text,capacity_text,soc_text;
    private RoundProgressBar     round_progress_bar;

    /**
     * Values for 32 cells, filled from a 0x4C frame out of bytes 3 to 66, two bytes per cell with
     * the high byte first.
     */
    private int[] serialVoltage = new int[32];
    private int[] serialBalance = new int[32];
    private float totalPressure;
    private float batteryLowTemperature;
    private float mosHighTemperature;
    private float mosLowTemperature;
    private float batteryHighTemperature;
    private float[] temperatureSensor = new float[6];
    /**
     * Each of these flags holds 0 or 1, decoded from bits of bytes 47 and 48 of a 0x32 frame.
     */
    private int Vcell_0v, Vcell_UV, Vbat_0V, Vbat_UV, CHG_0C, DSG_0C, Cellchg_0T, Cellchg_UT, Celldsg_0T, Celldsg_UT, Vdelta_0p, res, SOC_low_p, Tmos_OTP;
    /**
     * Raw byte values from a 0x2A frame, kept whole (0 to 255) rather than reduced to single bits;
     * cbc_CHG and cbc_DSG can be forced to 0 while a MOS or relay flag is set.
     */
    private int AFE1, AFE2, CAN, EEPcommunicate, SPI, Upper, Client1, LCD, Wifi, BLE, APP, EEPstorage, HSE, LSE, FLASH, BALANCE, ADC, HEAT, COOL, cbc_CHG, cbc_DSG;
    /**
     * The MOS and relay fields hold 0 or 1 from bits of byte 4 of a 0x18 frame, and they keep that
     * value while frames of other types arrive.
     */
    private int chgMOS;
    private int preMOS;
    private int dsgMOS;
    private int chgRelay;
    private int preRelay;
    private int dsgRelay;
    private int mainRelay;
    /**
     * Ends as 1 when the last 0x18 frame had none of the three MOS bits set, otherwise 0.
     */
    private int isRelayMode = 0;
    private float environmentTemperature1;
    private float environmenTemperature2;
    private float environmenTemperature3;
    private float current;
    private int startUp;
    private int soc;
    private float soh;
    private float availableCapicity;
    private NewMainActivity mActivity;
    /**
     * Rebuilt with twelve values on each 0x2A frame and sent out by sendProtectionData.
     */
    private List<String> protectionArray = new ArrayList<>(); //保护数据
    /**
     * After initdata this field refers to the same list object as alarmRealtimeDataList, so it
     * always holds what syncAlarmAdapter last wrote.
     */
    private List<String> collectionList; //报警

    private int socCalib;//soc校准
    private int fullCapicity ;// 满充容量
    private int factoryCapicity;//出厂容量
    float currentChg,currentDsg;//充放电电流
    private float batteryLoopCount;
    /**
     * Byte 48 of the latest 0x32 frame; its eight bits become the flags Vcell_0v through
     * Celldsg_0T.
     */
    private int thirdSafeystatusSecondbyte ;//安全相关信息状态标志

    // 日志相关参数
    private String logStatus = "NO";
    private String soundStatus = "NO";
    private String logInterval;
    private int curLogCount = 0 ;



    private int differentialPressure;//电压差
    /**
     * Registered in initdata and again in onHiddenChanged, and unregistered in onDestroyView.
     */
    private DATAMsgReceiver BLEReceiever;
    private ArrayList<String> alarmRealtimeDataList ;
    private int res5;
    private int res6;
    private int thirdSafeystatus;
    private int Res;
    private int Directshort;
    private int Vcellmin;
    private int VcellMax;
    private int VcellMaxPosition;
    private int VcellminPosition;
    private boolean viewIsVisible;





    private NewHomeMsgReceiver newHomeMsgReceiver;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_home, container, false);
        initView();
        initdata();
        return view;
    }

    /**
     * Both receivers use RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach them;
     * onDestroyView unregisters these same two objects.
     */
    private void initdata() {
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        ContextCompat.registerReceiver(getActivity(), BLEReceiever, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        newHomeMsgReceiver = new NewHomeMsgReceiver();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.handstart.home");
        ContextCompat.registerReceiver(getActivity(), newHomeMsgReceiver, intentFilter1, ContextCompat.RECEIVER_NOT_EXPORTED);

        alarmRealtimeDataList = new ArrayList<>();
        // Assigns a reference, not a copy, so the in-place clear and refill in syncAlarmAdapter is
        // seen through both fields.
        collectionList = alarmRealtimeDataList;



    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getActivity returns null once the fragment is detached, and in that case the unregister
        // calls are skipped.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(BLEReceiever);
            getActivity().unregisterReceiver(newHomeMsgReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        viewIsVisible = true;
        // Read on every resume, so preference changes made on other screens apply when this screen
        // returns.
        logStatus = PrefUtils.getString("isLogOn", "NO", getActivity());
        soundStatus = PrefUtils.getString("isSoundOn", "NO", getActivity());
        logInterval = PrefUtils.getString("TimeInterval", "1", getActivity());
        // This second read, from the int preference with default 5, decides the final value of
        // logInterval.
        logInterval = String.valueOf(PrefUtils.getInt("TimeInterval", 5, getActivity()));

        super.onResume();
    }
    private void initView() {
        status_text = (TextView) view.findViewById(R.id.status_text);
        battery_status_text = (TextView) view.findViewById(R.id.battery_status_text);
        voltage_text = (TextView)view.findViewById(R.id.voltage_text);
        capacity_text = (TextView) view.findViewById(R.id.capacity_text);
        round_progress_bar = (RoundProgressBar)view.findViewById(R.id.round_progress_bar);
        soc_text = (TextView) view.findViewById(R.id.quan_elect);

        detail_tips = (TextView) view.findViewById(R.id.detail_tips);
        detail_title = (TextView) view.findViewById(R.id.detail_title);


        mActivity = (NewMainActivity) getActivity();

        // Sets the tip from the static connection flag when the view is created; after that,
        // CONNECT_STATUS_CHANGED broadcasts update it.
        if (NewMainActivity.isConnected){
            detail_tips.setText(getString(R.string.online));
            detail_tips.setVisibility(android.view.View.GONE);
        } else {
            detail_tips.setVisibility(android.view.View.VISIBLE);
            detail_tips.setText(getString(R.string.offline));
        }

        view.findViewById(R.id.battery_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current alarm list, and the extras are written at click time, so they
                // carry the values from the last decoded frame.
                Intent toalarmDetIntent = new Intent(getActivity(), AlarmDetailActivity.class);
                Bundle bundle = new Bundle();
                toalarmDetIntent.putExtras(bundle);
                bundle.putStringArrayList("alarmRealtimeDataList", alarmRealtimeDataList) ;
                toalarmDetIntent.putExtras(bundle);
                startActivity(toalarmDetIntent);
            }
        });
    }
    private void updateUI(String data){

        // Converts the hex string to bytes and widens each one to 0..255, so a signed byte 0xF0
        // reads as 240 instead of -16.
        byte[] bs = Utils.hexToBytes(data);

        int[] buff = new int[bs.length];
        for (int i = 0; i < bs.length; ++i) {
            buff[i] = (bs[i] & 0x00FF);
        }
        int bufLen = buff.length;
        // Index 2 holds the frame type, so shorter input cannot be classified and stops here.
        if (bufLen < 3) {
            Log.e("data","length <3");
            return;
        }

        if (NewMainActivity.isConnected && mActivity.sendCount != -1) {
            detail_tips.setText("Connected");
        }

        // CRC-16 (Modbus) over all bytes except the trailing two CRC bytes
        long i, j;
        long crc;
        long crchi;
        long crclo;
        crc = 0xFFFF;
        for (i = 0; i < bufLen - 2; i++) {
            crc = crc ^ (buff[(int) i] & 0xFF);
            for (j = 0; j < 8; j++) {
                if ((crc & 1) == 1)
                    crc = (crc >> 1) ^ 0xa001;
                else
                    crc = crc >> 1;
            }
        }
        // Splits the 16-bit result: crc 0x1234 gives crchi 0x12 and crclo 0x34. The frame must end
        // with crclo and then crchi (low byte first), and any mismatch drops the whole frame
        // before any field changes.
        crchi = (crc / 256);
        crclo = crc - crchi * 256;
        if ((crchi != (buff[bufLen - 1] & 0xFF)) | (crclo != (buff[bufLen - 2] & 0xFF))) {
            Log.e("Main", "received crc error：Len:" + data.length() + " [" + data + "]" );
            return;
        }

        //单独的BMS数据按照通信协议单独解析
        if (((buff[2]) == 0X4C) & (bufLen > 74)) {
            //获取电池组信息

            differentialPressure = buff[75] * 256 + buff[76];//压差
            // Example: bytes 0x14 0x50 give 5200, and 5200 * 10 / 1000 = 52.0, the volts shown by
            // refreshNewUI.
            totalPressure = (float) (buff[77] * 256 + buff[78]);//电池组总电压
            totalPressure = totalPressure * 10 / 1000;

            VcellMax = buff[67] * 256 + buff[68];
            Vcellmin = buff[69] * 256 + buff[70];
            VcellMaxPosition = buff[71] * 256 + buff[72];
            VcellminPosition = buff[73] * 256 + buff[74];


            for (int cell = 0; cell < 32; cell++) {
                // Cell n reads bytes 3+2n (high) and 4+2n (low): cell 0 reads bytes 3 and 4, and
                // cell 31 reads bytes 65 and 66.
                serialVoltage[cell] = (buff[3 + cell * 2] & 0xff) * 256 + buff[3 + cell * 2 + 1];
            }
        }
        if (((buff[2]) == 0X32 & (bufLen > 30))) {
            //温度信息
            batteryHighTemperature = (float) (buff[23] * 256 + buff[24] - 400) / 10;
            // Raw 125 gives 12.5. The charge current is stored in current whenever it is above
            // zero, otherwise the discharge current is.
            currentChg = (float) (buff[27] * 256 + buff[28]) / 10;
            currentDsg = (float) (buff[29] * 256 + buff[30]) / 10;
            current = currentChg > 0 ? currentChg : currentDsg;
            batteryLoopCount = (float) (buff[41] * 256 + buff[42]);
            // Raw 1000 becomes 10000 after the multiply by 10.
            fullCapicity = buff[37] * 256 + buff[38];
            fullCapicity *= 10;
            CHG_0C = (thirdSafeystatusSecondbyte & 0x10) > 0 ? 1 : 0;
            DSG_0C = (thirdSafeystatusSecondbyte & 0x20) > 0 ? 1 : 0;
            // Both safety bytes are stored masked to 0..255, and the bit flags below read them
            // from this frame.
            thirdSafeystatusSecondbyte = buff[48];
            thirdSafeystatusSecondbyte = buff[48] & 0xff;
            thirdSafeystatus = buff[47] & 0xff;
            soc = buff[31] * 256 + buff[32];
            soh = buff[33] * 256 + buff[34];
            availableCapicity = buff[35] * 256 + buff[36];
            Vcell_0v = (thirdSafeystatusSecondbyte & 0x01) > 0 ? 1 : 0;
            Vcell_UV = (thirdSafeystatusSecondbyte & 0x02) > 0 ? 1 : 0;
            Vbat_0V = (thirdSafeystatusSecondbyte & 0x04) > 0 ? 1 : 0;
            Vbat_UV = (thirdSafeystatusSecondbyte & 0x08) > 0 ? 1 : 0;
            CHG_0C = (thirdSafeystatusSecondbyte & 0x10) > 0 ? 1 : 0;
            DSG_0C = (thirdSafeystatusSecondbyte & 0x20) > 0 ? 1 : 0;
            Cellchg_0T = (thirdSafeystatusSecondbyte & 0x40) > 0 ? 1 : 0;
            Celldsg_0T = (thirdSafeystatusSecondbyte & 0x80) > 0 ? 1 : 0;
            // Bits 0x01 to 0x20 of byte 47 fill six more flags, and its two highest bits are not
            // read.
            Cellchg_UT = (thirdSafeystatus & 0x01) > 0 ? 1 : 0;
            Celldsg_UT = (thirdSafeystatus & 0x02) > 0 ? 1 : 0;
            Vdelta_0p = (thirdSafeystatus & 0x04) > 0 ? 1 : 0;
            res = (thirdSafeystatus & 0x08) > 0 ? 1 : 0;
            SOC_low_p = (thirdSafeystatus & 0x10) > 0 ? 1 : 0;
            Tmos_OTP = (thirdSafeystatus & 0x20) > 0 ? 1 : 0;

        }
        if (((buff[2]) == 0X2A & (bufLen > 20))) {
            //保护信息
            AFE1 = buff[21];
            AFE2 = buff[22];
            CAN = buff[23];
            EEPcommunicate = buff[24];
            SPI = buff[25];
            Upper = buff[26];
            Client1 = buff[27];
            LCD = buff[28];
            Wifi = buff[29];
            BLE = buff[30];
            APP = buff[31];
            EEPstorage = buff[33];
            HSE = buff[34];
            LSE = buff[35];
            FLASH = buff[36];
            BALANCE = buff[37];
            ADC = buff[38];
            HEAT = buff[39];
            COOL = buff[40];
            cbc_CHG = buff[32];
            cbc_DSG = buff[41];
            // Uses MOS and relay flags from the last 0x18 frame. While any of them is set, both
            // cbc values are cleared, so the alarm list shows them as 0 and refreshNewUI cannot
            // report a short circuit.
            if ((preMOS > 0) | (chgMOS > 0) | (dsgMOS > 0) | (preRelay > 0) | (chgRelay > 0) | (dsgRelay > 0) | (mainRelay > 0)) {
                cbc_CHG = 0;
                cbc_DSG = 0;
            }
            // Order is bytes 9, 13, 17, then 10, 14, 18, then 11, 15, 19, then 12, 16, 20: four
            // groups of three bytes, each four apart.
            protectionArray.clear();
            protectionArray.add(String.valueOf(buff[9]));
            protectionArray.add(String.valueOf(buff[13]));
            protectionArray.add(String.valueOf(buff[17]));

            protectionArray.add(String.valueOf(buff[10]));
            protectionArray.add(String.valueOf(buff[14]));
            protectionArray.add(String.valueOf(buff[18]));

            protectionArray.add(String.valueOf(buff[11]));
            protectionArray.add(String.valueOf(buff[15]));
            protectionArray.add(String.valueOf(buff[19]));
            protectionArray.add(String.valueOf(buff[12]));
            protectionArray.add(String.valueOf(buff[16]));
            protectionArray.add(String.valueOf(buff[20]));

        }
        if ((buff[2]) == 0X18) {
            //启动标志
            startUp = buff[3];
            // Bits 0x01 up to 0x80 map in turn to startUp, preMOS, chgMOS, dsgMOS, preRelay,
            // chgRelay, dsgRelay and mainRelay, replacing the startUp read from byte 3. For
            // example, 0x0C sets only chgMOS and dsgMOS.
            int mosStatus = buff[4] & 0xff;
            startUp = (mosStatus & 0x01) > 0 ? 1 : 0;
            preMOS = (mosStatus & 0x02) > 0 ? 1 : 0;
            chgMOS = (mosStatus & 0x04) > 0 ? 1 : 0;
            dsgMOS = (mosStatus & 0x08) > 0 ? 1 : 0;
            preRelay = (mosStatus & 0x10) > 0 ? 1 : 0;
            chgRelay = (mosStatus & 0x20) > 0 ? 1 : 0;
            dsgRelay = (mosStatus & 0x40) > 0 ? 1 : 0;
            mainRelay = (mosStatus & 0x80) > 0 ? 1 : 0;
            // isRelayMode ends at 0 if any of the three MOS bits is set, and at 1 otherwise,
            // whatever its previous value.
            if ((preMOS + chgMOS + dsgMOS) > 0) {
                if (isRelayMode == 1) {
                    isRelayMode = 0;
                }
                isRelayMode = 0;
            } else {
                if (isRelayMode == 0) {
                    isRelayMode = 1;
                }
                isRelayMode = 1;
            }

        }
        // Runs after every frame that passes the CRC, whatever its type, so the screen and alarm
        // list are rebuilt from all stored fields.
        refreshNewUI();
        syncAlarmAdapter();
    }
    private void refreshNewUI() {
        // Also copies soc into the static myApplication.SOC.
        soc_text.setText(""+soc);
        myApplication.SOC = soc;
        round_progress_bar.setProgress(soc);
        DecimalFormat decimalFormat=new DecimalFormat("#.##");
        // Divides the raw capacity by 100 and keeps at most two decimals: 5000 shows "50 Ah" and
        // 1234 shows "12.34 Ah".
        String capacity = decimalFormat.format(availableCapicity/100);
        capacity_text.setText(capacity+" Ah");
        String voltage = decimalFormat.format(totalPressure);
        voltage_text.setText(voltage+" V");

        // The first matching case wins, so a frame with discharge current shows discharging even
        // when an over-current flag is set. chgORdsg is only written in the first two cases and
        // keeps its old value otherwise.
        if (currentDsg > 0) {
            //放电
            myApplication.chgORdsg = 1;
            status_text.setText(getContext().getString(R.string.discharging));
        } else if (currentChg > 0) {
            //充电
            myApplication.chgORdsg = 2;
            status_text.setText(getContext().getString(R.string.charging));

        } else if (((cbc_DSG > 0) && (preMOS == 0) && (chgMOS == 0) && (dsgMOS == 0) && (preRelay == 0) && (chgRelay == 0) && (dsgRelay == 0) && (mainRelay == 0))) {
            status_text.setText(getContext().getString(R.string.shortcircuit));
        } else if ((CHG_0C > 0) || (DSG_0C > 0)) {
            status_text.setText(getContext().getString(R.string.over_current));

        } else if ((Cellchg_0T > 0) || (Celldsg_0T > 0)) {
            status_text.setText(getContext().getString(R.string.over_temperature));

        } else if ((Vcell_UV > 0) || (Vbat_UV > 0)) {
            status_text.setText(getString(R.string.under_voltage));

        } else {
            status_text.setText(getString(R.string.standby));

        }

        // && binds tighter than ||, so the cbc_DSG check and the seven zero checks form one term,
        // and any other listed flag alone gives fault. Vcell_0v and Vbat_0V affect only this text,
        // not the status line above.
        if ((cbc_DSG>0)&&(preMOS == 0) && (chgMOS == 0) && (dsgMOS == 0) && (preRelay == 0) && (chgRelay == 0) && (dsgRelay == 0) && (mainRelay == 0)||(CHG_0C>0)||(DSG_0C>0)||(Cellchg_0T>0)||(Celldsg_0T>0)||(Vcell_0v>0)||(Vbat_0V>0)||(Vcell_UV>0)||(Vbat_UV>0)){
            battery_status_text.setText(getActivity().getString(R.string.fault));
        }else{
            battery_status_text.setText(getActivity().getString(R.string.perfect));

        }
    }
    /**
     * Refills the shared list in place with 37 entries in a fixed order. Position is the only
     * label each value carries, so reordering changes the meaning for the alarm screen intent and
     * for sendAlarmData.
     */
    public void syncAlarmAdapter() {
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
    }
    /**
     * Builds one line with a timestamp, all 32 cell values, currents, SOC, MOS flags, temperatures
     * and safety flags, and writes it to the Android log under tag "home".
     */
    private void writeLog() {
        String log;
        String serialvoltStr = "";
        for (int itt = 0; itt < 32; itt++) {
            serialvoltStr = serialvoltStr + " cell " + (itt + 1) + ": " + serialVoltage[itt] + "mV";
        }
        log = getCurtime() + " CBC_chg:" + cbc_CHG + " CBC_dsg:" + cbc_DSG + " " + serialvoltStr;
        log += getString(R.string.total_voltage)+" " + totalPressure + "V "+getString(R.string.chargeCurrent) + currentChg + ""+getString(R.string.dischargeCurrent)+"" + currentDsg + "A ";
        log += " SOC:" + soc + "% "+getString(R.string.Residual_capacity) + ":" + availableCapicity + "mAh ";
        log += getString(R.string.prefill_MOS)+": " + preMOS + " "+getString(R.string.charge_MOS)+": " + chgMOS + " "+getString(R.string.discharge_MOS)+": " + dsgMOS;

        for (int itt = 0; itt < 6; itt++) {
            log += " "+getString(R.string.Temperature_probes) + itt + ": " + temperatureSensor[itt] + "℃";
        }
        log += " "+getString(R.string.ambient_temperature)+"1: " + environmentTemperature1 + "℃";
        log += " "+getString(R.string.ambient_temperature)+"2: " + environmenTemperature2 + "℃";
        log += " "+getString(R.string.ambient_temperature)+"3: " + environmenTemperature3 + "℃";

        log += " "+getString(R.string.MOS_the_highest_temperature)+": " + mosHighTemperature + "℃";
        log += " "+getString(R.string.The_lowest_temperature_of_MOS)+": " + mosLowTemperature + "℃";

        log += " "+getString(R.string.Single_section_overvoltage)+": " + Vcell_0v + " "+getString(R.string.Single_low_pressure)+": " + Vcell_UV + " "+getString(R.string.Total_pressure_overvoltage)+": " + Vbat_0V + " "+getString(R.string.Total_pressure_low)+": " + Vbat_UV + " "+getString(R.string.Charge_overcurrent)+": " + CHG_0C + " "+getString(R.string.Discharge_overcurrent)+": " + DSG_0C + " "+getString(R.string.Over_temperature_charging)+": " + Cellchg_0T + " "+getString(R.string.Charging_low_temperature)+": " + Cellchg_UT + " "+getString(R.string.Discharge_over_temperature)+": " + Celldsg_0T + " "+getString(R.string.Discharge_low_temperature)+": " + Celldsg_UT + " "+getString(R.string.Vdelta_0p)+": " + Vdelta_0p + " "+getString(R.string.Res)+": " + res + " "+getString(R.string.MOS_over_temperature)+": " + Tmos_OTP + " "+getString(R.string.SOC_over_low_temperature)+": " + SOC_low_p;
        log += "\n";
        Log.e("home","writelog"+log);
    }
    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss in the default locale and time zone.
     */
    private String getCurtime() {
        Date date = new Date();
        date.toLocaleString();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Sends six values as strings in this order: soc, soh, availableCapicity, fullCapicity,
     * factoryCapicity, batteryLoopCount. Float fields print with a decimal point, so soh 100
     * becomes "100.0". The list from Arrays.asList is Serializable, which the cast needs.
     */
    private void sendSocData() {
        Intent intentBus = new Intent("com.aashop.homeya.broadcast");
        intentBus.putExtra("TYPE","SOC_DATA");
        String[] data = new String[]{String.valueOf(soc),String.valueOf(soh),String.valueOf(availableCapicity),
                String.valueOf(fullCapicity),String.valueOf(factoryCapicity),String.valueOf(batteryLoopCount)};
        Bundle bundle = new Bundle();
        bundle.putSerializable("data",(Serializable) Arrays.asList(data));
        intentBus.putExtra("bundle",bundle);
        getActivity().sendBroadcast(intentBus);
    }

    /**
     * Sends the alarm list object itself, so its content is whatever the last syncAlarmAdapter
     * call left in it.
     */
    private void sendAlarmData() {
        Intent intentBus = new Intent("com.aashop.homeya.broadcast");
        intentBus.putExtra("TYPE","GET_ARARM");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data",(Serializable) collectionList);
        intentBus.putExtra("bundle",bundle);
        getActivity().sendBroadcast(intentBus);
    }

    /**
     * Follows the same pattern with the twelve protection values; the list stays empty until the
     * first 0x2A frame arrives.
     */
    private void sendProtectionData() {
        Intent intentBus = new Intent("com.aashop.homeya.broadcast");
        intentBus.putExtra("TYPE","GET_PROTECTION");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data",(Serializable) protectionArray);
        intentBus.putExtra("bundle",bundle);
        getActivity().sendBroadcast(intentBus);
    }

    /**
     * When the fragment becomes visible again, BLEReceiever is registered for the data action once
     * more.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.handerstarBMS.DATA");
            ContextCompat.registerReceiver(getActivity(), BLEReceiever, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

    }

    /**
     * Handles request broadcasts on "com.handstart.home". Each TYPE value is tested on its own,
     * and an unknown type does nothing.
     */
    private class NewHomeMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                Log.e("intent","intent:"+type);
                if (type == null) {
                    return;
                }
                if (type.equals("SOC")){
                    sendSocData();
                }
                if (type.equals("ALARM")){
                    sendAlarmData();
                }
                if (type.equals("LOG")){

                }
                if (type.equals("PROTECTION")){
                    sendProtectionData();
                }
                if (type.equals("CLEARLOG")){

                }
                if (type.equals("CLEARPROTECTION")){
                    // Sets a static flag on NewMainActivity that is read outside this class.
                    NewMainActivity.isNeedForClearProtectRecord = true;
                }


                // SYNC_CONFIG_START and SYNC_CONFIG_END set and clear the static isSyncConfig
                // flag, so a start without an end leaves it set.
                if (type.equals("SYNC_CONFIG_START")){
                    NewMainActivity.isSyncConfig = true;
                }
                if (type.equals("SYNC_CONFIG_END")){
                    NewMainActivity.isSyncConfig = false;
                }
            }

        }
    }
    /**
     * Handles "com.handerstarBMS.DATA" broadcasts, telling data frames and connection status
     * changes apart by the TYPE extra.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {

        // 收到消息到处理逻辑
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getStringExtra("TYPE");
            if (action == null) {
                return;
            }
            if (action.equals("DID_UPDATE_DATA")) {
                // DATA carries the frame as a hex string; updateUI drops frames that are too short
                // or fail the CRC.
                String data = intent.getStringExtra("DATA");
                Log.e("data", "Read data: " + data);
                updateUI(data);
            }
            if (action.equals("CONNECT_STATUS_CHANGED")) {
                try {
                    // A missing STATUS extra gives null, the isEmpty call then throws, and the
                    // catch below ends handling with no change.
                    String status = intent.getStringExtra("STATUS");
                    if (status.isEmpty())
                        return;
                    if (status.equals("CONNECTED")) {
                        String addr = intent.getStringExtra("NAME");
                        Log.e("zsy","device connected"+addr);
                        detail_title.setVisibility(View.VISIBLE);
                        detail_tips.setText(getString(R.string.online));
                        detail_title.setText(addr);
                        NewMainActivity.isConnected = true;
                        // Setting sendCount to -1 stops updateUI from replacing the online tip
                        // with "Connected" until sendCount changes elsewhere.
                        mActivity.sendCount = -1;
                        mActivity.receieveCount = 0;
                        if (addr != null) {
                            detail_tips.setText(getString(R.string.online));
                            detail_title.setText(addr);
                        }
                        return;
                    }
                    if (status.equals("DISCONNECT")) {
                        // Clears the flag and the device name, but the last decoded values stay on
                        // screen.
                        NewMainActivity.isConnected = false;
                        detail_tips.setText(R.string.offline);
                        detail_title.setText("");
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }
    }
}
