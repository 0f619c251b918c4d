package com.obrozo.mindgame.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.obrozo.mindgame.WXDemoActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 微信分享：图片（Base64 或文件路径）和网页链接。scene 0 发给好友，1 发到朋友圈。
 */
public class WXUtill {
    // 缩略图最长边
    private static final int THUMB_SIZE = 150;

    public static void shareImage(Context context, IWXAPI api, String imageBase64, int scene) {
        byte[] data = Base64.decode(imageBase64, Base64.DEFAULT);
        shareBitmap(api, BitmapFactory.decodeByteArray(data, 0, data.length), scene);
    }

    public static void shareImageByPath(IWXAPI api, String filePath, int scene) {
        if (!new File(filePath).isFile()) {
            Log.e("share", "图片文件不存在: " + filePath);
            return;
        }
        shareBitmap(api, BitmapFactory.decodeFile(filePath), scene);
    }

    public static void shareUrl(IWXAPI api, String url, int scene) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = page;
        msg.title = url;
        send(api, "webpage", msg, scene);
    }

    private static void shareBitmap(IWXAPI api, Bitmap bmp, int scene) {
        if (bmp == null) {
            Log.e("share", "图片解码失败");
            return;
        }
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = new WXImageObject(bmp);
        // 缩略图：等比缩到最长边 150 以内，JPEG 压到 IMAGE_SIZE (32 KB) 以下
        float s = Math.min(1f, (float) THUMB_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * s)),
                Math.max(1, Math.round(bmp.getHeight() * s)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        do {
            out.reset();
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() >= WXDemoActivity.IMAGE_SIZE && quality > 0);
        msg.thumbData = out.toByteArray();
        send(api, "img", msg, scene);
    }

    private static void send(IWXAPI api, String type, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }
}
