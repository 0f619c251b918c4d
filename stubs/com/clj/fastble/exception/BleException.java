// Small working replacement for FastBle's BleException: a failure message for the callbacks.
package com.clj.fastble.exception;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
