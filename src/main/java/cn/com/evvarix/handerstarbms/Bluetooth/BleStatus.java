/*
 * Pairs a Bluetooth device name with a connected flag, set in the constructor and changeable later
 * through setters; the device list screen builds one per scanned name and uses these rows as the
 * data for its list.
 */
package cn.com.evvarix.handerstarbms.Bluetooth;

public class BleStatus {
    public String bleName;
    /**
     * Public fields and setters both write the same state, so callers can change it either way.
     */
    public boolean isConnect;
    public BleStatus(String bleName,boolean isConnect) {
        this.bleName=bleName;
        this.isConnect=isConnect;
    }
    @Override
    public String toString() {
        return "BleStatus{" +
                "bleName='" + bleName + '\'' +
                ", isConnect=" + isConnect +
                '}';
    }
    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

}
