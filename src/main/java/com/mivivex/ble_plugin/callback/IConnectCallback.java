/*
 * Hears a connect attempt's result and, after authentication, whether disConnect caused the link's
 * loss.
 */
package com.mivivex.ble_plugin.callback;

import com.mivivex.ble_plugin.exception.BleException;

public interface IConnectCallback {

    void onConnectSuccess();

    void onConnectFailure(BleException exception);

    void onDisconnect(boolean isActiveDisConnected);
}
