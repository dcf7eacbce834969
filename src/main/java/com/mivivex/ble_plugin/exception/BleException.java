/*
 * A checked exception that pairs a BleExceptionCode with a readable description; getDescription
 * returns the message given to the constructor.
 */
package com.mivivex.ble_plugin.exception;

import com.mivivex.ble_plugin.common.BleExceptionCode;

public class BleException extends Exception {

    private final BleExceptionCode code;

    public BleException(BleExceptionCode code, String description) {
        super(description);
        this.code = code;
    }

    public BleExceptionCode getCode() {
        return code;
    }

    public String getDescription() {
        return getMessage();
    }
}
