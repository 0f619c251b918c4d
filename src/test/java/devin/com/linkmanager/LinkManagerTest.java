/*
 * Plays one or two BLE headsets against LinkManager using Robolectric's Bluetooth shadows. A
 * device is advertised through the shadow scanner or listed as bonded, and starting
 * UnityThinkGear2User sets the manager scanning. serve() waits for the resulting connection,
 * exposes the headset's service and reports it connected; send() then pushes notification bytes
 * into the manager's GATT callback. Tests check the ThinkGear lines reaching Unity, unpairing by
 * name, and the firmware upgrade exchange, whose written frames are rebuilt here with the same
 * CRC. After every test Host.resetLinkManager stops the singleton's timer and reader and restores
 * its fields.
 */
package devin.com.linkmanager;

import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.obrozo.mindgame.Host;
import com.obrozo.mindgame.UnityThinkGear2User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkManagerTest {
    /**
     * Tail of the Bluetooth base UUID; the 16-bit ids are spliced in front, so fff0 gives the
     * service.
     */
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final UUID SVC = UUID.fromString("0000fff0" + BASE), NTF = UUID.fromString("0000fff1" + BASE);
    private static final String EEG = "20 02 C8 83 18 80 00 01 00 01 02 00 02 03 00 03 04 00 04 05 00 05 06 00 06 07"
            + " 00 07 F8 04 3C 05 50 00 00 5A 00 63 00 07 00 00 00 00 00 00";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stopLinkManager() throws Exception {
        Host.resetLinkManager();
    }

    private UnityThinkGear2User start() {
        return Robolectric.buildActivity(UnityThinkGear2User.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        return d;
    }

    private void advertise(BluetoothDevice d) {
        // An RSSI of -40 and no scan record; the entry stays in the shadow scanner's results until
        // that set is cleared, as the two-headset test does.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(d, null, -40, 0L));
    }

    private static void bond(BluetoothDevice d) {
        shadowOf(d).setCreatedBond(true);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** Plays headset d once the timer's scan makes its link'th connection: serves its service, notifications on. */
    private static BluetoothGatt serve(BluetoothDevice d, int link) throws InterruptedException {
        // link counts connectGatt calls on d: 0 is the first connection, 1 the reconnection after
        // a drop; the wait covers the manager's timer-driven scan.
        Host.await(() -> shadowOf(d).getBluetoothGatts().size() > link);
        BluetoothGatt g = shadowOf(d).getBluetoothGatts().get(link);
        BluetoothGattService s = new BluetoothGattService(SVC, 0);
        // Properties 0x18 are notify plus write, and 0x2902 is the standard client characteristic
        // configuration descriptor.
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NTF, 0x18, 0);
        n.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902" + BASE), 0));
        s.addCharacteristic(n);
        s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff2" + BASE), 0x08, 0));
        shadowOf(g).addDiscoverableService(s);
        shadowOf(g).allowCharacteristicNotification(n);
        // Connection is reported only after the service exists, so a discovery after connecting
        // can find it.
        shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // Advancing the main looper 500 ms runs delayed steps that follow the connection before
        // any notification is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return g;
    }

    private static void send(BluetoothGatt g, String hex) {
        String[] p = hex.split(" ");
        byte[] b = new byte[p.length];
        // Each space-separated hex pair becomes one byte; values above 7F wrap to negative bytes.
        for (int i = 0; i < p.length; i++) b[i] = (byte) Integer.parseInt(p[i], 16);
        // Calls the manager's own GATT callback directly, as a notification on the fff1
        // characteristic would.
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, g.getService(SVC).getCharacteristic(NTF), b);
        idle();
    }

    /** Raw samples, one whole where a fragment ended, the EEG packet split over three notifications, an angle, then the link drops. */
    private static void play(BluetoothDevice d, BluetoothGatt g) {
        send(g, "AA AA 04 80 02 01 90 EC");
        // This frame ends with an extra AA and the next starts with a single AA, so one header is
        // only found across both notifications.
        send(g, "AA AA 04 80 02 00 10 6D AA");
        send(g, "AA 04 80 02 00 11 6C");
        send(g, "AA AA 04 80 02 00 12 6B");
        // Slices of the 46-byte packet: chars 0-52 hold bytes 0-17, chars 54-112 bytes 18-37, and
        // the rest bytes 38-45, each cut dropping a separating space.
        send(g, "AA AA " + EEG.substring(0, 53));
        send(g, EEG.substring(54, 113));
        send(g, EEG.substring(114));
        send(g, "AA AA 07 03 FF 9C 00 32 80 00 00 00");
        shadowOf(d).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
    }

    private static List<String> lines(String p, List<String> unity) {
        return unity.stream().filter(s -> s.startsWith("ThinkGear." + p)).collect(Collectors.toList());
    }

    private static List<String> played(String p) {
        List<String> l = new ArrayList<>();
        for (String s : ("Connect(#Connect) Raw(400) Raw(16) Raw(17) Raw(18) Signal(200) Attention(60) Meditation(80) Delta(8388609) Theta(258)"
                + " LowGamma(1543) LowBeta(1029) LowAlpha(515) HighGamma(2040) HighBeta(1286) HighAlpha(772)"
                + " FancyDegree(90) Electric(99) Yaw(-100) Bow(50) Across(-32768) ConnectFall(#ConnectFall)").split(" ")) {
            // The # in Connect(#Connect) becomes the prefix, giving for example
            // ThinkGear.firstDeviceConnect(firstDeviceConnect).
            l.add("ThinkGear." + p + s.replace("#", p));
        }
        return l;
    }

    @Test
    public void firstHeadsetReadingsReachUnity() throws Exception {
        BluetoothDevice d = device("00:11:22:33:44:01", "Brain Link");
        advertise(d);
        start();
        play(d, serve(d, 0));
        // One headset and no SetConnect: every reading comes under firstDevice, in exactly this
        // order.
        assertEquals(played("firstDevice"), Host.unity());
    }

    @Test
    public void secondHeadsetReadingsReachUnity() throws Exception {
        BluetoothDevice d1 = device("00:11:22:33:44:02", "Brain Link"), d2 = device("00:11:22:33:44:03", "Link 2");
        advertise(d1);
        // After SetConnect(2) the headset served next reports under secondDevice.
        start().SetConnect(2);
        serve(d1, 0);
        // a connected headset stops advertising
        ((Set<?>) ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults")).clear();
        advertise(d2);
        play(d2, serve(d2, 0));
        List<String> unity = Host.unity();
        assertEquals(played("secondDevice"), lines("secondDevice", unity));
        // The first headset only logged its Connect line; it never dropped or sent data.
        assertEquals(played("firstDevice").subList(0, 1), lines("firstDevice", unity));
    }

    @Test
    public void rawSamplesAreCheckedSignedAndReassembled() throws Exception {
        BluetoothDevice d = device("00:11:22:33:44:04", "Brain Link");
        advertise(d);
        start();
        BluetoothGatt g = serve(d, 0);
        // Same bytes as play()'s first frame except the last, and no Raw(400) follows, so a frame
        // whose final byte does not match is dropped.
        send(g, "AA AA 04 80 02 01 90 ED");
        send(g, "AA AA 04 80 02 FF");
        // The frame begun above finishes here and gives Raw(-200); this notification's trailing AA
        // AA opens the next frame, which the next send completes.
        send(g, "38 46 AA AA");
        send(g, "04 80 02 80 00 FD");
        assertEquals(Arrays.asList("ThinkGear.firstDeviceConnect(firstDeviceConnect)",
                "ThinkGear.firstDeviceRaw(-200)", "ThinkGear.firstDeviceRaw(-32768)"), Host.unity());
    }

    @Test
    public void removeMindUnpairsMindDevicesOnlyWhileOn() throws Exception {
        BluetoothDevice mind = device("00:11:22:33:44:05", "MindWave"), link = device("00:11:22:33:44:06", "Brain Link");
        bond(mind);
        bond(link);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(mind, link)));
        UnityThinkGear2User activity = start();
        // Only the device named MindWave loses its bond; the Brain Link device stays bonded.
        activity.setRemoveMind(true);
        Host.await(() -> mind.getBondState() == BluetoothDevice.BOND_NONE);
        assertEquals(BluetoothDevice.BOND_BONDED, link.getBondState());

        activity.setRemoveMind(false);
        bond(mind);
        // About 2.5 s of polling, during which the switched-off removal must leave the rebonded
        // device alone.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(BluetoothDevice.BOND_BONDED, mind.getBondState());
    }

    private static int crc(byte[] b) {
        int c = 0;
        for (byte x : b) {
            // CRC-16 with polynomial 0x1021 and start 0: each byte is XORed into the high byte,
            // then shifted out bit by bit.
            c ^= (x & 0xFF) << 8;
            for (int k = 0; k < 8; k++) c = (c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1;
        }
        return c & 0xFFFF;
    }

    /** Data followed by its CRC-16 (XMODEM), high byte first. */
    private static byte[] frame(byte[] data) {
        byte[] f = Arrays.copyOf(data, data.length + 2);
        f[data.length] = (byte) (crc(data) >> 8);
        f[data.length + 1] = (byte) crc(data);
        return f;
    }

    private static byte[] block(byte[] fw, int index) {
        // 131 bytes: 0x18, a zero, the block index, then 128 firmware bytes, zero-padded past the
        // end; framing makes 133. With 200 firmware bytes, block 0 holds bytes 0-127 and block 1
        // bytes 128-199 plus 56 zeros.
        byte[] b = new byte[131];
        b[0] = 0x18;
        b[2] = (byte) index;
        System.arraycopy(fw, index * 128, b, 3, Math.min(128, fw.length - index * 128));
        return frame(b);
    }

    @Test
    public void upgradeSendsTheFileBlockByBlock() throws Exception {
        BluetoothDevice d = device("00:11:22:33:44:07", "Brain Link");
        advertise(d);
        start();
        LinkManager manager = LinkManager.getInstance();
        File dir = RuntimeEnvironment.getApplication().getFilesDir(), file = new File(dir, "fw.bin");
        // Returns 0 before any headset is linked, -1 once linked while fw.bin is still absent, and
        // 1 after the file is written.
        assertEquals(0, manager.connectDeviceFirstUpData(file.getPath()));
        BluetoothGatt old = serve(d, 0);
        assertEquals(-1, manager.connectDeviceFirstUpData(file.getPath()));
        byte[] fw = new byte[200];
        // 7 is odd, so the 200 bytes are all distinct and a block taken from the wrong offset
        // cannot match.
        for (int i = 0; i < fw.length; i++) fw[i] = (byte) (i * 7 + 1);
        Files.write(file.toPath(), fw);
        assertEquals(1, manager.connectDeviceFirstUpData(file.getPath()));
        // Waits for a write other than {1, 0} before answering, so the replies land mid-upgrade on
        // the first link.
        Host.await(() -> !Arrays.equals(new byte[]{1, 0}, shadowOf(old).getLatestWrittenBytes()));
        send(old, "B2 01");
        send(old, "B2 02");
        // the link drops mid-upgrade; once back, the upgrade starts over
        shadowOf(d).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        BluetoothGatt g = serve(d, 1);
        // Calling again after the reconnection returns 1 and starts from the first step, as the
        // checks below show.
        assertEquals(1, manager.connectDeviceFirstUpData(file.getPath()));
        Host.await(() -> !Arrays.equals(new byte[]{1, 0}, shadowOf(g).getLatestWrittenBytes()));

        send(g, "B2 01");
        // Exchange trace: B2 01 is answered with the framed 0x17 0x02, each B2 02 with the next
        // block, and after both blocks with a frame holding no data.
        assertArrayEquals(frame(new byte[]{0x17, 0x02}), shadowOf(g).getLatestWrittenBytes());
        send(g, "B2 02");
        assertArrayEquals(block(fw, 0), shadowOf(g).getLatestWrittenBytes());
        send(g, "B2 02");
        assertArrayEquals(block(fw, 1), shadowOf(g).getLatestWrittenBytes());
        send(g, "B2 02");
        assertArrayEquals(frame(new byte[0]), shadowOf(g).getLatestWrittenBytes());
        send(g, "B2 02");
        String up = "ThinkGear.firstDeviceConnect(firstDeviceConnect)";
        // Connect, then ConnectFall from the drop, Connect on reconnecting, and one more Connect
        // by the end of the exchange.
        assertEquals(Arrays.asList(up, "ThinkGear.firstDeviceConnectFall(firstDeviceConnectFall)", up, up), Host.unity());
    }

    @Test
    public void upgradeRefusesClassicOrTwoHeadsets() throws Exception {
        BluetoothDevice classic = device("00:11:22:33:44:08", "ThinkGear");
        bond(classic);
        shadowOf(adapter).setBondedDevices(Collections.singleton(classic));
        UnityThinkGear2User activity = start();
        // A bonded device named ThinkGear is enough for a Connect line here, and the upgrade call
        // returns 3 for it; with two headsets set it returns 2.
        Host.await(() -> Host.unity().contains("ThinkGear.firstDeviceConnect(firstDeviceConnect)"));
        assertEquals(3, LinkManager.getInstance().connectDeviceFirstUpData("fw.bin"));
        activity.SetConnect(2);
        assertEquals(2, LinkManager.getInstance().connectDeviceFirstUpData("fw.bin"));
    }
}
