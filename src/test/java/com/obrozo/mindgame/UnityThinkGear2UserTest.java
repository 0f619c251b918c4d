/*
 * Checks the main activity's startup gate and two calls it forwards. @Before switches Bluetooth
 * on, and one test switches it off again. The GPS provider and the location permission are set
 * through shadows before setup(), so the startup checks run against those values. The expected
 * outcomes are a toast only, a fine-location request, or a location dialog whose buttons open
 * settings or finish. @After resets the LinkManager singleton, whose scanning the activity starts,
 * so nothing carries into the next test.
 */
package com.obrozo.mindgame;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityThinkGear2UserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopLinkManager() throws Exception {
        Host.resetLinkManager();
    }

    private UnityThinkGear2User start() {
        return Robolectric.buildActivity(UnityThinkGear2User.class).setup().get();
    }

    @Test
    public void bluetoothOffOnlyToasts() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        UnityThinkGear2User activity = start();
        // With Bluetooth off the activity stops at the toast asking to turn it on, and no
        // permission is ever requested.
        assertEquals("请打开蓝牙", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void bluetoothOnAsksForLocationThenAsksForGps() {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        UnityThinkGear2User activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // GPS is off, yet no dialog appears while the permission is still pending.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The test grants the permission and delivers the result itself, using the recorded
        // request code and permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("手机扫描需要打开定位功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void gpsOffDialogCancelsOrOpensSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        // The permission is already held, so the activity goes straight to the location dialog
        // instead of asking.
        UnityThinkGear2User activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("手机扫描需要打开定位功能", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted by the click run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // The same dialog's negative button ends the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyCodesReachUnity() {
        UnityThinkGear2User activity = start();
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // KEYCODE_DPAD_UP is 19, so the raw key code reaches Unity unchanged.
        assertTrue(Host.unity().contains("ThinkGear.receiveRemoteKeyCode(19)"));
    }

    @Test
    public void takePhotoOpensPhoto() {
        UnityThinkGear2User activity = start();
        // TakePhoto passes its two arguments on as the Photo activity's "type" and "name" extras,
        // which PhotoTest relies on.
        activity.TakePhoto("Photo", "head");
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Photo.class.getName(), photo.getComponent().getClassName());
        assertEquals("Photo", photo.getStringExtra("type"));
        assertEquals("head", photo.getStringExtra("name"));
    }
}
