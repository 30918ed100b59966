/*
 * Shows live battery readings on screen: a voltage dial, a current dial, a temperature bar with a
 * marker, a cycle-life bar with an arrow, and tiles that light up for charge state and protection
 * alarms. A broadcast receiver registered in onCreateView takes hex frames of type DID_UPDATE_DATA
 * and passes them to updateUI. updateUI checks the CRC, decodes fields into instance fields
 * according to the frame's third byte, and then calls displaySoc, displaySoc1 and refreshNewUI to
 * redraw. Because the fields persist, each frame changes only its own values, while every redraw
 * uses the latest value of all of them. The same receiver also tracks connection events through
 * NewMainActivity's static flag.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.myApplication;
import cn.com.evvarix.handerstarbms.utility.Utils;

/**
 * Needs its host to be a NewMainActivity, since initView casts getActivity() to that type and the
 * receiver writes that activity's counters.
 */
public class ChartFragment extends Fragment {
    /**
     * The class's fully qualified name; the log calls in this class use their own literal tags
     * instead.
     */
    public static String TAG = "cn.com.evvarix.handerstarbms.ui.newfragment.ChartFragment";

    /**
     * Set in initView from getActivity(). The receiver registration, every drawable and colour
     * lookup and the UI-thread posts go through it, so initView must run before any of them.
     */
    private NewMainActivity mActivity;
    private View view;
    /**
     * 总电池容量-图标view
     */
    private ImageView total_pressure_img;
    /**
     * 温度 电压 实时电流 温度进度条 View
     */
    private ImageView progress_pre_icon, electric_current_view;
    private ProgressBar temperature_progressbar;
    /**
     * 温度 电压 实时电流 TextView
     */
    private TextView temperature_str, wendu_0, total_pressure_text, electric_current_text;
    /**
     * 系统参数 空闲 放电 充电
     */
    private TextView standby_text, discharging_text, charging_text;
    /**
     * 系统保护 短路保护 过电流保护 过温保护 过压保护 欠压保护
     */
    private TextView short_circuit_text, over_current_text, over_temperature_text, over_voltage_text, under_voltage_text;
    /**
     * 循环次数显示View 、TextView、箭头
     */
    private ProgressBar progress;
    private TextView cycle_life_vule;
    private ImageView progress_precent;
    /**
     * Display width in pixels less Utils.dip2px of 50, set in initView; iMW and pro2 are derived
     * the same way with 37 and 75.
     */
    private int width;
    private float currentPositiontwo;
    private int currentStatue;
    private float currentPosition;
    /**
     * 监听蓝牙返回结果
     */
    private DATAMsgReceiver BLEReceiever;
    /**
     * 最高温度 最低温度 实时电流 循环次数
     */
    private float batteryHighTemperature, batteryLowTemperature,
            current,
            batteryLoopCount;
    /**
     * 充电电流 放电电流
     */
    float currentChg, currentDsg;
    // tvWidth：循环次数字的宽度 imWidth：循环次数图标的宽度 iMW：屏幕宽度减去37dp
    private int tvWidth, imWidth, iMW;
    /**
     * 充电 放电 继电器模式
     */
    private int charge, discharge = 0, isRelayMode = 0;
    /**
     * cbc_CHG cbc_DSG
     */
    private int cbc_CHG, cbc_DSG;
    /**
     * thirdSafeystatus thirdSafeystatusSecondbyte
     */
    private int thirdSafeystatus, thirdSafeystatusSecondbyte;
    /**
     * 系统参数
     */
    private int AFE1, AFE2, CAN, EEPcommunicate, SPI, Upper, Client1, LCD, Wifi, BLE, APP, EEPstorage,
            HSE, LSE, FLASH, BALANCE, ADC, HEAT, COOL;
    /**
     * Directshort Tmos_OTP Res
     */
    private int Directshort, Tmos_OTP, Res;

    /**
     * 系統保護與系統狀態代碼
     */
    private int startUp, preMOS, chgMOS, dsgMOS, preRelay, chgRelay, dsgRelay, mainRelay;
    /**
     * Flags that updateUI sets to 0 or 1 from single bits of status byte 48, which refreshNewUI
     * reads to light the protection tiles; pro2, the last name in the list, instead holds a pixel
     * width set in initView.
     */
    private int
            SOC_low_p,//総容量低い
            Vbat_0V,//总电压过压
            Cellchg_0T,//充电过温
            Celldsg_0T,//放电高温
            Vcell_0v,//单体电压过压
            Vdelta_0p,//Voltage diff.between Cells
            CHG_0C,
            DSG_0C,
            Vcell_UV,
            Vbat_UV,
            Cellchg_UT,
            Celldsg_UT,
            pro2;
    /**
     * Total voltage in volts from a frame whose third byte is 0x4C. It keeps its last value while
     * frames of other types arrive, so the dial and text show the latest decoded reading.
     */
    private float totalPressure;
    private float scrollDistance, scrollDistancetwo;

    /**
     * Handler
     */
    public Handler handler = new Handler() {
        // Ignores the message contents. On any message it fixes the loop count at 5000, fills the
        // cycle-life bar to 5000 and takes the last branch: the arrow moves (int)(5000 / 7.57) =
        // 660 px and the number (int)(5000 / 7.9) = 632 px.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /**
                     * 更新循环次数进度与位置
                     */
                    batteryLoopCount = 5000;


                        progress.setProgress(5000);
                        cycle_life_vule.setText(Integer.valueOf((int) batteryLoopCount) + "");
                        tvWidth = cycle_life_vule.getWidth();
                        imWidth = progress_precent.getWidth();
                        currentPosition = currentPosition + scrollDistance;
                        currentPositiontwo = currentPositiontwo + scrollDistancetwo;
                    if (batteryLoopCount <= 1000) {
                        progress_precent.setTranslationX((int) (batteryLoopCount / 8.37));
                        cycle_life_vule.setTranslationX((int) (batteryLoopCount / 10.7));
                    } else if (batteryLoopCount <= 2000) {
                        progress_precent.setTranslationX((int) (batteryLoopCount / 7.87));
                        cycle_life_vule.setTranslationX((int) (batteryLoopCount / 8.5));
                    } else if (batteryLoopCount <= 3000) {
                        progress_precent.setTranslationX((int) (batteryLoopCount / 7.7));
                        cycle_life_vule.setTranslationX((int) (batteryLoopCount / 8.3));
                    } else if (batteryLoopCount <= 4000) {
                        progress_precent.setTranslationX((int) (batteryLoopCount / 7.57));
                        cycle_life_vule.setTranslationX((int) (batteryLoopCount / 8.1));
                    } else {
                        progress_precent.setTranslationX((int) (batteryLoopCount / 7.57));
                        cycle_life_vule.setTranslationX((int) (batteryLoopCount / 7.9));
                    }

                }
            });
        }
    };

    /**
     * Inflates the layout, binds views through initView, then registers the receiver for the
     * "com.handerstarBMS.DATA" action. initView must come first because it sets mActivity, which
     * the registration uses. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app;
     * onDestroyView holds the matching unregister.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chart, container, false);
        initView();
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        ContextCompat.registerReceiver(mActivity, BLEReceiever, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return view;
    }

    /**
     * Caches every view reference and sets the starting layout. The temperature bar starts at 30,
     * which under refreshNewUI's 30 + temperature mapping is 0 °C, matching the label text "0".
     */
    private void initView() {
        // An unchecked cast, so hosting this fragment in any other activity throws
        // ClassCastException here.
        mActivity = (NewMainActivity) getActivity();
        /**
         * 初始化ImageView
         */
        total_pressure_img = view.findViewById(R.id.total_pressure_img);
        progress_pre_icon = view.findViewById(R.id.progress_pre_icon);
        electric_current_view = view.findViewById(R.id.electric_current_view);
        /**
         * 初始化TextView
         */
        temperature_str = view.findViewById(R.id.temperature_str);
        wendu_0 = view.findViewById(R.id.wendu_0);
        total_pressure_text = view.findViewById(R.id.total_pressure_text);
        electric_current_text = view.findViewById(R.id.electric_current_text);

        temperature_progressbar = view.findViewById(R.id.temperature_progressbar);
        standby_text = view.findViewById(R.id.standby_text);
        discharging_text = view.findViewById(R.id.discharging_text);
        charging_text = view.findViewById(R.id.charging_text);

        short_circuit_text = view.findViewById(R.id.short_circuit_text);
        over_current_text = view.findViewById(R.id.over_current_text);
        over_temperature_text = view.findViewById(R.id.over_temperature_text);
        over_voltage_text = view.findViewById(R.id.over_voltage_text);
        under_voltage_text = view.findViewById(R.id.under_voltage_text);
        progress = view.findViewById(R.id.progress);
        cycle_life_vule = view.findViewById(R.id.cycle_life_vule);
        progress_precent = view.findViewById(R.id.progress_precent);


        /**
         * 初始化参数
         */
        WindowManager wm = getActivity().getWindowManager();
        width = wm.getDefaultDisplay().getWidth() - Utils.dip2px(getActivity(), 50);
        iMW = wm.getDefaultDisplay().getWidth() - Utils.dip2px(getActivity(), 37);
        currentStatue = 0;
        currentPosition = 0;
        currentPositiontwo = 0;
        //初始化圆形进度条、温度ProgressBar
        progress.setProgress(0);
        // Fixed starting offsets in pixels for the temperature marker and its label; refreshNewUI
        // replaces them with offsets computed from the bar width once a reading arrives.
        progress_pre_icon.setX(141);
        wendu_0.setTranslationX(152);
        pro2 = wm.getDefaultDisplay().getWidth() - Utils.dip2px(getActivity(), 75);
        temperature_progressbar.setProgress(30);
        wendu_0.setText("0");
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unregisters the receiver from the activity it was registered on, pairing with the
     * registration in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mActivity!=null) mActivity.unregisterReceiver(BLEReceiever);
    }

    /**
     * 解析蓝牙数据并刷新界面
     *
     * @param data 十六进制字符串
     */
    private void updateUI(String data) {
        // Converts the hex text to bytes with Utils.hexToBytes. Every length check below works on
        // the byte count, not on the string length that gets logged.
        byte[] buf = Utils.hexToBytes(data);
        String strDataLen = String.valueOf(data.length());
        Log.e("Main", "received：Len:" + strDataLen + " [" + data + "]");
        // 校验
        int len = buf.length;
        int[] intBuf = new int[len];

        // 把缓冲区中的字节 转换成 int
        for (int i = 0; i < buf.length; i++) {
            // Widens each signed Java byte to 0..255, so 0xC8 reads as 200 rather than -56 in the
            // arithmetic below.
            intBuf[i] = buf[i] & 0xFF;
        }
        /**
         * 校验CRC
         */
        // 如果接收到的数据小于3个字节就认为错误
        if (len < 3) {
            // Frames under three bytes are dropped. This also guarantees that intBuf[2], the type
            // byte every decode block below reads, exists.
            Log.e("data", "length <3");
            return;
        }
        // Reflected CRC-16 with polynomial 0xA001 and start value 0xFFFF (the Modbus CRC), run
        // over every byte except the last two, which carry the received CRC.
        int crc = 0xFFFF;
        int polynomial = 0xA001;
        int CRC16_Lo;
        int CRC16_Hi;
        // 校验数据,CRC校验
        for (int i = 0; i < len - 2; i++) {
            crc ^= (intBuf[i] & 0xFF); // crc ^= *data; data++;
            // Processes one bit at a time, least significant first, XOR-ing in the polynomial
            // whenever the bit shifted out is 1.
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) == 1) {
                    crc = (crc >> 1) ^ polynomial;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        // Splits the 16-bit result into bytes: crc 0x1234 gives Lo 0x34 (52) and Hi 0x12 (18).
        CRC16_Lo = crc % 256;
        CRC16_Hi = (crc - CRC16_Lo) / 256;

        // The frame stores the low CRC byte before the high one, so Lo is compared with the
        // second-to-last byte and Hi with the last. On any mismatch nothing is decoded and nothing
        // is redrawn.
        if (((CRC16_Hi != (intBuf[len - 1] & 0xFF)) |
                (CRC16_Lo != (intBuf[len - 2] & 0xFF)))) {
            Log.e("Main", "received crc error：Len:" + strDataLen + " [" + data + "]");
            return;
        }
        // 读取到总压 voltage
        if ((len > 78) & (intBuf[2] == 0x4C)) {
            // Big-endian hundredths of a volt: bytes 0x05 and 0x14 give 1300 / 100 = 13.0 V. The
            // len > 78 test keeps index 78 in range.
            totalPressure = (float) (intBuf[77] * 256 + intBuf[78]) / 100.0f;
        }

        // 读取温度、电流、循环次数与保护状态
        if ((len > 48) & (intBuf[2] == 0x32)) {
            // Each decode block fires only when the type byte matches and the frame is long enough
            // for the highest index it reads, which here is byte 48.
            int VbattxH = intBuf[23];
            int VbattxL = intBuf[24];
            // Big-endian tenths of a degree with an offset of 400: bytes 0x01 and 0xC2 give (450 -
            // 400) / 10 = 5.0 °C, and raw values under 400 give negative temperatures.
            batteryHighTemperature = (float) (VbattxH * 256 + VbattxL - 400) / 10.0f;
            currentChg = (float) (intBuf[27] * 256 + intBuf[28]) / 10.0f;  //充电电流
            currentDsg = (float) (intBuf[29] * 256 + intBuf[30]) / 10.0f;   //放电电流
            // The shown current is the charge current when it is above zero, otherwise the
            // discharge current. For example, charge bytes 0x00 0x7B with zero discharge give 12.3
            // A.
            current = currentDsg;
            if (currentChg > 0) current = currentChg;
            // Cycle count as a big-endian 16-bit value from bytes 41 and 42, so 0x05DC gives 1500.
            batteryLoopCount = intBuf[41] * 256 + intBuf[42];
            // 过流标志取自本帧的保护字节
            CHG_0C = (intBuf[48] & 0x10) > 0 ? 1 : 0;
            DSG_0C = (intBuf[48] & 0x20) > 0 ? 1 : 0;

            thirdSafeystatusSecondbyte = intBuf[48];
            thirdSafeystatusSecondbyte = thirdSafeystatusSecondbyte & 0xFF;
            Cellchg_0T = (thirdSafeystatusSecondbyte & 0x40) > 0 ? 1 : 0;
            Celldsg_0T = (thirdSafeystatusSecondbyte & 0x80) > 0 ? 1 : 0;
            Vbat_0V = (thirdSafeystatusSecondbyte & 0x04) > 0 ? 1 : 0;
            Vcell_0v = (thirdSafeystatusSecondbyte & 0x01) > 0 ? 1 : 0;
            Vcell_UV = (thirdSafeystatusSecondbyte & 0x02) > 0 ? 1 : 0;
            Vbat_UV = (thirdSafeystatusSecondbyte & 0x08) > 0 ? 1 : 0;
        }
        //系统参数
        if ((len > 41) & (intBuf[2] == 0x2A)) {
            // Copies one raw byte per field from bytes 21 through 41, with byte 32 going to
            // cbc_CHG and byte 41 to cbc_DSG. Of these, the redraw reads only cbc_DSG, for the
            // short-circuit tile.
            AFE1 = intBuf[21];
            AFE2 = intBuf[22];
            CAN = intBuf[23];
            EEPcommunicate = intBuf[24];
            SPI = intBuf[25];
            Upper = intBuf[26];
            Client1 = intBuf[27];
            LCD = intBuf[28];
            Wifi = intBuf[29];
            BLE = intBuf[30];
            APP = intBuf[31];
            EEPstorage = intBuf[33];
            HSE = intBuf[34];
            LSE = intBuf[35];
            FLASH = intBuf[36];
            BALANCE = intBuf[37];
            ADC = intBuf[38];
            HEAT = intBuf[39];
            COOL = intBuf[40];
            cbc_CHG = intBuf[32];
            cbc_DSG = intBuf[41];
        }
        // 系统状态
        if ((len > 4) & (intBuf[2] == 0x18)) {
            int systemState = intBuf[3];
            // The status byte used is intBuf[4]. Its bits from 0x01 to 0x80 map in order onto
            // startUp, preMOS, chgMOS, dsgMOS, preRelay, chgRelay, dsgRelay and mainRelay, so 0x24
            // sets chgMOS and chgRelay.
            systemState = intBuf[4] & 0xFF;
            startUp = (systemState & 0x01) > 0 ? 1 : 0;
            preMOS = (systemState & 0x02) > 0 ? 1 : 0;
            chgMOS = (systemState & 0x04) > 0 ? 1 : 0;
            dsgMOS = (systemState & 0x08) > 0 ? 1 : 0;
            preRelay = (systemState & 0x10) > 0 ? 1 : 0;
            chgRelay = (systemState & 0x20) > 0 ? 1 : 0;
            dsgRelay = (systemState & 0x40) > 0 ? 1 : 0;
            mainRelay = (systemState & 0x80) > 0 ? 1 : 0;
            // isRelayMode ends as 0 when any of the three MOS bits is set and as 1 when none is;
            // the relay bits play no part in it.
            if ((preMOS + chgMOS + dsgMOS) > 0) {
                //there has some mode:pre-mode,charging,discharge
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
        // Runs after every frame that passes the CRC, whatever its type, so fields the frame did
        // not touch are drawn again with their last values.
        displaySoc();//总电压
        displaySoc1();//电流
        refreshNewUI();
    }


    /**
     * 更新总电压表盘
     */
    private void displaySoc() {
        // Turns the needle image by a number of degrees that grows with voltage, using a factor
        // chosen by range: 13.0 V falls in the up-to-18 V range, giving 13.0 × 4.92 = 63.96
        // degrees. At 0 V the angle is 0.
        float soc_vu = 0.0f;
        float rot = 0.0f;
        if (totalPressure <= 6.0f) {
            soc_vu = totalPressure;
            rot = soc_vu * 5.9f;
        } else if (totalPressure <= 12.0f) {
            soc_vu = totalPressure;
            rot = soc_vu * 5.04f;
        } else if (totalPressure <= 18.0f) {
            soc_vu = totalPressure;
            rot = soc_vu * 4.92f;
        } else {
            soc_vu = totalPressure;
            rot = soc_vu * 4.73f;
        }
        total_pressure_img.setRotation(rot);
        Log.e("chart",total_pressure_img.getWidth()+"");
        // The pivot sits at 1/1.35 of the image width and 1/4.2 of its height, and both are
        // recomputed from the current view size on every call.
        total_pressure_img.setPivotX((float) (total_pressure_img.getWidth() / 1.35));
        total_pressure_img.setPivotY((float) (total_pressure_img.getHeight() / 4.2));
    }
    private void displaySoc1() {
        // Same scheme for the current needle, with the angle then divided by 4.1666: 30 A falls in
        // the 25 to 50 A range, so 30 × 4.6 = 138 and the needle turns 138 / 4.1666 ≈ 33.1
        // degrees.
        float soc_vu1 = 0.0f;
        float rot1 = 0.0f;
        if (current <= 25) {
            soc_vu1 = current;
            rot1 = soc_vu1 * 5.2f;
        } else if (current <= 50) {
            soc_vu1 = current;
            rot1 = soc_vu1 * 4.6f;
        } else if (current <= 75) {
            soc_vu1 = current;
            rot1 = soc_vu1 * 4.82f;
        } else {
            soc_vu1 = current;
            rot1 = soc_vu1 * 4.73f;
        }
        electric_current_view.setPivotX((float) (electric_current_view.getWidth() / 1.35));
        electric_current_view.setPivotY((float) (electric_current_view.getHeight() / 4.2));
        electric_current_view.setRotation(rot1 / 4.1666f);
    }

    private void refreshNewUI() {
        // Redraws texts, bars and status tiles from the decoded fields. The Fahrenheit value is
        // truncated: 25.0 °C gives (int) 77.0 = 77, so the label reads 25.0°C/77°F.
        int batteryT;
        batteryT = (int) (batteryHighTemperature * 1.8 + 32);
        //温度 电压 实时电流View
        wendu_0.setText(batteryHighTemperature + "°C/" + batteryT + "°F");
        // The bar uses an offset of 30, so -30 °C is progress 0 and 25 °C is progress 55.
        temperature_progressbar.setProgress((int) (30 + batteryHighTemperature));
        total_pressure_text.setText(totalPressure + "V");
        electric_current_text.setText(current + "A");
        //循环寿命
        progress.setProgress((int) batteryLoopCount);
        // Every tile switches between these two backgrounds, blue when active, and its icon and
        // text colour change with it.
        Drawable drawableOn = mActivity.getDrawable(R.drawable.tv_bg_circular_blue);
        Drawable drawableOff = mActivity.getDrawable(R.drawable.tv_bg_circular);
        Drawable drawable;
        // The discharging and charging tiles follow the decoded currents rather than the MOS bits,
        // and the standby tile lights only when both currents are zero.
        if (currentDsg > 0) {
            discharge = 1;
            drawable = mActivity.getDrawable(R.mipmap.icon_23);
            discharging_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            discharging_text.setTextColor(mActivity.getColor(R.color.white));
            discharging_text.setBackground(drawableOn);
        } else {
            discharge = 0;
            drawable = mActivity.getDrawable(R.mipmap.icon_22);
            discharging_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            discharging_text.setTextColor(mActivity.getColor(R.color.gray_text));
            discharging_text.setBackground(drawableOff);

        }
        if (currentChg > 0) {
            charge = 1;
            drawable = mActivity.getDrawable(R.mipmap.icon_25);
            charging_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            charging_text.setTextColor(mActivity.getColor(R.color.white));
            charging_text.setBackground(drawableOn);
        } else {
            charge = 0;
            drawable = mActivity.getDrawable(R.mipmap.icon_24);
            charging_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            charging_text.setTextColor(mActivity.getColor(R.color.gray_text));
            charging_text.setBackground(drawableOff);
        }
        if (discharge == 0 && charge == 0) {
            drawable = mActivity.getDrawable(R.mipmap.icon_20);
            standby_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            standby_text.setTextColor(mActivity.getColor(R.color.white));
            standby_text.setBackground(drawableOn);
        } else {
            drawable = mActivity.getDrawable(R.mipmap.icon_21);
            standby_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            standby_text.setTextColor(mActivity.getColor(R.color.gray_text));
            standby_text.setBackground(drawableOff);
        }
        // Lights only when cbc_DSG is non-zero and all seven MOS and relay bits are clear. Because
        // == binds tighter than &, the & joins two boolean results.
        if ((cbc_DSG > 0) & (preMOS + chgMOS + dsgMOS + preRelay + chgRelay + dsgRelay + mainRelay) == 0) {
            drawable = mActivity.getDrawable(R.mipmap.icon_26);
            short_circuit_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            short_circuit_text.setTextColor(mActivity.getColor(R.color.white));
            short_circuit_text.setBackground(drawableOn);
        } else {
            drawable = mActivity.getDrawable(R.mipmap.icon_27);
            short_circuit_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            short_circuit_text.setTextColor(mActivity.getColor(R.color.gray_text));
            short_circuit_text.setBackground(drawableOff);
        }
        if ((CHG_0C > 0) || (DSG_0C > 0)) {
            drawable = mActivity.getDrawable(R.mipmap.icon_29);
            over_current_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_current_text.setTextColor(mActivity.getColor(R.color.white));
            over_current_text.setBackground(drawableOn);
        } else {
            drawable = mActivity.getDrawable(R.mipmap.icon_28);
            over_current_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_current_text.setTextColor(mActivity.getColor(R.color.gray_text));
            over_current_text.setBackground(drawableOff);
        }
        if ((Cellchg_0T > 0) || (Celldsg_0T > 0)) {
            drawable = mActivity.getDrawable(R.mipmap.icon_31);
            over_temperature_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_temperature_text.setTextColor(mActivity.getColor(R.color.white));
            over_temperature_text.setBackground(drawableOn);
        } else {
            drawable = mActivity.getDrawable(R.mipmap.icon_30);
            over_temperature_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_temperature_text.setTextColor(mActivity.getColor(R.color.gray_text));
            over_temperature_text.setBackground(drawableOff);
        }
        // Besides the two over-voltage bits, a value of 100 or more in the shared
        // myApplication.SOC also lights this tile.
        if ((Vcell_0v > 0) || (Vbat_0V > 0) || myApplication.SOC >= 100) {
            drawable = mActivity.getDrawable(R.mipmap.icon_33);
            over_voltage_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_voltage_text.setTextColor(mActivity.getColor(R.color.gray));
            over_voltage_text.setBackground(drawableOn);
        } else {
            drawable = mActivity.getDrawable(R.mipmap.icon_32);
            over_voltage_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_voltage_text.setTextColor(mActivity.getColor(R.color.gray_text));
            over_voltage_text.setBackground(drawableOff);
        }
        if ((Vcell_UV > 0) || (Vbat_UV > 0)) {
            drawable = mActivity.getDrawable(R.mipmap.icon_35);
            under_voltage_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            under_voltage_text.setTextColor(mActivity.getColor(R.color.gray));
            under_voltage_text.setBackground(drawableOn);
        } else {
            drawable = mActivity.getDrawable(R.mipmap.icon_34);
            under_voltage_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            under_voltage_text.setTextColor(mActivity.getColor(R.color.gray_text));
            under_voltage_text.setBackground(drawableOff);
        }
        // The receiver delivers on the main thread, so runOnUiThread runs this block at once
        // rather than queueing it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (NewMainActivity.isConnected) {
                    wendu_0.setTextColor(getActivity().getColor(R.color.gray_text));
                    cycle_life_vule.setTextColor(getActivity().getColor(R.color.gray_text));
                }

                // Adds a nudge by temperature range so the marker and label sit beside the bar
                // position. The four branches, above 90, above 40, 10 to 40 and below 10, cover
                // every value.
                if (batteryHighTemperature > 90) {
                    // 进度条数值减去icon宽度的4分之一
                    progress_pre_icon.setTranslationX((temperature_progressbar.getWidth() / 120) * (30 + batteryHighTemperature) - progress_pre_icon.getWidth() / 4f);
                    wendu_0.setTranslationX((temperature_progressbar.getWidth() / 120) * (30 + batteryHighTemperature) + progress_pre_icon.getWidth() / 5);

                } else if (batteryHighTemperature > 40 ) {
                    progress_pre_icon.setTranslationX((temperature_progressbar.getWidth() / 120) * (30 + batteryHighTemperature) - progress_pre_icon.getWidth() / 3f);
                    wendu_0.setTranslationX((temperature_progressbar.getWidth() / 120) * (30 + batteryHighTemperature) + progress_pre_icon.getWidth() / 3);
                } else if (batteryHighTemperature <= 40 && batteryHighTemperature >= 10) {
                    progress_pre_icon.setTranslationX((temperature_progressbar.getWidth() / 120) * (30 + batteryHighTemperature) + progress_pre_icon.getWidth() / 10);
                    wendu_0.setTranslationX((temperature_progressbar.getWidth() / 120) * (30 + batteryHighTemperature) + progress_pre_icon.getWidth() / 3);
                } else if (batteryHighTemperature < 10) {
                    progress_pre_icon.setTranslationX((temperature_progressbar.getWidth() / 120) * (30 + batteryHighTemperature) - progress_pre_icon.getWidth() / 4);
                    wendu_0.setTranslationX((temperature_progressbar.getWidth() / 120) * (30 + batteryHighTemperature) + progress_pre_icon.getWidth() / 4 );
                }
            }
        });
        // Places the cycle-life arrow and number with a divisor chosen by range. For 1500 cycles
        // (the up-to-2000 range) the arrow moves (int)(1500 / 7.87) = 190 px and the number
        // (int)(1500 / 8.5) = 176 px.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /**
                 * 更新循环次数进度与位置
                 */
                progress.setProgress((int)batteryLoopCount);
                cycle_life_vule.setText(Integer.valueOf((int) batteryLoopCount) + "");
                tvWidth = cycle_life_vule.getWidth();
                imWidth = progress_precent.getWidth();
                currentPosition = currentPosition + scrollDistance;
                currentPositiontwo = currentPositiontwo + scrollDistancetwo;
                if (batteryLoopCount <= 1000) {
                    progress_precent.setTranslationX((int) (batteryLoopCount / 8.37));
                    cycle_life_vule.setTranslationX((int) (batteryLoopCount / 10.7));
                } else if (batteryLoopCount <= 2000) {
                    progress_precent.setTranslationX((int) (batteryLoopCount / 7.87));
                    cycle_life_vule.setTranslationX((int) (batteryLoopCount / 8.5));
                } else if (batteryLoopCount <= 3000) {
                    progress_precent.setTranslationX((int) (batteryLoopCount / 7.7));
                    cycle_life_vule.setTranslationX((int) (batteryLoopCount / 8.3));
                } else if (batteryLoopCount <= 4000) {
                    progress_precent.setTranslationX((int) (batteryLoopCount / 7.57));
                    cycle_life_vule.setTranslationX((int) (batteryLoopCount / 8.1));
                } else {
                    progress_precent.setTranslationX((int) (batteryLoopCount / 7.57));
                    cycle_life_vule.setTranslationX((int) (batteryLoopCount / 7.9));
                }
            }
        });
    }

    /**
     * When the fragment is shown again, registers the receiver on the host activity with the same
     * action and the same not-exported flag as onCreateView.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.handerstarBMS.DATA");
            ContextCompat.registerReceiver(getActivity(), BLEReceiever, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * BLE返回消息的处理
     */
    private class DATAMsgReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the TYPE extra: DID_UPDATE_DATA passes the DATA hex string to updateUI,
         * and CONNECT_STATUS_CHANGED updates the shared connection flag from STATUS.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                intent.getAction();
                String type = intent.getStringExtra("TYPE");

                if (type.equals("DID_UPDATE_DATA")) {
                    String msg = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + msg);
                    // 接收到后台数据，更新UI
                    updateUI(msg);
                }
                //获取当前链接状态
                if (type.equals("CONNECT_STATUS_CHANGED")) {
                    String status = intent.getStringExtra("STATUS");
                    // On CONNECTED, sets the static NewMainActivity.isConnected, which
                    // refreshNewUI checks before greying the temperature and cycle texts. It also
                    // resets the activity's sendCount to -1 and receieveCount to 0.
                    if (status.equals("CONNECTED")) {
                        status = intent.getStringExtra("NAME");
                        NewMainActivity.isConnected = true;
                        mActivity.sendCount = -1;
                        mActivity.receieveCount = 0;
                    }
                    // On DISCONNECT, only the static flag is cleared; the decoded fields and the
                    // display keep their last values.
                    if (status.equals("DISCONNECT")) {
                        Log.e("ble", "device disconnected");
                        NewMainActivity.isConnected = false;
                    }
                }
            }
        }
    }
}
