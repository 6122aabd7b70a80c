/*
 * Runs a courier app's flow under Robolectric, first over Bluetooth and then over HTTP. The
 * Bluetooth part grants the Bluetooth permissions and turns the adapter on. It reads
 * example/shipment.json and sets up a ParcelLocker that knows the first locker's first delivery
 * piece. It then drives the SDK through connect, openCompartment, getHardwareData and disconnect,
 * advancing the main looper between steps so that callbacks fire. The HTTP part takes the
 * factory's OkHttpClient, shows a cookie set by one response being sent on the next request, and
 * shows a request to a host with a self-signed certificate being refused.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.facebook.react.modules.network.CookieJarContainer;
import com.garrovel.cma.factories.OkHttpCustomClientFactory;
import com.sydatix.infinity.ble.sdk.BLELockerCallback;
import com.sydatix.infinity.ble.sdk.BLELockerWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import locker.ParcelLocker;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A courier app's part, run under Robolectric against the locker stand-in: it opens the
 * compartment of example/shipment.json, then plays React Native's part for the network client.
 */
@RunWith(RobolectricTestRunner.class)
public class CourierAppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both steps must come before any SDK call; ConnectTest shows that a denied
        // BLUETOOTH_CONNECT gives error -14 and a disabled adapter gives error -4.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);

        // The path is relative to the working directory, so running from elsewhere makes
        // readAllBytes throw NoSuchFileException.
        String shipment = new String(Files.readAllBytes(Paths.get("example/shipment.json")), StandardCharsets.UTF_8);
        // Only the first entry of each array is used, and any missing key makes the get call throw
        // JSONException.
        JSONObject locker = new JSONObject(shipment).getJSONArray("lockers").getJSONObject(0);
        JSONObject piece = locker.getJSONObject("pieces").getJSONArray("delivery").getJSONObject(0);
        JSONObject auth = piece.getJSONArray("auth").getJSONObject(0);
        String uid = locker.getString("uid");
        // The locker must exist before connect; ConnectTest shows that connecting with no locker
        // present ends in error 133.
        new ParcelLocker(app, uid, "00:11:22:33:44:55")
                .knowChallenge(auth.getString("challenge"), auth.getString("response"))
                .acceptParcelToken(piece.getString("token"), piece.getInt("compartment_id"));

        // getInstance returns one shared wrapper per process, and the callback of the latest call
        // is the one that receives events.
        BLELockerWrapper sdk = BLELockerWrapper.getInstance(app, new PrintingCallback(), "courier-app");
        sdk.connect(uid, "sp-0042");
        // Events arrive only while the main looper runs, and 1000 ms is the wait that
        // LockerTestBase.connected uses.
        idle(1000);
        // The whole shipment goes in; the tests show the challenge is sent by about 1 s and the
        // token by about 2 s, hence the 2000 ms wait.
        sdk.openCompartment(shipment);
        idle(2000);
        // The version argument ends up in data.info.appVersion, while the no-argument form reports
        // an empty string; toString(2) indents by two spaces.
        System.out.println("hardware data: " + sdk.getHardwareData("2.4.0").toString(2));
        // Per ConnectTest, this reports connection status -7, and a second disconnect would report
        // error -8.
        sdk.disconnect();

        reactNativeNetworking();
    }

    /** What React Native's networking module does with the factory's client. */
    private static void reactNativeNetworking() throws Exception {
        // The cast below throws ClassCastException if this client's cookie jar is not a
        // CookieJarContainer.
        OkHttpClient client = new OkHttpCustomClientFactory().createNewNetworkModuleClient();
        // Both callbacks share this list, so every saved cookie is returned for any URL with no
        // domain, path or expiry filtering.
        List<Cookie> cookies = new ArrayList<>();
        ((CookieJarContainer) client.cookieJar()).setCookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> received) {
                cookies.addAll(received);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                return cookies;
            }
        });
        // try-with-resources shuts the server down even if a call throws.
        try (MockWebServer server = new MockWebServer()) {
            // Queued responses are served in order: /login gets the Set-Cookie header and
            // /shipments gets an empty response.
            server.enqueue(new MockResponse().addHeader("Set-Cookie", "session=courier-7"));
            server.enqueue(new MockResponse());
            // Port 0 lets the OS pick a free port; server.url later builds URLs with that port.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            // Closing the response frees the connection without reading the body; the cookie is
            // saved as the response arrives.
            client.newCall(new Request.Builder().url(server.url("/login")).build()).execute().close();
            client.newCall(new Request.Builder().url(server.url("/shipments")).build()).execute().close();
            // takeRequest blocks until a request arrives; this one discards /login so that the
            // next call returns /shipments.
            server.takeRequest();
            System.out.println("cookie sent back: " + server.takeRequest().getHeader("Cookie"));
        }

        try (MockWebServer pinned = new MockWebServer()) {
            // HeldCertificate generates a new key pair each run, so this key cannot match a fixed
            // pin.
            HeldCertificate certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("api.parcel-courier.example").build();
            HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
            // Trusting this same certificate lets ordinary chain checks pass, which leaves only
            // the client's pinning to refuse the host.
            HandshakeCertificates trusted = new HandshakeCertificates.Builder()
                    .addTrustedCertificate(certificate.certificate()).build();
            pinned.useHttps(server.sslSocketFactory(), false);
            pinned.start(InetAddress.getByName("127.0.0.1"), 0);
            // newBuilder keeps the factory's settings, pinning included, and replaces only DNS and
            // the TLS trust.
            OkHttpClient local = client.newBuilder()
                    .dns(host -> Collections.singletonList(InetAddress.getByName("127.0.0.1")))
                    .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager()).build();
            try {
                // The URL keeps the hostname for pinning and certificate checks, while the DNS
                // lambda sends it to loopback; on success the response is neither closed nor
                // printed.
                local.newCall(new Request.Builder().url("https://api.parcel-courier.example:" + pinned.getPort() + "/").build()).execute();
            } catch (IOException refused) {
                // Only the first line of the exception message is printed.
                System.out.println("pinned host refused: " + refused.getMessage().split("\n")[0]);
            }
        }
    }

    /**
     * idleFor advances the looper clock by this amount and runs every task that falls due within
     * it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The app's callback: prints each event. */
    static class PrintingCallback implements BLELockerCallback {
        @Override
        public void onConnectionStatusChanged(String uid, int connectionStatus) {
            System.out.println("connection status: " + uid + " " + connectionStatus);
        }

        @Override
        public void onCompartmentStatusChanged(String uid, int compartmentId, int compartmentStatus) {
            // Only status 1 prints "open"; OpenCompartmentTest shows status 0 when the compartment
            // stays shut.
            System.out.println("compartment " + compartmentId + " of " + uid + ": " + (compartmentStatus == 1 ? "open" : "closed"));
        }

        @Override
        public void onError(boolean isFatal, int error) {
            // LockerEventsTest shows that an error sent by the locker itself arrives with isFatal
            // true.
            System.out.println("error: " + error + (isFatal ? " (locker)" : ""));
        }

        @Override
        public void onFirmwareUpdateInProgress(int progress) {
            System.out.println("firmware update: " + progress + " %");
        }

        @Override
        public void onDataAvailable(JSONObject data) {
            System.out.println("hardware token received");
        }

        @Override
        public void onOpenCompartmentDetected(int[] listOfCompartmentsToIgnore) {
            System.out.println("open compartments: " + Arrays.toString(listOfCompartmentsToIgnore));
        }
    }
}
