/*
 * Bridges a uni-app JavaScript layer to a Bluetooth device: each protected method wraps a
 * KDBTFuncManager call in a callback that fills a Map and passes it to a UniJSCallback. Command
 * replies flow from sendCommand into cmdResult, which dispatches on the first reply byte to
 * decoders such as getCarInformation and getOBDData. getCarInformation may send a second command
 * and feed that reply back through cmdResult into the same map. Failures reach JavaScript as a map
 * with a numeric "code" and a "message". The reconnect flag is shared by connects and disConnect,
 * and setDeviceID reads prefix and machineId, which must be assigned before it runs.
 */
package com.mivivex.ble_plugin.utils;

import android.Manifest;
import android.util.Log;

import com.mivivex.ble_plugin.ble.KDBTFuncManager;
import com.mivivex.ble_plugin.callback.IBleCallback;
import com.mivivex.ble_plugin.callback.IConnectCallback;
import com.mivivex.ble_plugin.common.BleConfig;
import com.mivivex.ble_plugin.common.BleExceptionCode;
import com.mivivex.ble_plugin.exception.BleException;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * All helpers are protected and report results only through the UniJSCallback arguments they
 * receive.
 */
public class KDUniManagersUtils extends UniModule {

    /**
     * Incremented once for every signal event delivered through getWgSignalChange.
     */
    private int signalCount = 0;
    protected final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    protected final String[] bluetoothPermissions = new String[]{
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    protected final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Passed as the file name to every firmware download in setFirmwareUpgrade.
     */
    String fileName = "gujian.hex";
    /**
     * prefix and machineId are read together by setDeviceID to build the device name.
     */
    protected String prefix;
    protected String machineId;

    protected void sendCommand(String command, UniJSCallback success, UniJSCallback failure) {
        // One map per call, shared by both callbacks; each callback clears it first, so keys from
        // an earlier reply are not carried over.
        Map<String, Object> map = new HashMap<>();
        KDBTFuncManager.sendCommand(command, new IBleCallback() {
            @Override
            public void onSuccess(byte[] data) {
                // An empty reply invokes neither callback; cmdResult would otherwise read data[0]
                // out of range.
                if (data.length > 0) {
                    map.clear();
                    cmdResult(map, data, success, failure);
                }

            }

            @Override
            public void onFailure(BleException exception) {
                map.clear();
                // Two engine-specific exception codes map to 2020 and 2021; every other exception
                // becomes 2000.
                if (exception.getCode() == BleExceptionCode.ENGINE_COMMAND_ERROR) {
                    map.put("code", 2020);
                    map.put("message", "引擎命令错误（已启动/已熄火");

                } else if (exception.getCode() == BleExceptionCode.ENGINE_NOT_CLOSED) {
                    map.put("code", 2021);
                    map.put("message", "引擎盖未关闭");

                } else {
                    map.put("code", 2000);
                    map.put("message", "执行结果为失败");

                }
                failure.invoke(map);
            }
        });
    }

    /**
     * This dispatches on the first byte of the reply and never reads byte 1. An opcode not listed
     * here invokes neither callback. It adds to the map, so the 0x42 follow-up of
     * getCarInformation keeps the status already decoded.
     */
    protected void cmdResult(Map<String, Object> map, byte[] data, UniJSCallback success, UniJSCallback failure) {
        switch (data[0]) {
            case 0x03:// 绑定状态
                // 01 is an octal literal equal to 1; a reply of two bytes or fewer, or any other
                // byte 2 value, reports bindState false.
                if (data.length > 2 && data[2] == 01) {
                    map.put("bindState", true);
                } else {
                    map.put("bindState", false);
                }
                success.invoke(map);
                break;
            case 0x0A:
                // Success needs byte 2 equal to 0x31 and byte 3 equal to 1; a reply of three bytes
                // or fewer, or another byte 2, invokes no callback.
                if (data.length > 3 && data[2] == 0x31) {
                    if (data[3] == 01) {
                        success.invoke(map);
                    } else {
                        map.put("code", 2000);
                        map.put("message", "执行结果为失败");
                        failure.invoke(map);
                    }
                }
                break;
            case 0x41:// 获取车辆信息
                // Receives both callbacks because it may send a follow-up command whose failure
                // must be reported.
                getCarInformation(map, data, success, failure);
                break;
            case 0x42:// OBD
                // Only the success callback is passed; every path in getOBDData, including short
                // replies, ends in success.
                getOBDData(map, data, success);
                break;
            case 0x43:// 获取设备状态
                System.out.println("蓝牙设备状态回复");
                // A reply without byte 2 succeeds with whatever the map already holds.
                if (data.length < 3) {
                    success.invoke(map);
                    break;
                }
                int wgState = data[2];
                int unlockSignal = 0x0A;
                int lockSignal = 0x0F;
                // Only a reply of exactly five bytes overrides the defaults 0x0A and 0x0F; lengths
                // 3, 4 or 6 and more keep them. Bytes widen to int as signed values, so 0xFF
                // becomes -1.
                if (data.length == 5) {
                    unlockSignal = data[3];
                    lockSignal = data[4];
                }
                map.put("wgState", wgState);
                map.put("unlockSignal", unlockSignal);
                map.put("lockSignal", lockSignal);
                success.invoke(map);
                break;
            // These opcodes carry nothing that is read here, so they succeed with the map as it
            // is.
            case 0x21:
            case 0x61:
            case 0x62:
            case 0x63:
            case 0x64:
            case 0x66:
            case 0x67:
            case 0x68:
            case 0x69:
            case 0x6a:
            case 0x6b:
                success.invoke(map);
                break;
        }
    }

    protected void getOBDData(Map<String, Object> map, byte[] data, UniJSCallback callback) {
        // Byte 2 selects the layout: 0x01 needs 18 bytes because index 17 is read, any other value
        // needs 16; a shorter reply succeeds with the map unchanged.
        if (data.length < 3 || (data[2] == 0x01 && data.length < 18) || (data[2] != 0x01 && data.length < 16)) {
            callback.invoke(map);
            return;
        }
        if (data[2] == 0x01) {
            // The shift sign-extends the high byte while the lower bytes are masked with 0xff;
            // bytes 0x01, 0x02, 0x03 give 65536 + 512 + 3 = 66051.
            int carLocation = (data[3] << 16) + ((data[4] & 0xff) << 8) + (data[5] & 0xff);// 汽车位置
            // Bytes 0x01, 0x2C give 256 + 44 = 300; a high byte of 0x80 or more yields a negative
            // value.
            int currentMileage = (data[6] << 8) + (data[7] & 0xff);// 当前里程
            int enduranceMileage = (data[8] << 8) + (data[9] & 0xff);// 续航里程
            int maintenanceMileage = (data[10] << 8) + (data[11] & 0xff); // 保养里程
            int maintenanceTime = (data[12] << 8) + (data[13] & 0xff);// 保养时间
            // The result of unsigned2signed is widened to double before it is stored.
            double waterTemperature = unsigned2signed((data[14] << 8) + (data[15] & 0xff));// 水温
            int realTimeOilLevel = (data[16] << 8) + (data[17] & 0xff);// 实时油位电量
            map.put("carLocation", carLocation);
            map.put("currentMileage", currentMileage);
            map.put("enduranceMileage", enduranceMileage);
            map.put("maintenanceMileage", maintenanceMileage);
            map.put("maintenanceTime", maintenanceTime);
            map.put("waterTemperature", waterTemperature);
            map.put("realTimeOilLevel", realTimeOilLevel);
        } else {
            double outsideTemperature = unsigned2signed((data[3] << 8) + (data[4] & 0xff));// 室外温度
            int interiorTemperature = unsigned2signed((data[5] << 8) + (data[6] & 0xff));// 室内温度
            // The raw value is kept as a double; acTemperature divides by 10, so bytes 0x00, 0xDC
            // give 220.0 and the string part "22.0".
            double acTemperatureLeft = (data[7] << 8) + (data[8] & 0xff);// 空调温度
            double acTemperatureRight = (data[9] << 8) + (data[10] & 0xff); // 空调温度
            String acTemperature = acTemperatureLeft / 10 + "," + acTemperatureRight / 10;// 空调温度

            int gearStatus = data[11] & 0xff;// 档位状态
            int oilConsumption = data[12] & 0xff;
            int batteryCapacity = data[13] & 0xff;// 电池容量
            double batteryVolta = (data[14] << 8) + (data[15] & 0xff);// 电池电压
            map.put("outsideTemperature", outsideTemperature);
            // Cast so both temperature keys hold doubles, matching the types getCarInformation
            // stores for the same keys.
            map.put("interiorTemperature", (double) interiorTemperature);
            map.put("acTemperatureLeft", acTemperatureLeft);
            map.put("acTemperatureRight", acTemperatureRight);
            map.put("acTemperature", acTemperature);
            map.put("gearStatus", gearStatus);
            map.put("oilConsumption", oilConsumption);
            map.put("batteryCapacity", batteryCapacity);
            map.put("batteryVolta", batteryVolta);
            // flameoutTime is optional in this layout and is added only when the reply has at
            // least 18 bytes.
            if (data.length > 17) {
                map.put("flameoutTime", (data[16] << 8) + (data[17] & 0xff));
            }
        }

        callback.invoke(map);
    }

    /**
     * Reinterprets a 16-bit unsigned value as two's complement: 65535 gives -1, 32768 gives
     * -32768, and 32767 stays 32767.
     */
    protected static int unsigned2signed(int value) {
        return value >= 32768 ? value - 65536 : value;
    }

    protected void getCarInformation(Map<String, Object> map, byte[] data, UniJSCallback success, UniJSCallback failure) {
        // Bytes 2 through 10 form the minimum status block; a shorter reply succeeds with the map
        // untouched.
        if (data.length < 11) {
            success.invoke(map);
            return;
        }
        int engineFlag = data[2] & 0xff;
        int door = data[3] & 0xff;
        // Each bit of byte 3 is one flag, bit 0 first; door 0x05 gives carDoor "1,0,1,0,0,0,0".
        // Bit 7 is not read.
        int doorTopLeft = door >> 0 & 1;
        int doorTopRight = door >> 1 & 1;
        int doorBottomLeft = door >> 2 & 1;
        int doorBottomRight = door >> 3 & 1;
        int doorTrunk = door >> 4 & 1;
        int doorEngine = door >> 5 & 1;
        int doorOil = door >> 6 & 1;
        String carDoor = doorTopLeft + "," + doorTopRight + "," + doorBottomLeft + "," + doorBottomRight + "," + doorTrunk + "," + doorEngine + "," + doorOil;

        map.put("engineFlag", engineFlag/* <0,否 1,是> */);
        map.put("door", door);
        map.put("doorTopLeft", doorTopLeft/* <0,关 1,开> */);
        map.put("doorTopRight", doorTopRight/* <0,关 1,开> */);
        map.put("doorBottomLeft", doorBottomLeft/* <0,关 1,开> */);
        map.put("doorBottomRight", doorBottomRight/* <0,关 1,开> */);
        map.put("doorTrunk", doorTrunk/* <0,关 1,开> */);
        map.put("doorEngine", doorEngine/* <0,关 1,开> */);
        map.put("doorOil", doorOil/* <0,关 1,开> */);
        map.put("carDoor", carDoor/* 车门状态 */);

        // Same bit layout as door but with five flags; window 0x12 gives carWindow "0,1,0,0,1".
        int window = data[4] & 0xff;
        int windowTopLeft = window >> 0 & 1;
        int windowTopRight = window >> 1 & 1;
        int windowBottomLeft = window >> 2 & 1;
        int windowBottomRight = window >> 3 & 1;
        int windowSky = window >> 4 & 1;

        String carWindow = windowTopLeft + "," + windowTopRight + "," + windowBottomLeft + "," + windowBottomRight + "," + windowSky;

        map.put("window", window);
        map.put("windowTopLeft", windowTopLeft);
        map.put("windowTopRight", windowTopRight);
        map.put("windowBottomLeft", windowBottomLeft);
        map.put("windowBottomRight", windowBottomRight);
        map.put("windowSky", windowSky);
        map.put("carWindow", carWindow/* 车窗状态 */);

        int isDefence = data[5] & 0xff;
        int maintenanceStatus = data[6] & 0xff;
        int acLock = data[7] & 0xff;
        int acStatus = data[8] & 0xff;
        map.put("isDefence", isDefence);
        map.put("maintenanceStatus", maintenanceStatus);
        map.put("acLock", acLock);
        map.put("acStatus", acStatus);

        // Six flags from bits 0 to 5; lamp 0x03 gives carLamp "1,1,0,0,0,0".
        int lamp = data[9] & 0xff;
        int lampWidth = lamp >> 0 & 1;
        int lampDipped = lamp >> 1 & 1;
        int lampDistance = lamp >> 2 & 1;
        int lampFog = lamp >> 3 & 1;
        int lampLeft = lamp >> 4 & 1;
        int lampRight = lamp >> 5 & 1;
        String carLamp = lampWidth + "," + lampDipped + "," + lampDistance + "," + lampFog + "," + lampLeft + "," + lampRight;

        map.put("lamp", lamp/* 车灯状态 */);
        map.put("lampWidth", lampWidth/* <0,关 1,开> */);
        map.put("lampDipped", lampDipped/* <0,关 1,开> */);
        map.put("lampDistance", lampDistance/* <0,关 1,开> */);
        map.put("lampFog", lampFog/* <0,关 1,开> */);
        map.put("lampLeft", lampLeft/* <0,关 1,开> */);
        map.put("lampRight", lampRight/* <0,关 1,开> */);
        map.put("carLamp", carLamp/* 车灯状态 */);

        int heatSeatSource = data[10] & 0xff;
        // The low nibble is the left value and the high nibble the right; 0x21 gives heatSeat
        // "1,2".
        int heatSeatLeft = heatSeatSource >> 0 & 0x0f;
        int heatSeatRight = heatSeatSource >> 4 & 0x0f;
        String heatSeat = heatSeatLeft + "," + heatSeatRight;
        map.put("heatSeatSource", heatSeatSource);
        map.put("heatSeatLeft", heatSeatLeft);
        map.put("heatSeatRight", heatSeatRight);
        map.put("heatSeat", heatSeat);
        // With 41 bytes the reply already holds the extended block at indices 11 through 40, so it
        // is decoded here; otherwise a separate "4200" command fetches it.
        if (data.length >= 41) {
            int carLocation = (data[11] << 16) + ((data[12] & 0xff) << 8) + (data[13] & 0xff);// 汽车位置
            int currentMileage = (data[14] << 8) + (data[15] & 0xff);// 当前里程
            int enduranceMileage = (data[16] << 8) + (data[17] & 0xff);// 续航里程
            int maintenanceMileage = (data[18] << 8) + (data[19] & 0xff); // 保养里程
            int maintenanceTime = (data[20] << 8) + (data[21] & 0xff);// 保养时间
            map.put("carLocation", carLocation);
            map.put("currentMileage", currentMileage);
            map.put("enduranceMileage", enduranceMileage);
            map.put("maintenanceMileage", maintenanceMileage);
            map.put("maintenanceTime", maintenanceTime);

            // Same signed 16-bit decoding as getOBDData, shifted to the offsets of this longer
            // reply.
            double waterTemperature = unsigned2signed((data[22] << 8) + (data[23] & 0xff));// 水温
            int realTimeOilLevel = (data[24] << 8) + (data[25] & 0xff);// 实时油位电量
            double outsideTemperature = unsigned2signed((data[26] << 8) + (data[27] & 0xff));// 室外温度
            double interiorTemperature = unsigned2signed((data[28] << 8) + (data[29] & 0xff));// 室内温度
            double acTemperatureLeft = (data[30] << 8) + (data[31] & 0xff);// 空调温度
            double acTemperatureRight = (data[32] << 8) + (data[33] & 0xff); // 空调温度
            String acTemperature = acTemperatureLeft / 10 + "," + acTemperatureRight / 10;// 空调温度
            map.put("waterTemperature", waterTemperature);
            map.put("realTimeOilLevel", realTimeOilLevel);
            map.put("outsideTemperature", outsideTemperature);
            map.put("interiorTemperature", interiorTemperature);
            map.put("acTemperatureLeft", acTemperatureLeft);
            map.put("acTemperatureRight", acTemperatureRight);
            map.put("acTemperature", acTemperature);

            int gearStatus = data[34] & 0xff;// 档位状态
            int oilConsumption = data[35] & 0xff;
            int batteryCapacity = data[36] & 0xff;// 电池容量
            double batteryVolta = (data[37] << 8) + (data[38] & 0xff);// 电池电压
            int flameoutTime = (data[39] << 8) + (data[40] & 0xff);
            String gearFormat;
            String gearDesc;
            // Values 1 to 5 become digits and 0x0A to 0x0E become P, R, N, D and S; any other
            // value, such as 0 or 0x06, sets both strings to "N/A".
            switch (gearStatus) {
                case 0x01:
                    gearFormat = "1";
                    gearDesc = "";
                    break;
                case 0x02:
                    gearFormat = "2";
                    gearDesc = "";
                    break;
                case 0x03:
                    gearFormat = "3";
                    gearDesc = "";
                    break;
                case 0x04:
                    gearFormat = "4";
                    gearDesc = "";
                    break;
                case 0x05:
                    gearFormat = "5";
                    gearDesc = "行车";
                    break;
                case 0x0A:
                    gearFormat = "P";
                    gearDesc = "泊车";
                    break;
                case 0x0B:
                    gearFormat = "R";
                    gearDesc = "倒车";
                    break;
                case 0x0C:
                    gearFormat = "N";
                    gearDesc = "空档";
                    break;
                case 0x0D:
                    gearFormat = "D";
                    gearDesc = "前进";
                    break;
                case 0x0E:
                    gearFormat = "S";
                    gearDesc = "运动";
                    break;
                default:
                    gearFormat = "N/A";
                    gearDesc = "N/A";
            }

            map.put("gearStatus", gearStatus);
            map.put("oilConsumption", oilConsumption);
            map.put("batteryCapacity", batteryCapacity);
            map.put("batteryVolta", batteryVolta);
            map.put("flameoutTime", flameoutTime);
            map.put("gearFormat", gearFormat);
            map.put("gearDesc", gearDesc);
            success.invoke(map);
        } else {
            // The reply goes through cmdResult with the same map, so the status keys above stay
            // and opcode 0x42 adds the getOBDData fields before success; a failure instead clears
            // them.
            KDBTFuncManager.sendCommand("4200", new IBleCallback() {
                @Override
                public void onSuccess(byte[] data) {
                    // An empty follow-up reply invokes neither callback.
                    if (data.length > 0) {
                        cmdResult(map, data, success, failure);
                    }
                }

                @Override
                public void onFailure(BleException exception) {
                    map.clear();
                    map.put("code", 2000);
                    map.put("message", "执行结果为失败");
                    failure.invoke(map);
                }
            });
        }
    }

    protected void openWG(UniJSCallback success, UniJSCallback failure) {
        Map<String, Object> map = new HashMap<>();
        // Success ignores the reply bytes and sends an empty map; every failure becomes code 2000.
        KDBTFuncManager.openWG(new IBleCallback() {
            @Override
            public void onSuccess(byte[] data) {
                map.clear();
                success.invoke(map);
            }

            @Override
            public void onFailure(BleException exception) {
                map.clear();
                map.put("code", 2000);
                map.put("message", "执行结果为失败");
                failure.invoke(map);
            }
        });
    }

    protected void closeWG(UniJSCallback success, UniJSCallback failure) {
        Map<String, Object> map = new HashMap<>();
        // Reports the same way as openWG: an empty map on success, code 2000 on any failure.
        KDBTFuncManager.closeWG(new IBleCallback() {
            @Override
            public void onSuccess(byte[] data) {
                map.clear();
                success.invoke(map);
            }

            @Override
            public void onFailure(BleException exception) {
                map.clear();
                map.put("code", 2000);
                map.put("message", "执行结果为失败");
                failure.invoke(map);
            }
        });
    }

    private boolean reconnect = false;

    /**
     * The reconnect flag asks for automatic reconnection. While it is true, a connection timeout or
     * a disconnect starts a new attempt with the same map and callbacks. A successful connection
     * clears the flag, so later drops do not reconnect.
     */
    protected void connects(boolean reconnect, Map<String, Object> map, String machineId, String secret, UniJSCallback success, UniJSCallback failure) {
        // Stored on the instance, so a later call to connects or disConnect changes whether an
        // attempt already in progress retries.
        this.reconnect = reconnect;
        KDBTFuncManager.connect(machineId, secret, new IConnectCallback() {
            @Override
            public void onConnectSuccess() {
            Log.e("onConnectSuccess", "onConnectSuccess");
            // Qualified with the outer class because inside the callback the bare name refers to
            // the parameter, not the field.
            KDUniManagersUtils.this.reconnect = false;
            map.clear();
            success.invoke(map);
        }

            @Override
            public void onConnectFailure(BleException exception) {
            Log.e("onConnectFailure", "onConnectFailure");
            map.clear();
            // Permission and system-state errors map to codes 1004, 1007, 1008 and 1009; any other
            // error except a timeout gives 10086 with the exception description.
            if (exception.getCode() == BleExceptionCode.PERMISSION_SYSTEM_BLUETOOTH_ERR) {
                map.put("code", 1004);
                map.put("message", "系统蓝牙未开启");
                failure.invoke(map);
            } else if (exception.getCode() == BleExceptionCode.PERMISSION_SYSTEM_LOCATION_ERR) {
                map.put("code", 1007);
                map.put("message", "系统定位未开启");
                failure.invoke(map);
            } else if (exception.getCode() == BleExceptionCode.PERMISSION_APP_LOCATION_ERR) {
                map.put("code", 1008);
                map.put("message", "应用定位未开启");
                failure.invoke(map);
            } else if (exception.getCode() == BleExceptionCode.PERMISSION_BLUETOOTH_CONNECT_ERR) {
                map.put("code", 1009);
                map.put("message", "附近的设备权限未开启");
                failure.invoke(map);
            } else if (exception.getCode() == BleExceptionCode.CONNECTING_TIME_OUT) {
                // A timeout while the flag is false invokes neither callback.
                if (KDUniManagersUtils.this.reconnect) {
                    // Each retry registers a new connect callback but reuses map, success and
                    // failure, so JavaScript hears only from the attempt that finally succeeds or
                    // fails.
                    connects(KDUniManagersUtils.this.reconnect, map, machineId, secret, success, failure);
                }
            } else {
                map.put("code", 10086);
                map.put("message", "" + exception.getDescription());
                failure.invoke(map);
            }
        }

            @Override
            public void onDisconnect(boolean isActiveDisConnected) {
            Log.e("onDisconnect", "onDisconnect");
            // A disconnect sends nothing to JavaScript; it only starts a new attempt while the
            // flag is set.
            if (KDUniManagersUtils.this.reconnect) {
                connects(KDUniManagersUtils.this.reconnect, map, machineId, secret, success, failure);
            }
        }
    });
    }

    /**
     * If there is no connection, this succeeds at once. It still clears the reconnect flag so that
     * no pending retry reconnects.
     */
    protected void disConnect(UniJSCallback success, UniJSCallback failure) {
        Map<String, Object> map = new HashMap<>();
        if (!KDBTFuncManager.getConnectStatus()) {
            reconnect = false;
            success.invoke(map);
            return;
        }
        // A failed disconnect leaves the reconnect flag as it was, so later drops can still
        // reconnect.
        KDBTFuncManager.disConnect(new IBleCallback() {
            @Override
            public void onSuccess(byte[] data) {
                reconnect = false;
                map.clear();
                success.invoke(map);
            }

            @Override
            public void onFailure(BleException exception) {
                map.clear();
                map.put("code", 2002);
                map.put("message", "断开连接返回结果错误");
                failure.invoke(map);
            }
        });
    }

    protected void getContentState(String machineId, UniJSCallback callback) {
        // invokeAndKeepAlive lets the JavaScript callback fire for each state change;
        // removeContentState passes the same machineId to connectStateRemove.
        KDBTFuncManager.connectStateChange(machineId, state -> callback.invokeAndKeepAlive(state));
    }

    protected void removeContentState(String machineId) {
        KDBTFuncManager.connectStateRemove(machineId);
    }

    protected void getWgSignalChange(String machineId, UniJSCallback callback) {
        // Each signal goes to JavaScript through invokeAndKeepAlive and then increments
        // signalCount; wgSignalRemove takes the same machineId.
        KDBTFuncManager.signalChange(machineId, signal -> {
            callback.invokeAndKeepAlive(signal);
            signalCount++;
        });
    }

    protected void wgSignalRemove(String machineId) {
        KDBTFuncManager.wgSignalRemove(machineId);
    }

    protected void getRssiChange(String machineId,UniJSCallback callback){
        // Each rssi value is forwarded through invokeAndKeepAlive; rssiBleRemove takes the same
        // machineId.
        KDBTFuncManager.rssiChange(machineId, rssi -> callback.invokeAndKeepAlive(rssi));
    }

    protected void rssiBleRemove (String machineId){
        KDBTFuncManager.rssiBleRemove(machineId);
    }

    protected void setFirmwareUpgrade(String machineId, String path, UniJSCallback success, UniJSCallback failure, UniJSCallback progress) {
        // Every download uses the single fileName field, so successive upgrades share one file
        // name.
        UploadDownloadUtils.getInstance().downloadDocument(machineId, fileName, path, success, failure, progress);
    }

    /**
     * This uses the last four characters of machineId. With prefix "KD" and id
     * "ABC12345" the name is "KD2345". An id of three characters or fewer leaves the device name
     * unchanged. The field must be set first, or length() throws NullPointerException.
     */
    protected void setDeviceID() {
        if (machineId.length() > 3) {
            String devName = prefix + machineId.substring(machineId.length() - 4);
            BleConfig.getInstance().setDevName(devName);
            Log.e("-----------------0", devName + "-------");
        }
    }
}
