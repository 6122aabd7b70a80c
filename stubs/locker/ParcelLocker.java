/*
 * Stand-in for the parcel locker, a Bluetooth LE device that is not here. It is not the locker's
 * firmware: it plays the locker's side through Robolectric's Bluetooth shadows, so the SDK's own
 * code runs end to end. It advertises its uid while no link to it is held, accepts the GATT
 * connection, offers the door and firmware services, and answers each write after the write, on
 * the main looper, from what it was told and what was written.
 */
package locker;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class ParcelLocker {

    static final UUID DOOR_SERVICE = UUID.fromString("18fa8491-0ac4-8421-0677-329c013f34a0");
    static final UUID DOOR_WRITE = UUID.fromString("18fa8492-0ac4-8421-0677-329c013f34a0");
    static final UUID DOOR_ENCRYPTED = UUID.fromString("18fa8493-0ac4-8421-0677-329c013f34a0");
    static final UUID DOOR_PLAIN = UUID.fromString("18fa8494-0ac4-8421-0677-329c013f34a0");
    static final UUID FIRMWARE_SERVICE = UUID.fromString("8763a2c1-5f4e-9052-114f-983fc3452ba4");
    static final UUID FIRMWARE_WRITE = UUID.fromString("8763a2c2-5f4e-9052-114f-983fc3452ba4");
    static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long ADVERTISING_INTERVAL_MS = 100;

    private final Context context;
    private final String address;
    private final ScanResult advertisement;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Map<String, byte[]> responses = new HashMap<>();
    private final List<String> firmware = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private String parcelToken;
    private int compartmentId;
    private boolean wrongResponses;
    private Link link;

    /**
     * Switches the locker on: from now on it advertises uid every 100 ms while it is not linked.
     */
    public ParcelLocker(Context context, String uid, String address) {
        this.context = context;
        this.address = address;
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        advertisement = new ScanResult(device, advertisedRecord(UUID.fromString(uid)), -60,
                SystemClock.elapsedRealtimeNanos());
        mainHandler.post(this::advertise);
    }

    /** The locker answers this challenge with this response; both are base64. */
    public ParcelLocker knowChallenge(String challenge, String response) {
        responses.put(canonical(challenge), Base64.decode(response, Base64.DEFAULT));
        return this;
    }

    /** The locker opens this compartment for this parcel token (base64). */
    public ParcelLocker acceptParcelToken(String token, int compartment) {
        parcelToken = canonical(token);
        compartmentId = compartment;
        return this;
    }

    /** The firmware update this locker takes, token by token (base64). */
    public ParcelLocker expectFirmware(String... tokens) {
        for (String token : tokens)
            firmware.add(canonical(token));
        return this;
    }

    /** An unknown challenge gets a response that doesn't match instead of the error frame. */
    public ParcelLocker answerUnknownChallengesWithWrongResponse() {
        wrongResponses = true;
        return this;
    }

    /** Everything written to the locker, each write without its prefix byte, as base64. */
    public List<String> received() {
        return received;
    }

    public boolean isLinked() {
        return link != null;
    }

    /**
     * Sends a C2 message with this body (at least 64 bytes) on the encrypted characteristic, in
     * MTU-sized pieces, and returns the whole message as base64.
     */
    public String sendHardwareToken(byte[] body) {
        int extra = body.length - 0x40;
        byte[] message = new byte[6 + body.length];
        message[2] = (byte) (extra >> 8);
        message[3] = (byte) extra;
        message[5] = 0x40;
        System.arraycopy(body, 0, message, 6, body.length);
        int piece = link.mtu - 3;
        for (int i = 0; i < message.length; i += piece)
            link.notify(link.encrypted, Arrays.copyOfRange(message, i, Math.min(message.length, i + piece)));
        return Base64.encodeToString(message, Base64.NO_WRAP);
    }

    /** Reports the open compartments: each 0 bit of the two masks is an open one. */
    public void reportOpenCompartments(int mask9to16, int mask1to8) {
        link.notify(link.plain, new byte[]{0x06, 0x02, (byte) mask9to16, (byte) mask1to8});
    }

    public void sendError(int code) {
        link.notify(link.plain, new byte[]{0x02, 0x00, 0x00, (byte) code});
    }

    /** Drops the link from the locker's side with this GATT status, e.g. 19 or 8. */
    public void drop(int status) {
        Link dropped = link;
        link = null;
        dropped.app.onConnectionStateChange(dropped.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    private BluetoothAdapter adapter() {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    private void advertise() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (link == null && scanner != null) {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                for (ScanFilter filter : scan.scanFilters()) {
                    if (filter.matches(advertisement)) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                        break;
                    }
                }
            }
        }
        mainHandler.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link next = new Link(gatt, shadow.getGattCallback());
        shadow.addDiscoverableService(next.door);
        shadow.addDiscoverableService(next.firmwareService);
        shadow.setGattCallback(next);
        link = next;
        mainHandler.post(() -> shadow.notifyConnection(address));
    }

    private void answer(Link from, byte[] payload) {
        String written = Base64.encodeToString(payload, Base64.NO_WRAP);
        if (!from.authenticated) {
            byte[] response = responses.get(written);
            if (response != null) {
                from.authenticated = true;
                from.notify(from.plain, authResponse(response));
            } else if (wrongResponses) {
                from.notify(from.plain, authResponse(payload));
            } else {
                from.notify(from.plain, new byte[]{0x02, 0x00, 0x00, 0x02});
            }
        } else if (firmware.contains(written)) {
            from.notify(from.plain, new byte[]{0x07, 0x00});
            if (firmware.indexOf(written) == firmware.size() - 1)
                from.notify(from.plain, new byte[]{0x03, 0x02, 0x00, 0x12});
        } else {
            boolean open = written.equals(parcelToken);
            from.notify(from.plain, new byte[]{0x01, 0x00, (byte) (open ? compartmentId : 0), (byte) (open ? 1 : 0)});
        }
    }

    private static byte[] authResponse(byte[] response) {
        byte[] frame = new byte[response.length + 2];
        frame[0] = 0x05;
        frame[1] = (byte) response.length;
        System.arraycopy(response, 0, frame, 2, response.length);
        return frame;
    }

    private static String canonical(String base64) {
        return Base64.encodeToString(Base64.decode(base64, Base64.DEFAULT), Base64.NO_WRAP);
    }

    /** A scan record listing the door service and then the locker's uid, as 128-bit UUIDs. */
    private static ScanRecord advertisedRecord(UUID uid) {
        ByteBuffer record = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 33).put((byte) ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
        for (UUID uuid : new UUID[]{DOOR_SERVICE, uid})
            record.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        return ScanRecord.parseFromBytes(record.array());
    }

    /**
     * One GATT link to the locker. It stands between the shadow and the app's callback: what the
     * shadow reports goes on to the app, and the locker sees the writes and the disconnect.
     */
    private final class Link extends BluetoothGattCallback {

        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattService door = new BluetoothGattService(DOOR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattService firmwareService = new BluetoothGattService(FIRMWARE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic encrypted = notifying(DOOR_ENCRYPTED);
        final BluetoothGattCharacteristic plain = notifying(DOOR_PLAIN);
        int mtu = 23;
        boolean authenticated;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            door.addCharacteristic(writable(DOOR_WRITE));
            door.addCharacteristic(encrypted);
            door.addCharacteristic(plain);
            firmwareService.addCharacteristic(writable(FIRMWARE_WRITE));
        }

        void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] subscribed = characteristic.getDescriptor(NOTIFY_DESCRIPTOR).getValue();
            if (link == this && Arrays.equals(subscribed, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic, value);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this)
                link = null;
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            this.mtu = mtu;
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            byte[] payload = Arrays.copyOfRange(value, 1, value.length);
            received.add(Base64.encodeToString(payload, Base64.NO_WRAP));
            mainHandler.post(() -> answer(this, payload));
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        private BluetoothGattCharacteristic writable(UUID uuid) {
            return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
        }

        private BluetoothGattCharacteristic notifying(UUID uuid) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
            return characteristic;
        }
    }
}
