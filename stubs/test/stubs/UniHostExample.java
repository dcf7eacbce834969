/*
 * Reads the plugin class name from the first plugin of the first nativePlugins entry in the asset,
 * creates it by reflection, and gives each call fresh printing callbacks. idle runs Robolectric's
 * paused main looper forward, so posted work and delays such as the 2000 ms waits only run inside
 * those calls. The firmware download goes to a local HttpServer on a free port, and await then
 * polls the two callbacks up to 100 times at 100 ms steps without running the looper.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.widget.PopupWindow;

import com.mivivex.ble_plugin.KDUniManagers;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.PandoraEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The host example, the uni-app runtime's part under Robolectric: it creates the module named in
 * dcloud_uniplugins.json, starts the key module stand-in, calls the JavaScript methods with
 * printing callbacks, and starts PandoraEntryActivity. Run: mvn -q test -Dtest=UniHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    private static final String ID = "ABC12345";
    private KDUniManagers module;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phoneReady(app);
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            String plugin = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins").getJSONObject(0)
                    .getJSONArray("plugins").getJSONObject(0).getString("class");
            module = (KDUniManagers) Class.forName(plugin).getDeclaredConstructor().newInstance();
        }
        CarKeyModule car = new CarKeyModule(app, "KD2345", "s3cret");
        car.advertise();

        module.getContentState(ID, js("getContentState"));
        module.connect("KD", ID, "s3cret", false, js("connect success"), js("connect failure"));
        idle(0);
        for (String command : new String[]{"0300", "0A03310812", "410101", "4100", "420102", "4300", "6100", "6600", "6600"}) {
            send(command);
        }
        module.openWG(js("openWG success"), js("openWG failure"));
        module.closeWG(js("closeWG success"), js("closeWG failure"));
        module.getWgSignalChange(ID, js("getWgSignalChange"));
        module.getRssiChange(ID, js("getRssiChange"));
        car.setRssi(-71);
        car.pushSignal(-42);
        idle(2000);
        module.wgSignalRemove(ID);
        module.rssiBleRemove(ID);
        car.pushSignal(-43);
        idle(2000);
        module.disConnect(js("disConnect success"), js("disConnect failure"));
        idle(0);
        module.removeContentState(ID);
        module.openWG(js("openWG success"), js("openWG failure"));

        HttpServer server = serve(200, new byte[100_000]);
        JsCallback success = js("setFirmwareUpgrade success");
        JsCallback failure = js("setFirmwareUpgrade failure");
        module.setFirmwareUpgrade(ID, "http://127.0.0.1:" + server.getAddress().getPort(), success, failure, js("progress"));
        await(success, failure);
        server.stop(0);

        Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        idle(0);
        PopupWindow splash = shadowOf(app).getLatestPopupWindow();
        System.out.println("splash shown: " + splash.isShowing() + ", " + splash.getWidth() + " x " + splash.getHeight() + " px");
        idle(3000);
        System.out.println("splash shown 3 s later: " + splash.isShowing());
    }

    /** The phone: Bluetooth and location on, the permissions granted. */
    public static void phoneReady(Application app) {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static HttpServer serve(int status, byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Waits up to 10 s for either callback. */
    public static void await(JsCallback success, JsCallback failure) throws InterruptedException {
        for (int i = 0; i < 100 && success.last() == null && failure.last() == null; i++) {
            Thread.sleep(100);
        }
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private void send(String command) {
        module.sendCommand(command, js("sendCommand " + command + " success"), js("sendCommand " + command + " failure"));
        idle(0);
    }

    private static JsCallback js(String name) {
        return new JsCallback(name);
    }
}
