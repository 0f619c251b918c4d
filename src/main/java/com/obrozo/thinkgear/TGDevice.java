package com.obrozo.thinkgear;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.SystemClock;

import com.obrozo.connection.EEGPower;
import com.obrozo.connection.TgStreamHandler;
import com.obrozo.connection.TgStreamReader;

/** A ThinkGear 3.0 headset on a TgStreamReader: states and rows go to a Handler, values in arg1. */
public class TGDevice {
    public static final int STATE_IDLE = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 2,
            STATE_NOT_FOUND = 3, STATE_DISCONNECTED = 4;
    // A message for a stream row has the row's code.
    public static final int MSG_STATE_CHANGE = 1, MSG_POOR_SIGNAL = 2, MSG_HEART_RATE = 3,
            MSG_ATTENTION = 4, MSG_MEDITATION = 5, MSG_RAW_COUNT = 19, MSG_LOW_BATTERY = 20,
            MSG_BLINK = 22, MSG_RAW_DATA = 128, MSG_EEG_POWER = 131;
    /** A battery row falling below this sends MSG_LOW_BATTERY. */
    public static final int LOW_BATTERY_LEVEL = 20;

    private final Handler handler;
    private final TgStreamReader reader;
    private volatile int state = STATE_IDLE;
    private volatile boolean rawEnabled;
    private boolean lowBattery; // this and the raw count: reader thread only
    private int rawCount;
    private long rawSince;

    public TGDevice(BluetoothAdapter adapter, Handler handler) {
        this.handler = handler;
        reader = new TgStreamReader(adapter, new TgStreamHandler() {
            @Override
            public void onStatesChanged(int s) {
                if (s == 1) setState(STATE_CONNECTING);
                else if (s == 2) setState(STATE_CONNECTED);
                else if (s == 100) setState(STATE_NOT_FOUND);
                else if (s == 5 || s == 9 || s == 101) setState(STATE_DISCONNECTED);
            }

            @Override
            public void onDataReceived(int datatype, int data, Object obj) {
                row(datatype, data, obj);
            }

            @Override
            public void onChecksumFail(byte[] payload, int length, int checksum) {
            }

            @Override
            public void onRecordFail(int flag) {
            }
        });
    }

    public int getState() {
        return state;
    }

    /** rawEnabled false leaves raw samples and the raw count out. */
    public void connect(boolean rawEnabled) {
        this.rawEnabled = rawEnabled;
        reader.connect();
    }

    public void start() {
        reader.start();
    }

    public void close() {
        reader.close();
    }

    public BluetoothDevice getConnectedDevice() {
        return reader.getDevice();
    }

    private void setState(int s) {
        if (s == STATE_CONNECTED) {
            lowBattery = false;
            rawSince = -1;
        }
        state = s;
        send(MSG_STATE_CHANGE, s, null);
    }

    private void send(int what, int arg1, Object obj) {
        handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
    }

    private void row(int code, int data, Object obj) {
        if (code == 0x01) { // battery
            if (data < LOW_BATTERY_LEVEL && !lowBattery) send(MSG_LOW_BATTERY, data, null);
            lowBattery = data < LOW_BATTERY_LEVEL;
        } else if (code == MSG_RAW_DATA && rawEnabled) {
            send(code, data, null);
            long now = SystemClock.uptimeMillis();
            if (rawSince < 0) {
                rawSince = now;
                rawCount = 0;
            } else if (now - rawSince >= 1000) {
                send(MSG_RAW_COUNT, rawCount, null);
                rawSince = now;
                rawCount = 0;
            }
            rawCount++;
        } else if (code == MSG_EEG_POWER) {
            EEGPower p = (EEGPower) obj;
            TGEegPower e = new TGEegPower();
            e.delta = p.delta;
            e.theta = p.theta;
            e.lowAlpha = p.lowAlpha;
            e.highAlpha = p.highAlpha;
            e.lowBeta = p.lowBeta;
            e.highBeta = p.highBeta;
            e.lowGamma = p.lowGamma;
            e.midGamma = p.middleGamma;
            send(code, 0, e);
        } else if (code == MSG_POOR_SIGNAL || code == MSG_HEART_RATE || code == MSG_ATTENTION
                || code == MSG_MEDITATION || code == MSG_BLINK) {
            send(code, data, null);
        }
    }
}
