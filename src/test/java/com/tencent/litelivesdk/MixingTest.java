package com.tencent.litelivesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

import mixapi.MixApiServer;

/** Co-host mixing against the mixing API stand-in on a loopback port. */
public class MixingTest extends Plugins {
    private MixApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new MixApiServer("key1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The i-th input is that stream with that layout. */
    private static void assertLayout(JSONArray inputs, int i, String id, String expected) {
        assertEquals(id, inputs.getJSONObject(i).getString("input_stream_id"));
        assertEquals(JSON.parseObject(expected), inputs.getJSONObject(i).getJSONObject("layout_params"));
    }

    @Test
    public void joinModeStacksSubTilesFromTheLowerRight() throws Exception {
        Calls calls = new Calls();
        module().setCohostConfig(attrs("appId", 7, "key", "key1", "pushUrl", "rtmp://h/live/main1?txSecret=s",
                "urls", "rtmp://h/live/g1?txTime=1,http://h/live/g2.flv", "subWidth", 100, "subHeight", 200,
                "offsetHeight", 50), calls);
        // Two results: the message listing main and sub streams, then the answer.
        List<JSONObject> got = calls.await(2);
        assertTrue(got.get(0).getString("msg").startsWith(" send request, mainStream: main1 subStream0: g1 subStream1: g2"));
        assertEquals(0, got.get(1).getIntValue("code"));
        JSONArray inputs = server.sessions.get("main1");
        // The main stream is the bottom layer, with no size or position given.
        assertLayout(inputs, 0, "main1", "{\"image_layer\":1}");
        // Both tiles share x 440, and each next one sits one subHeight higher: 710 for g1, then
        // 710 - 200 = 510 for g2.
        assertLayout(inputs, 1, "g1", "{\"image_layer\":2,\"image_width\":100,\"image_height\":200,\"location_x\":440,\"location_y\":710}");
        assertLayout(inputs, 2, "g2", "{\"image_layer\":3,\"image_width\":100,\"image_height\":200,\"location_x\":440,\"location_y\":510}");
    }

    @Test
    public void pkModeSplitsTheCanvasInHalves() throws Exception {
        Calls calls = new Calls();
        // model 1 selects the PK layout.
        module().setCohostConfig(attrs("appId", 7, "key", "key1", "pushUrl", "rtmp://h/live/main2",
                "urls", "rtmp://h/live/pk1", "model", 1), calls);
        calls.await(2);
        JSONArray inputs = server.sessions.get("main2");
        // The main stream appears twice: once with input_type 3 at the full 720 by 640, then as
        // the left half; pk1 fills the right half from x 360.
        assertLayout(inputs, 0, "main2", "{\"image_layer\":1,\"input_type\":3,\"image_width\":720,\"image_height\":640}");
        assertLayout(inputs, 1, "main2", "{\"image_layer\":2,\"image_width\":360,\"image_height\":640,\"location_x\":0,\"location_y\":0}");
        assertLayout(inputs, 2, "pk1", "{\"image_layer\":3,\"image_width\":360,\"image_height\":640,\"location_x\":360,\"location_y\":0}");
    }

    @Test
    public void cancelEndsTheSessionOfTheKeptPushUrl() throws Exception {
        Calls set = new Calls();
        // Set first so a session for main3 exists on the server.
        module().setCohostConfig(attrs("appId", 7, "key", "key1", "pushUrl", "rtmp://h/live/main3", "urls", "rtmp://h/live/g3"), set);
        set.await(2);
        Calls cancel = new Calls();
        // cancel runs on a fresh TXPush and without a pushUrl, so the push URL it ends is kept
        // beyond the module object that set it.
        module().cancelCohostConfig(attrs("appId", 7, "retryCount", 1), cancel);
        assertEquals(0, cancel.await(2).get(1).getIntValue("code"));
        assertTrue(server.sessions.isEmpty());

        Calls again = new Calls();
        module().cancelCohostConfig(attrs("appId", 7, "retryCount", 1), again);
        // Cancelling again finds no session and the server answers 404.
        assertEquals(404, again.await(2).get(1).getIntValue("code"));
    }

    @Test
    public void aFailedAnswerIsSentAgainUpToRetryCount() throws Exception {
        Calls calls = new Calls();
        // The wrong key makes the server answer 401, which triggers a new attempt.
        module().setCohostConfig(attrs("appId", 7, "key", "wrong", "pushUrl", "rtmp://h/live/main4",
                "urls", "rtmp://h/live/g4", "retryCount", 2), calls);
        calls.await(4);
        // After four results, 2.5 s more pass to show no third attempt follows: retryCount 2 gives
        // two request and answer pairs, the second message carrying retryIndex 1.
        Thread.sleep(2500);
        assertEquals(4, calls.got.size());
        assertEquals(401, calls.got.get(1).getIntValue("code"));
        assertTrue(calls.got.get(2).getString("msg").contains("retryIndex: 1"));
        assertTrue(server.sessions.isEmpty());
    }
}
