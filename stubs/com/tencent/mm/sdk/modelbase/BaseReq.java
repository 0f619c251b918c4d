// Stand-in for the WeChat SDK's request base, not rebuilt here.
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
    public String transaction;
}
