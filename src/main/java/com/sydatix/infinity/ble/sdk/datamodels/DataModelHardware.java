/*
 * Accumulates the records of one locker session (sent, received and plain received data), the
 * locker uid and error messages. getJson then serializes them, with device details and the
 * Logger's shared log lines, into a nested JSON report. Callers fill the three lists through the
 * getters, which return the live lists rather than copies, and call clearData to reset before the
 * next session.
 */
package com.sydatix.infinity.ble.sdk.datamodels;

import android.os.Build;
import android.text.TextUtils;

import com.sydatix.infinity.ble.sdk.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataModelHardware {

    private ArrayList<DataModelBasic> plainDataReceived = new ArrayList<>();
    private ArrayList<DataModelBasic> dataSent = new ArrayList<>();
    private ArrayList<DataModelBasic> dataReceived = new ArrayList<>();

    private String lockerUID = "";

    /**
     * Captured once, from the build constants, when the object is created.
     */
    private String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

    private String platform = "Android" + " - " + Build.VERSION.RELEASE;

    private String errorMessage = "";

    private String ver = "1.1.0";
    private String sdkVersion = "1.3.3";

    public ArrayList<DataModelBasic> getPlainDataReceived() {
        return plainDataReceived;
    }

    public ArrayList<DataModelBasic> getDataSent() {
        return dataSent;
    }

    public ArrayList<DataModelBasic> getDataReceived() {
        return dataReceived;
    }

    public void setLockerUID(String lockerUID) {
        this.lockerUID = lockerUID;
    }

    public void setErrorMessage(String errorMessage) {
        // Joins repeated errors with newlines: setting A and then B leaves A, a newline, then B.
        if (TextUtils.isEmpty(this.errorMessage))
            this.errorMessage = errorMessage;
        else
            this.errorMessage = this.errorMessage + "\n" + errorMessage;
    }

    /**
     * The lists, uid and errorMessage are always reset; the flag only controls whether the
     * Logger's global log lines, which getJson also reads, are cleared too.
     */
    public void clearData(boolean clearErrorMessages) {
        lockerUID = "";
        errorMessage = "";

        dataSent.clear();
        dataReceived.clear();
        plainDataReceived.clear();

        if (clearErrorMessages)
            Logger.clearLogsArray();
    }

    /**
     * Builds an object with ver, lockerUid and data, where data holds the three lists and an info
     * object. Each list entry becomes an object with uid, data and ts. Info carries the device
     * name, appVersion, sdkVersion, errorMessage, platform and logs.
     */
    public JSONObject getJson(String appVersion) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("ver", ver);
            obj.put("lockerUid", lockerUID);

            JSONArray plainDataReceivedObjectArray = new JSONArray();
            for (int i = 0; i < plainDataReceived.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("uid", plainDataReceived.get(i).getUid());
                object.put("data", plainDataReceived.get(i).getData());
                object.put("ts", plainDataReceived.get(i).getTs());
                plainDataReceivedObjectArray.put(object);
            }

            JSONArray dataSentObjectArray = new JSONArray();
            for (int i = 0; i < dataSent.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("uid", dataSent.get(i).getUid());
                object.put("data", dataSent.get(i).getData());
                object.put("ts", dataSent.get(i).getTs());
                dataSentObjectArray.put(object);
            }

            JSONArray dataReceivedObjectArray = new JSONArray();
            for (int i = 0; i < dataReceived.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("uid", dataReceived.get(i).getUid());
                object.put("data", dataReceived.get(i).getData());
                object.put("ts", dataReceived.get(i).getTs());
                dataReceivedObjectArray.put(object);
            }

            JSONObject infoObject = new JSONObject();
            infoObject.put("deviceName", deviceName);
            infoObject.put("appVersion", appVersion);
            infoObject.put("sdkVersion", sdkVersion);
            infoObject.put("errorMessage", errorMessage);
            infoObject.put("platform", platform);

            JSONArray logs = new JSONArray();
            // Reads the Logger's static log list at call time, so the report reflects whatever it
            // holds then.
            for (String log : Logger.getLogsArray())
                logs.put(log);
            infoObject.put("logs", logs);

            JSONObject secondLevelObject = new JSONObject();
            secondLevelObject.put("plainDataReceived", plainDataReceivedObjectArray);
            secondLevelObject.put("dataSent", dataSentObjectArray);
            secondLevelObject.put("dataReceived", dataReceivedObjectArray);
            secondLevelObject.put("info", infoObject);

            obj.put("data", secondLevelObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }


}
