/*
 * Stand-in for the BLE library's scan rule, which no registry serves: the settings the app
 * hands to BleManager.initScanRule.
 */
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    private boolean autoConnect;
    private long scanTimeOut;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /**
     * Unlike the library's builder, this one has no name, service UUID or MAC filters.
     */
    public static class Builder {
        private boolean autoConnect;
        private long scanTimeOut;

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.autoConnect = autoConnect;
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
