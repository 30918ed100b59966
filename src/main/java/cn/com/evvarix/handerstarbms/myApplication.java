/*
 * Sets up process-wide state when the app starts: screen-size adaptation, a default language
 * preference, display defaults and the BLE manager with its connection and scan rules. Its public
 * static fields act as globals that other classes read and change.
 */
package cn.com.evvarix.handerstarbms;

import android.app.Application;

import cn.com.evvarix.handerstarbms.util.DisplayUtil;
import cn.com.evvarix.handerstarbms.utility.PrefUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.external.ExternalAdaptInfo;

public class myApplication extends Application {

    /**
     * Static, so these values last only as long as the process and start again from these defaults
     * after a restart.
     */
    public static int chgORdsg = 0;
    public static int SOC = 0;
    public static String BLEMAC="";
    public static boolean isBleConnect = false;
    public static String bleConnectName="";
    public static int POSI=0;
    public static final String SWITCH_LANGUAGE = "Language";
    public static String TIME = "";
    private static final String VALUE = "Bramble";


    @Override
    public void onCreate() {

        super.onCreate();
        AutoSize.initCompatMultiProcess(this);

        // Sizes are adapted against screen width, and the system font scale is not excluded from
        // the adaptation.
        AutoSizeConfig.getInstance().setCustomFragment(true).setCustomFragment(true).setExcludeFontScale(false).setBaseOnWidth(true);

        // Only an empty stored language is replaced, so a language chosen earlier survives
        // restarts.
        if (PrefUtils.getString("language", "", this).isEmpty()) {
            PrefUtils.putString("language", "en-us", this);
        }
        DisplayUtil.setDefaultDisplay(this);
        customAdaptForExternal();

        //初始化
        BleManager.getInstance().init(this);

        //用于设置BLE的参数
        //断开和连接的策略,setReConnectCount(1, 5000)  设置连接失败后重连的次数和超时时间
        //setSplitWriteNum(20)设置分包发送的长度
        //setConnectOverTime(10000)设置连接的超时时间
        //setOperateTimeout(10000)设置通信超时时间
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(1, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(10000).setOperateTimeout(10000);


        //扫描策略
        //设置扫描的时间   setScanTimeOut(20000)
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(false)
                .setScanTimeOut(20000)
                .build();
        // Applied after init and the connection settings, so later scans run without auto-connect
        // and stop after 20 seconds.
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }
    /**
     * Registers MainActivity with the library's external adapter, adapted on width against a 400
     * dp design size.
     */
    private void customAdaptForExternal() {
        AutoSizeConfig.getInstance().getExternalAdaptManager()
                .addExternalAdaptInfoOfActivity(MainActivity.class, new ExternalAdaptInfo(true, 400));
    }

}
