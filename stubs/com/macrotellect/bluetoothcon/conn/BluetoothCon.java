// Stand-in for the 4.0 (BLE) headset SDK's connection, not rebuilt here. No radio: connectDevice()
// counts as connected at once and sends 101 to the configured Handler, disconnectDevice() sends
// 102. It makes no readings: a test plays the headset by sending that Handler 111 (BrainWave),
// 112 (raw in arg1), 113 (battery in arg1) and 114 (Gravity).
package com.macrotellect.bluetoothcon.conn;

import android.content.Context;
import android.os.Handler;

public class BluetoothCon {
    private static final String NAME = "BluetoothCon stand-in";
    private static BluetoothCon instance;
    private Handler handler;
    private boolean connected;

    public static synchronized BluetoothCon getIstance() {
        if (instance == null) {
            instance = new BluetoothCon();
        }
        return instance;
    }

    public void setConfiguration(Context context, Handler handler) {
        this.handler = handler;
    }

    public void connectDevice() {
        connected = true;
        send(101);
    }

    public void disconnectDevice() {
        connected = false;
        send(102);
    }

    /** The connected headset's name, null when none. */
    public String getConnectDevice() {
        return connected ? NAME : null;
    }

    /** The headset's hardware name. */
    public String getFFName() {
        return NAME;
    }

    private void send(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}
