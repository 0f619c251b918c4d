/*
 * Main Unity-hosting activity that connects two headbands, WeChat sharing, photo capture and key
 * presses to the Unity scene. onCreate checks Bluetooth and location permission, registers the
 * WeChat API, and initialises the LinkManager singleton with handlerFirst bound to the first
 * device. Both handlers turn each LinkManager message into UnitySendMessage calls on the
 * "ThinkGear" object, choosing the receiver from msg.what plus a first or second prefix. The share
 * methods hand the static wechatApi to WXUtill. TakePhoto delegates to the Photo activity, which
 * reports back to Unity itself, and onDestroy closes the LinkManager.
 */
package com.obrozo.mindgame;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.obrozo.mindgame.wxapi.WXUtill;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import devin.com.linkmanager.LinkManager;
import devin.com.linkmanager.bean.Angle;
import devin.com.linkmanager.bean.DataType;
import devin.com.linkmanager.bean.Power;

import java.util.ArrayList;
import java.util.List;

public class UnityThinkGear2User extends UnityPlayerActivity {
    public static String bitmapData = "";

    /**
     * Request codes for the location settings screen and the permission request.
     * onRequestPermissionsResult acts only on the permission code.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    /**
     * Static, so the API registered in onCreate is reused by every share method. getWeChatApi
     * registers again only while this is still null.
     */
    private static IWXAPI wechatApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
        regToWx();  // 将应用的appId注册到微信
        LinkManager.getInstance().init(getApplication());
        // Only the first-device handler is bound at start-up; handlerSecond is bound only by
        // SetConnect.
        LinkManager.getInstance().setConnectiDeviceFirst(handlerFirst);
    }

    private void regToWx() {
        wechatApi = WXAPIFactory.createWXAPI(this, AppConfig.WECHAT_APP_ID, true);
        wechatApi.registerApp(AppConfig.WECHAT_APP_ID);
    }


    /**
     * 获取微信接口，未注册时先注册
     */
    public IWXAPI getWeChatApi() {
        if (null == wechatApi) {
            regToWx();
        }
        return wechatApi;
    }


    /**
     * 设置设备连接，第二个设备总是绑定到handlerSecond
     */
    public void SetConnect(int SetNumber) {
        // Values 1 and 2 both rebind handlerFirst as the first-device handler, and any other value
        // leaves it as it is. handlerSecond is bound as the second-device handler in every case.
        if (SetNumber == 1) {
            LinkManager.getInstance().setConnectiDeviceFirst(handlerFirst);
        } else if (SetNumber == 2) {
            LinkManager.getInstance().setConnectiDeviceFirst(handlerFirst);
        }
        LinkManager.getInstance().setConnectiDeviceSecond(handlerSecond);
    }

    public void setRemoveMind(boolean is) {
        Log.e("setRemoveMind", "" + is);
        // Logs the flag and passes it unchanged to LinkManager.
        LinkManager.getInstance().setRemoveMind(is);
    }

    /**
     * 第一个发包处理
     */
    private final Handler handlerFirst = new Handler() {
        // The no-argument Handler is tied to the looper of the thread that built the activity, so
        // these Unity calls run on that thread.
        public void handleMessage(Message msg) {
            // msg.what selects the kind of reading. Scalar readings arrive in arg1, EEG power and
            // angle arrive as objects in obj, and codes not listed are ignored.
            switch (msg.what) {
                /** 第一个头环的数值 */
                case DataType.CODE_MEDITATION://放松度
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceMeditation", "" + msg.arg1);
                    break;
                case DataType.CODE_POOR_SIGNAL:
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceSignal", "" + msg.arg1);
                    break;
                case DataType.CODE_ATTENTION:
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceAttention", "" + msg.arg1);
                    break;
                case DataType.CODE_RAW:
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceRaw", "" + msg.arg1);
                    break;
                case DataType.CODE_EEGPOWER:
                    // One Power message fans out into ten Unity calls, each sent as a decimal
                    // string. The HighGamma receiver is given power.middleGamma.
                    Power power = (Power) msg.obj;
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceDelta", "" + power.delta);
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceTheta", "" + power.theta);
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceLowGamma", "" + power.lowGamma);
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceLowBeta", "" + power.lowBeta);
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceLowAlpha", "" + power.lowAlpha);
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceHighGamma", "" + power.middleGamma);
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceHighBeta", "" + power.highBeta);
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceHighAlpha", "" + power.highAlpha);
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceFancyDegree", "" + power.fancyDegree);
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceElectric", "" + power.electric);
                    break;
                case DataType.CODE_ANGLE:
                    // One Angle message becomes three calls: yaw, bow and across.
                    Angle angle = (Angle) msg.obj;
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceYaw", "" + angle.yaw);
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceBow", "" + angle.bow);
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceAcross", "" + angle.across);
                    break;
                case DataType.CODE_CONNECT_SUCCEED:
                    // Connection events carry no reading, so the receiver's own name is sent as
                    // the message text.
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceConnect", "firstDeviceConnect");
                    Log.i("####", "第一个设备连接了");
                    break;
                case DataType.CODE_CONNECT_FAIL:
                    UnityPlayer.UnitySendMessage("ThinkGear", "firstDeviceConnectFall", "firstDeviceConnectFall");
                    Log.i("####", "第一个设备断开了");
                    break;
            }
        }
    };

    /**
     * Mirrors handlerFirst, with a "second" prefix on every receiver and the same
     * middleGamma-to-HighGamma mapping. It calls super.handleMessage before dispatching.
     */
    private Handler handlerSecond = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                /** 第二个头环的数值 */
                case DataType.CODE_MEDITATION://放松度
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceMeditation", "" + msg.arg1);
                    break;
                case DataType.CODE_POOR_SIGNAL:
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceSignal", "" + msg.arg1);
                    break;
                case DataType.CODE_ATTENTION:
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceAttention", "" + msg.arg1);
                    break;
                case DataType.CODE_RAW:
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceRaw", "" + msg.arg1);
                    break;
                case DataType.CODE_EEGPOWER:
                    Power power = (Power) msg.obj;
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceDelta", "" + power.delta);
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceTheta", "" + power.theta);
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceLowGamma", "" + power.lowGamma);
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceLowBeta", "" + power.lowBeta);
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceLowAlpha", "" + power.lowAlpha);
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceHighGamma", "" + power.middleGamma);
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceHighBeta", "" + power.highBeta);
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceHighAlpha", "" + power.highAlpha);

                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceFancyDegree", "" + power.fancyDegree);
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceElectric", "" + power.electric);
                    break;
                case DataType.CODE_ANGLE:
                    Angle angle = (Angle) msg.obj;
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceYaw", "" + angle.yaw);
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceBow", "" + angle.bow);
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceAcross", "" + angle.across);
                    break;
                case DataType.CODE_CONNECT_SUCCEED:
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceConnect", "secondDeviceConnect");
                    Log.i("####", "第二个设备连接了");
                    break;
                case DataType.CODE_CONNECT_FAIL:
                    UnityPlayer.UnitySendMessage("ThinkGear", "secondDeviceConnectFall", "secondDeviceConnectFall");
                    Log.i("####", "第二个设备断开了");
                    break;
            }
        }
    };


    /**
     * Shares a Base64 image with scene argument 0, and the timeline variant below passes 1. Both
     * read the static wechatApi directly rather than through getWeChatApi.
     */
    public void ShareToWXSession(String imageBase64) {
        Log.e("share", "分享图片到朋友");
        WXUtill.shareImage(this, wechatApi, imageBase64, 0);
    }

    public void ShareToWXTimeline(String imageBase64) {
        Log.e("share", "分享图片到朋友圈");
        WXUtill.shareImage(this, wechatApi, imageBase64, 1);
    }


    /**
     * @param url 需要分享的地址
     *
     * @see #ShareToWXTimeline_url(String)
     */
    public void ShareToWXSession_url(String url) {
        Log.e("share", "分享Url到朋友");
        // URL shares use the same 0/1 split as the image shares but do not pass the activity.
        WXUtill.shareUrl(wechatApi, url, 0);
    }

    public void ShareToWXTimeline_url(String url) {
        Log.e("share", "分享Url到朋友圈");
        WXUtill.shareUrl(wechatApi, url, 1);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key code is forwarded as a decimal string before default handling, so Unity also
        // sees keys the system acts on; for example, KEYCODE_BACK arrives as "4".
        UnityPlayer.UnitySendMessage("ThinkGear", "receiveRemoteKeyCode", keyCode + "");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Closes the shared LinkManager before passing control to super.onDestroy.
        LinkManager.getInstance().close();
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

    public void TakePhoto(String type, String name) {
        // Type "Photo" makes Photo use the camera, and anything else uses the gallery. The name
        // becomes the base of the .png file whose final path Photo sends to Unity itself. The
        // activity is started without a result, so nothing comes back here.
        Intent photo = new Intent(this, Photo.class);
        photo.putExtra("type", type);
        photo.putExtra("name", name);
        startActivity(photo);
    }


    /**
     * 权限动态检测
     */
    private void checkPermissions() {
        // With Bluetooth off, only a toast is shown. No permission is requested, and the GPS
        // prompt does not appear in this launch.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            Toast.makeText(this, "请打开蓝牙", Toast.LENGTH_LONG).show();
        } else {
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

            // Permissions already granted go straight to onPermissionGranted. The rest are
            // requested together under one request code.
            List<String> mPermissionList = new ArrayList<>();
            for (String permission : permissions) {
                int result = ContextCompat.checkSelfPermission(this, permission);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permission);
                } else {
                    mPermissionList.add(permission);
                }
            }
            if (!mPermissionList.isEmpty()) {
                String[] deniedPermissions = mPermissionList.toArray(new String[mPermissionList.size()]);
                ActivityCompat.requestPermissions(this, deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            // grantResults runs parallel to permissions, so index i pairs each result with its
            // name. Denied entries get no further action, and an empty array does nothing.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[i]);
                }
            }
        }
    }

    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // GPS is checked only on API 23 and above. There, a disabled GPS provider brings
                // up a dialog that back presses and outside taps cannot dismiss, so the user must
                // either close the activity or open location settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("手机扫描需要打开定位功能")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining to turn on location closes this activity.
                                            finish();
                                        }
                                    })
                            .setPositiveButton("前往设置",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            // Opens the system location settings screen for a
                                            // result under REQUEST_CODE_OPEN_GPS.
                                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                }
                break;
        }
    }

    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as GPS off, which makes onPermissionGranted show the
        // dialog.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
