// Small working replacement for FastBle's BleLog: Log.i under the tag "FastBle" while logging is on
// (BleManager.enableLog).
package com.clj.fastble.utils;

import android.util.Log;

public final class BleLog {
    public static volatile boolean enabled = true;

    public static void i(String msg) {
        if (enabled) {
            Log.i("FastBle", msg);
        }
    }
}
