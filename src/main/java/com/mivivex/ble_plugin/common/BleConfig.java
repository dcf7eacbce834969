/*
 * Holds, for the whole process, the advertised device name that KDBTFuncManager.connect filters
 * its scan on; it is null until setDevName is called.
 */
package com.mivivex.ble_plugin.common;

public class BleConfig {

    private static final BleConfig INSTANCE = new BleConfig();

    private String devName;

    public static BleConfig getInstance() {
        return INSTANCE;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }
}
