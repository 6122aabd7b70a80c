/*
 * Groups a shipment's Locker and SdkConfig, reached through accessors, with the service point id,
 * service point name and carrier name held as public fields.
 */
package com.sydatix.infinity.ble.sdk.datamodels;

public class DataModelShipment {

    private Locker locker;
    private SdkConfig sdkConfig;

    public String servicePointID;
    public String servicePointName;
    public String carrierName;

    public Locker getLocker() {
        return locker;
    }

    public void setLocker(Locker locker) {
        this.locker = locker;
    }

    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    public void setSdkConfig(SdkConfig sdkConfig) {
        this.sdkConfig = sdkConfig;
    }

}
