/*
 * Tests what the locker sends on its own, namely a hardware token, an open-compartments report and
 * an error. Each is passed to the callback only after an openCompartment has authenticated the
 * link.
 */
package com.sydatix.infinity.ble.sdk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import locker.ParcelLocker;

import org.json.JSONArray;
import org.junit.Test;

public class LockerEventsTest extends LockerTestBase {

    /** 300 bytes: with the 6-byte header more than one notification at MTU 256. */
    private static byte[] hardwareToken() {
        byte[] body = new byte[300];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) (i * 7 + 1);
        return body;
    }

    @Test
    public void passesLockerEventsOnOnceAuthenticated() throws Exception {
        ParcelLocker locker = locker(UID).knowChallenge(CHALLENGE, RESPONSE).acceptParcelToken(TOKEN, 3);
        BLELockerWrapper sdk = connected(UID);
        sdk.openCompartment(shipment(UID, TOKEN, CHALLENGE, RESPONSE));
        run(2000);

        // The returned string is what the test expects as the last dataReceived entry.
        String token = locker.sendHardwareToken(hardwareToken());
        locker.reportOpenCompartments(0xFF, 0xF5);
        locker.sendError(5);

        // Events keep arrival order, and the locker's error comes with isFatal true.
        assertEquals(Arrays.asList("connection " + UID + " 2", "compartment " + UID + " 3 1",
                "data", "open [2, 4]", "error true 5"), events.all);
        JSONArray received = events.data.getJSONObject("data").getJSONArray("dataReceived");
        assertEquals(token, received.getJSONObject(received.length() - 1).getString("data"));
    }

    @Test
    public void ignoresHardwareTokensAndOpenCompartmentsBeforeAuthentication() {
        ParcelLocker locker = locker(UID);
        // Connected without any open, so the link is unauthenticated and the token and report that
        // follow produce no events.
        connected(UID);

        locker.sendHardwareToken(hardwareToken());
        locker.reportOpenCompartments(0xFF, 0xF5);

        assertEquals(Arrays.asList("connection " + UID + " 2"), events.all);
    }
}
