package com.obrozo.mindgame;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.macrotellect.bluetoothcon.bean.BrainWave;
import com.macrotellect.bluetoothcon.bean.Gravity;
import com.macrotellect.bluetoothcon.conn.BluetoothCon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CopyOfUnityThinkGear2User4Test {
    private static final String U = "ThinkGear.receive";

    private CopyOfUnityThinkGear2User_ start(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        return Robolectric.buildActivity(CopyOfUnityThinkGear2User_.class).setup().get();
    }

    private List<String> news(int from) {
        List<String> all = Host.unity();
        return new ArrayList<>(all.subList(from, all.size()));
    }

    @Test
    public void noAdapterIsBluetoothError() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        CopyOfUnityThinkGear2User_ a = Robolectric.buildActivity(CopyOfUnityThinkGear2User_.class).setup().get();
        assertEquals("bluetooth error3.0 bluetooth error3.0", a.connectState + " " + a.connectState2);
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void startAsksPermissionsAndBluetoothAndConfiguresDevice4() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CopyOfUnityThinkGear2User_ a = start(false);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        a.ConnectStart();
        assertEquals(Arrays.asList(U + "ConnectState(connected4.0)"), Host.unity());
    }

    @Test
    public void device4RelaysHeadsetToUnity() throws Exception {
        CopyOfUnityThinkGear2User_ a = start(true);
        a.GetConnectDevice();
        a.GetFFName();
        a.ConnectEnd();
        assertEquals(Arrays.asList(U + "ConnectState(disconnected4.0)", U + "ConnectState(disconnected4.0)"), Host.unity());
        Field f = BluetoothCon.class.getDeclaredField("handler");
        f.setAccessible(true);
        Handler h = (Handler) f.get(BluetoothCon.getIstance());
        BrainWave w = new BrainWave();
        w.att = 1; w.med = 2; w.signal = 3; w.delta = 4; w.theta = 5; w.lowAlpha = 6;
        w.highAlpha = 7; w.lowBete = 8; w.highBete = 9; w.lowGamma = 10; w.middleGamma = 11;
        Gravity g = new Gravity();
        g.X = -1; g.Y = 2; g.Z = 3;
        h.obtainMessage(111, w).sendToTarget();
        h.obtainMessage(113, 87, 0).sendToTarget();
        h.obtainMessage(114, g).sendToTarget();
        String[] k = {"Attention", "Meditation", "PoorSignal", "Delta", "Theta", "LowAlpha", "HighAlpha",
                "LowBeta", "HighBeta", "LowGamma", "HighGamma"};
        List<String> want = new ArrayList<>();
        for (int i = 0; i < k.length; i++) want.add(U + k[i] + "4_0(" + (i + 1) + ")");
        want.addAll(Arrays.asList(U + "Hardwareversion4_0(" + BluetoothCon.getIstance().getFFName() + ")",
                U + "BatteryCapacityEvent4_0(87)", U + "XVlaueEvent4_0(-1)", U + "YVlaueEvent4_0(2)",
                U + "ZVlaueEvent4_0(3)"));
        assertEquals(want, news(2));

        int[] raw = {0, 300, 900, 300, 300, 300, 300, 300, 300, 300, 300, 100, 500, 500, 500, 500, 500, 500, 500, 500, 500, 50};
        want.clear();
        for (int r : raw) {
            h.obtainMessage(112, r, 0).sendToTarget();
            if (r == 100) want.add(U + "Blink4_0(225)");
            want.add(U + "Rawdata4_0(" + r + ")");
        }
        assertEquals(want, news(2 + 16));
    }

    @Test
    public void takePhotoAndKeysReachTheirTargets() {
        CopyOfUnityThinkGear2User_ a = start(true);
        a.TakePhoto("Gallery", "head");
        Intent photo = shadowOf(a).getNextStartedActivity();
        assertEquals(Photo.class.getName(), photo.getComponent().getClassName());
        assertEquals("Gallery head", photo.getStringExtra("type") + " " + photo.getStringExtra("name"));
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(Arrays.asList(U + "RemoteKeyCode(19)"), Host.unity());
    }
}
