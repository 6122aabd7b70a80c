/*
 * Relays locker events sent as broadcast intents to the LockerCallback registered under the
 * activity name held in the static LockerConstants.CURRENT_ACTIVITY_NAME. Each intent carries a
 * Bundle under EXTRA_BUNDLE with the uid and an action-specific payload in EXTRA_DATA or
 * EXTRA_STATUS. getActionToListen builds a filter for all six actions.
 */
package com.sydatix.infinity.ble.sdk.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sydatix.infinity.ble.sdk.locker.LockerCallback;
import com.sydatix.infinity.ble.sdk.locker.LockerConstants;
import com.sydatix.infinity.ble.sdk.locker.SydaTixLockerManager;

class BluetoothBroadCastReceiver extends BroadcastReceiver {

  static final String EXTRA_BUNDLE = "EXTRA_BUNDLE";
  static final String EXTRA_DATA = "EXTRA_DATA";
  static final String EXTRA_STATUS = "EXTRA_STATUS";
  static final String EXTRA_UID = "EXTRA_UID";
  static final String ACTION_ERROR = "com.sydatix.infinity.ble.sdk.ACTION_GATT_ERROR";

  static final String ACTION_TOKEN_AVAILABLE = "com.sydatix.infinity.ble.sdk.ACTION_GATT_TOKEN_AVAILABLE";
  static final String ACTION_STATUS_AVAILABLE = "com.sydatix.infinity.ble.sdk.ACTION_GATT_STATUS_AVAILABLE";
  static final String ACTION_CONNECTION_STATUS_CHANGED = "com.sydatix.infinity.ble.sdk.ACTION_GATT_CONNECTION_STATUS_CHANGED";
  static final String ACTION_COMPARTMENT_STATUS_CHANGED = "com.sydatix.infinity.ble.sdk.ACTION_GATT_COMPARTMENT_STATUS_CHANGED";
  static final String ACTION_AUTHENTICATION_STATUS_CHANGED = "com.sydatix.infinity.ble.sdk.ACTION_GATT_AUTHENTICATION_STATUS_CHANGED";


  BluetoothBroadCastReceiver(String activityName) {
    // Writes a static shared by all instances, so the most recently named activity receives every
    // event.
    LockerConstants.CURRENT_ACTIVITY_NAME = activityName;
  }

  /**
   * Only switches the current activity name; the callback itself must be present in
   * SydaTixLockerManager.lockerCallbackHashMap when events arrive.
   */
  void addLockerCallback(String activityName) {
    LockerConstants.CURRENT_ACTIVITY_NAME = activityName;
  }

  public IntentFilter getActionToListen() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_ERROR);
    intentFilter.addAction(ACTION_TOKEN_AVAILABLE);
    intentFilter.addAction(ACTION_STATUS_AVAILABLE);
    intentFilter.addAction(ACTION_CONNECTION_STATUS_CHANGED);
    intentFilter.addAction(ACTION_COMPARTMENT_STATUS_CHANGED);
    intentFilter.addAction(ACTION_AUTHENTICATION_STATUS_CHANGED);
    return intentFilter;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && intent.getAction() != null && intent.getBundleExtra(EXTRA_BUNDLE) != null) {
      // Looked up per intent, so changing the current activity name redirects later events; with
      // no callback under that name the event is dropped.
      LockerCallback callback = SydaTixLockerManager.lockerCallbackHashMap.get(LockerConstants.CURRENT_ACTIVITY_NAME);
      Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
      if (bundle != null && callback != null) {
        String uid;
        // Unlisted actions have no effect. Missing keys yield Bundle defaults: null for strings
        // and arrays, 0 for ints, false for booleans.
        switch (intent.getAction()) {
          case ACTION_ERROR:
            uid = bundle.getString(EXTRA_UID);
            // EXTRA_DATA holds an int here, a String for tokens and a byte array for status.
            callback.onError(uid, bundle.getInt(EXTRA_DATA));
            break;
          case ACTION_TOKEN_AVAILABLE:
            uid = bundle.getString(EXTRA_UID);
            callback.onTokenAvailable(uid, bundle.getString(EXTRA_DATA));
            break;
          case ACTION_STATUS_AVAILABLE:
            uid = bundle.getString(EXTRA_UID);
            callback.onStatusAvailable(uid, bundle.getByteArray(EXTRA_DATA));
            break;
          case ACTION_CONNECTION_STATUS_CHANGED:
            uid = bundle.getString(EXTRA_UID);
            callback.onConnectionStatusChanged(uid, bundle.getInt(EXTRA_STATUS));
            break;
          case ACTION_COMPARTMENT_STATUS_CHANGED:
            uid = bundle.getString(EXTRA_UID);
            // The compartment id comes from EXTRA_DATA and its state from EXTRA_STATUS.
            callback.onCompartmentStatusChanged(uid, bundle.getInt(EXTRA_DATA), bundle.getInt(EXTRA_STATUS));
            break;
          case ACTION_AUTHENTICATION_STATUS_CHANGED:
            uid = bundle.getString(EXTRA_UID);
            // EXTRA_STATUS is a boolean here but an int for connection and compartment changes.
            callback.onAuthenticationStatusChanged(uid, bundle.getBoolean(EXTRA_STATUS));
            break;
        }
      }
    }
  }
}
