/*
 * Stand-alone test screen that registers the WeChat API on creation and, on a button tap, shares
 * test001.jpg from the image save directory by its file path.
 */
package com.obrozo.mindgame;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.obrozo.mindgame.wxapi.WXUtill;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

public class TestActivity extends Activity {
    /**
     * Static, so the registered API outlives this instance and is used by both share methods. It
     * is a separate field from the one of the same name in UnityThinkGear2User.
     */
    private static IWXAPI wechatApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        regToWx();  // 将应用的appId注册到微信

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSaveImgPath ends in a separator and creates the directory, so this resolves
                // to <external storage>/liedetector/img/test001.jpg.
                File file = new File(AppConfig.getSaveImgPath() + "test001.jpg");
                ShareToWXSession(file.getAbsolutePath());
            }
        });

    }

    private void regToWx() {
        wechatApi = WXAPIFactory.createWXAPI(this, AppConfig.WECHAT_APP_ID, true);
        wechatApi.registerApp(AppConfig.WECHAT_APP_ID);
    }

    /**
     * @param filePath 图片在文件存储的路径
     * @see #ShareToWXTimeline(String)
     */
    public void ShareToWXSession(String filePath) {
        Log.e("share", "分享图片到朋友");
        // Passes the image as a file path with scene argument 0. ShareToWXTimeline instead passes
        // Base64 data with 1.
        WXUtill.shareImageByPath(wechatApi, filePath, 0);
    }

    /**
     * @param imageBase64 Base64编码的图片
     */
    public void ShareToWXTimeline(String imageBase64) {
        Log.e("share", "分享图片到朋友圈");
        WXUtill.shareImage(this, wechatApi, imageBase64, 1);
    }


}
