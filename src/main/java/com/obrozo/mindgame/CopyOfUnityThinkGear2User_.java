/*
 * Connects two classic Bluetooth headsets (tgDevice and tgDevice2) and one BluetoothCon device to
 * Unity. onCreate builds both TGDevice objects on the default adapter, each with its own Handler,
 * and configures the BluetoothCon instance with mHandler. Unity calls the public connect and
 * disconnect methods, and the devices post Messages back to the three handlers. The handlers copy
 * values into the public fields and forward them as strings to the Unity object "ThinkGear": names
 * ending in "2" carry the second headset, and names ending in "4_0" carry BluetoothCon. The
 * send*Enable flags decide which TGDevice readings are forwarded, and several other methods only
 * start photo or sharing activities.
 */
package com.obrozo.mindgame;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.macrotellect.bluetoothcon.bean.BrainWave;
import com.macrotellect.bluetoothcon.bean.Gravity;
import com.macrotellect.bluetoothcon.conn.BluetoothCon;
import com.macrotellect.bluetoothcon.utils.BluetoothUtil;
import com.macrotellect.bluetoothcon.utils.EyesUtil;
import com.obrozo.thinkgear.TGDevice;
import com.obrozo.thinkgear.TGEegPower;
import com.tencent.connect.UserInfo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * As the Unity activity, its public methods are what the Unity side calls, and most results go
 * back asynchronously through UnitySendMessage rather than as return values.
 */
public class CopyOfUnityThinkGear2User_ extends UnityPlayerActivity {

	/**
	 * These exact strings are what Unity receives in receiveConnectState and receiveConnectState2,
	 * so changing one changes the contract with the Unity scripts. The "3.0" suffix marks the
	 * TGDevice path and the "4.0" suffix the BluetoothCon path.
	 */
	public static final String BLUETOOTH_ERROR = "bluetooth error3.0";
	public static final String LOW_BATTERY = "low battery";
	public static final String STATE_CONNECTED3 = "connected3.0";
	public static final String STATE_CONNECTED4 = "connected4.0";
	public static final String STATE_CONNECTING3 = "connecting3.0";
	public static final String STATE_CONNECTING4 = "connecting4.0";
	public static final String STATE_DISCONNECTED3 = "disconnected3.0";
	public static final String STATE_DISCONNECTED4 = "disconnected4.0";
	public static final String STATE_IDLE3 = "idle3.0";
	public static final String STATE_IDLE4 = "idle4.0";
	public static final String STATE_NOT_FOUND3 = "not found3.0";
	public static final String STATE_NOT_FOUND4 = "not found4.0";
	public static final String STATE_NOT_PAIRED3 = "not paired3.0";
	public static final String STATE_NOT_PAIRED4 = "not paired4.0";

	private BluetoothAdapter bluetoothAdapter;
	private TGDevice tgDevice;
	private TGDevice tgDevice2;

	/**
	 * handler and handler2 read these flags on each message. Turning one off stops the forwarding,
	 * but the matching fields are still updated; poor-signal and state messages are not gated by
	 * them.
	 */
	public boolean sendRawEnable = true;
	public boolean sendEEGEnable = true;
	public boolean sendESenseEnable = true;
	public boolean sendBlinkEnable = true;
	
	/**
	 * Both headsets start in STATE_IDLE3; the second headset also uses the 3.0 strings.
	 */
	public String connectState = STATE_IDLE3;
	public String connectState2 = STATE_IDLE3;  
	public int meditation = 0;
	public int meditation2 = 0;
	public int attention = 0;
	public int attention2 = 0;
	/**
	 * Keeps 200 until the first MSG_POOR_SIGNAL arrives; every field below holds the last value
	 * received, and the "2" twin belongs to tgDevice2.
	 */
	public int poorSignalValue = 200;
	public int poorSignalValue2 = 200;
	public float delta = 0;
	public float delta2 = 0;
	public float theta = 0;
	public float theta2 = 0;
	public float lowAlpha = 0;
	public float lowAlpha2 = 0;
	public float highAlpha = 0;
	public float highAlpha2 = 0;
	public float lowBeta = 0;
	public float lowBeta2 = 0;
	public float highBeta = 0;
	public float highBeta2 = 0;
	public float lowGamma = 0;
	public float lowGamma2 = 0;
	public float highGamma = 0;
	public float highGamma2 = 0;
	public int raw = 0;
	public int raw2 = 0;
	public int blink = 0;
	public int blink2 = 0;
	public int heartRate = 0;
	public int heartRate2 = 0;
	public int rawCount = 0;
	public int rawCount2 = 0;
	/**
	 * Stays -1 until onKeyDown runs for the first time.
	 */
	public int pressedKeyCode = -1;
	private UserInfo mInfo = null;	
	private Context mContext = null;

	// 4.0 Define

	boolean blue3Open; // check blue3.0 open
	BluetoothCon bluetoothCon;
	/**
	 * Set by handler when an attention reading arrives, and used there to detect a "Mind Link"
	 * device.
	 */
	String connectedDeviceName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Get the local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported

		if (bluetoothAdapter == null) {
			// On this path tgDevice, tgDevice2 and bluetoothCon stay null, and onDestroy checks
			// all three for null.
			connectState = BLUETOOTH_ERROR;
			connectState2 = BLUETOOTH_ERROR;
		} else {
			//初始化第一个手套
			tgDevice = new TGDevice(bluetoothAdapter, handler);
			//初始化第二个手套
			tgDevice2 = new TGDevice(bluetoothAdapter, handler2);
			
			BluetoothUtil.applyLimits(this);
			BluetoothUtil.openBluetooth(this);
			// ConnectStart, GetConnectDevice, GetFFName and ConnectEnd use bluetoothCon without a
			// null check, so they depend on this branch having run.
			bluetoothCon = BluetoothCon.getIstance();
			// Registers mHandler, so BluetoothCon events arrive there on this activity's handler
			// thread.
			bluetoothCon.setConfiguration(this, mHandler);
			blue3Open = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		System.out.println("onConfigurationChanged-----");
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// The key code reaches Unity as a decimal string; for example, keyCode 4 is sent as "4".
		// Calling super afterwards keeps the default key handling.
		pressedKeyCode = keyCode;
		UnityPlayer.UnitySendMessage("ThinkGear", "receiveRemoteKeyCode",
				pressedKeyCode + "");
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	protected void onDestroy() {
		// The devices and bluetoothCon are null when no adapter was found in onCreate.
		if (tgDevice != null) {
			tgDevice.close();
		}
		if (tgDevice2 != null) {
			tgDevice2.close();
		}
		if (bluetoothCon != null) {
			bluetoothCon.disconnectDevice();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.e("UTG2 onPause", "暂停游戏");
	}

	/********************************* 3.0 **************************************************/
	/**
	 * Check bluetooth state
	 */
	public int checkBTState() {
		// Returns -1 when there is no adapter; otherwise it returns the adapter's BluetoothAdapter
		// state constant.
		return ((bluetoothAdapter != null) ? bluetoothAdapter.getState() : -1);
	}

	/**
	 * Get paired bluetooth number
	 */
	public int getPairedDeviceNum() {
		// Returns -1 when there is no adapter; otherwise it returns the count of bonded devices,
		// which can be 0.
		return ((bluetoothAdapter != null) ? bluetoothAdapter.getBondedDevices()
				.size() : -1);
	}

	/**
	 * Re-arms blue3Open before connecting, which undoes a previous disconnect().
	 */
	public void Blue3Connect() {
		blue3Open = true;
		connectWithRaw();
	}

	/**
	 * Needs tgDevice, which exists only when onCreate found an adapter. The guard avoids starting
	 * a second connect while one is pending or established.
	 */
	public void connectWithRaw() {
		// Attempt to connect to the BT device
		if (tgDevice.getState() != TGDevice.STATE_CONNECTING
				&& tgDevice.getState() != TGDevice.STATE_CONNECTED && blue3Open) {
			tgDevice.connect(true);
		}

		if (tgDevice.getState() == TGDevice.STATE_CONNECTED && blue3Open) {
			tgDevice.connect(true);
		}
	}
	/**
	 * Unlike connectWithRaw, this ignores blue3Open.
	 */
	public void connectWithRaw2() {
		if (tgDevice2.getState() != TGDevice.STATE_CONNECTING
				&& tgDevice2.getState() != TGDevice.STATE_CONNECTED) {
			tgDevice2.connect(true);
		}

	}

	/**
	 * Uses the same state guard as connectWithRaw, but passes false to connect and does not check
	 * blue3Open.
	 */
	public void connectNoRaw() {
		if (tgDevice.getState() != TGDevice.STATE_CONNECTING
				&& tgDevice.getState() != TGDevice.STATE_CONNECTED) {
			tgDevice.connect(false);
		}
	}
	public void connectNoRaw2() {
		if (tgDevice2.getState() != TGDevice.STATE_CONNECTING
				&& tgDevice2.getState() != TGDevice.STATE_CONNECTED) {
			tgDevice2.connect(false);
		}
	}

	/**
	 * Clears blue3Open before closing and tells Unity STATE_DISCONNECTED3 directly, without
	 * waiting for a state message from handler.
	 */
	public void disconnect() {

		blue3Open = false;
		tgDevice.close();
		UnityPlayer.UnitySendMessage("ThinkGear", "receiveConnectState",
				STATE_DISCONNECTED3);

	}
	/**
	 * Leaves blue3Open unchanged and sends Unity nothing itself; connectState2 changes only if
	 * handler2 later receives a state message.
	 */
	public void disconnect2(){
		
		tgDevice2.close();
	}

	
	//打开照相机
	public void TakePhoto(String type,String name)
	{
		// The Photo activity gets the caller's type and name as intent extras.
		Intent intent = new Intent(mContext,Photo.class);
		intent.putExtra("type",type);
		intent.putExtra("name",name);
		startActivity(intent);
	}
	
	//微信登录 
	public void WeiXingLogin()
	{
		// Starts WXDemoActivity in "login" mode; no result is returned to Unity from here.
		Intent intent = new Intent(mContext, WXDemoActivity.class);
		intent.putExtra("type", "login");
		startActivity(intent);
	}
	
	public static String bitmapData = "";
	/**
	 * 微信异步分享
	 */
	public void ShareWXSceneTimeline(String data,String callbackAccept)
	{
		// The "type" extra selects the mode in WXDemoActivity, and "callback" carries Unity's
		// callback name.
		Intent intent = new Intent(mContext, WXDemoActivity.class);
		intent.putExtra("type", "WXSceneTimeline");
		intent.putExtra("callback", callbackAccept);
		// The data payload is handed over through the static UnityThinkGear2User.bitmapData rather
		// than as an intent extra.
		UnityThinkGear2User.bitmapData = data;
		startActivity(intent);
	}
	/**
	 * 微信同步分享
	 * @param url
	 */
	public void WeiXingShare2(String url)
	{
		Log.e("weixing", "unity\u9352\u55d5\u97e9\u6fc2\u85c9\u5f38: "+ url);
		// Passes the url as an extra, with "WXSceneSession" as the mode.
		Intent intent = new Intent(mContext , WXDemoActivity.class);
		intent.putExtra("type", "WXSceneSession");
		intent.putExtra("url",url);
		startActivity(intent);
	}
	
	/********************************* 4.0 **************************************************/

	//开始连接
	public void ConnectStart(){
		// Sends nothing to Unity itself; the connected state arrives later through mHandler.
		bluetoothCon.connectDevice();
	}
	//获取连接的蓝牙
	public void GetConnectDevice(){bluetoothCon.getConnectDevice();}
	//获取手环的名字
	public void GetFFName(){bluetoothCon.getFFName();}
	//停止连接
	public void ConnectEnd(){
		// Tells Unity STATE_DISCONNECTED4 right away. If BluetoothCon then posts its disconnected
		// message, mHandler sends the same string again.
		bluetoothCon.disconnectDevice();
		UnityPlayer.UnitySendMessage("ThinkGear", "receiveConnectState",STATE_DISCONNECTED4);
	}
	
	/** TGDevice Handler */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// msg.what selects the kind of event; for state changes, msg.arg1 carries the new
			// TGDevice state.
			switch (msg.what) {
			case TGDevice.MSG_STATE_CHANGE:
				switch (msg.arg1) {
				// The idle state is not forwarded, so Unity keeps the last state it was sent.
				case TGDevice.STATE_IDLE:
					break;

				case TGDevice.STATE_CONNECTING:
					// Unity gets two messages: the string state and tgDevice's numeric getState()
					// as a decimal string.
					connectState = STATE_CONNECTING3;
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveConnectState", connectState);
					UnityPlayer.UnitySendMessage(
							"ThinkGear",
							"receiveDeviceState",
							tgDevice.getState() + "");

					break;
					
				case TGDevice.STATE_CONNECTED:
					connectState = STATE_CONNECTED3;
						// start() is issued in reaction to the connected state, so a connect call
						// from Unity is enough to make readings follow.
						tgDevice.start();
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveConnectState", connectState);
					UnityPlayer.UnitySendMessage(
							"ThinkGear",
							"receiveDeviceState",
							tgDevice.getState() + "");
					break;
				case TGDevice.STATE_DISCONNECTED:
					connectState = STATE_DISCONNECTED3;
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveConnectState", connectState);
					UnityPlayer.UnitySendMessage(
							"ThinkGear",
							"receiveDeviceState",
							tgDevice.getState() + "");
					break;
				case TGDevice.STATE_NOT_FOUND:
					connectState = STATE_NOT_FOUND3;
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveConnectState", connectState);
					UnityPlayer.UnitySendMessage(
							"ThinkGear",
							"receiveDeviceState",
							tgDevice.getState() + "");
					break;
				}
				break;

			case TGDevice.MSG_POOR_SIGNAL:
				// Forwarded regardless of the send*Enable flags.
				poorSignalValue = msg.arg1;
				UnityPlayer.UnitySendMessage("ThinkGear", "receivePoorSignal",
						poorSignalValue + "");
				break;
			case TGDevice.MSG_HEART_RATE:
				// Heart rate and raw count are only stored in fields, never sent to Unity.
				heartRate  = msg.arg1;
				break;
			case TGDevice.MSG_RAW_COUNT:// 19
				rawCount = msg.arg1;
				break;
			case TGDevice.MSG_BLINK:// 22
				blink = msg.arg1;
				if (sendBlinkEnable == true) {
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveBlink",
							blink + "");
				}
				break;
			case TGDevice.MSG_MEDITATION:// 5
				meditation = msg.arg1;
				if (sendESenseEnable == true) {
					
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveMeditation", meditation + "");
				}
				break;
			case TGDevice.MSG_ATTENTION:// 4
				attention = msg.arg1;
				if (sendESenseEnable == true) {
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveAttention", attention + "");
					
					// Runs only when sendESenseEnable is true. If the connected device's name is
					// exactly "Mind Link" (case-sensitive), tgDevice is closed and Unity is told
					// STATE_DISCONNECTED3, but blue3Open stays true.
					connectedDeviceName = tgDevice.getConnectedDevice().getName();
					Log.e("Test","当前连接蓝牙的设备"+connectedDeviceName);
					if (connectedDeviceName.equals("Mind Link")) {
						tgDevice.close();
						UnityPlayer.UnitySendMessage("ThinkGear","receiveConnectState",STATE_DISCONNECTED3);
					}
				}
				break;
			case TGDevice.MSG_RAW_DATA:// 128
				raw = msg.arg1;
				if (sendRawEnable == true) {
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveRawdata",
							raw + "");
				}
				break;
			case TGDevice.MSG_EEG_POWER:// 131
				
				// msg.obj must be a TGEegPower. Unity's HighGamma value is filled from
				// ep.midGamma.
				TGEegPower ep =  (TGEegPower)msg.obj;
				delta = ep.delta;
				theta = ep.theta;
				lowGamma = ep.lowGamma;
				lowBeta = ep.lowBeta;
				lowAlpha = ep.lowAlpha;
				highGamma = ep.midGamma;
				highBeta = ep.highBeta;
				highAlpha = ep.highAlpha;
				
				if (sendEEGEnable == true)
				{
					// The eight bands go out as float strings, so 1234 is sent as "1234.0"; the
					// sending order is delta, theta, lowGamma, lowBeta, lowAlpha, highGamma,
					// highBeta, highAlpha.
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveDelta",
							delta + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveTheta",
							theta + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveLowGamma",
							lowGamma + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveLowBeta",
							lowBeta + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveLowAlpha",
							lowAlpha + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveHighGamma",
							highGamma + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveHighBeta",
							highBeta + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveHighAlpha",
							highAlpha + "");
				}
				break;

			case TGDevice.MSG_LOW_BATTERY:// 20
				// Overwrites connectState, so Unity sees "low battery" as the connection state
				// until the next state-change message replaces it.
				connectState = LOW_BATTERY;
				UnityPlayer.UnitySendMessage("ThinkGear",
						"receiveConnectState", connectState);
				break;
			}
		}
	};

	
	/** TGDevice2 Handler */
	private final Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Mirrors handler for tgDevice2, with three differences: it uses the "2" method names,
			// sends no receiveDeviceState, and has no device-name check on attention.
			switch (msg.what) {
			case TGDevice.MSG_STATE_CHANGE:
				switch (msg.arg1) {
				case TGDevice.STATE_IDLE:
					break;

				case TGDevice.STATE_CONNECTING:
					connectState2 = STATE_CONNECTING3;
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveConnectState2", connectState2);
					break;
					
				case TGDevice.STATE_CONNECTED:
					connectState2 = STATE_CONNECTED3;
					// Starts the second headset in reaction to its connected state.
					tgDevice2.start();
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveConnectState2", connectState2);
					break;
				case TGDevice.STATE_DISCONNECTED:
					connectState2 = STATE_DISCONNECTED3;
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveConnectState2", connectState2);
					break;
				case TGDevice.STATE_NOT_FOUND:
					connectState2 = STATE_NOT_FOUND3;
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveConnectState2", connectState2);
					break;
				}
				break;

			case TGDevice.MSG_POOR_SIGNAL:
				poorSignalValue2 = msg.arg1;
				UnityPlayer.UnitySendMessage("ThinkGear", "receivePoorSignal2",
						poorSignalValue2 + "");
				break;
			case TGDevice.MSG_HEART_RATE:
				heartRate2  = msg.arg1;
				break;
			case TGDevice.MSG_RAW_COUNT:// 19
				rawCount2 = msg.arg1;
				break;
			case TGDevice.MSG_BLINK:// 22
				blink2 = msg.arg1;
				if (sendBlinkEnable == true) {
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveBlink2",
							blink2 + "");
				}
				break;
			case TGDevice.MSG_MEDITATION:// 5
				meditation2 = msg.arg1;
				if (sendESenseEnable == true) {
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveMeditation2", meditation2 + "");
				}
				break;
			case TGDevice.MSG_ATTENTION:// 4
				attention2 = msg.arg1;
				if (sendESenseEnable == true) {
					UnityPlayer.UnitySendMessage("ThinkGear",
							"receiveAttention2", attention2 + "");
				}
				break;
			case TGDevice.MSG_RAW_DATA:// 128
				raw2 = msg.arg1;
				if (sendRawEnable == true) {
					// The Unity method name here is "receiveRaw2", not a "receiveRawdata" variant.
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveRaw2",
							raw2 + "");
				}
				break;
			case TGDevice.MSG_EEG_POWER:// 131
				
				TGEegPower ep2 =  (TGEegPower)msg.obj;
				delta2 = ep2.delta;
				theta2 = ep2.theta;
				lowGamma2 = ep2.lowGamma;
				lowBeta2 = ep2.lowBeta;
				lowAlpha2 = ep2.lowAlpha;
				// As for the first headset, HighGamma2 comes from midGamma.
				highGamma2 = ep2.midGamma;
				highBeta2 = ep2.highBeta;
				highAlpha2 = ep2.highAlpha;
				
				if (sendEEGEnable == true)
				{
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveDelta2",
							delta2 + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveTheta2",
							theta2 + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveLowGamma2",
							lowGamma2 + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveLowBeta2",
							lowBeta2 + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveLowAlpha2",
							lowAlpha2 + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveHighGamma2",
							highGamma2 + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveHighBeta2",
							highBeta2 + "");
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveHighAlpha2",
							highAlpha2 + "");
				}
				break;

			case TGDevice.MSG_LOW_BATTERY:// 20
				// Reports low battery on the second headset's state channel.
				connectState2 = LOW_BATTERY;
				UnityPlayer.UnitySendMessage("ThinkGear",
						"receiveConnectState2", connectState2);
				break;
			}
		}
	};
	
	/** BluetoothCon (4.0) Handler */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// BluetoothCon's event codes are matched as plain integers.
			switch (msg.what) {
			case 101:// connected
				UnityPlayer.UnitySendMessage("ThinkGear","receiveConnectState",STATE_CONNECTED4);
				Log.e("blueTour", "蓝牙4.0已连接");
				break;
			case 102:// disconnected
				UnityPlayer.UnitySendMessage("ThinkGear","receiveConnectState",STATE_DISCONNECTED4);
				Log.e("blueTour", "蓝牙4.0未连接");
				break;
			case 111:// brain wave

				// Each brain-wave message forwards eleven readings without checking the
				// send*Enable flags and without storing them in fields.
				BrainWave brainwave = (BrainWave) msg.obj;

					UnityPlayer.UnitySendMessage("ThinkGear", "receiveAttention4_0", ""+brainwave.att);
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveMeditation4_0", ""+brainwave.med);
					UnityPlayer.UnitySendMessage("ThinkGear", "receivePoorSignal4_0", ""+brainwave.signal);
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveDelta4_0", ""+brainwave.delta);
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveTheta4_0", ""+brainwave.theta);
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveLowAlpha4_0", ""+brainwave.lowAlpha);
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveHighAlpha4_0", ""+brainwave.highAlpha);
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveLowBeta4_0", ""+brainwave.lowBete);
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveHighBeta4_0", ""+brainwave.highBete);
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveLowGamma4_0", ""+brainwave.lowGamma);
					// Unity's HighGamma4_0 value is filled from middleGamma.
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveHighGamma4_0", ""+brainwave.middleGamma);
				// Asks bluetoothCon for the name again on each brain-wave message and sends it as
				// the hardware version.
				UnityPlayer.UnitySendMessage("ThinkGear", "receiveHardwareversion4_0", ""+bluetoothCon.getFFName());	
				break;
			case 112:// raw data, also used for blink detection

				// EyesUtil.eyesDate derives a blink value from the raw sample. Only a positive
				// result is forwarded, while the raw sample itself is forwarded either way.
				int eyesData = EyesUtil.eyesDate(msg.arg1);
				if (eyesData > 0) {
					
					UnityPlayer.UnitySendMessage("ThinkGear", "receiveBlink4_0", ""+eyesData);
				}
                        
				UnityPlayer.UnitySendMessage("ThinkGear", "receiveRawdata4_0", ""+msg.arg1);
				break;

			case 113:// 获取电池电量

				// The battery level in msg.arg1 is passed to Unity unchanged.
				int battery = msg.arg1;
				UnityPlayer.UnitySendMessage("ThinkGear", "receiveBatteryCapacityEvent4_0", ""+battery);
				break;
			case 114:

				/**
				 * 获取重力感应数据
				 */
				Gravity gravity = (Gravity) msg.obj;
				// The Unity method names are spelled "Vlaue" and must match the Unity-side
				// handlers exactly.
				UnityPlayer.UnitySendMessage("ThinkGear", "receiveXVlaueEvent4_0", ""+gravity.X);
				UnityPlayer.UnitySendMessage("ThinkGear", "receiveYVlaueEvent4_0", ""+gravity.Y);
				UnityPlayer.UnitySendMessage("ThinkGear", "receiveZVlaueEvent4_0", ""+gravity.Z);
				
				break;
				
			}
		}};
		

}
