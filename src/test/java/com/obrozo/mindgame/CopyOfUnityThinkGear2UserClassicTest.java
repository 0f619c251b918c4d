package com.obrozo.mindgame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.obrozo.thinkgear.TGDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CopyOfUnityThinkGear2UserClassicTest {
    private static final int[] ROWS = {0x02, 25, 0x16, 7, 0x05, 60, 0x04, 50, 0x80, 2, 0xFF, 0xFE, 0x83, 24,
            0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0, 6, 0, 0, 7, 0, 0, 8, 0x01, 10};
    private static int n;
    private final List<ActivityController<?>> started = new ArrayList<>();
    private BluetoothDevice dev;

    @After
    public void end() throws Exception {
        for (ActivityController<?> c : started) if (c.get() instanceof CopyOfUnityThinkGear2User_) c.destroy();
        Host.resetLinkManager();
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private BluetoothDevice dev(String name) {
        dev = ShadowBluetoothDevice.newInstance(String.format("0B:0B:00:00:00:%02X", ++n));
        shadowOf(dev).setName(name);
        return dev;
    }

    private static void bond(BluetoothDevice... d) {
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter()).setBondedDevices(new HashSet<>(Arrays.asList(d)));
    }

    private <T extends android.app.Activity> T start(Class<T> c) {
        ActivityController<T> a = Robolectric.buildActivity(c).setup();
        started.add(a);
        return a.get();
    }

    private static byte[] pk(int... p) {
        byte[] b = new byte[p.length + 4];
        b[0] = b[1] = (byte) 0xAA;
        b[2] = (byte) p.length;
        int s = 0;
        for (int i = 0; i < p.length; i++) s += b[i + 3] = (byte) p[i];
        b[b.length - 1] = (byte) ~s;
        return b;
    }

    private void feed(byte[] b) throws Exception {
        BluetoothSocket s = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        OutputStream f = shadowOf(s).getInputStreamFeeder();
        f.write(b);
        f.flush();
        for (int i = 0; i < 100 && s.getInputStream().available() > 0; i++) Thread.sleep(50);
        Thread.sleep(100);
    }

    private static void until(String... lines) throws Exception {
        for (String l : lines) Host.await(() -> Host.unity().contains("ThinkGear." + l));
    }

    @Test
    public void classicHeadsetRelaysThroughLinkManager() throws Exception {
        bond(dev("ThinkGear"));
        start(UnityThinkGear2User.class);
        until("firstDeviceConnect(firstDeviceConnect)");
        feed(pk(ROWS));
        until("firstDeviceSignal(25)", "firstDeviceAttention(50)", "firstDeviceMeditation(60)", "firstDeviceRaw(-2)",
                "firstDeviceDelta(1)", "firstDeviceTheta(2)", "firstDeviceLowAlpha(3)", "firstDeviceHighAlpha(4)",
                "firstDeviceLowBeta(5)", "firstDeviceHighBeta(6)", "firstDeviceLowGamma(7)",
                "firstDeviceHighGamma(8)", "firstDeviceFancyDegree(-1)", "firstDeviceElectric(-1)");
        assertFalse(Host.unity().contains("ThinkGear.firstDeviceConnectFall(firstDeviceConnectFall)"));
        until("firstDeviceConnectFall(firstDeviceConnectFall)");
    }

    @Test
    public void headsetOne() throws Exception {
        bond(dev("ThinkGear"));
        CopyOfUnityThinkGear2User_ a = start(CopyOfUnityThinkGear2User_.class);
        a.Blue3Connect();
        until("receiveConnectState(connecting3.0)", "receiveConnectState(connected3.0)", "receiveDeviceState(2)");
        feed(pk(ROWS));
        until("receivePoorSignal(25)", "receiveBlink(7)", "receiveMeditation(60)", "receiveAttention(50)",
                "receiveRawdata(-2)", "receiveDelta(1.0)", "receiveTheta(2.0)", "receiveLowAlpha(3.0)",
                "receiveHighAlpha(4.0)", "receiveLowBeta(5.0)", "receiveHighBeta(6.0)", "receiveLowGamma(7.0)",
                "receiveHighGamma(8.0)", "receiveConnectState(low battery)");
        assertFalse(Host.unity().contains("ThinkGear.receiveConnectState(disconnected3.0)"));
        shadowOf(dev).setName("Mind Link");
        feed(pk(0x04, 51));
        until("receiveAttention(51)", "receiveConnectState(disconnected3.0)", "receiveDeviceState(4)");
        a.disconnect();
        List<String> u = Host.unity();
        assertEquals("ThinkGear.receiveConnectState(disconnected3.0)", u.get(u.size() - 1));
        a.connectWithRaw();
        assertEquals(u, Host.unity());
        a.connectNoRaw();
        until("receiveConnectState(not found3.0)", "receiveDeviceState(3)");
    }

    @Test
    public void headsetTwo() throws Exception {
        bond(dev("ThinkGear"));
        CopyOfUnityThinkGear2User_ a = start(CopyOfUnityThinkGear2User_.class);
        a.connectWithRaw2();
        until("receiveConnectState2(connecting3.0)", "receiveConnectState2(connected3.0)");
        feed(pk(ROWS));
        until("receivePoorSignal2(25)", "receiveBlink2(7)", "receiveMeditation2(60)", "receiveAttention2(50)",
                "receiveRaw2(-2)", "receiveDelta2(1.0)", "receiveTheta2(2.0)", "receiveLowAlpha2(3.0)",
                "receiveHighAlpha2(4.0)", "receiveLowBeta2(5.0)", "receiveHighBeta2(6.0)", "receiveLowGamma2(7.0)",
                "receiveHighGamma2(8.0)", "receiveConnectState2(low battery)");
        a.disconnect2();
        until("receiveConnectState2(disconnected3.0)");
        for (String l : Host.unity()) assertTrue(l, l.matches("ThinkGear\\.receive\\w+2\\(.*"));
    }

    @Test
    public void btStateAndPairedCount() {
        bond(dev("a"), dev("b"));
        CopyOfUnityThinkGear2User_ a = start(CopyOfUnityThinkGear2User_.class);
        assertEquals(BluetoothAdapter.STATE_ON, a.checkBTState());
        assertEquals(2, a.getPairedDeviceNum());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        a = start(CopyOfUnityThinkGear2User_.class);
        assertEquals(-1, a.checkBTState());
        assertEquals(-1, a.getPairedDeviceNum());
    }

    @Test
    public void streamParserAndRawLeftOut() throws Exception {
        bond(dev("ThinkGear"));
        List<String> got = new ArrayList<>();
        TGDevice d = new TGDevice(adapter(), new Handler(Looper.getMainLooper(), m -> got.add(m.what + ":" + m.arg1)));
        d.connect(false);
        Host.await(() -> d.getState() == TGDevice.STATE_CONNECTED);
        feed(pk(0x04, 1));
        d.start();
        byte[] split = pk(0x80, 2, 0, 9, 0x04, 3);
        feed(new byte[]{(byte) 0xAA, (byte) 0xAA, 2, 0x04, 2, 0});
        feed(Arrays.copyOf(split, 4));
        feed(Arrays.copyOfRange(split, 4, split.length));
        feed(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, 2, 0x04, 5, (byte) ~9});
        Host.await(() -> got.size() >= 4);
        d.close();
        assertEquals(Arrays.asList("1:1", "1:2", "4:3", "4:5"), got);
    }

    @Test
    public void secondReaderTakesAnotherHeadset() throws Exception {
        BluetoothDevice first = dev("A");
        bond(first);
        CopyOfUnityThinkGear2User_ a = start(CopyOfUnityThinkGear2User_.class);
        a.connectWithRaw();
        until("receiveConnectState(connected3.0)");
        a.connectNoRaw2();
        until("receiveConnectState2(not found3.0)");
        bond(first, dev("B"));
        a.connectNoRaw2();
        until("receiveConnectState2(connected3.0)");
    }
}
