/*
 * Connects up to two sensor devices, over BLE or through a classic Bluetooth stream reader, and
 * passes their decoded readings to the Handler each caller registered for slot one or slot two.
 * One shared instance holds both slots. After init, a timer every 2 seconds scans and reconnects
 * until the registered slots are filled, and the BLE and classic callbacks fill or clear the slots
 * as links come and go. BLE notifications are turned into hex text, split into packets, checked
 * and decoded into raw, signal, attention, meditation, band-power and angle messages. Slot one
 * also runs a chunked file upload that the device's replies step forward. The timer thread and the
 * callbacks share these fields without locks.
 */
package devin.com.linkmanager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.BleLog;
import com.clj.fastble.utils.HexUtil;
import com.obrozo.connection.EEGPower;
import com.obrozo.connection.TgStreamHandler;
import com.obrozo.connection.TgStreamReader;

import devin.com.linkmanager.bean.Angle;
import devin.com.linkmanager.bean.DataType;
import devin.com.linkmanager.bean.Power;
import devin.com.linkmanager.util.CRCUtil;
import devin.com.linkmanager.util.DataUtils;
import devin.com.linkmanager.util.FileUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A slot counts as filled when its field is non-null. A field whose getDevice() is non-null is a
 * real BLE link, and a field whose getDevice() is null is the classic-reader placeholder. Most
 * branches below first check which of these two kinds a slot holds.
 */
public class LinkManager {
    private Context context;
    // ble device
    private BleDevice connectDeviceFirst;
    private BleDevice connectDeviceSecond;
    /**
     * Each slot's readings and link events go only to its own Handler. The callbacks call these
     * handlers directly, so a slot's handler has to be registered before a link for that slot can
     * come up.
     */
    private Handler handlerFirst;
    private Handler handlerSecond;
    /**
     * Holds 0, 1 or 2: the number of slots registered. The timer does no connecting while it is 0.
     * Most branches test it for exactly 1 or exactly 2.
     */
    private int needConnectDevice = 0;
    /**
     * When true, every timer tick removes bonds for matching paired devices. setRemoveMind turns
     * this off or back on.
     */
    private boolean isRemoveMind = true;
    // classic ble
    private int classicDeviceConnect = -1;
    /**
     * Written on each timer tick from the slot state. It is read only by the check that closes the
     * classic reader once two real BLE links exist.
     */
    private boolean needClassicBleWork = true;
    /**
     * Stays null when the device has no Bluetooth adapter. Every use below checks it for null
     * first.
     */
    private TgStreamReader tgStreamReader;
    /**
     * A single named timer thread runs BleTimerTask, so the reconnect loop runs off the main
     * thread.
     */
    private Timer timer;
    private BleTimerTask timerTask;

    /**
     * The constructor is private, so the holder class creates the only instance.
     */
    private LinkManager() {

    }

    /**
     * The holder idiom creates the instance on the first call. JVM class initialization makes that
     * creation happen once, even when several threads call at the same time.
     */
    public static LinkManager getInstance() {
        return LinkManagerHolder.linkManager;
    }

    /**
     * Runs its body only on the first call with a non-null Application. Later calls leave the
     * existing timer in place, so no second reconnect loop is started.
     */
    public void init(Application app) {
        if (context == null && app != null) {
            this.context = app;
            BleManager.getInstance().init(app);
            // Turns off the BLE library's own logging.
            BleManager.getInstance().enableLog(false);
            initClassicBle();
            // The first tick runs after 1 second, then one tick every 2 seconds, until the process
            // ends.
            timer = new Timer("bleTimer");
            timerTask = new BleTimerTask();
            timer.schedule(timerTask, 1000, 2000);
        }
    }

    /**
     * Takes effect on the next timer tick, because the task reads the flag each time it runs.
     */
    public void setRemoveMind(boolean removeMind) {
        this.isRemoveMind = removeMind;
    }

    /**
     * 添加需要连接设备1
     *
     * @param handler
     */
    public void setConnectiDeviceFirst(Handler handler) {
        // Only the first handler is kept. A second call does not replace it and does not raise the
        // slot count.
        if (handlerFirst == null) {
            handlerFirst = handler;
            needConnectDevice++;
        }
    }

    /**
     * 添加需要连接设备2
     * 添加2前必须先添加1
     *
     * @param handler
     */
    public void setConnectiDeviceSecond(Handler handler) {
        // Slot two can be registered only after slot one, and only once. Otherwise the call is
        // ignored, so needConnectDevice never goes above 2.
        if (handlerFirst == null || handlerSecond != null) {
            return;
        }
        handlerSecond = handler;
        needConnectDevice++;
    }

    /**
     * Creates the classic stream reader once, with classicCallback. It does not connect; the timer
     * calls connect later.
     */
    private void initClassicBle() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && tgStreamReader == null) {
            tgStreamReader = new TgStreamReader(mBluetoothAdapter, classicCallback);
        }
    }

    /**
     * Each tick runs three steps in order: unbond matching paired devices, move the slots toward
     * filled by scanning BLE or connecting the classic reader, then, during an upload request,
     * resend the empty write that asks the device to start.
     */
    private class BleTimerTask extends TimerTask {

        @Override
        public void run() {
            // Unbonding goes through the hidden removeBond method found by reflection. Any
            // failure, including a missing adapter, is caught and printed, so the rest of the tick
            // still runs.
            if (isRemoveMind) {
                Set<BluetoothDevice> pairedDevices;
                try {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    pairedDevices = mBluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bondDevice : pairedDevices
                    ) {
                        // Only bonded devices with a non-null name that contains this substring
                        // are unbonded.
                        if (bondDevice.getName() != null && bondDevice.getName().contains("Mind")) {
                            Method m = bondDevice.getClass().getMethod("removeBond");
                            m.invoke(bondDevice);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Uses the local snapshots below instead of the fields, so each check in this tick
            // sees one consistent pair of slots.
            if (needConnectDevice > 0) {
                // the links as they are now: the disconnect callbacks may clear the fields meanwhile
                BleDevice connectDeviceFirst = LinkManager.this.connectDeviceFirst;
                BleDevice connectDeviceSecond = LinkManager.this.connectDeviceSecond;
                // With one slot registered and that slot empty, both transports are tried at once:
                // a BLE scan, plus a classic connect if the reader is idle (-1). Whichever
                // succeeds first takes the slot.
                if (needConnectDevice == 1) {
                    if (connectDeviceFirst == null) {
                        needClassicBleWork = true;
                        BleManager.getInstance().scan(bleScanCallback);
                        if (classicDeviceConnect == -1) {
                            if (tgStreamReader != null) {
                                tgStreamReader.connect();
                            }
                        }
                    } else if (connectDeviceFirst != null) {
                        // A real BLE link needs nothing more. A placeholder means the classic
                        // reader holds the slot, so any BLE connections the library still reports
                        // are dropped.
                        if (connectDeviceFirst.getDevice() != null) {
                            needClassicBleWork = false;
                        } else {
                            needClassicBleWork = true;
                            if (BleManager.getInstance().getAllConnectedDevice() != null && BleManager.getInstance().getAllConnectedDevice().size() != 0) {
                                BleManager.getInstance().disconnectAllDevice();
                            }
                        }
                    }
                } else if (needConnectDevice == 2) {
                    // With two slots registered, a missing device in either slot starts a scan. A
                    // classic connect is also tried while the reader is idle. Once both slots are
                    // filled, nothing is scanned, even when a slot holds a placeholder.
                    if (connectDeviceFirst == null || connectDeviceSecond == null) {
                        needClassicBleWork = true;
                        BleManager.getInstance().scan(bleScanCallback);
                        if (classicDeviceConnect == -1) {
                            if (tgStreamReader != null) {
                                tgStreamReader.connect();
                            }
                        }
                    } else if (connectDeviceFirst != null && connectDeviceSecond != null) {
                        if (connectDeviceFirst.getDevice() != null && connectDeviceSecond.getDevice() != null) {
                            needClassicBleWork = false;
                        } else {
                            needClassicBleWork = true;
                        }
                    }
                }

                // Only when both slots hold real BLE links is the classic reader stopped and
                // closed. It is not recreated later, because initClassicBle runs only from init.
                if (!needClassicBleWork && needConnectDevice == 2) {
                    if (connectDeviceFirst != null && connectDeviceFirst.getDevice() != null && connectDeviceSecond != null && connectDeviceSecond.getDevice() != null) {
                        if (tgStreamReader != null) {
                            tgStreamReader.stop();
                            tgStreamReader.close();
                        }
                    }

                }

                // While an upload is requested and the device has not yet answered, an empty
                // payload is written to slot one on every tick, about every 2 seconds. The write
                // is skipped if slot one holds no real BLE device.
                if (sendB20) {
                    byte[] mData = {};
                    writeConnectDeviceFirst(mData);
                }
            }

        }
    }


    //########################################BLE##########################################

    // ble1 start method

    private BleScanCallback bleScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            BleLog.i("#####  onScanStarted  " + success);
        }

        // Stops scanning as soon as a device whose name contains the match string is seen, so the
        // scan does not run its full length.
        @Override
        public void onScanning(BleDevice result) {
            BleLog.i("#####  onScanning  " + "name " + result.getName() + " mac  " + result.getMac());
            if (result.getName() != null && result.getName().contains("Link")) {
                BleManager.getInstance().cancelScan();
            }
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            // Connects at most one matching device per scan, because of the break. Slot one is
            // filled first, and slot two only when two slots are registered and slot one is
            // already filled.
            BleLog.i("#####  onScanFinished  " + scanResultList.size());
            for (BleDevice bluetoothDevice : scanResultList
            ) {
                if (bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("Link")) {
                    // A placeholder in slot one counts as filled, so a scanned device then goes to
                    // slot two.
                    if (connectDeviceFirst == null) {
                        connectBleFirst(bluetoothDevice);
                    } else if (needConnectDevice == 2 && connectDeviceFirst != null) {
                        if (connectDeviceSecond == null) {
                            connectBleSecond(bluetoothDevice);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * synchronized keeps two connect requests from overlapping on this instance. The BLE library
     * reports the result to bleGattCallbackFirst.
     */
    private synchronized void connectBleFirst(BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, bleGattCallbackFirst);
    }

    ///  ble1 connect status call back
    private BleGattCallback bleGattCallbackFirst = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            BleLog.i("######  onStartConnect First ");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // A failure clears the slot and cancels a pending upload request only when the slot
            // held a real BLE device. A classic placeholder is left in place.
            if (connectDeviceFirst != null && connectDeviceFirst.getDevice() != null) {
                connectDeviceFirst = null;
                sendB20 = false;
                handlerFirst.sendEmptyMessage(DataType.CODE_CONNECT_FAIL);
            }
            BleLog.i("######  onConnectFail First ");
        }

        @Override
        public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
            BleLog.i("######  onConnectSuccess First ");
            // Takes the device only if slot one is still empty. A success that arrives after the
            // classic reader took the slot is reported to no one.
            if (connectDeviceFirst == null) {
                connectDeviceFirst = bleDevice;
                handlerFirst.sendEmptyMessage(DataType.CODE_CONNECT_SUCCEED);
                // Subscribes to the notify characteristic 500 ms after the success message. The
                // new Handler posts to the looper of the thread this callback runs on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().notify(
                                bleDevice,
                                "0000fff0-0000-1000-8000-00805f9b34fb",
                                "0000fff1-0000-1000-8000-00805f9b34fb",
                                bleNotifyCallbackFirst);
                    }
                }, 500);
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            // Besides freeing the slot, all upload state is reset. A reconnected device then
            // starts a new upload instead of resuming at the old chunk index.
            if (connectDeviceFirst != null && connectDeviceFirst.getDevice() != null) {
                connectDeviceFirst = null;
                sendB20 = false;
                isStartUp = false;
                upIndex = -1;
                upFileData = null;
                handlerFirst.sendEmptyMessage(DataType.CODE_CONNECT_FAIL);
            }
            BleLog.i("######  onDisConnected First ");
        }
    };

    /// ble1 notify call back
    private BleNotifyCallback bleNotifyCallbackFirst = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            BleLog.i("######  onNotifySuccess  First ");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            BleLog.i("######  onNotifyFailure First " + exception);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            BleLog.i("######  redBle First " + DataUtils.printHexString(data));
            // Replies "b201" and "b202" drive the upload; every other notification is sensor data.
            // The reply is compared as lowercase hex of the whole notification, so a reply that
            // comes with other bytes in the same notification is parsed as data instead.
            if (HexUtil.encodeHexStr(data).equals("b201")) {
                sendB20 = false;
                byte[] cmd = {};
                // Start frame: the two bytes 0x17, 0x02, passed with an empty command through
                // CRCUtil.crcData. isStartUp is set before the file is loaded, so later b202
                // replies are answered even if loading failed.
                byte[] mData = {0x17, 0x02};
                isStartUp = true;
                // If no file was given through connectDeviceFirstUpData, the default upgrade path
                // from FileUtil is loaded.
                if (upFileData == null) {
                    upFileData = FileUtil.File2byte(FileUtil.getUpgradeFilePath());
                }
                // Without file data, nothing is written and no start message is sent.
                if (upFileData != null) {
                    writeConnectDeviceFirst(CRCUtil.crcData(cmd, mData));
                    handlerFirst.sendEmptyMessage(DataType.CODE_UP_SEND_START);
                }
            } else if (HexUtil.encodeHexStr(data).equals("b202")) {
                // A b202 is ignored unless a b201 started the upload. Each b202 moves the upload
                // one step: the next chunk, then the end frame, then a reset.
                if (isStartUp) {
                    if (upFileData != null) {
                        upIndex++;
                        // Chunk indexes run from 0 to length/128 inclusive. Example: a 1000-byte
                        // file gives 1000/128 = 7, so eight chunks (0 to 7) are sent. The last
                        // chunk holds 1000 - 896 = 104 bytes of file data, padded or cut by
                        // FileUtil.slipUpdata.
                        if (upIndex <= upFileData.length / 128) {
                            byte[] cmd = {};
                            byte[] upData = FileUtil.slipUpdata(upFileData, upIndex);
                            // Only the first two bytes of intToBytesBig's result are copied in as
                            // the chunk index.
                            byte[] mIndex = CRCUtil.intToBytesBig(upIndex);
                            // 1 command byte + 2 index bytes + 128 data bytes
                            byte[] mData = new byte[131];
                            mData[0] = 0x18;
                            System.arraycopy(mIndex, 0, mData, 1, 2);
                            System.arraycopy(upData, 0, mData, 3, 128);
                            writeConnectDeviceFirst(CRCUtil.crcData(cmd, mData));

                            // Progress is a truncated percentage of the last index. With
                            // length/128 = 7, index 3 gives 3/7*100 = 42.85, sent as 42, and index
                            // 7 gives 100. For a file under 128 bytes the divisor is 0, so index 0
                            // gives 0.0/0.0 = NaN, which casts to 0.
                            int progress = (int) (((double) upIndex / (double) (upFileData.length / 128)) * 100);
                            Message msg = new Message();
                            msg.what = DataType.CODE_UP_SEND_ING;
                            msg.arg1 = progress;
                            handlerFirst.sendMessage(msg);
                        } else if (upIndex == upFileData.length / 128 + 1) {
                            byte[] cmd = {};
                            byte[] mData = {};
                            writeConnectDeviceFirst(CRCUtil.crcData(cmd, mData));
                            handlerFirst.sendEmptyMessage(DataType.CODE_UP_SEND_END);
                        } else {
                            handlerFirst.sendEmptyMessage(DataType.CODE_CONNECT_SUCCEED);
                            upIndex = -1;
                            isStartUp = false;
                            upFileData = null;
                        }
                    }
                }
            } else {
                // All data parsing for slot one goes through this call.
                deviceFirstDataDo(data);
            }
        }
    };

    // ble1 data explain
    private String endFirstStr = "";

    /**
     * Rebuilds packets that may be split across notifications. The hex text of each notification
     * is appended to the fragment left over from the one before. The text is split on the two-byte
     * sync marker, and each piece whose trimmed length matches a known packet size is decoded and
     * sent to slot one's handler.
     */
    private void deviceFirstDataDo(byte[] msgData) {
        String readData = DataUtils.printHexString(msgData);
        // The space keeps the joined text in space-separated byte form. A sync marker split across
        // two notifications ("AA" at the end, "AA" at the start) then still joins into "AA AA".
        readData = endFirstStr + " " + readData;
        // The limit of -1 keeps a trailing empty piece, so text that ends exactly on a sync marker
        // leaves an empty fragment.
        String[] packets = readData.split("AA AA", -1);
        // In the space-separated format the prefix checks assume, the three complete sizes are 6,
        // 46 and 10 bytes: 6*3-1 = 17, 46*3-1 = 137, 10*3-1 = 29 characters. A last piece of any
        // other length is kept for the next call, and a last piece of a complete size is decoded
        // now.
        if (packets[packets.length - 1].trim().length() != 17 & packets[packets.length - 1].trim().length() != 137 & packets[packets.length - 1].trim().length() != 29) {
            endFirstStr = packets[packets.length - 1].trim();
        } else {
            endFirstStr = "";
        }
        for (int index = 0; index < packets.length; index++) {
            // Raw packet: bytes 04 80 02, a big-endian 16-bit sample, then a checksum byte.
            if (packets[index].trim().startsWith("04 80 02") && packets[index].trim().length() == 17) {
                byte[] data = DataUtils.hexStringToByte(packets[index].trim());
                // The checksum is the low byte of the inverted sum of 0x80, 0x02 and the two
                // sample bytes. Example: sample 01 02 gives 0x82+1+2 = 0x85, so the checksum must
                // be 0x7A. A packet that fails the check is dropped and nothing is sent.
                if ((data[5] & 0xFF) == (~(data[3] + 0x82 + data[4]) & 0xFF)) {
                    // The high byte is a signed Java byte and is sign-extended before the shift.
                    // Bytes FF 02, for example, give -256 | 2 = -254.
                    int rawCode = (data[3] << 8) | (data[4] & 0xFF);
                    if (rawCode > 32768)
                        rawCode = rawCode - 65536;
                    Message msg = new Message();
                    msg.what = DataType.CODE_RAW;
                    msg.arg1 = rawCode;
                    handlerFirst.sendMessage(msg);
                    BleLog.i("######  raw " + packets[index].trim());
                    BleLog.i("######  raw " + rawCode);
                }
            } else if (packets[index].trim().startsWith("20 02") && packets[index].trim().length() == 137) {
                byte[] data = DataUtils.hexStringToByte(packets[index].trim());
                // 46-byte packet starting 20 02. The code reads signal quality from index 2,
                // attention from 30, meditation from 32, and the value it calls fancyDegree from
                // 35.
                int signalQuality = data[2] & 0xFF;
                int attentionDegree = data[30] & 0xFF;
                int meditationDegree = data[32] & 0xFF;
                int fancyDegree = data[35] & 0xFF;
                // Each band is an unsigned 24-bit big-endian number from three bytes. Bands are
                // read at 5 to 7, 8 to 10 and so on up to 26 to 28. Example: 01 02 03 gives 65536
                // + 512 + 3 = 66051.
                int eeg_delta = (data[5] & 0xFF) * 256 * 256 + (data[6] & 0xFF) * 256 + (data[7] & 0xFF);
                int eeg_theta = (data[8] & 0xFF) * 256 * 256 + (data[9] & 0xFF) * 256 + (data[10] & 0xFF);
                int eeg_lowAlpha = (data[11] & 0xFF) * 256 * 256 + (data[12] & 0xFF) * 256 + (data[13] & 0xFF);
                int eeg_highAlpha = (data[14] & 0xFF) * 256 * 256 + (data[15] & 0xFF) * 256 + (data[16] & 0xFF);
                int eeg_lowBeta = (data[17] & 0xFF) * 256 * 256 + (data[18] & 0xFF) * 256 + (data[19] & 0xFF);
                int eeg_highBeta = (data[20] & 0xFF) * 256 * 256 + (data[21] & 0xFF) * 256 + (data[22] & 0xFF);
                int eeg_lowGamma = (data[23] & 0xFF) * 256 * 256 + (data[24] & 0xFF) * 256 + (data[25] & 0xFF);
                int eeg_middleGamma = (data[26] & 0xFF) * 256 * 256 + (data[27] & 0xFF) * 256 + (data[28] & 0xFF);
                // Single unsigned bytes at indexes 37 and 39.
                int eeg_electric = data[37] & 0xFF;
                int eeg_version = data[39] & 0xFF;
                // Signal, attention and meditation go out as separate messages, each with its
                // value in arg1. The band values then go out together as one Power object in obj.
                Message signalMessage = new Message();
                signalMessage.what = DataType.CODE_POOR_SIGNAL;
                signalMessage.arg1 = signalQuality;
                handlerFirst.sendMessage(signalMessage);
                Message attentionMessage = new Message();
                attentionMessage.what = DataType.CODE_ATTENTION;
                attentionMessage.arg1 = attentionDegree;
                handlerFirst.sendMessage(attentionMessage);
                Message meditationMessage = new Message();
                meditationMessage.what = DataType.CODE_MEDITATION;
                meditationMessage.arg1 = meditationDegree;
                handlerFirst.sendMessage(meditationMessage);
                Power power = new Power(
                        eeg_delta,
                        eeg_theta,
                        eeg_lowAlpha,
                        eeg_highAlpha,
                        eeg_lowBeta,
                        eeg_highBeta,
                        eeg_lowGamma,
                        eeg_middleGamma,
                        fancyDegree,
                        eeg_electric,
                        eeg_version);
                Message powerMessage = new Message();
                powerMessage.what = DataType.CODE_EEGPOWER;
                powerMessage.obj = power;
                handlerFirst.sendMessage(powerMessage);
                BleLog.i("######  rain " + packets[index].trim());
                BleLog.i("######  rain " +
                        "signal=" + signalQuality +
                        "   delta=" + eeg_delta +
                        "   theta=" + eeg_theta +
                        "   lowAlpha=" + eeg_lowAlpha +
                        "   highAlpha=" + eeg_highAlpha + "" +
                        eeg_lowBeta +
                        "   highBete=" + eeg_highBeta +
                        "   lowGamma=" + eeg_lowGamma +
                        "   middleGamma=" + eeg_middleGamma + "" +
                        attentionDegree + "" +
                        meditationDegree +
                        "   fancyDegree=" + fancyDegree +
                        "   electric=" + eeg_electric +
                        "   version=" + eeg_version);
            } else if (packets[index].trim().startsWith("07 03") && packets[index].trim().length() == 29) {
                String packet = packets[index].trim();
                byte[] data = DataUtils.hexStringToByte(packet);
                // 10-byte packet starting 07 03. Yaw, roll and pitch are signed 16-bit big-endian
                // values from byte pairs 2 to 3, 4 to 5 and 6 to 7. Example: FF FE gives -2.
                short yaw = (short) (((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
                short roll = (short) (((data[4] & 0xFF) << 8) | (data[5] & 0xFF));
                short pitch = (short) (((data[6] & 0xFF) << 8) | (data[7] & 0xFF));
                Angle mAngle = new Angle(yaw, roll, pitch);
                Message mAngleMessage = new Message();
                mAngleMessage.what = DataType.CODE_ANGLE;
                mAngleMessage.obj = mAngle;
                handlerFirst.sendMessage(mAngleMessage);
                BleLog.i("" + packets[index].trim());
                BleLog.i("" + yaw + "" + roll + "   across=" + pitch);
            }
        }
    }


    /**
     * True from a successful connectDeviceFirstUpData call until the device replies b201 or slot
     * one's link is lost. While it is true, each timer tick writes the empty start request.
     */
    private boolean sendB20 = false;

    /**
     * 外部调用 开始升级设备
     *
     * @param filePath
     */
    public int connectDeviceFirstUpData(String filePath) {
        // Return codes: 1 means the file is loaded (or already was) and slot one holds a real BLE
        // link; 3 means slot one holds the classic placeholder; 2 means two slots are registered,
        // so no upload is started; -1 means loading threw; 0 means nothing was done, either
        // because no slot is registered or because the single slot is empty.
        int result = 0;
        if (needConnectDevice == 1) {
            if (connectDeviceFirst != null) {
                if (connectDeviceFirst.getDevice() == null) {
                    result = 3;
                } else {
                    // A file already loaded is kept, and filePath is ignored. In that branch
                    // sendB20 is not set again.
                    if (upFileData == null) {
                        try {
                            // If File2byte returns null, the length read on the next line throws.
                            // The catch turns that into -1 and leaves sendB20 false.
                            upFileData = FileUtil.File2byte(filePath);
                            BleLog.i("######  upFile  length   " + upFileData.length);
                            sendB20 = true;
                            result = 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = -1;
                        }
                    } else {
                        result = 1;
                    }
                }
            }
        } else if (needConnectDevice == 2) {
            result = 2;
        }
        return result;
    }

    /**
     * Loaded once for each upload. It is cleared when the upload ends or slot one's link is lost.
     */
    private byte[] upFileData;

    /**
     * Set by the b201 reply. While it is false, b202 replies are ignored.
     */
    private boolean isStartUp = false;
    /**
     * Index of the chunk last sent. It starts at -1, so the first b202 sends chunk 0.
     */
    private int upIndex = -1;

    /**
     * Sends a payload to slot one's write characteristic. The timer thread calls this as well as
     * the notify callback, so the field is read once into a local.
     */
    private void writeConnectDeviceFirst(byte[] cmd) {
        BleLog.i("######  writeBLe  ");
        BleDevice connectDeviceFirst = this.connectDeviceFirst;  // the timer thread calls this too
        // Writes are dropped silently when slot one is empty or holds the classic placeholder,
        // because that link cannot take BLE writes.
        if (connectDeviceFirst == null || connectDeviceFirst.getDevice() == null) {
            return;
        }
        BleManager.getInstance().write(
                connectDeviceFirst,
                "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff2-0000-1000-8000-00805f9b34fb",
                cmd, connectDeviceFirstWriteCallback);
    }

    /**
     * Only logs the result. No retry is made and the upload state does not change on failure.
     */
    private BleWriteCallback connectDeviceFirstWriteCallback = new BleWriteCallback() {

        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            BleLog.i("######  writeBLe  " + HexUtil.encodeHexStr(justWrite));
        }

        @Override
        public void onWriteFailure(BleException exception) {
            BleLog.i("######  writeBLe  " + exception);
        }
    };


    // ble1 end method

    // ble2 start method

    private synchronized void connectBleSecond(BleDevice bleDevice) {
        // Same connect path as slot one, but the result goes to bleGattCallbackSecond and so fills
        // slot two.
        BleManager.getInstance().connect(bleDevice, bleGattCallbackSecond);
    }

    ///  ble2 connect status call back
    private BleGattCallback bleGattCallbackSecond = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            BleLog.i("######  onStartConnect Second ");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // A failure frees slot two only when the slot held a real BLE device. A classic
            // placeholder stays.
            if (connectDeviceSecond != null && connectDeviceSecond.getDevice() != null) {
                connectDeviceSecond = null;
                handlerSecond.sendEmptyMessage(DataType.CODE_CONNECT_FAIL);
            }
            BleLog.i("######  onConnectFail Second ");
        }

        @Override
        public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
            BleLog.i("######  onConnectSuccess Second ");
            // Slot two takes the device only while it is empty. Notifications are then subscribed
            // 500 ms later, in the same way as slot one.
            if (connectDeviceSecond == null) {
                connectDeviceSecond = bleDevice;
                handlerSecond.sendEmptyMessage(DataType.CODE_CONNECT_SUCCEED);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().notify(
                                bleDevice,
                                "0000fff0-0000-1000-8000-00805f9b34fb",
                                "0000fff1-0000-1000-8000-00805f9b34fb",
                                bleNotifyCallbackSecond);
                    }
                }, 500);
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            // Slot two has no upload, so a disconnect only frees the slot and reports the loss.
            if (connectDeviceSecond != null && connectDeviceSecond.getDevice() != null) {
                connectDeviceSecond = null;
                handlerSecond.sendEmptyMessage(DataType.CODE_CONNECT_FAIL);
            }
            BleLog.i("######  onDisConnected Second ");
        }
    };

    /// ble2 notify call back
    private BleNotifyCallback bleNotifyCallbackSecond = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            BleLog.i("######  onNotifySuccess  Second ");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            BleLog.i("######  onNotifyFailure Second " + exception);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Slot two has no upload handshake, so every notification, including b201 or b202, is
            // parsed as sensor data.
            deviceSecondDataDo(data);
        }
    };

    // ble2 data explain
    private String endSecondStr = "";

    /**
     * Same framing and decoding as deviceFirstDataDo, with its own fragment buffer, so partial
     * packets from the two devices never mix. All results go to slot two's handler.
     */
    private void deviceSecondDataDo(byte[] msgData) {
        String readData = DataUtils.printHexString(msgData);
        readData = endSecondStr + " " + readData;
        String[] packets = readData.split("AA AA", -1);
        if (packets[packets.length - 1].trim().length() != 17 & packets[packets.length - 1].trim().length() != 137 & packets[packets.length - 1].trim().length() != 29) {
            endSecondStr = packets[packets.length - 1].trim();
        } else {
            endSecondStr = "";
        }
        for (int index = 0; index < packets.length; index++) {
            if (packets[index].trim().startsWith("04 80 02") && packets[index].trim().length() == 17) {
                byte[] data = DataUtils.hexStringToByte(packets[index].trim());
                if ((data[5] & 0xFF) == (~(data[3] + 0x82 + data[4]) & 0xFF)) {
                    int rawCode = (data[3] << 8) | (data[4] & 0xFF);
                    if (rawCode > 32768)
                        rawCode = rawCode - 65536;
                    Message msg = new Message();
                    msg.what = DataType.CODE_RAW;
                    msg.arg1 = rawCode;
                    handlerSecond.sendMessage(msg);
                    BleLog.i("######  raw " + packets[index].trim());
                    BleLog.i("######  raw " + rawCode);
                }
            } else if (packets[index].trim().startsWith("20 02") && packets[index].trim().length() == 137) {
                byte[] data = DataUtils.hexStringToByte(packets[index].trim());
                int signalQuality = data[2] & 0xFF;
                int attentionDegree = data[30] & 0xFF;
                int meditationDegree = data[32] & 0xFF;
                int fancyDegree = data[35] & 0xFF;
                int eeg_delta = (data[5] & 0xFF) * 256 * 256 + (data[6] & 0xFF) * 256 + (data[7] & 0xFF);
                int eeg_theta = (data[8] & 0xFF) * 256 * 256 + (data[9] & 0xFF) * 256 + (data[10] & 0xFF);
                int eeg_lowAlpha = (data[11] & 0xFF) * 256 * 256 + (data[12] & 0xFF) * 256 + (data[13] & 0xFF);
                int eeg_highAlpha = (data[14] & 0xFF) * 256 * 256 + (data[15] & 0xFF) * 256 + (data[16] & 0xFF);
                int eeg_lowBeta = (data[17] & 0xFF) * 256 * 256 + (data[18] & 0xFF) * 256 + (data[19] & 0xFF);
                int eeg_highBeta = (data[20] & 0xFF) * 256 * 256 + (data[21] & 0xFF) * 256 + (data[22] & 0xFF);
                int eeg_lowGamma = (data[23] & 0xFF) * 256 * 256 + (data[24] & 0xFF) * 256 + (data[25] & 0xFF);
                int eeg_middleGamma = (data[26] & 0xFF) * 256 * 256 + (data[27] & 0xFF) * 256 + (data[28] & 0xFF);
                int eeg_electric = data[37] & 0xFF;
                int eeg_version = data[39] & 0xFF;
                Message signalMessage = new Message();
                signalMessage.what = DataType.CODE_POOR_SIGNAL;
                signalMessage.arg1 = signalQuality;
                handlerSecond.sendMessage(signalMessage);
                Message attentionMessage = new Message();
                attentionMessage.what = DataType.CODE_ATTENTION;
                attentionMessage.arg1 = attentionDegree;
                handlerSecond.sendMessage(attentionMessage);
                Message meditationMessage = new Message();
                meditationMessage.what = DataType.CODE_MEDITATION;
                meditationMessage.arg1 = meditationDegree;
                handlerSecond.sendMessage(meditationMessage);
                Power power = new Power(
                        eeg_delta,
                        eeg_theta,
                        eeg_lowAlpha,
                        eeg_highAlpha,
                        eeg_lowBeta,
                        eeg_highBeta,
                        eeg_lowGamma,
                        eeg_middleGamma,
                        fancyDegree,
                        eeg_electric,
                        eeg_version);
                Message powerMessage = new Message();
                powerMessage.what = DataType.CODE_EEGPOWER;
                powerMessage.obj = power;
                handlerSecond.sendMessage(powerMessage);
                BleLog.i("######  rain " + packets[index].trim());
                BleLog.i("######  rain " +
                        "signal=" + signalQuality +
                        "   delta=" + eeg_delta +
                        "   theta=" + eeg_theta +
                        "   lowAlpha=" + eeg_lowAlpha +
                        "   highAlpha=" + eeg_highAlpha + "" +
                        eeg_lowBeta +
                        "   highBete=" + eeg_highBeta +
                        "   lowGamma=" + eeg_lowGamma +
                        "   middleGamma=" + eeg_middleGamma + "" +
                        attentionDegree + "" +
                        meditationDegree +
                        "   fancyDegree=" + fancyDegree +
                        "   electric=" + eeg_electric +
                        "   version=" + eeg_version);
            } else if (packets[index].trim().startsWith("07 03") && packets[index].trim().length() == 29) {
                String packet = packets[index].trim();
                byte[] data = DataUtils.hexStringToByte(packet);
                short yaw = (short) (((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
                short roll = (short) (((data[4] & 0xFF) << 8) | (data[5] & 0xFF));
                short pitch = (short) (((data[6] & 0xFF) << 8) | (data[7] & 0xFF));
                Angle mAngle = new Angle(yaw, roll, pitch);
                Message mAngleMessage = new Message();
                mAngleMessage.what = DataType.CODE_ANGLE;
                mAngleMessage.obj = mAngle;
                handlerSecond.sendMessage(mAngleMessage);
                BleLog.i("" + packets[index].trim());
                BleLog.i("" + yaw + "" + roll + "   across=" + pitch);
            }
        }
    }

    // ble2 end method

    // classic ble start method

    private TgStreamHandler classicCallback = new TgStreamHandler() {

        // Tracks the classic reader's state in classicDeviceConnect: -1 idle, so the timer may
        // connect; 0 for state 1; 1 for states 2 and 3. State 2 also gives the reader a slot, and
        // state 9 frees the placeholder slots.
        @Override
        public void onStatesChanged(int connectionStates) {
            BleLog.i("#####  onStatesChanged   " + connectionStates);
            switch (connectionStates) {
                case 1:
                    classicDeviceConnect = 0;
                    break;
                case 2:
                    classicDeviceConnect = 1;
                    // The stream is started before the code checks whether a free slot exists.
                    // When the slot check in the next branch finds a real BLE device already in
                    // the slot, the stream is stopped and closed again.
                    tgStreamReader.start();
                    // With one slot registered, the classic link takes the slot only when it is
                    // empty. A real BLE device already in the slot makes the classic reader stop
                    // and close.
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst == null) {
                            // placeholder device without a BLE device marks a classic connection
                            connectDeviceFirst = new BleDevice(null);
                            handlerFirst.sendEmptyMessage(DataType.CODE_CONNECT_SUCCEED);
                        } else if (connectDeviceFirst != null) {
                            if (connectDeviceFirst.getDevice() != null) {
                                tgStreamReader.stop();
                                tgStreamReader.close();
                            }
                        }
                    } else if (needConnectDevice == 2) {
                        // With two slots registered, the classic link fills the first empty slot.
                        // If both are filled, the stream keeps running but its data reaches no
                        // handler.
                        if (connectDeviceFirst == null) {
                            connectDeviceFirst = new BleDevice(null);
                            handlerFirst.sendEmptyMessage(DataType.CODE_CONNECT_SUCCEED);
                        } else if (connectDeviceSecond == null) {
                            connectDeviceSecond = new BleDevice(null);
                            handlerSecond.sendEmptyMessage(DataType.CODE_CONNECT_SUCCEED);
                        }
                    }
                    break;
                case 3:
                    classicDeviceConnect = 1;
                    break;
                // These states only mark the reader idle, so the next tick that finds an empty
                // slot calls connect again.
                case 4:
                    classicDeviceConnect = -1;
                    break;
                case 5:
                    classicDeviceConnect = -1;
                    break;
                case 9:
                    classicDeviceConnect = -1;
                    // State 9 clears only placeholder slots and leaves real BLE links alone. For
                    // two slots, both placeholders are checked, and the one-reader design should
                    // leave at most one.
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            connectDeviceFirst = null;
                            handlerFirst.sendEmptyMessage(DataType.CODE_CONNECT_FAIL);
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            connectDeviceFirst = null;
                            handlerFirst.sendEmptyMessage(DataType.CODE_CONNECT_FAIL);
                        }
                        if (connectDeviceSecond != null && connectDeviceSecond.getDevice() == null) {
                            connectDeviceSecond = null;
                            handlerSecond.sendEmptyMessage(DataType.CODE_CONNECT_FAIL);
                        }
                    }
                    break;
                case 100:
                    classicDeviceConnect = -1;
                    break;
                case 101:
                    classicDeviceConnect = -1;
                    break;
            }
        }

        @Override
        public void onDataReceived(int datatype, int data, Object obj) {
            // Logging skips type 0x80, the type the switch below routes as raw samples.
            if (datatype != 0x80)
                BleLog.i("#####  onDataReceived   " + datatype);
            // Types 2, 4, 5, 0x80 and 0x83 map to signal, attention, meditation, raw and
            // band-power messages. Each goes to the slot holding the placeholder, which is slot
            // one first. Other types are dropped.
            switch (datatype) {
                case 2:
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            Message signalMessage = new Message();
                            signalMessage.what = DataType.CODE_POOR_SIGNAL;
                            signalMessage.arg1 = data;
                            handlerFirst.sendMessage(signalMessage);
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            Message signalMessage = new Message();
                            signalMessage.what = DataType.CODE_POOR_SIGNAL;
                            signalMessage.arg1 = data;
                            handlerFirst.sendMessage(signalMessage);
                        } else if (connectDeviceSecond != null && connectDeviceSecond.getDevice() == null) {
                            Message signalMessage = new Message();
                            signalMessage.what = DataType.CODE_POOR_SIGNAL;
                            signalMessage.arg1 = data;
                            handlerSecond.sendMessage(signalMessage);
                        }
                    }
                    break;
                case 4:
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            Message attentionMessage = new Message();
                            attentionMessage.what = DataType.CODE_ATTENTION;
                            attentionMessage.arg1 = data;
                            handlerFirst.sendMessage(attentionMessage);
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            Message attentionMessage = new Message();
                            attentionMessage.what = DataType.CODE_ATTENTION;
                            attentionMessage.arg1 = data;
                            handlerFirst.sendMessage(attentionMessage);
                        } else if (connectDeviceSecond != null && connectDeviceSecond.getDevice() == null) {
                            Message attentionMessage = new Message();
                            attentionMessage.what = DataType.CODE_ATTENTION;
                            attentionMessage.arg1 = data;
                            handlerSecond.sendMessage(attentionMessage);
                        }
                    }
                    break;
                case 5:
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            Message medMessage = new Message();
                            medMessage.what = DataType.CODE_MEDITATION;
                            medMessage.arg1 = data;
                            handlerFirst.sendMessage(medMessage);
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            Message medMessage = new Message();
                            medMessage.what = DataType.CODE_MEDITATION;
                            medMessage.arg1 = data;
                            handlerFirst.sendMessage(medMessage);
                        } else if (connectDeviceSecond != null && connectDeviceSecond.getDevice() == null) {
                            Message medMessage = new Message();
                            medMessage.what = DataType.CODE_MEDITATION;
                            medMessage.arg1 = data;
                            handlerSecond.sendMessage(medMessage);
                        }
                    }
                    break;
                case 0x80:
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            Message rawMessage = new Message();
                            rawMessage.what = DataType.CODE_RAW;
                            rawMessage.arg1 = data;
                            handlerFirst.sendMessage(rawMessage);
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            Message rawMessage = new Message();
                            rawMessage.what = DataType.CODE_RAW;
                            rawMessage.arg1 = data;
                            handlerFirst.sendMessage(rawMessage);
                        } else if (connectDeviceSecond != null && connectDeviceSecond.getDevice() == null) {
                            Message rawMessage = new Message();
                            rawMessage.what = DataType.CODE_RAW;
                            rawMessage.arg1 = data;
                            handlerSecond.sendMessage(rawMessage);
                        }
                    }
                    break;
                case 0x83:
                    // The cast assumes type 0x83 always carries an EEGPower. The cast runs before
                    // the slot checks, so it happens even when no slot receives the result.
                    final EEGPower eegPower = (EEGPower) obj;
                    if (needConnectDevice == 1) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            // The classic stream gives only the eight bands. The last three Power
                            // values, which BLE fills from packet bytes 35, 37 and 39, are set to
                            // -1 here.
                            Power power = new Power(
                                    eegPower.delta,
                                    eegPower.theta,
                                    eegPower.lowAlpha,
                                    eegPower.highAlpha,
                                    eegPower.lowBeta,
                                    eegPower.highBeta,
                                    eegPower.lowGamma,
                                    eegPower.middleGamma,
                                    -1,
                                    -1,
                                    -1);
                            Message powerMessage = new Message();
                            powerMessage.what = DataType.CODE_EEGPOWER;
                            powerMessage.obj = power;
                            handlerFirst.sendMessage(powerMessage);
                        }
                    } else if (needConnectDevice == 2) {
                        if (connectDeviceFirst != null && connectDeviceFirst.getDevice() == null) {
                            Power power = new Power(
                                    eegPower.delta,
                                    eegPower.theta,
                                    eegPower.lowAlpha,
                                    eegPower.highAlpha,
                                    eegPower.lowBeta,
                                    eegPower.highBeta,
                                    eegPower.lowGamma,
                                    eegPower.middleGamma,
                                    -1,
                                    -1,
                                    -1);
                            Message powerMessage = new Message();
                            powerMessage.what = DataType.CODE_EEGPOWER;
                            powerMessage.obj = power;
                            handlerFirst.sendMessage(powerMessage);
                        } else if (connectDeviceSecond != null && connectDeviceSecond.getDevice() == null) {
                            Power power = new Power(
                                    eegPower.delta,
                                    eegPower.theta,
                                    eegPower.lowAlpha,
                                    eegPower.highAlpha,
                                    eegPower.lowBeta,
                                    eegPower.highBeta,
                                    eegPower.lowGamma,
                                    eegPower.middleGamma,
                                    -1,
                                    -1,
                                    -1);
                            Message powerMessage = new Message();
                            powerMessage.what = DataType.CODE_EEGPOWER;
                            powerMessage.obj = power;
                            handlerSecond.sendMessage(powerMessage);
                        }
                    }
                    break;
            }
        }


        @Override
        public void onChecksumFail(byte[] payload, int length, int checksum) {
        }

        @Override
        public void onRecordFail(int flag) {
        }

    };
    // classic ble end method



    private static class LinkManagerHolder {
        /**
         * Created when LinkManagerHolder is first loaded, which happens on the first getInstance
         * call.
         */
        private final static LinkManager linkManager = new LinkManager();
    }

    /**
     * Ends the whole process, not only the links. No link or timer is shut down first.
     */
    public void close() {
        System.exit(0);
    }


}
