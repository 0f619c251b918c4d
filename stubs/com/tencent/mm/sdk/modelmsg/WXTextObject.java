// Stand-in for the WeChat SDK's text object, not rebuilt here.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject {
    public String text;

    @Override
    public String toString() {
        return "media=text text=" + text;
    }
}
