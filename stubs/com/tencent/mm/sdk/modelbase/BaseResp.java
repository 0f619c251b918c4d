// Stand-in for the WeChat SDK's answer base, not rebuilt here. A plain answer is a share answer
// (type 2); SendAuth.Resp is type 1.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;

    public int getType() {
        return 2;
    }
}
