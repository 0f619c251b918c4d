// Small working replacement for FastBle's BleManager on android.bluetooth: BLE scan (10 s at most),
// GATT connect with service discovery, notifications, one-packet writes. Calls and Bluetooth events
// are posted to the main looper, so all callbacks run on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.*;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.BleLog;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one Link per MAC address in links; each Link is the GATT callback of one connection,
 * reposts its Bluetooth events to the main thread and drops them once it has left the map, so
 * events after end() or from an earlier connection to the same MAC are ignored. A device counts as
 * connected only after service discovery succeeds, and notify and write act only on such links.
 * Each scan gets a number, so an old timer cannot stop a newer scan.
 */
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private Application app;
    private BleScanCallback scanCb; // scanCb, found, scanId: main thread only
    private final Map<String, BleDevice> found = new LinkedHashMap<>();
    private int scanId;
    private final Map<String, Link> links = new ConcurrentHashMap<>(); // by mac

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        this.app = app;
    }

    public void enableLog(boolean enable) {
        BleLog.enabled = enable;
    }

    private static void post(Runnable r, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delay);
    }

    public void scan(BleScanCallback cb) {
        post(() -> {
            try {
                if (scanCb != null) throw new IllegalStateException("scanning");
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanner);
            } catch (RuntimeException e) { // scanning, no adapter, Bluetooth off, no permission
                cb.onScanStarted(false);
                return;
            }
            scanCb = cb;
            found.clear();
            int id = ++scanId;
            // The timeout is fixed at 10 s here, whereas FastBle takes it from the scan rule set
            // with initScanRule, 10 s by default.
            post(() -> {
                if (id == scanId) stopScan();
            }, 10000);
            cb.onScanStarted(true);
        }, 0);
    }

    private final ScanCallback scanner = new ScanCallback() {
        @Override
        public void onScanResult(int type, ScanResult r) {
            post(() -> {
                BleDevice d = new BleDevice(r.getDevice());
                if (scanCb != null && found.put(d.getMac(), d) == null) scanCb.onScanning(d);
            }, 0);
        }
    };

    public void cancelScan() {
        post(this::stopScan, 0);
    }

    private void stopScan() {
        BleScanCallback cb = scanCb;
        if (cb == null) return;
        scanCb = null;
        scanId++;
        try {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanner);
        } catch (RuntimeException ignored) { // Bluetooth off meanwhile
        }
        cb.onScanFinished(new ArrayList<>(found.values()));
    }

    public void connect(BleDevice device, BleGattCallback cb) {
        post(() -> {
            cb.onStartConnect();
            Link l = new Link(device, cb);
            if (device.getDevice() != null && links.putIfAbsent(device.getMac(), l) == null) {
                try { // LE transport where it can be asked for (API 23+)
                    BluetoothDevice d = device.getDevice();
                    l.gatt = Build.VERSION.SDK_INT < 23 ? d.connectGatt(app, false, l)
                            : d.connectGatt(app, false, l, BluetoothDevice.TRANSPORT_LE);
                } catch (RuntimeException ignored) {
                }
                if (l.gatt != null) return;
                links.remove(device.getMac());
            }
            cb.onConnectFail(device, new BleException("cannot connect " + device.getMac()));
        }, 0);
    }

    // the characteristic of a connected device, or null
    private BluetoothGattCharacteristic find(Link l, String service, String characteristic) {
        try {
            return l.gatt.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(characteristic));
        } catch (RuntimeException e) { // not connected, bad uuid, no such service
            return null;
        }
    }

    private Link link(BleDevice d) {
        Link l = d.getDevice() == null ? null : links.get(d.getMac());
        return l != null && l.up ? l : null;
    }

    public void notify(BleDevice device, String service, String characteristic, BleNotifyCallback cb) {
        post(() -> {
            Link l = link(device);
            BluetoothGattCharacteristic c = find(l, service, characteristic);
            BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CCCD);
            if (d != null && d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    && l.gatt.setCharacteristicNotification(c, true) && l.gatt.writeDescriptor(d)) {
                l.notifying = cb;
            } else {
                cb.onNotifyFailure(new BleException("cannot notify " + service + " " + characteristic));
            }
        }, 0);
    }

    public void write(BleDevice device, String service, String characteristic, byte[] data, BleWriteCallback cb) {
        post(() -> {
            Link l = link(device);
            BluetoothGattCharacteristic c = find(l, service, characteristic);
            if (c != null && c.setValue(data) && l.gatt.writeCharacteristic(c)) {
                l.writing = cb;
                l.written = data;
            } else {
                cb.onWriteFailure(new BleException("cannot write " + service + " " + characteristic));
            }
        }, 0);
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Link l : links.values()) {
            if (l.up) list.add(l.device);
        }
        return list;
    }

    public void disconnectAllDevice() {
        post(() -> {
            for (Link l : links.values()) l.end(true, 0);
        }, 0);
    }

    // one GATT client; its events count while it is in links
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback cb;
        BluetoothGatt gatt;
        volatile boolean up; // onConnectSuccess given
        BleNotifyCallback notifying;
        BleWriteCallback writing;
        byte[] written;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();

        Link(BleDevice device, BleGattCallback cb) {
            this.device = device;
            this.cb = cb;
        }

        private void run(Runnable r) {
            post(() -> {
                if (links.get(device.getMac()) == this) r.run();
            }, 0);
        }

        void end(boolean active, int status) {
            links.remove(device.getMac());
            gatt.disconnect();
            gatt.close();
            if (up) cb.onDisConnected(active, device, gatt, status);
            else cb.onConnectFail(device, new BleException("connect failed, status " + status));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            run(() -> {
                if (status != 0 || state == BluetoothProfile.STATE_DISCONNECTED
                        || state == BluetoothProfile.STATE_CONNECTED && !up && !gatt.discoverServices()) {
                    end(false, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            run(() -> {
                if (status != 0) {
                    end(false, status);
                } else if (!up) {
                    up = true;
                    cb.onConnectSuccess(device, gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            run(() -> {
                BleNotifyCallback n = notifying;
                notifying = null;
                if (n != null && status == 0) {
                    notifies.put(d.getCharacteristic().getUuid(), n);
                    n.onNotifySuccess();
                } else if (n != null) {
                    n.onNotifyFailure(new BleException("descriptor write failed, status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            run(() -> {
                BleWriteCallback w = writing;
                writing = null;
                // Success is reported as packet 1 of 1 with the whole array, whereas FastBle by
                // default splits the data into 20-byte packets and reports each one.
                if (w != null && status == 0) w.onWriteSuccess(1, 1, written);
                else if (w != null) w.onWriteFailure(new BleException("write failed, status " + status));
            });
        }

        @Override // before API 33
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override // API 33+, called instead of the one above
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            byte[] data = value == null ? new byte[0] : value.clone();
            run(() -> {
                BleNotifyCallback n = notifies.get(c.getUuid());
                if (n != null) n.onCharacteristicChanged(data);
            });
        }
    }
}
