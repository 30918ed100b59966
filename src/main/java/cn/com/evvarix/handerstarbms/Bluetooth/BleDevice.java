/*
 * Holds one Bluetooth device as a serializable record: address, name, a bind flag, a code and a
 * signal-strength reading, all reached through getters and setters. Because it implements
 * Serializable, an instance can travel inside an Intent or Bundle; every field is optional and
 * stays null or false until a setter fills it.
 */
package cn.com.evvarix.handerstarbms.Bluetooth;

import java.io.Serializable;

public class BleDevice implements Serializable {
    private String deviceAddress;
    private String deviceName;
    private boolean isBind;
    private String code;
    /**
     * Signal strength is kept as text, so callers format the number before storing it and parse it
     * again if they need to compare values.
     */
    private String RSSI;

    public BleDevice(){



    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setRSSI(String RSSI) {
        this.RSSI = RSSI;
    }

    public boolean isBind() {
        return isBind;
    }

    public void setBind(boolean bind) {
        isBind = bind;
    }

    public String getCode() {
        return code;
    }

    public String getRSSI() {
        return RSSI;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Lists address, name, bind flag and code; the signal-strength field does not appear in
        // this text.
        return "BleDevice{" +
                "deviceAddress='" + deviceAddress + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", isBind=" + isBind +
                ", code='" + code + '\'' +
                '}';
    }
}
