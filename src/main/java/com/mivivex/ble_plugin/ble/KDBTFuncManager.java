/*
 * All state is static and is meant to change on the main looper: init must run first, and each
 * GATT event is posted to the handler before it touches state. A connect goes through scan, GATT
 * link, service discovery, enabling notifications on 0xFFF2 and writing the auth frame; only the
 * module's answer to that frame makes the link count as connected. After that, sendCommand records
 * a callback per awaited opcode in pending and writes the frame. onFrame sends each notification
 * to the handshake, the signal listeners or the oldest matching pending callback. closeLink does
 * the teardown for a lost link, a refused secret and a connect timeout.
 */
package com.mivivex.ble_plugin.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mivivex.ble_plugin.callback.IBleCallback;
import com.mivivex.ble_plugin.callback.IChangeListener;
import com.mivivex.ble_plugin.callback.IConnectCallback;
import com.mivivex.ble_plugin.common.BleConfig;
import com.mivivex.ble_plugin.common.BleExceptionCode;
import com.mivivex.ble_plugin.exception.BleException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The BLE client of the car's key module: it scans for BleConfig's devName, authenticates with
 * the secret, then writes frames (opcode, length, payload) to 0xFFF1 and hears replies on 0xFFF2.
 */
public class KDBTFuncManager {

    /**
     * uuid16 expands each 16-bit value on the Bluetooth base UUID. 0x2902 is the standard Client
     * Characteristic Configuration descriptor, which switches notifications on.
     */
    private static final UUID SERVICE = uuid16(0xFFF0);
    private static final UUID WRITE = uuid16(0xFFF1);
    private static final UUID NOTIFY = uuid16(0xFFF2);
    private static final UUID CLIENT_CONFIG = uuid16(0x2902);
    /**
     * These opcodes are compared with byte 0 after the error bit 0x80 is masked off. Frames with
     * WG_SIGNAL go to the signal listeners instead of to any waiting command.
     */
    private static final int AUTH = 0x01;
    private static final int WG_SIGNAL = 0x45;
    /**
     * Values are in milliseconds. CONNECT_TIMEOUT bounds the whole scan-to-auth sequence,
     * REPLY_TIMEOUT bounds each command and each disconnect request, and RSSI_PERIOD is the gap
     * between RSSI reads.
     */
    private static final long CONNECT_TIMEOUT = 10000;
    private static final long REPLY_TIMEOUT = 5000;
    private static final long RSSI_PERIOD = 1000;

    private static Context context;
    private static Handler handler;
    /**
     * Listener maps are keyed by a caller-chosen id: registering an id again replaces its
     * listener, and removing an unknown id does nothing.
     */
    private static Map<String, IChangeListener> stateListeners;
    private static Map<String, IChangeListener> signalListeners;
    private static Map<String, IChangeListener> rssiListeners;
    /** Each waiting command's callback and opcode, oldest first: the next frame with that opcode is its reply. */
    private static Map<IBleCallback, Integer> pending;
    /**
     * connectCallback belongs to the latest connect call and also gets that link's later
     * onDisconnect. disconnectCallback is set only while a disConnect waits for the link to drop.
     */
    private static IConnectCallback connectCallback;
    private static IBleCallback disconnectCallback;
    private static BluetoothLeScanner scanner;
    /**
     * Holds the current link, or null. post() compares events against it so that events from a
     * link already closed are dropped.
     */
    private static BluetoothGatt gatt;
    private static byte[] authFrame;
    /**
     * linked is true from STATE_CONNECTED until closeLink. authenticated becomes true only once
     * the module accepts the secret, and getConnectStatus and sendCommand both go by
     * authenticated.
     */
    private static boolean linked;
    private static boolean authenticated;

    public static void init(Context appContext) {
        // The application context is kept rather than the one passed in, so a passed Activity is
        // not held by the static field.
        context = appContext.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        stateListeners = new HashMap<>();
        signalListeners = new HashMap<>();
        rssiListeners = new HashMap<>();
        pending = new LinkedHashMap<>();
        gatt = null;
        linked = false;
        authenticated = false;
    }

    public static void connect(String id, String secret, IConnectCallback callback) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The four checks run in a fixed order, and only the first that fails is reported, before
        // any state changes. For example, with Bluetooth off and location off, the caller hears
        // only the Bluetooth code.
        BleExceptionCode refused = null;
        if (adapter == null || !adapter.isEnabled()) {
            refused = BleExceptionCode.PERMISSION_SYSTEM_BLUETOOTH_ERR;
        } else if (Build.VERSION.SDK_INT >= 31 && !(granted(Manifest.permission.BLUETOOTH_SCAN) && granted(Manifest.permission.BLUETOOTH_CONNECT))) {
            refused = BleExceptionCode.PERMISSION_BLUETOOTH_CONNECT_ERR;
        } else if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            refused = BleExceptionCode.PERMISSION_APP_LOCATION_ERR;
        } else if (!((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled()) {
            refused = BleExceptionCode.PERMISSION_SYSTEM_LOCATION_ERR;
        }
        if (refused != null) {
            callback.onConnectFailure(new BleException(refused, refused.name()));
            return;
        }
        connectCallback = callback;
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        // The auth frame is opcode 0x01, then the key length, then the key bytes, so a 6-byte
        // secret gives an 8-byte frame starting 01 06. The length is cast to a byte, so for a key
        // over 255 bytes only the low 8 bits of its length are sent.
        authFrame = ByteBuffer.allocate(key.length + 2).put((byte) AUTH).put((byte) key.length).put(key).array();
        scanner = adapter.getBluetoothLeScanner();
        // The timer is armed before scanning so the 10 s cover scan, link, discovery and the auth
        // reply. Only an AUTH frame handled in onFrame cancels it.
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
        ScanFilter filter = new ScanFilter.Builder().setDeviceName(BleConfig.getInstance().getDevName()).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
    }

    public static boolean getConnectStatus() {
        // This is true only after the module accepted the secret, not merely once the GATT link is
        // up.
        return authenticated;
    }

    public static void disConnect(IBleCallback callback) {
        // Success is not reported here but by onLinkState when STATE_DISCONNECTED arrives. If that
        // does not happen within REPLY_TIMEOUT, disconnectTimeout fails the callback instead.
        disconnectCallback = callback;
        handler.postDelayed(disconnectTimeout, REPLY_TIMEOUT);
        gatt.disconnect();
    }

    public static void sendCommand(String hex, IBleCallback callback) {
        // This check comes first, so a call made while not connected fails even for a malformed
        // command.
        if (!authenticated) {
            callback.onFailure(new BleException(BleExceptionCode.NOT_CONNECTED, "not connected"));
            return;
        }
        // The pattern demands whole byte pairs, so null, empty and odd-length strings such as
        // "440" are rejected before anything is queued.
        if (hex == null || !hex.matches("([0-9A-Fa-f]{2})+")) {
            callback.onFailure(new BleException(BleExceptionCode.INVALID_COMMAND, "not a hex command: " + hex));
            return;
        }
        // Each pair becomes one byte. For example, "440101" gives 44 01 01, and the reply opcode
        // awaited is 0x44.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Entries are keyed by the callback, so reusing one callback object for a second waiting
        // command replaces the first entry's opcode in place instead of adding an entry.
        pending.put(callback, bytes[0] & 0xff);
        // The callback also serves as the Handler token, which lets onFrame and closeLink cancel
        // this timeout with removeCallbacksAndMessages(callback).
        handler.postDelayed(() -> {
            pending.remove(callback);
            callback.onFailure(new BleException(BleExceptionCode.TIME_OUT, "no reply in time"));
        }, callback, REPLY_TIMEOUT);
        write(bytes);
    }

    public static void openWG(IBleCallback callback) {
        // Both WG commands use opcode 0x44 and the normal reply path, so an open and a close sent
        // back to back are answered oldest first.
        sendCommand("440101", callback);
    }

    public static void closeWG(IBleCallback callback) {
        sendCommand("440100", callback);
    }

    public static void connectStateChange(String id, IChangeListener listener) {
        stateListeners.put(id, listener);
    }

    public static void connectStateRemove(String id) {
        stateListeners.remove(id);
    }

    public static void signalChange(String id, IChangeListener listener) {
        signalListeners.put(id, listener);
    }

    public static void wgSignalRemove(String id) {
        signalListeners.remove(id);
    }

    public static void rssiChange(String id, IChangeListener listener) {
        rssiListeners.put(id, listener);
        // Restarting lets a listener added after authentication start getting readings. Before
        // authentication, the poll runs once, sees authenticated false and stops until a
        // successful auth restarts it.
        restartRssiPoll();
    }

    public static void rssiBleRemove(String id) {
        // Removing the last listener ends the poll at its next run, because rssiPoll reschedules
        // itself only while the map is not empty.
        rssiListeners.remove(id);
    }

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Only the first matching advertisement is used; results that arrive while gatt is set
            // are ignored.
            if (gatt == null) {
                scanner.stopScan(this);
                // autoConnect false asks for a direct connection, and TRANSPORT_LE forces the LE
                // transport.
                gatt = result.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        }
    };

    /** Hands the current link's events to the main looper. */
    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The event is posted so that state changes happen on the main looper, like the rest
            // of the class.
            post(g, () -> onLinkState(newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(g, () -> {
                // Notifications are enabled in both places needed: locally with
                // setCharacteristicNotification, and on the module by writing
                // ENABLE_NOTIFICATION_VALUE to descriptor 0x2902.
                BluetoothGattCharacteristic notify = g.getService(SERVICE).getCharacteristic(NOTIFY);
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(config);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The auth frame waits for the descriptor write, because its AUTH reply arrives as a
            // notification on 0xFFF2, which must already be on.
            post(g, () -> write(authFrame));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The value is read here, in the callback, so the posted task works on this
            // notification's bytes rather than on whatever the shared characteristic holds when
            // the task runs.
            byte[] value = characteristic.getValue();
            post(g, () -> onFrame(value));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            post(g, () -> dispatch(rssiListeners, rssi));
        }
    };

    private static void post(BluetoothGatt g, Runnable event) {
        handler.post(() -> {
            // Once closeLink has nulled or replaced gatt, any events still queued for the old link
            // are dropped here.
            if (g == gatt) {
                event.run();
            }
        });
    }

    private static void onLinkState(int newState) {
        // STATE_CONNECTED sends 2 to the state listeners and starts discovery, and
        // STATE_DISCONNECTED (0) tears the link down. Intermediate connecting and disconnecting
        // states are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            linked = true;
            dispatch(stateListeners, newState);
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Both values are read before closeLink, because closeLink clears disconnectCallback
            // and authenticated.
            IBleCallback asked = disconnectCallback;
            boolean wasAuthenticated = authenticated;
            closeLink();
            if (asked != null) {
                asked.onSuccess(new byte[0]);
            }
            // onDisconnect follows only a completed connect. A link lost before authentication
            // reaches the caller later, when connectTimeout fires with CONNECTING_TIME_OUT.
            if (wasAuthenticated) {
                connectCallback.onDisconnect(asked != null);
            }
        }
    }

    private static void onFrame(byte[] data) {
        // Masking with 0x7f strips the error bit, so an error reply starting C4 still matches a
        // command waiting on 0x44.
        int opcode = data[0] & 0x7f;
        // Only the first AUTH frame of a link counts as the handshake answer. Once authenticated,
        // AUTH frames fall through to the pending lookup.
        if (opcode == AUTH && !authenticated) {
            handler.removeCallbacks(connectTimeout);
            // A byte 2 equal to 1 accepts the secret. A shorter frame or any other value is a
            // refusal that closes the link and fails the connect.
            if (data.length > 2 && data[2] == 1) {
                authenticated = true;
                connectCallback.onConnectSuccess();
                restartRssiPoll();
            } else {
                closeLink();
                connectCallback.onConnectFailure(new BleException(BleExceptionCode.AUTH_FAILED, "the key module refused the secret"));
            }
        } else if (opcode == WG_SIGNAL && data.length > 2) {
            dispatch(signalListeners, data[2]);
        } else {
            // Iteration follows insertion order, so the oldest command waiting on this opcode gets
            // the frame. A frame that no command waits for is dropped.
            for (IBleCallback callback : pending.keySet()) {
                if (pending.get(callback) == opcode) {
                    pending.remove(callback);
                    handler.removeCallbacksAndMessages(callback);
                    answer(callback, data);
                    // Returning right after the remove keeps the iterator from advancing over the
                    // changed map, which would throw ConcurrentModificationException.
                    return;
                }
            }
        }
    }

    /** An error reply has bit 0x80 of its opcode set and gives the reason in byte 2. */
    private static void answer(IBleCallback callback, byte[] data) {
        if ((data[0] & 0x80) == 0) {
            callback.onSuccess(data);
            return;
        }
        // Reasons 1 and 2 get their own codes, while other reasons, including a two-byte error
        // frame read as reason 0, become COMMAND_FAILED. For example, C4 01 02 fails with
        // ENGINE_NOT_CLOSED.
        int reason = data.length > 2 ? data[2] : 0;
        callback.onFailure(new BleException(reason == 1 ? BleExceptionCode.ENGINE_COMMAND_ERROR
                : reason == 2 ? BleExceptionCode.ENGINE_NOT_CLOSED : BleExceptionCode.COMMAND_FAILED, "error reply, reason " + reason));
    }

    /** What waited on the link fails, and the state listeners hear that it is down. */
    private static void closeLink() {
        // gatt is cleared first so that post() drops any further events from the closing link,
        // including a STATE_DISCONNECTED still on its way.
        BluetoothGatt closing = gatt;
        gatt = null;
        authenticated = false;
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
        // Cancelling the timer and clearing disconnectCallback here is why onLinkState reads that
        // callback beforehand. On the auth-failure and timeout paths, a waiting disConnect gets no
        // callback.
        handler.removeCallbacks(disconnectTimeout);
        disconnectCallback = null;
        // The map is swapped for a new one before the callbacks are failed, so anything a callback
        // does to pending during onFailure cannot disturb this loop.
        Map<IBleCallback, Integer> failed = pending;
        pending = new LinkedHashMap<>();
        for (IBleCallback callback : failed.keySet()) {
            handler.removeCallbacksAndMessages(callback);
            callback.onFailure(new BleException(BleExceptionCode.LINK_LOST, "the link went down"));
        }
        // This flag makes state listeners hear about the loss once per link, and not at all for a
        // link that never reached STATE_CONNECTED.
        if (linked) {
            linked = false;
            dispatch(stateListeners, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private static final Runnable connectTimeout = () -> {
        // This runs 10 s after connect unless an AUTH frame cancelled it. Stopping the scan covers
        // the case where no device was found.
        scanner.stopScan(scanCallback);
        closeLink();
        connectCallback.onConnectFailure(new BleException(BleExceptionCode.CONNECTING_TIME_OUT, "no key module answered in time"));
    };

    private static final Runnable disconnectTimeout = () -> {
        // This only reports the failure; the link, if any, is left as it is.
        IBleCallback callback = disconnectCallback;
        disconnectCallback = null;
        callback.onFailure(new BleException(BleExceptionCode.TIME_OUT, "the link did not go down in time"));
    };

    private static final Runnable rssiPoll = new Runnable() {
        @Override
        public void run() {
            // The poll reposts itself every RSSI_PERIOD while authenticated with at least one
            // listener. Once either condition fails, it does not repost, which ends the chain.
            // Each reading comes back through onReadRemoteRssi.
            if (authenticated && !rssiListeners.isEmpty()) {
                gatt.readRemoteRssi();
                handler.postDelayed(this, RSSI_PERIOD);
            }
        }
    };

    private static void restartRssiPoll() {
        // Removing first keeps a single chain running; without it, each call would start another
        // reader.
        handler.removeCallbacks(rssiPoll);
        handler.postDelayed(rssiPoll, RSSI_PERIOD);
    }

    private static void write(byte[] frame) {
        // Callers reach this only with gatt set: sendCommand requires authenticated, and the auth
        // write runs through post().
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(WRITE);
        characteristic.setValue(frame);
        gatt.writeCharacteristic(characteristic);
    }

    private static void dispatch(Map<String, IChangeListener> listeners, int value) {
        // Iterating over a copy lets a listener add or remove ids from inside onChange. The order
        // across ids follows the HashMap and is unspecified.
        for (IChangeListener listener : new ArrayList<>(listeners.values())) {
            listener.onChange(value);
        }
    }

    private static boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static UUID uuid16(int shortUuid) {
        // The 16-bit value lands in bits 32 to 47 of the high half of the Bluetooth base UUID, so
        // 0xFFF0 becomes 0000FFF0-0000-1000-8000-00805F9B34FB.
        return new UUID(0x0000000000001000L | ((long) shortUuid << 32), 0x800000805F9B34FBL);
    }
}
