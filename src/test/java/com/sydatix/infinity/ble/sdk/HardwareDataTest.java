/*
 * Tests the JSON returned by getHardwareData after one compartment open: lockerUid, the data sent
 * and received, and info with appVersion and logs. It also checks that log lines from concurrent
 * threads are all kept, and that each clear_log_type in sdk_config decides which later connect
 * empties the data record.
 */
package com.sydatix.infinity.ble.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydatix.infinity.ble.sdk.utils.Logger;

import org.json.JSONObject;
import org.junit.Test;

public class HardwareDataTest extends LockerTestBase {

    /** The wrapper after one open with this clear_log_type at service point sp-1. */
    private BLELockerWrapper openedWithClearLogType(String clearLogType) {
        // A second locker is created as well, so the clear_log_type 2 test can connect to
        // OTHER_UID.
        locker(UID).knowChallenge(CHALLENGE, RESPONSE).acceptParcelToken(TOKEN, 3);
        locker(OTHER_UID);
        BLELockerWrapper sdk = connected(UID);
        // substring(1) drops the shipment's opening brace, so the result reads {"sdk_config":
        // {"clear_log_type": "1"},"sp_id":"sp-1",...}.
        sdk.openCompartment("{\"sdk_config\": {\"clear_log_type\": \"" + clearLogType + "\"},"
                + shipment(UID, TOKEN, CHALLENGE, RESPONSE).substring(1));
        // Two seconds let both the challenge and the token go out, which gives two entries in
        // dataSent.
        run(2000);
        return sdk;
    }

    private static int sent(BLELockerWrapper sdk) throws Exception {
        // Uses the no-argument getHardwareData, so the count does not depend on any app version.
        return sdk.getHardwareData().getJSONObject("data").getJSONArray("dataSent").length();
    }

    @Test
    public void reportsWhatWasSentAndReceivedWithDeviceInfoAndLogs() throws Exception {
        BLELockerWrapper sdk = openedWithClearLogType("0");

        JSONObject data = sdk.getHardwareData("2.4.0").getJSONObject("data");

        assertEquals(UID, sdk.getHardwareData().getString("lockerUid"));
        // dataSent keeps send order: the challenge at index 0, then the token.
        assertEquals(CHALLENGE, data.getJSONArray("dataSent").getJSONObject(0).getString("data"));
        assertEquals(TOKEN, data.getJSONArray("dataSent").getJSONObject(1).getString("data"));
        assertEquals("1,0,3,1", data.getJSONArray("plainDataReceived").getJSONObject(1).getString("data"));
        assertEquals("2.4.0", data.getJSONObject("info").getString("appVersion"));
        // A later call without a version reports "", so the version passed earlier is not kept.
        assertEquals("", sdk.getHardwareData().getJSONObject("data").getJSONObject("info").getString("appVersion"));
        assertTrue(data.getJSONObject("info").getJSONArray("logs").length() > 0);
    }

    @Test
    public void keepsEveryLogLineOfTheRadioThreads() throws Exception {
        // The instance has logging off, yet the test expects every line in the logs array.
        BLELockerWrapper sdk = BLELockerWrapper.getInstance(context, events, false, "app");
        // Clearing here leaves only the threads' lines to be counted.
        Logger.clearLogsArray();
        Thread[] radio = new Thread[4];
        for (int i = 0; i < radio.length; i++) {
            radio[i] = new Thread(() -> {
                // Four threads times 5000 lines gives 20000, so any line lost to a race would
                // lower the count.
                for (int j = 0; j < 5000; j++)
                    Logger.logEvent("radio", "event " + j);
            });
            radio[i].start();
        }
        // join makes every thread finish before the logs are read.
        for (Thread thread : radio)
            thread.join();

        assertEquals(20000, sdk.getHardwareData().getJSONObject("data").getJSONObject("info").getJSONArray("logs").length());
    }

    @Test
    public void clearLogType1ClearsWhenTheServicePointChanges() throws Exception {
        BLELockerWrapper sdk = openedWithClearLogType("1");

        // With type 1, a connect at the same service point keeps both entries, and a connect at
        // sp-2 clears them.
        sdk.connect(UID, "sp-1");
        assertEquals(2, sent(sdk));
        sdk.connect(UID, "sp-2");
        assertEquals(0, sent(sdk));
    }

    @Test
    public void clearLogType2ClearsWhenTheLockerChanges() throws Exception {
        BLELockerWrapper sdk = openedWithClearLogType("2");

        // With type 2, a change of service point alone keeps both entries, and a change of locker
        // clears them.
        sdk.connect(UID, "sp-2");
        assertEquals(2, sent(sdk));
        sdk.connect(OTHER_UID, "sp-2");
        assertEquals(0, sent(sdk));
    }

    @Test
    public void clearLogType3ClearsOnEveryConnect() throws Exception {
        BLELockerWrapper sdk = openedWithClearLogType("3");

        // With type 3, even a connect to the same locker and service point clears the record.
        sdk.connect(UID, "sp-1");

        assertEquals(0, sent(sdk));
    }
}
