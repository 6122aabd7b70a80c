/*
 * Turns a shipment JSON string into a DataModelShipment that holds the top-level service point
 * fields, an SdkConfig and one Locker. Only the first locker, and within it the first pickup or
 * delivery piece, are read. That piece's auth entries become a list of Auth challenge and response
 * pairs. Optional keys are checked with has(). "lockers", "pieces" and the chosen piece's "auth"
 * are read with getters that throw JSONException when the key is absent, and the single catch
 * turns that into a null result.
 */
package com.sydatix.infinity.ble.sdk.utils;

import com.sydatix.infinity.ble.sdk.datamodels.Auth;
import com.sydatix.infinity.ble.sdk.datamodels.DataModelShipment;
import com.sydatix.infinity.ble.sdk.datamodels.Locker;
import com.sydatix.infinity.ble.sdk.datamodels.SdkConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class converts string data into object.
 */

public class JsonConverter {

    /**
     * Parses shipment JSON data into a {@link DataModelShipment}.
     *
     * @param jsonData provides required shipment parameters to application
     * @return the shipment data model, or null if the JSON data could not be parsed.
     */
    public static DataModelShipment convertFromJson(String jsonData) {
        try {
            DataModelShipment shipment = new DataModelShipment();
            JSONObject shipmentData = new JSONObject(jsonData);

            if (shipmentData.has("carrier_name")) {
                shipment.carrierName = shipmentData.getString("carrier_name");
            }

            if (shipmentData.has("sp_id")) {
                shipment.servicePointID = shipmentData.getString("sp_id");
            }

            if (shipmentData.has("name")) {
                shipment.servicePointName = shipmentData.getString("name");
            }

            // An empty SdkConfig is passed to setSdkConfig even when "sdk_config" is absent, so
            // callers still receive a config object whose fields stay at their defaults.
            SdkConfig sdkConfig = new SdkConfig();

            if (shipmentData.has("sdk_config")) {
                JSONObject sdkConfigData = shipmentData.getJSONObject("sdk_config");
                if (sdkConfigData != null) {
                    if (sdkConfigData.has("clear_log_type")) {
                        sdkConfig.setClearLogType(sdkConfigData.getString("clear_log_type"));
                    }
                    if (sdkConfigData.has("reboot_ble")) {
                        sdkConfig.setRebootBle(sdkConfigData.getString("reboot_ble"));
                    }
                }

            }
            //consider first locker and first compartment data
            shipment.setSdkConfig(sdkConfig);
            // The Locker is created before the array is read. If "lockers" is an empty array, the
            // shipment still gets this Locker with no fields set.
            Locker locker = new Locker();
            JSONArray lockers = shipmentData.getJSONArray("lockers");
            if (lockers != null && lockers.length() > 0) {
                JSONObject lockerData = (JSONObject) lockers.get(0);
                if (lockerData != null) {
                    if (lockerData.has("uid")) {
                        locker.setLockerUid(lockerData.getString("uid"));
                    }
                    // Firmware entries are copied in array order. The list is only set when the
                    // key exists, so a locker without "firmware" keeps whatever default the Locker
                    // has.
                    if (lockerData.has("firmware")) {
                        JSONArray firmwareData = lockerData.getJSONArray("firmware");
                        List<String> firmware = new ArrayList<>();
                        for (int i = 0; i < firmwareData.length(); i++) {
                            firmware.add(firmwareData.getString(i));
                        }
                        locker.setFirmware(firmware);
                    }
                    JSONObject pieces = lockerData.getJSONObject("pieces");
                    if (pieces != null) {
                        JSONArray selectedPieces;
                        // Pickup pieces take priority over delivery ones. For example, with
                        // "pickup" as [] and "delivery" holding one piece, the first test fails on
                        // length 0 and the delivery array is chosen. If both are empty or missing,
                        // no piece, parcel, token, compartment or auth fields are set.
                        if (pieces.has("pickup") && pieces.getJSONArray("pickup").length() > 0) {
                            selectedPieces = pieces.getJSONArray("pickup");
                        } else if (pieces.has("delivery") && pieces.getJSONArray("delivery").length() > 0) {
                            selectedPieces = pieces.getJSONArray("delivery");
                        } else
                            selectedPieces = null;

                        if (selectedPieces != null && selectedPieces.length() > 0) {
                            JSONObject piece = (JSONObject) selectedPieces.get(0);
                            if (piece.has("piece_id")) {
                                locker.setPieceID(piece.getString("piece_id"));
                            }

                            if (piece.has("parcel_id")) {
                                locker.setParcelID(piece.getString("parcel_id"));
                            }

                            if (piece.has("token")) {
                                locker.setParcelToken(piece.getString("token"));
                            }

                            if (piece.has("compartment_id")) {
                                locker.setCompartmentId(piece.getLong("compartment_id"));
                            }

                            // Unlike the other piece keys, "auth" is required once a piece is
                            // selected, and its absence makes the whole method return null. Each
                            // auth entry adds one Auth, even one with neither a challenge nor a
                            // response, so the list length always matches the JSON array length.
                            JSONArray authArray = piece.getJSONArray("auth");
                            List<Auth> allAuthentications = new ArrayList<>();
                            for (int i = 0; i < authArray.length(); i++) {
                                Auth auth = new Auth();
                                JSONObject authObject = (JSONObject) authArray.get(i);
                                if (authObject.has("challenge")) {
                                    auth.setChallenge(authObject.getString("challenge"));
                                }
                                if (authObject.has("response")) {
                                    auth.setResponse(authObject.getString("response"));
                                }
                                allAuthentications.add(auth);
                            }
                            locker.setAuth(allAuthentications);
                        }
                    }
                }
            }
            shipment.setLocker(locker);
            return shipment;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logEvent("Exception converting Json string", e.getMessage());
            return null;
        }
    }
}
