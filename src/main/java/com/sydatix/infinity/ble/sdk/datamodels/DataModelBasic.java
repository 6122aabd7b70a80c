package com.sydatix.infinity.ble.sdk.datamodels;

/**
 * One entry of the data exchanged with a locker: the data, its timestamp in milliseconds as a
 * string, and the locker's uid.
 */
public class DataModelBasic {

    private String data;
    private String ts;
    private String uid;

    public DataModelBasic(String data, String ts, String uid) {
        this.data = data;
        this.ts = ts;
        this.uid = uid;
    }

    public String getData() {
        return data;
    }

    public String getTs() {
        return ts;
    }

    public String getUid() {
        return uid;
    }

}
