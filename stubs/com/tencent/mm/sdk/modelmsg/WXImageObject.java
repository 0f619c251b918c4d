// Stand-in for the WeChat SDK's image object, not rebuilt here. It keeps the bitmap as JPEG bytes,
// so the caller may recycle the bitmap.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject {
    public byte[] imageData;

    public WXImageObject(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        imageData = out.toByteArray();
    }

    @Override
    public String toString() {
        return "media=image imageBytes=" + imageData.length;
    }
}
