package com.mivivex.ble_plugin;

import com.mivivex.ble_plugin.utils.KDUniManagersUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;

public class KDUniManagers extends KDUniManagersUtils {

    @UniJSMethod(uiThread = true)
    public void connect(String prefix, String contentWithMachineId, String secret, boolean reconnect, UniJSCallback success, UniJSCallback failure) {
        this.prefix = prefix;
        this.contentWithMachineId = contentWithMachineId;
        setDeviceID();
        connects(reconnect, new HashMap<>(), contentWithMachineId, secret, success, failure);
    }

    @UniJSMethod(uiThread = true)
    public void sendCommand(String obtain, UniJSCallback success, UniJSCallback failure) {
        super.sendCommand(obtain, success, failure);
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

    @UniJSMethod(uiThread = true)
    public void getContentState(String contentWithMachineId, UniJSCallback callback) {
        super.getContentState(contentWithMachineId, callback);
    }

    @UniJSMethod(uiThread = true)
    public void removeContentState(String contentWithMachineId) {
        super.removeContentState(contentWithMachineId);
    }

    @UniJSMethod(uiThread = true)
    public void getWgSignalChange(String contentWithMachineId, UniJSCallback callback) {
        super.getWgSignalChange(contentWithMachineId, callback);
    }

    @UniJSMethod(uiThread = true)
    public void wgSignalRemove(String contentWithMachineId) {
        super.wgSignalRemove(contentWithMachineId);
    }

    @UniJSMethod(uiThread = true)
    public void getRssiChange(String contentWithMachineId, UniJSCallback callback) {
        super.getRssiChange(contentWithMachineId, callback);
    }

    @UniJSMethod(uiThread = true)
    public void rssiBleRemove(String contentWithMachineId) {
        super.rssiBleRemove(contentWithMachineId);
    }

    @UniJSMethod(uiThread = true)
    public void setFirmwareUpgrade(String contentWithMachineId, String path, UniJSCallback success, UniJSCallback failure, UniJSCallback progress) {
        super.setFirmwareUpgrade(contentWithMachineId, path, success, failure, progress);
    }
}
