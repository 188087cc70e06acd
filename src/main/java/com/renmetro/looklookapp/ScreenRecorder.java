/*
 * Records the screen and microphone into a 3gp video file for JavaScript, replying through
 * callbacks of the form (recording flag, file URI, message). startRecording prepares a
 * MediaRecorder, then opens the overlay settings screen if that permission is missing; otherwise
 * it asks for screen capture consent unless a projection is already held. Both answers return
 * through onActivityResult, which either reports denial and deletes the file or starts
 * ScreenRecorderService and, a second later, mirrors the display into the recorder. stopRecording
 * tears down the display and projection and registers the file with MediaStore.
 */
package com.renmetro.looklookapp;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.renmetro.looklookapp.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class ScreenRecorder extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final int REQUEST_CODE = 1000;
    private static final int REQUEST_PERMISSION_KEY = 1;
    private static final String TAG = "MainActivity";

    /**
     * Static, so it holds the context of the most recently constructed instance.
     */
    private static ReactApplicationContext reactContext;

    private MediaProjection mMediaProjection;
    private MediaProjectionCallback mMediaProjectionCallback;
    private VirtualDisplay mVirtualDisplay;

    /**
     * System display density in dpi, read once in the constructor and passed to the virtual
     * display.
     */
    private int mScreenDensity;
    /**
     * Also the recorded video size in initRecorder, so the virtual display fills the frame.
     */
    private static final int DISPLAY_WIDTH = 720;
    private static final int DISPLAY_HEIGHT = 1280;

    private MediaProjectionManager mProjectionManager;
    private MediaRecorder mMediaRecorder;

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    /**
     * Invoked later from shareScreen, startMediaProjection or onActivityResult, because consent
     * and permission answers arrive asynchronously.
     */
    private Callback startRecordingCallback;
    /**
     * Set true only once the recorder has started. It stays true while paused, and
     * stopScreenSharing and MediaProjectionCallback reset it.
     */
    boolean isRecording = false;
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;

    String filePath = "";
    String fileUri = "";
    public ScreenRecorder(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        reactContext.addActivityEventListener(this);
        mScreenDensity = Resources.getSystem().getDisplayMetrics().densityDpi;
        mProjectionManager = (MediaProjectionManager) reactContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public String getName() {
        return "ScreenRecording";
    }

    @ReactMethod
    public void startRecording(Callback callback) {
        // Stored before anything can fail, since the catch below and later activity results reply
        // through it.
        this.startRecordingCallback = callback;
        try {
            // Sets filePath and fileUri before any prompt, so every later denial branch can delete
            // that file.
            initRecorder();
            // Without overlay permission the settings screen is opened, and onActivityResult
            // invokes the callback later.
            if(!gotOverlayPermission()) return;
            shareScreen();
        } catch (Exception e) {
            Log.d("startRecordingException", e.getMessage());
            deleteFile();
            this.startRecordingCallback.invoke(false, "", e.getMessage());
        }

    }

    @ReactMethod
    public void stopRecording(Callback callback) {
        try {
            // pauseRecording leaves isRecording true, so a paused recorder is stopped here too.
            if (isRecording) {
                mMediaRecorder.stop();
                mMediaRecorder.reset();
            }
            stopScreenSharing();
            // Runs only if stopping succeeded; on failure the catch deletes the file instead.
            showFileInGallery();
            // The first argument is false even on success, since recording has ended.
            callback.invoke(false, "", "Recording stopped!");
        } catch (Exception e) {
            Log.d("stopRecording", e.toString());
            stopScreenSharing();
            deleteFile();
            callback.invoke(false, "", e.getMessage());
        }
    }

    @ReactMethod
    public void pauseRecording(Callback callback) {
        try {
            if (isRecording) {
                // isRecording stays true after pausing, so the reply reports true and
                // stopRecording will still stop the recorder.
                mMediaRecorder.pause();
                callback.invoke(isRecording, this.fileUri, "Recording paused!");
            } else {
                callback.invoke(isRecording, "", "Not recording!");
            }
        } catch (Exception e) {
            Log.d("pauseRecording", e.toString());
            callback.invoke(isRecording, "", e.getMessage());
        }
    }

    /**
     * Adds a MediaStore row with title, MIME type and absolute path so gallery apps list the
     * video; skipped once deleteFile has cleared filePath.
     */
    private void showFileInGallery(){
        if(filePath != ""){
            File videoFile = new File(filePath);
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, FileUtils.getMimeType(videoFile));
            values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
            reactContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Clearing both fields also keeps showFileInGallery from registering a deleted file.
     */
    private  void deleteFile(){
        FileUtils.deleteFile(filePath);
        filePath = "";
        fileUri = "";
    }

    /**
     * Below API 21 the permission counts as granted. Settings.canDrawOverlays exists only from API
     * 23, so on 21 and 22 its NoSuchMethodError sends the check to the reflective fallback.
     */
    private boolean canDrawOverlayViews() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        try {
            return Settings.canDrawOverlays(reactContext);
        } catch (NoSuchMethodError e) {
            return canDrawOverlaysUsingReflection();
        }
    }

    /**
     * Calls AppOpsManager.checkOp reflectively for the calling uid and this package; any exception
     * counts as not permitted.
     */
    private boolean canDrawOverlaysUsingReflection() {
        try {
            AppOpsManager manager = (AppOpsManager) reactContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = (int) AppOpsManager.class.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class).invoke(manager, 24, Binder.getCallingUid(), reactContext.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {

        }
        return false;
    }

    private void requestOverlayDrawPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + reactContext.getPackageName()));
        // Resumed in onActivityResult under CODE_DRAW_OVER_OTHER_APP_PERMISSION, which checks the
        // permission again and ignores the result code.
        reactContext.startActivityForResult(intent,CODE_DRAW_OVER_OTHER_APP_PERMISSION,null);
    }

    private boolean gotOverlayPermission(){
        if(canDrawOverlayViews()) {
            return true;
        } else {
            requestOverlayDrawPermission();
            return false;
        }
    }

    /**
     * Used after screen capture consent. The service is started first, and the projection is
     * created 1000 ms later on the looper of the thread that called this.
     */
    private void startRecordingService(int resultCode, Intent data) {
        try {
            Intent serviceIntent = new Intent(reactContext, ScreenRecorderService.class);
            reactContext.startService(serviceIntent);
            // Give the service a moment to start before creating the projection
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMediaProjection(resultCode, data);
                }
            }, 1000);

        } catch(Exception e){
            Log.d("startRecordingService", e.getMessage());

        }
    }
    /**
     * Starts the same service without the delay, for the path where shareScreen reuses an existing
     * projection.
     */
    private void startRecordingService() {
        try {
            Intent serviceIntent = new Intent(reactContext, ScreenRecorderService.class);
            reactContext.startService(serviceIntent);
        } catch(Exception e){
            Log.d("startRecordingService", e.getMessage());
        }
    }

    /**
     * MediaRecorder requires this order: sources, then output format, then file, size and
     * encoders, then prepare. Reordering throws IllegalStateException. An IOException deletes the
     * file here and, like any other exception, reaches startRecording's catch.
     */
    private void initRecorder() throws IOException {
        try {
            // Any earlier recorder is released, so each start gets a fresh instance in its initial
            // state.
            if (mMediaRecorder != null) mMediaRecorder.release();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            File videoFile = FileUtils.getOutputVideoFile("3gp");
            filePath = videoFile.toString();
            fileUri = Uri.fromFile(videoFile).toString();
            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setVideoEncodingBitRate(512 * 1000);
            mMediaRecorder.setVideoFrameRate(16);
            // The value set last, 3,000,000 bits per second, is the one in effect at prepare;
            // frames are requested at 16 per second.
            mMediaRecorder.setVideoEncodingBitRate(3000000);
            int rotation = getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();
            int orientation = ORIENTATIONS.get(rotation + 90);
            mMediaRecorder.setOrientationHint(orientation);
            // prepare must come before getSurface in createVirtualDisplay and before start.
            mMediaRecorder.prepare();
        } catch (IOException e) {
            deleteFile();
            e.printStackTrace();
            throw e;
        }
    }

    private void shareScreen() {
        Log.d("shareScreen", (mMediaProjection == null)+"");
        // stopScreenSharing and onStop both null the projection, so one is held only from
        // startMediaProjection until the next teardown. Otherwise consent is requested and the
        // flow resumes in onActivityResult.
        if (mMediaProjection == null) {
            Log.d("smMediaProjection", "mMediaProjection is null");
            reactContext.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE,null);
            return;
        }
        Log.d("smMediaProjection", "mMediaProjection started");
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
        isRecording = true;
        startRecordingService();
        this.startRecordingCallback.invoke(isRecording, this.fileUri, "Recording started!");
    }


    /**
     * Mirrors the screen at 720x1280 and the system density onto the recorder's input surface, so
     * the projection must be set and the recorder prepared beforehand.
     */
    private VirtualDisplay createVirtualDisplay() {
        return mMediaProjection.createVirtualDisplay("MainActivity",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR ,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }

    private void stopScreenSharing() {
        // Returns early when no display was created, leaving the projection and isRecording
        // untouched.
        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        destroyMediaProjection();
        isRecording = false;

    }

    private void destroyMediaProjection() {
        if (mMediaProjection != null) {
            // The callback is unregistered before stop, so a teardown started here does not also
            // run MediaProjectionCallback.onStop.
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        Log.i(TAG, "MediaProjection Stopped");
    }


    /**
     * Runs when the projection stops while this callback is registered, which excludes teardowns
     * through destroyMediaProjection.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.d("MediaProjectionCallback", "MediaProjectionCallback called");
            if (isRecording) {
                isRecording = false;
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    // Thrown when no data arrived yet, so the file holds no video.
                    Log.d("MediaProjectionCallback", e.toString());
                    deleteFile();
                }
                mMediaRecorder.reset();
            }
            // Nulled first so that destroyMediaProjection, reached through stopScreenSharing, does
            // not stop the projection a second time.
            mMediaProjection = null;
            stopScreenSharing();
        }
    }
    @Override
    public void onNewIntent(Intent intent) {

    }
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // The result code is ignored here; the permission itself is checked again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            if (canDrawOverlayViews()) {
                // With permission now granted, the interrupted start continues with the consent
                // request.
                shareScreen();
                return;
            }
            Toast.makeText(reactContext, "Draw over other apps Permission Denied", Toast.LENGTH_SHORT).show();
            isRecording = false;
            deleteFile();
            this.startRecordingCallback.invoke(isRecording, "", "Draw over other apps Permission Denied");
            return;
        }
        // REQUEST_CODE is the screen capture consent; any result other than RESULT_OK counts as
        // denial and ends the start attempt.
        if (requestCode == REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            Toast.makeText(reactContext,
                    "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
            isRecording = false;
            deleteFile();
            this.startRecordingCallback.invoke(isRecording, "", "Screen Cast Permission Denied");
            return;
        }

        if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK){
            // The consent intent is passed on so the projection can be built from it after the
            // service delay.
            startRecordingService(resultCode,intent);
        }
        if (requestCode != REQUEST_CODE && requestCode != CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            Log.e(TAG, "Unknown request code: " + requestCode);
        }

    }
    /**
     * Needs the exact resultCode and intent from a granted consent. Creates the projection,
     * mirrors the display into the prepared recorder, starts recording and replies on the stored
     * callback.
     */
    private void startMediaProjection(int resultCode, Intent data) {
        mMediaProjectionCallback = new MediaProjectionCallback();
        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
        mMediaProjection.registerCallback(mMediaProjectionCallback, null);
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
        isRecording = true;
        this.startRecordingCallback.invoke(isRecording, this.fileUri, "Recording started!");
    }

}
