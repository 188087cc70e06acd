/*
 * Drives the ScreenRecording module through a whole recording: permission requests and their
 * results, start, pause and stop, the foreground service and its Stop button, the system ending
 * the capture, and recorder failures. RecorderCalls lets a test see which recorder calls ran and
 * make prepare or stop throw. answer() returns a result for the activity the module asked for, and
 * start() grants everything and waits for the start answer.
 */
package com.renmetro.looklookapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.renmetro.looklookapp.stubs.SystemMediaStore;
import com.renmetro.looklookapp.stubs.SystemScreenCapture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecordingTest.RecorderCalls.class)
public class ScreenRecordingTest {
    /** Records the recorder calls that Robolectric's shadow does not track, and fails the one named in failing. */
    @Implements(MediaRecorder.class)
    public static class RecorderCalls extends ShadowMediaRecorder {
        /**
         * Static, so shared by every recorder and every test; launch() clears it and resets
         * failing.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * Empty means no call fails; "prepare" or "stop" makes that call throw.
         */
        static String failing = "";

        @Override
        @Implementation
        protected void prepare() {
            // The module receives an IOException whose message, "prepare failed", it passes back
            // in its answer.
            if (failing.equals("prepare")) RecorderCalls.<RuntimeException>raise(new IOException("prepare failed"));
            super.prepare();
        }

        @Implementation
        protected void pause() {
            calls.add("pause");
        }

        @Override
        @Implementation
        protected void stop() {
            // Recorded before the failure check, so a failing stop still shows up in calls.
            calls.add("stop");
            if (failing.equals("stop")) throw new RuntimeException("stop failed");
            super.stop();
        }

        /** Throws the checked exception that the real prepare declares and the shadow's cannot. */
        @SuppressWarnings("unchecked")
        static <E extends Exception> void raise(Exception e) throws E {
            // Generics erase E, so the cast is unchecked at run time and the checked exception
            // leaves without being declared.
            throw (E) e;
        }
    }

    private MainActivity activity;
    private ScreenRecorder recorder;
    private final List<Object[]> answers = new ArrayList<>();
    private final Callback callback = args -> answers.add(args);

    @Before
    public void launch() {
        RecorderCalls.calls.clear();
        RecorderCalls.failing = "";
        Robolectric.setupContentProvider(SystemMediaStore.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        recorder = (ScreenRecorder) ((ReactApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule("ScreenRecording");
    }

    /** Answers the activity that the module asked for, as the system would. */
    private void answer(int requestCode, int resultCode, Intent data) {
        // Fails if the module asked for nothing or used another request code; the tests pair 1000
        // with the screen capture request and 2084 with the overlay permission request.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
    }

    private String start() {
        // With the overlay permission already held, the module skips request 2084 and asks for
        // screen capture, request 1000, first.
        ShadowSettings.setCanDrawOverlays(true);
        recorder.startRecording(callback);
        answer(1000, Activity.RESULT_OK, SystemScreenCapture.grant());
        // The grant alone answers nothing yet; the start answer comes from a task on the main
        // looper, which the one-second idle runs.
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return recorder.filePath;
    }

    @Test
    public void startRecordsToANew3gpFile() {
        String path = start();
        assertArrayEquals(new Object[]{true, Uri.fromFile(new File(path)).toString(), "Recording started!"}, answers.get(0));
        assertTrue(path.endsWith(".3gp") && new File(path).exists());
        assertEquals(ScreenRecorderService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsDeleteTheFile() {
        recorder.startRecording(callback);
        // Read right after the request, since the path is set before any permission is answered
        // and its file must be gone after a denial.
        String path = recorder.filePath;
        // Without the overlay permission the first request is 2084; a cancel answers false with an
        // empty URL.
        answer(2084, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[]{false, "", "Draw over other apps Permission Denied"}, answers.get(0));
        assertFalse(new File(path).exists());

        ShadowSettings.setCanDrawOverlays(true);
        recorder.startRecording(callback);
        path = recorder.filePath;
        // Once overlays are allowed, the denial comes at the screen capture step instead and is
        // the second answer.
        answer(1000, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[]{false, "", "Screen Cast Permission Denied"}, answers.get(1));
        assertFalse(new File(path).exists());
    }

    @Test
    public void stopRegistersTheVideoWithMediaStore() {
        String path = start();
        recorder.stopRecording(callback);
        // Index 1 because start() left its answer at 0; stop answers false, an empty URL and a
        // message.
        assertArrayEquals(new Object[]{false, "", "Recording stopped!"}, answers.get(1));
        assertEquals(List.of("stop"), RecorderCalls.calls);
        try (Cursor row = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(path, row.getString(0));
            assertEquals("video/3gpp", row.getString(1));
        }
    }

    @Test
    public void pauseWhileRecordingPausesTheRecorder() {
        String path = start();
        // Pause still answers true with the same file URL, and the recorder gets pause rather than
        // stop.
        recorder.pauseRecording(callback);
        assertArrayEquals(new Object[]{true, Uri.fromFile(new File(path)).toString(), "Recording paused!"}, answers.get(1));
        assertEquals(List.of("pause"), RecorderCalls.calls);
    }

    @Test
    public void notificationStopReachesJavaScript() {
        start();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Runs the intent the module started the service with, so the service goes foreground and
        // posts its notification.
        ScreenRecorderService service = Robolectric.buildService(ScreenRecorderService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The Stop button's PendingIntent holds the "stop" intent, which a second service instance
        // then handles as a tap would.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(ScreenRecorderService.class, stop).create().startCommand(0, 2);
        // Delivers the service's local broadcast, which must reach JavaScript as a stopRecording
        // event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("emit [stopRecording, {event=stop}]", ShadowLog.getLogsForTag("ReactNativeJS").get(0).msg);

        recorder.stopRecording(callback);
        assertArrayEquals(new Object[]{false, "", "Recording stopped!"}, answers.get(1));
    }

    @Test
    public void captureEndedByTheSystemStopsTheRecorder() throws Exception {
        start();
        VirtualDisplay display = ReflectionHelpers.getField(recorder, "mVirtualDisplay");
        // Ends the capture as the system would; the module must stop the recorder and release its
        // virtual display with no call from JavaScript.
        SystemScreenCapture.end();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("stop"), RecorderCalls.calls);
        assertFalse(display.getDisplay().isValid());

        // A later stop from JavaScript still answers "Recording stopped!" rather than failing.
        recorder.stopRecording(callback);
        assertArrayEquals(new Object[]{false, "", "Recording stopped!"}, answers.get(1));
    }

    @Test
    public void recorderFailuresAnswerAndReleaseTheCapture() throws Exception {
        RecorderCalls.failing = "prepare";
        ShadowSettings.setCanDrawOverlays(true);
        recorder.startRecording(callback);
        // A failed prepare answers at once with the exception's message and asks for no
        // permission.
        assertArrayEquals(new Object[]{false, "", "prepare failed"}, answers.get(0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A stop that comes before any data arrives throws, from JavaScript or from the system.
        RecorderCalls.failing = "stop";
        answers.clear();
        String path = start();
        VirtualDisplay display = ReflectionHelpers.getField(recorder, "mVirtualDisplay");
        recorder.stopRecording(callback);
        // A throwing stop is answered with its message, yet the display is released, isRecording
        // is cleared and the file is deleted.
        assertArrayEquals(new Object[]{false, "", "stop failed"}, answers.get(1));
        assertFalse(display.getDisplay().isValid() || recorder.isRecording || new File(path).exists());

        answers.clear();
        path = start();
        display = ReflectionHelpers.getField(recorder, "mVirtualDisplay");
        // The same cleanup must happen when the system ends the capture and stop throws, with no
        // JavaScript call to answer.
        SystemScreenCapture.end();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(display.getDisplay().isValid() || recorder.isRecording || new File(path).exists());
    }
}
