// Small working replacement for FastBle's BleDevice on android.bluetooth: wraps a BluetoothDevice;
// with a null device (LinkManager's classic-headset placeholder) name and mac are null.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        try {
            return device == null ? null : device.getName();
        } catch (SecurityException e) { // no BLUETOOTH_CONNECT permission
            return null;
        }
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }
}
