/*
 * Exposes the BLE plugin to uni-app pages: each @UniJSMethod can be called from JavaScript and,
 * with uiThread = true, runs on the UI thread. Every method except connect passes its arguments
 * unchanged to the same-named inherited method of KDUniManagersUtils. connect is the only one with
 * steps of its own.
 */
package com.mivivex.ble_plugin;

import com.mivivex.ble_plugin.utils.KDUniManagersUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;

public class KDUniManagers extends KDUniManagersUtils {

    @UniJSMethod(uiThread = true)
    public void connect(String prefix, String machineId, String secret, boolean reconnect, UniJSCallback success, UniJSCallback failure) {
        // prefix and machineId go into inherited fields before setDeviceID and connects run, so
        // both see this call's values. connects gets a new empty HashMap on each call.
        this.prefix = prefix;
        this.machineId = machineId;
        setDeviceID();
        connects(reconnect, new HashMap<>(), machineId, secret, success, failure);
    }

    @UniJSMethod(uiThread = true)
    public void sendCommand(String command, UniJSCallback success, UniJSCallback failure) {
        super.sendCommand(command, success, failure);
    }

    @UniJSMethod(uiThread = true)
    public void openWG(UniJSCallback success, UniJSCallback failure) {
        super.openWG(success, failure);
    }

    @UniJSMethod(uiThread = true)
    public void closeWG(UniJSCallback success, UniJSCallback failure) {
        super.closeWG(success, failure);
    }

    @UniJSMethod(uiThread = true)
    public void disConnect(UniJSCallback success, UniJSCallback failure) {
        super.disConnect(success, failure);
    }

    /**
     * Register and remove come in pairs keyed by machineId. The tests show that removing with the
     * id given at registration stops that callback from getting further values.
     */
    @UniJSMethod(uiThread = true)
    public void getContentState(String machineId, UniJSCallback callback) {
        super.getContentState(machineId, callback);
    }

    @UniJSMethod(uiThread = true)
    public void removeContentState(String machineId) {
        super.removeContentState(machineId);
    }

    @UniJSMethod(uiThread = true)
    public void getWgSignalChange(String machineId, UniJSCallback callback) {
        super.getWgSignalChange(machineId, callback);
    }

    @UniJSMethod(uiThread = true)
    public void wgSignalRemove(String machineId) {
        super.wgSignalRemove(machineId);
    }

    @UniJSMethod(uiThread = true)
    public void getRssiChange(String machineId, UniJSCallback callback) {
        super.getRssiChange(machineId, callback);
    }

    @UniJSMethod(uiThread = true)
    public void rssiBleRemove(String machineId) {
        super.rssiBleRemove(machineId);
    }

    /**
     * In the tests, path is an HTTP URL; progress gets values during the download, followed by one
     * success or failure.
     */
    @UniJSMethod(uiThread = true)
    public void setFirmwareUpgrade(String machineId, String path, UniJSCallback success, UniJSCallback failure, UniJSCallback progress) {
        super.setFirmwareUpgrade(machineId, path, success, failure, progress);
    }
}
