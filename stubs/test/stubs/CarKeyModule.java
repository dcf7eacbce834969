/*
 * Connecting to this device's fixed address runs accept, which offers service fff0 with a writable
 * fff1 and a notifying fff2, and wraps the client's GATT callback so that every write to fff1
 * comes back through answer. Replies leave only as notifications on fff2, framed as opcode, one
 * length byte, then the payload, and only once the client has written the enable value to the 2902
 * descriptor. Until a 01 frame carries the exact secret, every other opcode gets no reply. Opcodes
 * not in the switch get no reply either.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the car's BLE key module, a device, played through Robolectric's Bluetooth
 * shadows: it advertises under its name, takes the GATT connection, checks the secret and
 * answers each frame from the car's state below. It can also push a WG signal, set its RSSI,
 * stay silent and drop the link.
 */
public class CarKeyModule {

    public boolean bound = true;
    public int engine, door, window, defence = 1, maintenanceStatus, acLock, acStatus, lamp = 0x03, heatSeat = 0x32;
    public int location = 0x0A1B2C, mileage = 12345, endurance = 420, maintenanceMileage = 5000, maintenanceTime = 90;
    public int waterTemperature = 88, oilLevel = 65, outsideTemperature = -5, interiorTemperature = 22, acLeft = 220;
    public int acRight = 215, gear = 0x0A, oilConsumption = 7, batteryCapacity = 80, batteryVolta = 300, flameoutTime = 15;
    public int wgState, unlockSignal = 0x0A, lockSignal = 0x0F;
    /** While silent it answers no frame. */
    public boolean silent;

    private final BluetoothAdapter adapter;
    private final String name;
    private final String secret;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;
    private boolean authenticated;

    public CarKeyModule(Context context, String name, String secret) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.name = name;
        this.secret = secret;
        device = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** From now on a scan that filters on its name finds it. */
    public void advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        put(record, 1, nameBytes.length + 1, 0x09); // complete local name
        record.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    public void pushSignal(int signal) {
        send(0x45, signal);
    }

    /** The RSSI that the link reports from now on. */
    public void setRssi(int rssi) {
        shadowOf(gatt).setRssi(rssi);
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        authenticated = false;
        notifying = false;
        client = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(uuid16("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid16("fff1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(uuid16("fff2"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid16("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                client.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                answer(characteristic.getValue());
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                client.onReadRemoteRssi(g, rssi, status);
            }
        });
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    private void answer(byte[] frame) {
        int opcode = frame[0] & 0xff;
        byte[] payload = Arrays.copyOfRange(frame, Math.min(2, frame.length), frame.length);
        if (silent || (opcode != 0x01 && !authenticated)) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (opcode) {
            case 0x01:
                authenticated = new String(payload, StandardCharsets.UTF_8).equals(secret);
                send(opcode, authenticated ? 1 : 0);
                break;
            case 0x03:
                send(opcode, bound ? 1 : 0);
                break;
            case 0x0A: // 31 UU LL: set the WG thresholds
                boolean valid = payload.length == 3 && payload[0] == 0x31 && payload[1] < payload[2];
                if (valid) {
                    unlockSignal = payload[1];
                    lockSignal = payload[2];
                }
                send(opcode, 0x31, valid ? 1 : 0);
                break;
            case 0x41: // 01 asks for the full form: status, then both OBD parts
                put(out, 1, engine, door, window, defence, maintenanceStatus, acLock, acStatus, lamp, heatSeat);
                send(opcode, payload.length > 0 && payload[0] == 1 ? obd(out, 0) : out.toByteArray());
                break;
            case 0x42: // the OBD sub-type, 01 when none is given
                int part = payload.length > 0 ? payload[0] : 1;
                put(out, 1, part);
                send(opcode, obd(out, part));
                break;
            case 0x43:
                send(opcode, wgState, unlockSignal, lockSignal);
                break;
            case 0x44:
                wgState = payload[0];
                send(opcode, wgState);
                break;
            case 0x66: // engine start: refused while running (01) or with the hood open (02)
            case 0x67: // engine stop: refused while off (01)
                int reason = opcode == 0x67 ? 1 - engine : engine == 1 ? 1 : (door >> 5 & 1) * 2;
                if (reason == 0) {
                    engine = opcode == 0x66 ? 1 : 0;
                }
                send(reason == 0 ? opcode : opcode | 0x80, reason == 0 ? 1 : reason);
                break;
            case 0x21:
            case 0x61:
            case 0x62:
            case 0x63:
            case 0x64:
            case 0x68:
            case 0x69:
            case 0x6a:
            case 0x6b:
                send(opcode, 1);
                break;
        }
    }

    /** OBD part 1, part 2, or 0: both. */
    private byte[] obd(ByteArrayOutputStream out, int part) {
        if (part != 2) {
            put(out, 3, location);
            put(out, 2, mileage, endurance, maintenanceMileage, maintenanceTime, waterTemperature, oilLevel);
        }
        if (part != 1) {
            put(out, 2, outsideTemperature, interiorTemperature, acLeft, acRight);
            put(out, 1, gear, oilConsumption, batteryCapacity);
            put(out, 2, batteryVolta, flameoutTime);
        }
        return out.toByteArray();
    }

    /** Writes each value big-endian in width bytes. */
    private static void put(ByteArrayOutputStream out, int width, int... values) {
        for (int value : values) {
            for (int i = width - 1; i >= 0; i--) {
                out.write(value >> (8 * i));
            }
        }
    }

    private void send(int opcode, int... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, 1, payload);
        send(opcode, out.toByteArray());
    }

    private void send(int opcode, byte[] payload) {
        if (notifying) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            put(out, 1, opcode, payload.length);
            out.write(payload, 0, payload.length);
            notify.setValue(out.toByteArray());
            client.onCharacteristicChanged(gatt, notify, notify.getValue());
        }
    }
}
