/*
 * Robolectric tests that drive KDUniManagers the way a page would, with car as the CarKeyModule it
 * talks to, and check what reaches the JavaScript callbacks. The helpers assign fresh JsCallback
 * objects on each call, so last() and received describe only the latest operation. idle(n) lets n
 * milliseconds of main-looper time pass, as the 4999/1 split around the five-second reply timeout
 * shows.
 */
package com.mivivex.ble_plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.UniHostExample.idle;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

import com.mivivex.ble_plugin.ble.KDBTFuncManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.CarKeyModule;
import stubs.JsCallback;
import stubs.UniHostExample;

@RunWith(RobolectricTestRunner.class)
public class KDUniManagersTest {

    private static final String ID = "ABC12345";
    /**
     * The tests expect this map for a rejected 0A command, for a reply timeout and for openWG
     * before connecting.
     */
    private static final Map<String, Object> FAILED = Map.of("code", 2000, "message", "执行结果为失败");
    private final Application app = RuntimeEnvironment.getApplication();
    private final KDUniManagers module = new KDUniManagers();
    private final CarKeyModule car = new CarKeyModule(app, "KD2345", "s3cret");
    private JsCallback success = new JsCallback("success");
    private JsCallback failure = new JsCallback("failure");

    private void connect(String secret, boolean reconnect) {
        module.connect("KD", ID, secret, reconnect, success = new JsCallback("success"), failure = new JsCallback("failure"));
        idle(0);
    }

    /**
     * phoneReady satisfies all four connect checks, and a successful connect delivers a single
     * empty map.
     */
    private void connected() {
        UniHostExample.phoneReady(app);
        car.advertise();
        connect("s3cret", false);
        assertEquals(List.of(Map.of()), success.received);
    }

    private Object send(String command) {
        module.sendCommand(command, success = new JsCallback("success"), failure = new JsCallback("failure"));
        idle(0);
        return success.last() != null ? success.last() : failure.last();
    }

    private Object code() {
        return ((Map<?, ?>) failure.last()).get("code");
    }

    @Test
    public void connectReportsEachMissingConditionInOrder() {
        car.advertise();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        connect("s3cret", false);
        // With Bluetooth off and location off, only the Bluetooth code comes back. Each fix below
        // then uncovers the next check in KDBTFuncManager's order: 1009 for the Bluetooth
        // permissions, 1008 for the location permission and 1007 for location services.
        assertEquals(1004, code());
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        connect("s3cret", false);
        assertEquals(1009, code());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        connect("s3cret", false);
        assertEquals(1008, code());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connect("s3cret", false);
        assertEquals(1007, code());
        UniHostExample.phoneReady(app);
        connect("wrong", false);
        // With every condition met, a wrong secret is refused by the module: the AUTH_FAILED
        // message arrives with code 10086, and the status stays false.
        assertEquals(Map.of("code", 10086, "message", "the key module refused the secret"), failure.last());
        assertTrue(success.received.isEmpty() && !KDBTFuncManager.getConnectStatus());
    }

    @Test
    public void timeoutRetriesOnlyWhenReconnectIsOn() {
        UniHostExample.phoneReady(app);
        connect("s3cret", false);
        // Thirty seconds, three connect timeouts' worth, pass without either callback being hit
        // while reconnect is off.
        idle(30000);
        assertTrue(success.received.isEmpty() && failure.received.isEmpty());
        // With reconnect on, the first 10 s find nothing, yet a car that starts advertising
        // afterwards is still connected within the next 10 s, and no failure is reported.
        connect("s3cret", true);
        idle(10000);
        car.advertise();
        idle(10000);
        assertEquals(1, success.received.size());
        assertTrue(failure.received.isEmpty());
    }

    @Test
    public void connectFindsTheModuleByPrefixAndIdAndDisConnectEndsTheLink() {
        connected();
        assertTrue(KDBTFuncManager.getConnectStatus());
        module.disConnect(success, failure);
        idle(0);
        assertFalse(KDBTFuncManager.getConnectStatus());
        // A second disConnect on a link that is already down still succeeds, so the three
        // successes are the connect plus both disconnects.
        module.disConnect(success, failure);
        assertEquals(3, success.received.size());
        assertTrue(failure.received.isEmpty());
    }

    @Test
    public void repliesAreDecoded() {
        connected();
        // Each reply is decoded into a map that depends on the opcode. Setting door to 0x11 sets
        // bits 0 and 4, which show up as the first and fifth of seven flags.
        assertEquals(Map.of("bindState", true), send("0300"));
        assertEquals(Map.of(), send("0A03310812"));
        assertEquals(FAILED, send("0A03311208"));
        car.door = 0x11;
        car.location = 0x0A8B2C;
        Map<?, ?> full = (Map<?, ?>) send("410101");
        assertEquals("1,0,0,0,1,0,0", full.get("carDoor"));
        assertEquals(0x0A8B2C, full.get("carLocation"));
        assertEquals(300.0, full.get("batteryVolta"));
        // The short 4100 form adds currentMileage and repeats door and location.
        Map<?, ?> brief = (Map<?, ?>) send("4100");
        assertEquals(12345, brief.get("currentMileage"));
        assertEquals("1,0,0,0,1,0,0", brief.get("carDoor"));
        assertEquals(0x0A8B2C, brief.get("carLocation"));
        Map<?, ?> obd = (Map<?, ?>) send("420102");
        assertEquals(300.0, obd.get("batteryVolta"));
        assertEquals("22.0,21.5", obd.get("acTemperature"));
        assertEquals(Map.of("wgState", 0, "unlockSignal", 8, "lockSignal", 18), send("4300"));
        assertEquals(Map.of(), send("6100"));
    }

    @Test
    public void commandFailuresHaveTheirCodes() {
        connected();
        send("6600");
        send("6600");
        // Only the second 6600 is checked, and it fails with 2020. With engine 0 and door 0x20,
        // the code becomes 2021.
        assertEquals(2020, code());
        car.engine = 0;
        car.door = 0x20;
        send("6600");
        assertEquals(2021, code());
        car.silent = true;
        send("0300");
        // A silent car never replies: nothing arrives at 4999 ms, and the generic failure arrives
        // exactly at the 5000 ms reply timeout.
        idle(4999);
        assertNull(failure.last());
        idle(1);
        assertEquals(FAILED, failure.last());
    }

    @Test
    public void wgOpensAndClosesOnlyWhenConnected() {
        module.openWG(success, failure);
        // Before any connect, openWG fails at once, without an idle.
        assertEquals(FAILED, failure.last());
        connected();
        module.openWG(success, failure);
        idle(0);
        assertEquals(1, car.wgState);
        module.openWG(success, failure);
        // An open and a close sent back to back are answered in order and leave the gate closed.
        // The four successes are the connect plus three WG calls.
        module.closeWG(success, failure);
        idle(5000);
        assertEquals(0, car.wgState);
        assertEquals(4, success.received.size());
    }

    @Test
    public void contentStateReportsEachChangeUntilRemoved() {
        JsCallback state = new JsCallback("state");
        module.getContentState(ID, state);
        connected();
        car.dropLink();
        idle(0);
        module.removeContentState(ID);
        connect("s3cret", false);
        // The callback, registered before connecting, gets 2 (STATE_CONNECTED) when the link comes
        // up and 0 when car drops it. After removal, a reconnect adds nothing.
        assertEquals(List.of(2, 0), state.received);
    }

    @Test
    public void wgSignalReachesTheCallbackUntilRemoved() {
        connected();
        JsCallback signal = new JsCallback("signal");
        module.getWgSignalChange(ID, signal);
        car.pushSignal(-42);
        idle(0);
        module.wgSignalRemove(ID);
        car.pushSignal(-43);
        idle(0);
        // -42 arrives as a negative number, so the signal byte keeps its sign; after removal, -43
        // is not delivered.
        assertEquals(List.of(-42), signal.received);
    }

    @Test
    public void rssiIsReadEachSecondUntilRemoved() {
        connected();
        JsCallback rssi = new JsCallback("rssi");
        module.getRssiChange(ID, rssi);
        car.setRssi(-71);
        idle(2000);
        module.rssiBleRemove(ID);
        idle(3000);
        // Two seconds of polling at one read per second give two readings. After removal the poll
        // ends, so three more seconds add none.
        assertEquals(List.of(-71, -71), rssi.received);
    }

    private List<Object> download(int status, byte[] body) throws Exception {
        // Serves one status and body on a local port. The download reports from its own thread,
        // which is why the result is awaited.
        HttpServer server = UniHostExample.serve(status, body);
        JsCallback progress = new JsCallback("progress");
        module.setFirmwareUpgrade(ID, "http://127.0.0.1:" + server.getAddress().getPort(), success, failure, progress);
        UniHostExample.await(success, failure);
        server.stop(0);
        return progress.received;
    }

    @Test
    public void firmwareIsSavedWithProgressAndNotFoundFails() throws Exception {
        byte[] firmware = new byte[50_000];
        Arrays.fill(firmware, (byte) 0x3A);
        List<Object> progress = download(200, firmware);
        Path saved = Path.of((String) ((Map<?, ?>) success.last()).get("path"));
        // The saved name comes from the plugin, not from the URL, which has no path.
        assertEquals("gujian.hex", saved.getFileName().toString());
        assertArrayEquals(firmware, Files.readAllBytes(saved));
        // The last progress value is 100 once all 50,000 bytes have been read.
        assertEquals(100, progress.get(progress.size() - 1));
        success = new JsCallback("success");
        // A 404 fails with code 2000 and produces no success.
        download(404, new byte[1]);
        assertEquals(2000, code());
        assertNull(success.last());
    }
}
