package com.mivivex.ble_plugin.callback;

/** Gets each new value: a link state, a WG signal or an RSSI. */
public interface IChangeListener {

    void onChange(int value);
}
