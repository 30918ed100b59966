/*
 * Stand-in for the BLE library's BleManager, which no registry serves. The app only configures
 * it (its own BleService does the Bluetooth work), so this keeps the settings it is given.
 */
package com.clj.fastble;

import android.app.Application;

import com.clj.fastble.scan.BleScanRuleConfig;

public class BleManager {

    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private int splitWriteNum = 20;
    private long connectOverTime;
    private int operateTimeout;
    private BleScanRuleConfig scanRuleConfig;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }
}
