package cn.com.evvarix.handerstarbms.utility;

/**
 * Marks whoever asked BleService for a remote RSSI reading. The service only keeps it; no answer is
 * delivered through it.
 */
public interface ReadRssiResponse {
}
