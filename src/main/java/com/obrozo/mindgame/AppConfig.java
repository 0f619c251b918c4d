/*
 * Holds app-wide constants and builds the image save directory: getSaveImgPath appends
 * SAVE_IMG_PATH to the external storage root, creates any missing directories, and returns a path
 * ending in a separator so callers can append a file name.
 */
package com.obrozo.mindgame;

import android.os.Environment;

import java.io.File;

public class AppConfig {
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";    //微信appID
    public static final String MUSIC_URL = "http://audio-assets.example/";//音频路径
    public static final String SAVE_BASE_PATH = "/liedetector/auto/";
    public static final String SAVE_AUTO_PATH = "/liedetector/auto/";
    public static final String SAVE_IMG_PATH = "/liedetector/img/";


    public static String getSaveImgPath() {
        String path = Environment.getExternalStorageDirectory() + SAVE_IMG_PATH;
        File base = new File(path);
        if (!base.exists()) {
            base.mkdirs();
        }
        return path;
    }
}
