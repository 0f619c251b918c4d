// Stand-in for the WeChat SDK's shared message, not rebuilt here. mediaObject is a WXImageObject,
// WXTextObject or WXWebpageObject.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public Object mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;
}
