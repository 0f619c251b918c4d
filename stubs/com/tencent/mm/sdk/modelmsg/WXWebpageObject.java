// Stand-in for the WeChat SDK's web page object, not rebuilt here.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;

    @Override
    public String toString() {
        return "media=webpage url=" + webpageUrl;
    }
}
