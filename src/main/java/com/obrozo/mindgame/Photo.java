/*
 * Short-lived activity that gets a square picture for the Unity side and reports where it was
 * saved. onCreate chooses camera capture when the "type" extra is "Photo" and a gallery pick
 * otherwise. Either result goes to cropRawPhoto, and the crop result sends the saved path to Unity
 * and closes the activity. NAME is the state shared along this chain: it starts as the caller's
 * name plus ".png", and cropRawPhoto turns it into the full output path. Cancelling any step
 * finishes the activity without sending anything to Unity.
 */
package com.obrozo.mindgame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Photo extends Activity {
    /**
     * Request codes let onActivityResult tell which launched activity is returning, so the three
     * values only need to differ from each other.
     */
    private static final int CODE_CAMERA_REQUEST = 0xa1;        //开启相机
    private static final int CODE_GALLERY_REQUEST = 0xa0;        //开启相册
    private static final int CODE_RESULT_REQUEST = 0xa2;        //裁剪图片

    /**
     * Holds the bare file name from the launch until cropRawPhoto replaces it with the full crop
     * output path. It stays unset if the camera was chosen while external storage was not mounted.
     */
    private String NAME;
    int openCount = 0;
    /**
     * Per-instance counters appended to the debug messages sent to Unity, so repeated calls can be
     * told apart in its log.
     */
    int locateCount = 0;
    int cropCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        String type = getIntent().getStringExtra("type");
        String name = getIntent().getStringExtra("name");
        // Any type other than exactly "Photo" goes to the gallery.
        if (type.equals("Photo")) {
            PhotoOpen(name);
        } else {
            LocateOpen(name);
        }
    }

    /**
     * Opens the system picker over external images, and the picked item's URI comes back as the
     * result Intent's data. The getLocate calls only emit numbered debug messages around each
     * step.
     */
    public void LocateOpen(String name) {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        getLocate();
        intentFromGallery.setDataAndType
                (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Set before the picker starts so the later crop step can name its output file.
        NAME = name + ".png";
        getLocate();
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
        getLocate();
    }

    public void PhotoOpen(String name) {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture output is directed to <storage root>/<name>.png only when external storage
        // is mounted. Otherwise no output file is given and NAME is left unset.
        if (hasSdcard()) {
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory()
                    + File.separator + name + ".png")));
            NAME = name + ".png";
        }
        startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
    }

    public static boolean hasSdcard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel from any of the three requests ends the activity here, so Unity never receives
        // a path.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else {
            switch (requestCode) {
                case CODE_GALLERY_REQUEST:
                    cropRawPhoto(data.getData());
                    break;
                case CODE_CAMERA_REQUEST:
                    // The camera wrote to the file named in PhotoOpen, so the same root plus NAME
                    // is rebuilt here instead of reading the returned Intent.
                    if (hasSdcard()) {
                        File tempFile = new File(
                                Environment.getExternalStorageDirectory()
                                        + File.separator + NAME);
                        cropRawPhoto(Uri.fromFile(tempFile));
                    } else {
                        finish();
                    }
                    break;

                case CODE_RESULT_REQUEST:
                    // Only a non-null crop result sends the path. NAME already holds the full path
                    // set in cropRawPhoto; for example, name "a" arrives as
                    // /mnt/sdcard/Android/data/<package>/files/a.png.
                    if (data != null) {
                        UnityPlayer.UnitySendMessage("Setting(Clone)", "GetPhotoPath", NAME);
                        this.finish();
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Asks a crop activity for a 1:1 selection scaled to 180x180. The result is written to the
     * app's files directory under the current NAME and is also requested back as data.
     */
    public void cropRawPhoto(Uri uri) {//数据处理
        getCrop();
        String packageName = getApplicationInfo().packageName; //获取包名
        String path = "/mnt/sdcard/Android/data/" + packageName + "/files";

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        getCrop();
        // This must use the bare NAME because the next step prefixes it with path. Swapping the
        // two steps would put the directory in the output file name twice.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path + File.separator + NAME)));
        intent.putExtra("return-data", true);
        getCrop();
        NAME = path + File.separator + NAME;
        getCrop();
        startActivityForResult(intent, CODE_RESULT_REQUEST);
        getCrop();
    }

    public void getOpen() {
        String log = "open:" + openCount;
        UnityPlayer.UnitySendMessage("Setting(Clone)", "DebugSomething", log);
        openCount++;
    }

    /**
     * Sends "locate:N" to Unity's DebugSomething receiver and then increments the counter, so the
     * first call reports 0.
     */
    public void getLocate() {
        String log = "locate:" + locateCount;
        UnityPlayer.UnitySendMessage("Setting(Clone)", "DebugSomething", log);
        locateCount++;
    }

    public void getCrop() {
        String log = "crop:" + cropCount;
        UnityPlayer.UnitySendMessage("Setting(Clone)", "DebugSomething", log);
        cropCount++;
    }
}
