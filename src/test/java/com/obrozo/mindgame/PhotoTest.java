/*
 * Drives the Photo activity the way a camera, gallery and crop app would. Each test opens it with
 * a type and the name "head", then pops every intent it starts for a result and answers it with a
 * chosen result code and data. The checks cover the request intents and the lines Host.unity
 * collects for Unity. The requests are a capture into a file, an image pick and a square crop. A
 * cancel at any step must finish the activity without a GetPhotoPath line.
 */
package com.obrozo.mindgame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Path the cropped picture is expected under in the final GetPhotoPath line; it differs from
     * the camera's output file, which sits directly in external storage.
     */
    private static final String CROPPED = "/mnt/sdcard/Android/data/com.obrozo.mindgame/files/head.png";

    private Photo open(String type) {
        // setup() runs the activity up to resumed, and by then its first request has already been
        // started, so storage must be marked mounted beforehand.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent().putExtra("type", type).putExtra("name", "head");
        return Robolectric.buildActivity(Photo.class, intent).setup().get();
    }

    /** Answers the activity's last request as the camera, gallery or crop app would. */
    private Intent answer(Photo photo, int result, Intent data) {
        // Takes the oldest start not yet consumed, so successive calls walk through camera or pick
        // first, then crop; receiveResult hands the reply to the activity for that request.
        ShadowActivity shadow = shadowOf(photo);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, result, data);
        return request;
    }

    @Test
    public void cameraPhotoIsCroppedAndSentToUnity() {
        Photo photo = open("Photo");
        // The camera reply carries no data: the picture is expected in the EXTRA_OUTPUT file, here
        // head.png in external storage, named from the "name" extra.
        Intent camera = answer(photo, Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "head.png").getPath(), output.getPath());

        Intent crop = answer(photo, Activity.RESULT_OK, new Intent());
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(180, crop.getIntExtra("outputX", 0));
        assertEquals(1, crop.getIntExtra("aspectY", 0));
        // The crop is asked to work on the very Uri the camera was told to write.
        assertEquals(output, crop.getData());

        assertTrue(photo.isFinishing());
        // Compared as a whole list, so any extra, missing or reordered line fails: five crop debug
        // steps, then the path.
        assertEquals(Arrays.asList("Setting(Clone).DebugSomething(crop:0)", "Setting(Clone).DebugSomething(crop:1)",
                "Setting(Clone).DebugSomething(crop:2)", "Setting(Clone).DebugSomething(crop:3)",
                "Setting(Clone).DebugSomething(crop:4)", "Setting(Clone).GetPhotoPath(" + CROPPED + ")"), Host.unity());
    }

    @Test
    public void galleryPickIsCroppedAndSentToUnity() {
        Photo photo = open("Gallery");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Intent pick = answer(photo, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Intent crop = answer(photo, Activity.RESULT_OK, new Intent());
        assertEquals(picked, crop.getData());
        // Only these two lines are pinned, by contains, not the full sequence.
        assertTrue(Host.unity().contains("Setting(Clone).DebugSomething(locate:2)"));
        assertTrue(Host.unity().contains("Setting(Clone).GetPhotoPath(" + CROPPED + ")"));
    }

    @Test
    public void cancelAtAnyStepClosesWithoutPath() {
        Photo camera = open("Photo");
        answer(camera, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());

        Photo gallery = open("Gallery");
        answer(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        answer(gallery, Activity.RESULT_CANCELED, null);
        assertTrue(gallery.isFinishing());
        // Both activities log under the same Unity tag, so this checks that neither cancelled flow
        // sent a path.
        assertFalse(Host.unity().toString().contains("GetPhotoPath"));
    }
}
