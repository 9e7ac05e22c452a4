/*
 * Exercises the TXPushView camera-push component under Robolectric: permission prompts and their
 * results, push start, pause, resume and stop, attribute-driven config, beauty and filter setup,
 * torch and snapshot. The permission flow is driven by hand: a test grants a permission, calls
 * onRequestPermissionsResult as the host would, and reads the latest prompt from the shadow
 * activity. Results come back through Calls callbacks and statechange events, and SDK effects are
 * read from the TXLivePusher, TXLivePushConfig and TXBeautyManager log lines.
 */
package com.tencent.litelivesdk;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class TXPushViewTest extends Plugins {
    private static final String URL = "rtmp://h/live/anchor";

    /**
     * Returns the permissions in the activity's latest request, or an empty array if none was
     * made, so List.of never receives null.
     */
    private String[] lastAsked() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == null ? new String[0] : request.requestedPermissions;
    }

    @Test
    public void previewAsksForTheCameraAndStartsOnTheGrant() throws Exception {
        TXPushView view = component(TXPushView.class);
        // Without the camera grant, startPreview only prompts for CAMERA and does not open the
        // preview.
        view.startPreview();
        assertEquals(List.of(CAMERA), List.of(lastAsked()));
        assertFalse(log("TXLivePusher").contains("startCameraPreview " + view.getHostView()));
        grant(CAMERA);
        // Request code 1 answers the camera prompt; after the grant the preview opens on the host
        // view and a RECORD_AUDIO prompt follows.
        view.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(log("TXLivePusher").contains("startCameraPreview " + view.getHostView()));
        assertEquals(List.of(RECORD_AUDIO), List.of(lastAsked()));
        view.stopPreview();
        assertTrue(log("TXLivePusher").contains("stopCameraPreview true"));
    }

    @Test
    public void aCameraDenialShowsAToastAndStillAsksForAudio() throws Exception {
        TXPushView view = component(TXPushView.class);
        view.startPreview();
        view.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // An empty result on request code 1, as when the prompt is dismissed, counts as another
        // denial, so two toasts are expected and the latest still carries the camera message.
        view.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请开启拍照权限", ShadowToast.getTextOfLatestToast());
        assertFalse(log("TXLivePusher").contains("startCameraPreview " + view.getHostView()));
        // Audio is still asked for after the camera denial.
        assertEquals(List.of(RECORD_AUDIO), List.of(lastAsked()));
    }

    @Test
    public void startPusherPreviewsPushesAndReportsRetAndEvents() throws Exception {
        grant(CAMERA);
        TXPushView view = component(TXPushView.class);
        Calls calls = new Calls();
        // The trailing space is trimmed before the address reaches startPusher; 0 is both returned
        // and sent to the callback as ret.
        assertEquals(0, view.startPusher(URL + " ", calls));
        assertEquals("[{\"ret\":0}]", calls.got.toString());
        assertTrue(log("TXLivePusher").containsAll(List.of("startCameraPreview " + view.getHostView(), "startPusher " + URL)));
        // EvtID 11 marks push begin and carries the trimmed address.
        assertEquals("{\"detail\":{\"message\":\"push begin " + URL + "\",\"EvtID\":11},\"type\":\"statechange\"}",
                events.get(0).toJSONString());
    }

    @Test
    public void startPushUrlAfterTheGrantReportsThroughTheCallback() throws Exception {
        TXPushView view = component(TXPushView.class, "url", URL);
        Calls calls = new Calls();
        // Without the camera grant startPushUrl returns -1 and leaves the callback unfired; the
        // grant result below then completes the push and invokes it with ret 0.
        assertEquals(-1, view.startPushUrl(calls));
        assertTrue(calls.got.isEmpty());
        grant(CAMERA);
        view.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[{\"ret\":0}]", calls.got.toString());
        assertTrue(Push.getInstance().getPusher(activity).isPushing());
    }

    @Test
    public void pauseResumeAndStopReachThePusher() throws Exception {
        grant(CAMERA);
        TXPushView view = component(TXPushView.class);
        view.startPusher(URL, new Calls());
        view.pausePush();
        view.resumePush();
        view.stopPush();
        assertFalse(Push.getInstance().getPusher(activity).isPushing());
        // Push, pause, resume and stop yield only three events, in ascending codes from 11.
        assertEquals(List.of(11, 12, 13), events.stream().map(e -> e.getJSONObject("detail").getIntValue("EvtID")).toList());
        assertTrue(log("TXLivePusher").containsAll(List.of("pausePusher", "resumePusher", "stopPusher")));
    }

    @Test
    public void pauseAttributesSetThePauseConfig() throws Exception {
        // pauseFps 10 is set at creation, so each later pause update logs it with the fps.
        TXPushView view = component(TXPushView.class, "pauseFps", 10);
        view.updateAttrs(attrs("pauseTime", 300));
        view.updateAttrs(attrs("pauseImg", "missing.png"));
        view.updateAttrs(attrs("pauseImg", "dcloud_uniplugins.json"));
        // setPauseImg logs time and fps, first 0 10 before any pauseTime and then 300 10; the
        // missing asset logs nothing, and the asset that loads logs the image size instead.
        assertEquals(List.of("setPauseImg 0 10", "setPauseImg 300 10", "setPauseImg 100x100"), log("TXLivePushConfig"));
    }

    @Test
    public void configAndPusherAttributesReachTheSdk() throws Exception {
        TXPushView view = component(TXPushView.class, "touchFocus", "true", "enableZoom", "false", "enableAudioPreview", "true",
                "homeOrientation", 0, "enableAEC", "true", "renderRotation", 90, "mirror", "true", "mute", "true",
                "frontCamera", "true");
        // frontCamera true at creation switches nothing, so the pusher must already face front.
        assertFalse(log("TXLivePusher").contains("switchCamera"));
        view.updateAttrs(attrs("frontCamera", "false"));
        view.updateAttrs(attrs("frontCamera", "false"));
        // Two false updates switch only once: the camera switches on a change of side, not on
        // every update.
        assertEquals(1, log("TXLivePusher").stream().filter("switchCamera"::equals).count());
        // Config attributes reach TXLivePushConfig in attribute order, with enableAudioPreview
        // logged as enableAudioEarMonitoring.
        assertEquals(List.of("setTouchFocus true", "setEnableZoom false", "enableAudioEarMonitoring true",
                "setHomeOrientation 0", "enableAEC true"), log("TXLivePushConfig"));
        assertTrue(log("TXLivePusher").containsAll(List.of("setRenderRotation 90", "setMirror true", "setMute true")));
    }

    @Test
    public void beautyAppliesOnceAllFourAreSetAndFiltersComeFromAssets() throws Exception {
        TXPushView view = component(TXPushView.class, "beatyStyle", 1, "beauty", 5, "whiteness", 3);
        // With only three of the four beauty values set, no setBeautyFilter call is made yet.
        assertTrue(log("TXLivePusher").stream().noneMatch(m -> m.startsWith("setBeautyFilter")));
        view.updateAttrs(attrs("ruddiness", 2));
        // Once ruddiness arrives the filter is set with style, beauty, whiteness and ruddiness in
        // that order.
        assertTrue(log("TXLivePusher").contains("setBeautyFilter 1 5 3 2"));
        view.updateAttrs(attrs("filterFileName", "missing.png"));
        // A missing filter asset leaves TXBeautyManager untouched; a loadable one sets exactly one
        // filter.
        assertTrue(log("TXBeautyManager").isEmpty());
        view.updateAttrs(attrs("filterFileName", "dcloud_uniplugins.json"));
        assertEquals(1, log("TXBeautyManager").size());
    }

    @Test
    public void toggleTorchTurnsTheLightOnThenOff() throws Exception {
        TXPushView view = component(TXPushView.class);
        view.toggleTorch();
        view.toggleTorch();
        // The torch state flips on each call, so the first call turns the light on and the second
        // turns it off.
        assertTrue(log("TXLivePusher").containsAll(List.of("turnOnFlashLight true", "turnOnFlashLight false")));
    }

    @Test
    public void snapshotWritesAPngWhilePushing() throws Exception {
        grant(CAMERA);
        TXPushView view = component(TXPushView.class);
        view.startPusher(URL, new Calls());
        Calls calls = new Calls();
        // A snapshot succeeds only while pushing, which is why startPusher runs above.
        view.snapshot(calls);
        JSONObject got = calls.await(1).get(0);
        assertEquals("截图成功", got.getString("msg"));
        File png = new File(got.getString("path"));
        // The PNG is written directly into the app's external files directory and must be
        // non-empty.
        assertEquals(activity.getExternalFilesDir(null), png.getParentFile());
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);
    }

    @Test
    public void snapshotFailsWhenNotPushing() throws Exception {
        Calls calls = new Calls();
        component(TXPushView.class).snapshot(calls);
        // Without a push the callback gets the failure message instead of a path.
        assertEquals("截图失败，请先发起推流", calls.await(1).get(0).getString("msg"));
    }

    @Test
    public void setVideoQualityReachesThePusher() throws Exception {
        // quality, adjustBitrate and adjustResolution reach the pusher in that order.
        component(TXPushView.class).setVideoQuality(attrs("quality", 1, "adjustBitrate", false, "adjustResolution", true));
        assertTrue(log("TXLivePusher").contains("setVideoQuality 1 false true"));
    }
}
