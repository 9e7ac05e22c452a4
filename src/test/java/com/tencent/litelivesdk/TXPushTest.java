/*
 * Checks the push module's JS methods, reached through the inherited module() helper, by the SDK
 * calls they log under TXLiveBase, TXLivePusher and TXAudioEffectManager and by what they send to
 * a Calls callback. The screen test starts TCScreenAnchorActivity from the Intent the module
 * launched. The music test waits for replies, because TXAudioEffectManager tells its observer on
 * the main thread after startPlayMusic returns.
 */
package com.tencent.litelivesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class TXPushTest extends Plugins {

    @Test
    public void setLicenceHandsAddressAndKeyToTheSdk() {
        module().setLicence(attrs("licenceURL", "https://licence.example/a.licence", "key", "k1"));
        assertEquals(List.of("setLicence https://licence.example/a.licence k1"), log("TXLiveBase"));
    }

    @Test
    public void startScreenPushesFromTheAnchorActivityAndReportsToTheCallback() {
        Calls calls = new Calls();
        // audio 0 is expected to produce setMute true, so this screen push starts muted.
        module().startScreen(attrs("url", "rtmp://h/live/s1", "audio", 0), calls);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The module only launches the anchor activity; building it from the captured Intent runs
        // its setup, and the reply and log assertions below are made only after that.
        Activity anchor = Robolectric.buildActivity(TCScreenAnchorActivity.class, intent).setup().get();
        assertEquals("[{\"ret\":0}]", calls.got.toString());
        // The first four pusher lines must come in this order: create, mute, push, then screen
        // capture.
        assertEquals(List.of("new TXLivePusher", "setMute true", "startPusher rtmp://h/live/s1", "startScreenCapture"),
                log("TXLivePusher").subList(0, 4));
        // The anchor activity is expected to be finishing by the time setup returns.
        assertTrue(anchor.isFinishing());
    }

    @Test
    public void setVideoQualityReachesThePusher() {
        module().setVideoQuality(attrs("quality", 2, "adjustBitrate", true, "adjustResolution", false));
        assertTrue(log("TXLivePusher").contains("setVideoQuality 2 true false"));
    }

    @Test
    public void stopPushStopsMusicPreviewAndPush() {
        // Starting the pusher that Push.getInstance hands out for this activity gives stopPush
        // something to stop; the isPushing check below reads that same pusher.
        Push.getInstance().getPusher(activity).startPusher("rtmp://h/live/a");
        module().stopPush();
        assertFalse(Push.getInstance().getPusher(activity).isPushing());
        assertTrue(log("TXLivePusher").containsAll(List.of("stopBGM", "stopCameraPreview true", "stopPusher")));
    }

    @Test
    public void switchCameraReachesThePusher() {
        module().switchCamera();
        assertTrue(log("TXLivePusher").contains("switchCamera"));
    }

    @Test
    public void musicReportsStartProgressAndComplete() throws Exception {
        File music = File.createTempFile("music", ".mp3");
        // 1234 bytes make a readable regular file, so TXAudioEffectManager reports onStart with
        // code 0, one progress at the file length, then onComplete.
        Files.write(music.toPath(), new byte[1234]);
        Calls calls = new Calls();
        module().startPlayMusic(attrs("ID", 3, "path", music.getPath(), "loopCount", 2), calls);
        // await(3) waits for all three replies, since they arrive from a main-thread post after
        // startPlayMusic has returned.
        List<JSONObject> got = calls.await(3);
        assertEquals(Arrays.asList("onStart", "onProgress", "onComplete"),
                got.stream().map(o -> o.getString("type")).collect(Collectors.toList()));
        // Code 0 in onStart means the path was a readable file; an unreadable path gets -1 and no
        // progress or complete.
        assertEquals(0, got.get(0).getIntValue("code"));
        assertTrue(log("TXAudioEffectManager").contains("startPlayMusic 3 " + music.getPath() + " 2"));
    }

    @Test
    public void musicControlsNameTheirChannel() {
        module().stopPlayMusic(attrs("ID", 4));
        module().pausePlayMusic(attrs("ID", 5));
        module().resumePlayMusic(attrs("ID", 6));
        // Each control is logged with only its channel ID, in call order.
        assertEquals(List.of("stopPlayMusic 4", "pausePlayMusic 5", "resumePlayMusic 6"), log("TXAudioEffectManager"));
    }

    @Test
    public void musicVolumesReachTheirChannel() {
        module().setMusicPublishVolume(attrs("ID", 4, "volume", 40));
        module().setMusicPlayoutVolume(attrs("ID", 4, "volume", 60));
        module().setAllMusicVolume(attrs("volume", 80));
        assertEquals(List.of("setMusicPublishVolume 4 40", "setMusicPlayoutVolume 4 60", "setAllMusicVolume 80"),
                log("TXAudioEffectManager"));
    }
}
