/*
 * Drives the TXAVPlayer component through attributes and method calls and checks what reaches the
 * SDK: the startPlay lines logged under TXLivePlayer, the config calls logged under
 * TXLivePlayConfig, and the statechange events the page receives. Each test builds a component
 * with the inherited component helper, acts on it, then compares the SDK log or the events list.
 * Most comparisons use exact lists, so the order of the expected entries matters.
 */
package com.tencent.litelivesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.rtmp.TXLivePlayer;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class TXAVPlayerTest extends Plugins {

    /**
     * Keeps only the startPlay lines from the player's log, so assertions ignore render, stop or
     * record calls logged alongside them; each kept line holds the address and then the numeric
     * play type.
     */
    private static List<String> plays() {
        return log("TXLivePlayer").stream().filter(m -> m.startsWith("startPlay")).collect(Collectors.toList());
    }

    @Test
    public void theUrlAttributePlaysAndEventsReachThePage() throws Exception {
        component(TXAVPlayer.class, "url", "rtmp://h/live/a");
        // An rtmp address selects the live RTMP type, and EvtID 1 in the first event marks play
        // begin for that address.
        assertEquals(List.of("startPlay rtmp://h/live/a " + TXLivePlayer.PLAY_TYPE_LIVE_RTMP), plays());
        assertEquals("{\"detail\":{\"message\":\"play begin rtmp://h/live/a\",\"EvtID\":1},\"type\":\"statechange\"}",
                events.get(0).toJSONString());
    }

    @Test
    public void thePlayTypeComesFromTheAddress() throws Exception {
        TXAVPlayer player = component(TXAVPlayer.class);
        // Six addresses are set but only four plays are expected, so the empty url and the ftp
        // address must start nothing.
        for (String url : new String[]{"http://h/a.flv", "https://h/a.m3u8", "/sdcard/a.mp4", "http://h/a.mp4", "", "ftp://h/a.flv"}) {
            player.updateAttrs(attrs("url", url));
        }
        // Type follows scheme and extension: .flv over http is live FLV, .m3u8 is VOD HLS, a bare
        // file path is local video, and .mp4 over http is VOD MP4.
        assertEquals(List.of("startPlay http://h/a.flv " + TXLivePlayer.PLAY_TYPE_LIVE_FLV,
                "startPlay https://h/a.m3u8 " + TXLivePlayer.PLAY_TYPE_VOD_HLS,
                "startPlay /sdcard/a.mp4 " + TXLivePlayer.PLAY_TYPE_LOCAL_VIDEO,
                "startPlay http://h/a.mp4 " + TXLivePlayer.PLAY_TYPE_VOD_MP4), plays());
    }

    @Test
    public void startPlayWithUrlAndCohostPlayUseTheirTypes() throws Exception {
        TXAVPlayer player = component(TXAVPlayer.class);
        player.startPlayWithUrl("http://h/b.flv", TXLivePlayer.PLAY_TYPE_LIVE_FLV);
        player.updateAttrs(attrs("url", "rtmp://h/live/c"));
        player.startCohostPlay();
        assertEquals("startPlay http://h/b.flv " + TXLivePlayer.PLAY_TYPE_LIVE_FLV, plays().get(0));
        // Index 2, not 1: the url update in between logs its own RTMP play at index 1, and
        // startCohostPlay then plays that same address with the accelerated RTMP type.
        assertEquals("startPlay rtmp://h/live/c " + TXLivePlayer.PLAY_TYPE_LIVE_RTMP_ACC, plays().get(2));
    }

    @Test
    public void renderModeAndRotationReachThePlayer() throws Exception {
        // The creation attributes apply first and the method calls after them; containsAll checks
        // only that all four lines are present, not their order.
        TXAVPlayer player = component(TXAVPlayer.class, "playModel", 1, "playRotation", 270);
        player.setRenderMode(0);
        player.setRenderRotation(90);
        assertTrue(log("TXLivePlayer").containsAll(List.of("setRenderMode 1", "setRenderRotation 270", "setRenderMode 0", "setRenderRotation 90")));
    }

    @Test
    public void cacheStrategiesSetTheirCacheTimes() throws Exception {
        TXAVPlayer player = component(TXAVPlayer.class);
        // Four strategies produce three triples of config calls in the expected log, so one of
        // them changes no cache setting.
        for (int strategy = 0; strategy < 4; strategy++) {
            player.setCacheStrategy(strategy);
        }
        // Each triple is the auto-adjust flag, then the max and min times in seconds: 1 and 1
        // adjusting, 5 and 5 fixed, then 5 and 1 adjusting.
        assertEquals(List.of("setAutoAdjustCacheTime true", "setMaxAutoAdjustCacheTime 1.0", "setMinAutoAdjustCacheTime 1.0",
                "setAutoAdjustCacheTime false", "setMaxAutoAdjustCacheTime 5.0", "setMinAutoAdjustCacheTime 5.0",
                "setAutoAdjustCacheTime true", "setMaxAutoAdjustCacheTime 5.0", "setMinAutoAdjustCacheTime 1.0"), log("TXLivePlayConfig"));
    }

    @Test
    public void setConfigGivesEachLeftOutKeyItsDefault() throws Exception {
        // Only cacheTime, connectRetryCount and enableMessage are given; every other line expected
        // below is a default that setConfig fills in, such as a retry interval of 3 and a block
        // threshold of 800. The integer cacheTime 2 is logged as the float 2.0.
        component(TXAVPlayer.class).setConfig(attrs("cacheTime", 2, "connectRetryCount", 7, "enableMessage", true));
        assertEquals(List.of("enableAEC false", "setCacheTime 2.0", "setAutoAdjustCacheTime false", "setMaxAutoAdjustCacheTime 5.0",
                "setMinAutoAdjustCacheTime 1.0", "setVideoBlockThreshold 800", "setConnectRetryCount 7", "setConnectRetryInterval 3",
                "setEnableMessage true", "setEnableMetaData false"), log("TXLivePlayConfig"));
    }

    @Test
    public void aPlayAfterAStopReportsAsTheFirstDid() throws Exception {
        TXAVPlayer player = component(TXAVPlayer.class, "url", "rtmp://h/live/a");
        player.pause();
        player.resume();
        player.stopPlay();
        player.startPlay();
        // Four actions give four events, 1, 3, 4, 1: play begin, one each for pause and resume,
        // then play begin again after the restart, with no event expected from stopPlay.
        assertEquals(List.of(1, 3, 4, 1), events.stream().map(e -> e.getJSONObject("detail").getIntValue("EvtID")).toList());
        // stopPlay also stops recording and passes true to the SDK's stopPlay.
        assertTrue(log("TXLivePlayer").containsAll(List.of("stopRecord", "stopPlay true")));
    }
}
