// Small working replacement for the 4.0 headset SDK's Bluetooth helpers on android.bluetooth:
// asks for the scan permissions not yet granted and asks to turn the adapter on.
package com.macrotellect.bluetoothcon.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Both helpers only start a request: the results come back later to the activity's
 * onRequestPermissionsResult and onActivityResult under these two request codes.
 */
public class BluetoothUtil {
    public static final int REQUEST_PERMISSIONS = 1;
    public static final int REQUEST_ENABLE = 2;

    public static void applyLimits(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        List<String> missing = new ArrayList<>();
        String[] needed = Build.VERSION.SDK_INT >= 31
                ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String p : needed) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    public static void openBluetooth(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQUEST_ENABLE);
        }
    }
}
