/*
 * Tests openCompartment from the shipment to the compartment event and the data the locker
 * receives. The cases cover timing, input and state errors, retrying a closed compartment, falling
 * back to the next challenge/response pair, failure of every pair, switching to another locker
 * named in the shipment, and a firmware update before the token.
 */
package com.sydatix.infinity.ble.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;

import locker.ParcelLocker;

import org.junit.Test;

public class OpenCompartmentTest extends LockerTestBase {

    /** A pair the locker doesn't know; HashMap order sends it before CHALLENGE. */
    static final String WRONG_CHALLENGE = "Dg8QEQ==";
    static final String WRONG_RESPONSE = "EhMUFQ==";
    /** The pair of a second shipment. */
    static final String NEXT_CHALLENGE = "FhcYGQ==";
    static final String NEXT_RESPONSE = "GhscHQ==";

    @Test
    public void opensTheCompartmentAfterTheChallenge() {
        ParcelLocker locker = locker(UID).knowChallenge(CHALLENGE, RESPONSE).acceptParcelToken(TOKEN, 3);
        BLELockerWrapper sdk = connected(UID);

        sdk.openCompartment(shipment(UID, TOKEN, CHALLENGE, RESPONSE));
        // After one second only the challenge has reached the locker, and the token follows within
        // the next second.
        run(1000);
        assertEquals(Arrays.asList(CHALLENGE), locker.received());
        run(1000);

        assertEquals(Arrays.asList("connection " + UID + " 2", "compartment " + UID + " 3 1"), events.all);
        assertEquals(Arrays.asList(CHALLENGE, TOKEN), locker.received());
    }

    @Test
    public void rejectsAShipmentItCannotUse() {
        locker(UID).knowChallenge(CHALLENGE, RESPONSE).acceptParcelToken(TOKEN, 3);
        BLELockerWrapper sdk = BLELockerWrapper.getInstance(context, events, "app");
        // Opening before any connect gives -8; each unusable shipment afterwards gives -1: an
        // empty string, truncated JSON and an empty token.
        sdk.openCompartment(shipment(UID, TOKEN, CHALLENGE, RESPONSE));
        sdk.connect(UID, "sp-1");
        run(1000);

        sdk.openCompartment("");
        sdk.openCompartment("{\"lockers\": [");
        sdk.openCompartment(shipment(UID, "", CHALLENGE, RESPONSE));

        assertEquals(Arrays.asList("error false -8", "connection " + UID + " 2",
                "error false -1", "error false -1", "error false -1"), events.all);
    }

    @Test
    public void refusesAnOpenWhileAnotherOrAConnectionIsUnderway() {
        locker(UID).knowChallenge(CHALLENGE, RESPONSE).acceptParcelToken(TOKEN, 3);
        BLELockerWrapper sdk = connected(UID);
        String shipment = shipment(UID, TOKEN, CHALLENGE, RESPONSE);

        sdk.openCompartment(shipment);
        // The second call, made while the first is still running, is refused with -6 at once.
        sdk.openCompartment(shipment);
        run(2000);
        sdk.connect(OTHER_UID, "sp-1");
        // connect to OTHER_UID has started but has not been run, so the open is refused with -5.
        sdk.openCompartment(shipment);

        assertEquals(Arrays.asList("connection " + UID + " 2", "error false -6",
                "compartment " + UID + " 3 1", "error false -5"), events.all);
    }

    @Test
    public void retriesAClosedCompartmentTwiceBeforePassingItOn() {
        // No acceptParcelToken here, so the locker never opens the compartment.
        ParcelLocker locker = locker(UID).knowChallenge(CHALLENGE, RESPONSE);
        BLELockerWrapper sdk = connected(UID);

        sdk.openCompartment(shipment(UID, TOKEN, CHALLENGE, RESPONSE));
        run(2000);

        assertEquals(Arrays.asList("connection " + UID + " 2", "compartment " + UID + " 0 0"), events.all);
        // The token goes out three times, the first try plus two retries, and then compartment 0
        // with status 0 is passed on.
        assertEquals(Arrays.asList(CHALLENGE, TOKEN, TOKEN, TOKEN), locker.received());
    }

    @Test
    public void aWrongResponseReconnectsWithTheNextPair() {
        assertOpensWithTheSecondPair(locker(UID).knowChallenge(CHALLENGE, RESPONSE).acceptParcelToken(TOKEN, 3)
                .answerUnknownChallengesWithWrongResponse());
    }

    @Test
    public void lockerError2ReconnectsWithTheNextPair() {
        // The locker is left to handle the unknown pair by its default instead of answering wrong,
        // and the outcome must match the previous test.
        assertOpensWithTheSecondPair(locker(UID).knowChallenge(CHALLENGE, RESPONSE).acceptParcelToken(TOKEN, 3));
    }

    private void assertOpensWithTheSecondPair(ParcelLocker locker) {
        BLELockerWrapper sdk = connected(UID);

        sdk.openCompartment(shipment(UID, TOKEN, CHALLENGE, RESPONSE, WRONG_CHALLENGE, WRONG_RESPONSE));
        // The failed pair makes the SDK reconnect, which reports a second status 2, and then it
        // sends CHALLENGE and TOKEN.
        run(4000);

        assertEquals(Arrays.asList(WRONG_CHALLENGE, CHALLENGE, TOKEN), locker.received());
        assertEquals(Arrays.asList("connection " + UID + " 2", "connection " + UID + " 2",
                "compartment " + UID + " 3 1"), events.all);
    }

    @Test
    public void everyPairWrongEndsInMinus11AndDropsTheLink() {
        // The locker knows neither pair and answers both wrongly, so the token is never sent.
        ParcelLocker locker = locker(UID).acceptParcelToken(TOKEN, 3).answerUnknownChallengesWithWrongResponse();
        BLELockerWrapper sdk = connected(UID);

        sdk.openCompartment(shipment(UID, TOKEN, CHALLENGE, RESPONSE, WRONG_CHALLENGE, WRONG_RESPONSE));
        run(4000);

        // After the last pair fails, -11 is reported and the link is dropped with -7.
        List<String> expected = Arrays.asList("connection " + UID + " 2", "connection " + UID + " 2",
                "error false -11", "connection " + UID + " -7");
        assertEquals(expected, events.all);
        assertEquals(Arrays.asList(WRONG_CHALLENGE, CHALLENGE), locker.received());
        assertFalse(locker.isLinked());
    }

    @Test
    public void aShipmentForAnotherLockerSwitchesToItAndOpens() {
        locker(UID);
        ParcelLocker other = locker(OTHER_UID).knowChallenge(CHALLENGE, RESPONSE).acceptParcelToken(TOKEN, 3);
        BLELockerWrapper sdk = connected(UID);

        sdk.openCompartment(shipment(OTHER_UID, TOKEN, CHALLENGE, RESPONSE));
        // Three seconds cover switching to OTHER_UID, reported as its status 2, followed by the
        // challenge and the token.
        run(3000);

        assertEquals(Arrays.asList("connection " + UID + " 2", "connection " + OTHER_UID + " 2",
                "compartment " + OTHER_UID + " 3 1"), events.all);
        assertEquals(Arrays.asList(CHALLENGE, TOKEN), other.received());
    }

    @Test
    public void updatesTheFirmwareBeforeOpeningForEachShipment() {
        // With three chunks, the expected progress values equal k * 100 / 3 in integer division
        // for k = 0 to 3: 0, 33, 66 and 100.
        ParcelLocker locker = locker(UID).knowChallenge(CHALLENGE, RESPONSE).knowChallenge(NEXT_CHALLENGE, NEXT_RESPONSE)
                .acceptParcelToken(TOKEN, 3).expectFirmware("EQ==", "Eg==", "Ew==");
        BLELockerWrapper sdk = connected(UID);
        String firmware = "\"firmware\": [\"EQ==\", \"Eg==\", \"Ew==\"],";
        List<String> update = Arrays.asList("connection " + UID + " 2", "firmware 0", "firmware 33", "firmware 66",
                "firmware 100", "compartment " + UID + " 3 1");

        sdk.openCompartment(shipmentWith(UID, firmware, TOKEN, CHALLENGE, RESPONSE));
        run(3000);
        assertEquals(update, events.all);
        // The firmware chunks go after the challenge and before the token.
        assertEquals(Arrays.asList(CHALLENGE, "EQ==", "Eg==", "Ew==", TOKEN), locker.received());

        sdk.disconnect();
        events.all.clear();
        locker.received().clear();
        sdk.connect(UID, "sp-1");
        run(1000);
        // The same firmware goes out again with the second shipment, so the update is not skipped
        // after a disconnect and reconnect.
        sdk.openCompartment(shipmentWith(UID, firmware, TOKEN, NEXT_CHALLENGE, NEXT_RESPONSE));
        run(3000);

        assertEquals(update, events.all);
        assertEquals(Arrays.asList(NEXT_CHALLENGE, "EQ==", "Eg==", "Ew==", TOKEN), locker.received());
    }
}
