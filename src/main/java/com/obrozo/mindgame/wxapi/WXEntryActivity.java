package com.obrozo.mindgame.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obrozo.mindgame.AppConfig;
import com.obrozo.mindgame.WXDemoActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调页：把微信的返回交给 WXDemoActivity，然后关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    // 微信返回码，WXDemoActivity 读取后重置为 -1
    public static int getErrCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, AppConfig.WECHAT_APP_ID, false);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        getErrCode = resp.errCode;
        WXDemoActivity.resp = resp;
        if (resp.getType() == 1) {
            WXDemoActivity.getCode = ((SendAuth.Resp) resp).code;
        }
        if (WXDemoActivity.handler != null) {
            WXDemoActivity.handler.sendEmptyMessage(1);  // 让 WXDemoActivity 重新走 onResume
        }
        finish();
    }
}
