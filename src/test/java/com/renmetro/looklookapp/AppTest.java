/*
 * Boots MainActivity under Robolectric with the app's own package and checks what JavaScript would
 * receive: module registration, the device name answer, image compression results, and the stop
 * event from the recorder service. Each native call answers through callback, which appends its
 * arguments to answers, so answers.get(0) holds a test's first answer. Events sent to JavaScript
 * appear as log lines under the tag "ReactNativeJS".
 */
package com.renmetro.looklookapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.renmetro.looklookapp.stubs.SystemMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ReactContext react;
    private final List<Object[]> answers = new ArrayList<>();
    private final Callback callback = args -> answers.add(args);

    @Before
    public void launch() {
        // Robolectric keeps this singleton, with every earlier test's receivers, across tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Robolectric.setupContentProvider(SystemMediaStore.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The context the package's modules were built on; getNativeModule finds them by the names
        // they report.
        react = ((ReactApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    @Test
    public void startsWithItsThreeNativeModules() {
        assertTrue(react.getNativeModule("DeviceName") instanceof DeviceModule);
        assertTrue(react.getNativeModule("ImageCompression") instanceof ImageCompression);
        assertTrue(react.getNativeModule("ScreenRecording") instanceof ScreenRecorder);
    }

    @Test
    public void deviceNameAnswersAppNameAndModel() {
        ((DeviceModule) react.getNativeModule("DeviceName")).getDeviceName(callback);
        assertArrayEquals(new Object[]{"looklookappv2", Build.MODEL}, answers.get(0));
    }

    /**
     * Writes a black JPEG of the given size and sets its EXIF orientation tag, where 1 is upright
     * and 6 means the picture must be turned 90 degrees clockwise to display.
     */
    private File jpeg(int width, int height, int orientation) throws Exception {
        File file = File.createTempFile("photo", ".jpg", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Compresses the image behind url and returns the size of the result. */
    private int[] compress(String url) {
        // Cleared so that get(0) is this call's answer even after earlier compressions in the same
        // test.
        answers.clear();
        ((ImageCompression) react.getNativeModule("ImageCompression")).compressImage(url, callback);
        // False in the second slot means success.
        assertEquals(false, answers.get(0)[1]);
        String result = (String) answers.get(0)[0];
        assertTrue(result.startsWith("file://") && result.endsWith(".jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, which fills outWidth and outHeight without decoding any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Uri.parse(result).getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void imageCompressionCapsTurnsAndCopies() throws Exception {
        // Portrait is capped at 600 high (450x600), then turned by EXIF orientation 6.
        assertArrayEquals(new int[]{600, 450}, compress("file://" + jpeg(3000, 4000, 6).getPath()));
        // A 4000x3000 landscape with orientation 1 is scaled down by 5 to a width of 800, giving
        // 800x600 with no turn.
        assertArrayEquals(new int[]{800, 600}, compress(jpeg(4000, 3000, 1).getPath()));
        File small = jpeg(400, 300, 6);
        // Already under the caps, a 400x300 image comes back at 400x300 even with orientation 6.
        assertArrayEquals(new int[]{400, 300}, compress(small.getPath()));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, small.getPath());
        Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        assertArrayEquals(new int[]{400, 300}, compress(row.toString()));
    }

    @Test
    public void imageCompressionOfAMissingFileAnswersAnError() {
        ((ImageCompression) react.getNativeModule("ImageCompression")).compressImage("file:///no/such.jpg", callback);
        // True in the second slot marks an error, and the message names the missing path.
        assertEquals(true, answers.get(0)[1]);
        assertTrue(((String) answers.get(0)[0]).contains("/no/such.jpg"));
    }

    @Test
    public void recorderServiceBroadcastReachesJavaScriptAsStopRecording() {
        // A recreated activity, as after a rotation, takes over the one receiver.
        controller.recreate();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // Without the "action" extra this broadcast must emit nothing, so exactly one log line is
        // expected.
        broadcasts.sendBroadcast(new Intent("ScreenRecorderService"));
        broadcasts.sendBroadcast(new Intent("ScreenRecorderService").putExtra("action", "stop"));
        // LocalBroadcastManager delivers on the main looper, so the looper must run before the log
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // One line rather than two shows that the first activity's receiver was gone after
        // recreate().
        assertEquals(1, ShadowLog.getLogsForTag("ReactNativeJS").size());
        assertEquals("emit [stopRecording, {event=stop}]", ShadowLog.getLogsForTag("ReactNativeJS").get(0).msg);
    }
}
