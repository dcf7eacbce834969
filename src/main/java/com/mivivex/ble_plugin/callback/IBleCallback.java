/*
 * Receives one command's outcome: either its raw reply frame or a BleException.
 */
package com.mivivex.ble_plugin.callback;

import com.mivivex.ble_plugin.exception.BleException;

public interface IBleCallback {

    void onSuccess(byte[] data);

    void onFailure(BleException exception);
}
