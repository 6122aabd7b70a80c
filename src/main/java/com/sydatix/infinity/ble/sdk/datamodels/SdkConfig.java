/*
 * Carries two settings as raw strings, clearLogType and rebootBle; nothing here parses or checks
 * their values, and both stay null until set.
 */
package com.sydatix.infinity.ble.sdk.datamodels;

public class SdkConfig {

    private String clearLogType;
    private String rebootBle;

    public String getClearLogType() {
        return clearLogType;
    }

    public void setClearLogType(String clearLogType) {
        this.clearLogType = clearLogType;
    }

    public String getRebootBle() {
        return rebootBle;
    }

    public void setRebootBle(String rebootBle) {
        this.rebootBle = rebootBle;
    }

}
