/*
 * Tests TXScreenView, the screen-push component with a floating camera window, under Robolectric.
 * startScreen walks a chain: RECORD_AUDIO when audio is asked for, CAMERA when video is, then the
 * overlay settings screen, and only after that returns does it show the camera window, push and
 * reply. The tests feed back each step's result by hand. Later tests check pause, resume and stop
 * events, pause images read from assets, and that the foreground record service ends with the
 * activity.
 */
package com.tencent.litelivesdk;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class TXScreenViewTest extends Plugins {
    private static final String URL = "rtmp://h/live/screen";

    /**
     * Registers a front-facing camera at index 0 in the shadow camera before each test.
     */
    @Before
    public void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    /**
     * Reads the private mFloatingCameraView field by reflection, so renaming that field breaks
     * these tests.
     */
    private static boolean floatingShown(TXScreenView view) {
        return ((FloatingCameraView) ReflectionHelpers.getField(view, "mFloatingCameraView")).isShown();
    }

    /** The request code the overlay settings screen was opened with, or -1. */
    private int overlaySettingsOpened() {
        // Drains started-for-result intents up to the overlay permission one and discards the
        // others, so a later call sees only intents started since.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.intent.getAction())) {
                return started.requestCode;
            }
        }
        return -1;
    }

    @Test
    public void startScreenAsksAudioCameraAndOverlayThenShowsTheCameraAndPushes() throws Exception {
        TXScreenView view = component(TXScreenView.class, "url", URL);
        Calls calls = new Calls();
        view.startScreen(attrs("audio", 1, "video", 1), calls);
        assertEquals(RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(RECORD_AUDIO);
        // Request code 2 answers the audio prompt, and the camera prompt is expected to follow.
        view.onRequestPermissionsResult(2, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_GRANTED});
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(CAMERA);
        view.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        // The camera grant opens the overlay settings screen rather than pushing, so no reply has
        // arrived yet.
        int requestCode = overlaySettingsOpened();
        assertTrue(calls.got.isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        // With overlays now allowed, even RESULT_CANCELED shows the camera window and starts an
        // unmuted push.
        view.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(floatingShown(view));
        assertEquals("[{\"ret\":0}]", calls.got.toString());
        assertTrue(log("TXLivePusher").containsAll(List.of("setMute false", "startPusher " + URL, "startScreenCapture")));
    }

    @Test
    public void denialsStillStartThePushWithoutWhatWasDenied() throws Exception {
        TXScreenView view = component(TXScreenView.class, "url", URL);
        Calls calls = new Calls();
        view.startScreen(attrs("audio", 1), calls);
        // Denied audio still leads to a push, but it stays muted.
        view.onRequestPermissionsResult(2, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_DENIED});
        assertFalse(log("TXLivePusher").contains("setMute false"));

        view.startScreen(attrs("video", 1), calls);
        view.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        // A denied camera skips the overlay settings screen altogether.
        assertEquals(-1, overlaySettingsOpened());

        grant(CAMERA);
        view.startScreen(attrs("video", 1), calls);
        // Overlays are still not allowed here, so returning from the settings screen shows no
        // camera window.
        view.onActivityResult(overlaySettingsOpened(), Activity.RESULT_CANCELED, null);
        assertFalse(floatingShown(view));

        view.startScreen(attrs("audio", 1), calls);
        // Empty results on both request codes are treated as denials.
        view.onRequestPermissionsResult(2, new String[0], new int[0]);
        view.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(log("TXLivePusher").contains("setMute false"));
        assertEquals(5, calls.got.size());
        // Every path replies with ret 0, whatever was denied.
        assertTrue(calls.got.stream().allMatch(got -> got.getIntValue("ret") == 0));
    }

    @Test
    public void pauseResumeAndStopReportEventsWithTheirCode() throws Exception {
        TXScreenView view = component(TXScreenView.class, "url", URL);
        // With neither audio nor video asked for, startScreen pushes without any prompt.
        view.startScreen(attrs(), new Calls());
        view.pausePusher();
        view.resumePusher();
        view.stopScreen();
        // These are the same codes the camera push view reports.
        assertEquals(List.of(11, 12, 13), events.stream().map(e -> e.getJSONObject("detail").getIntValue("EvtID")).toList());
        assertFalse(Push.getInstance().getPusher(activity).isPushing());
        assertTrue(log("TXLivePusher").containsAll(List.of("pausePusher", "resumePusher", "stopScreenCapture", "stopPusher")));
    }

    @Test
    public void pauseImgIsReadFromTheAssets() throws Exception {
        component(TXScreenView.class, "pauseImg", "missing.png");
        // A missing asset writes no pause config; a loadable one writes exactly one entry.
        assertTrue(log("TXLivePushConfig").isEmpty());
        component(TXScreenView.class, "pauseImg", "dcloud_uniplugins.json");
        assertEquals(1, log("TXLivePushConfig").size());
    }

    @Test
    public void theRecordServiceRunsInTheForegroundUntilTheActivityEnds() throws Exception {
        grant(CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        TXScreenView view = component(TXScreenView.class, "url", URL);
        // Creating the component starts TCScreenRecordService; building it from the captured
        // Intent runs its start command.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(TCScreenRecordService.class.getName(), started.getComponent().getClassName());
        ServiceController<TCScreenRecordService> service = Robolectric.buildService(TCScreenRecordService.class, started)
                .create().startCommand(0, 1);
        // The started service must hold a foreground notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // With camera and overlays already allowed, a video start shows the window straight away.
        view.startScreen(attrs("video", 1), new Calls());
        assertTrue(floatingShown(view));

        // Ending the activity stops the push, clears the push listener, stops the service and
        // hides the camera window.
        view.onActivityDestroy();
        assertFalse(Push.getInstance().getPusher(activity).isPushing());
        assertTrue(log("TXLivePusher").contains("setPushListener null"));
        assertEquals(started, shadowOf(activity.getApplication()).getNextStoppedService());
        assertFalse(floatingShown(view));
        service.destroy();
        // Destroying the service takes it out of the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
