/*
 * Holds one locker's identity and parcel details for a shipment: location, name, uid, compartment
 * id, parcel token, parcel and piece ids, plus firmware strings and an Auth list. All members are
 * plain getters and setters except getFirmware.
 */
package com.sydatix.infinity.ble.sdk.datamodels;

import java.util.ArrayList;
import java.util.List;

public class Locker {

    /**
     * Boxed Long, so it stays null until set.
     */
    private Long compartmentId;
    private String lockerLocation, lockerName, lockerUid, parcelToken, parcelID, pieceID;
    private List<String> firmware;
    /**
     * No default, so getAuth returns null until setAuth is called.
     */
    private List<Auth> auth;

    public List<Auth> getAuth() {
        return auth;
    }

    public void setAuth(List<Auth> auth) {
        this.auth = auth;
    }

    public List<String> getFirmware() {
        // Creates and keeps an empty list on first access, so this never returns null and items
        // added to the result stay in the locker; setFirmware(null) puts it back to that lazy
        // state.
        if (firmware == null)
            firmware = new ArrayList<>();
        return firmware;
    }

    public void setFirmware(List<String> firmware) {
        this.firmware = firmware;
    }

    public Long getCompartmentId() {
        return compartmentId;
    }

    public void setCompartmentId(Long compartmentId) {
        this.compartmentId = compartmentId;
    }

    public String getLockerLocation() {
        return lockerLocation;
    }

    public void setLockerLocation(String lockerLocation) {
        this.lockerLocation = lockerLocation;
    }

    public String getLockerName() {
        return lockerName;
    }

    public void setLockerName(String lockerName) {
        this.lockerName = lockerName;
    }

    public String getLockerUid() {
        return lockerUid;
    }

    public void setLockerUid(String lockerUid) {
        this.lockerUid = lockerUid;
    }

    public String getParcelToken() {
        return parcelToken;
    }

    public void setParcelToken(String parcelToken) {
        this.parcelToken = parcelToken;
    }

    public String getParcelID() {
        return parcelID;
    }

    public void setParcelID(String parcelID) {
        this.parcelID = parcelID;
    }

    public String getPieceID() {
        return pieceID;
    }

    public void setPieceID(String pieceID) {
        this.pieceID = pieceID;
    }
}
