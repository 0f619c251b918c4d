// Stand-in for the WeChat SDK's share request, not rebuilt here.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * toString gives a one-line summary of scene, media object, thumbnail size and title.
 */
public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;
        public static final int WXSceneFavorite = 2;

        public WXMediaMessage message;
        public int scene;

        @Override
        public String toString() {
            int thumb = message.thumbData == null ? 0 : message.thumbData.length;
            return "SendMessageToWX.Req transaction=" + transaction + " scene=" + scene + " "
                    + message.mediaObject + " thumbBytes=" + thumb + " title=" + message.title;
        }
    }
}
