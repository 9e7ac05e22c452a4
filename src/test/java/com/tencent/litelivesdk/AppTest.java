/*
 * Checks the plugin registration and the manifest on the page Activity that Plugins sets up. The
 * first test loads every class in the first nativePlugins group, checks that modules extend
 * DestroyableModule and other entries WXComponent, and compares the name-to-class map with the
 * expected one. The second resolves two callback activities from the manifest, requires them to be
 * exported and sets each one up.
 */
package com.tencent.litelivesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.ui.component.WXComponent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AppTest extends Plugins {

    @Test
    public void theRegistrationNamesTheModuleAndTheThreeComponents() throws Exception {
        Map<String, Class<?>> found = new HashMap<>();
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            // Only group 0 is read, while PageHost reads every group.
            for (Object plugin : JSON.parseObject(in, JSONObject.class).getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins")) {
                JSONObject entry = (JSONObject) plugin;
                Class<?> type = Class.forName(entry.getString("class"));
                // The plugin name is the assertion message, so a failure names the entry.
                assertTrue(entry.getString("name"), (entry.getString("type").equals("module") ? WXSDKEngine.DestroyableModule.class : WXComponent.class).isAssignableFrom(type));
                found.put(entry.getString("name"), type);
            }
        }
        // Map equality fails on an extra, missing or differently mapped name.
        assertEquals(Map.of("TXPush", TXPush.class, "TXPushView", TXPushView.class, "TXScreenView", TXScreenView.class,
                "TXAVPlayer", TXAVPlayer.class), found);
    }

    @Test
    public void theWeChatCallbackActivitiesAreDeclaredAndStart() throws Exception {
        for (String name : new String[]{"uni.UNI735D67D.wxapi.WXEntryActivity", "uni.UNI735D67D.wxapi.WXPayEntryActivity"}) {
            Intent intent = new Intent().setClassName(activity, name);
            // An undeclared name makes resolveActivity return null, and the test fails on reading
            // activityInfo.
            ActivityInfo info = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL).activityInfo;
            assertTrue(name, info.exported);
            @SuppressWarnings("unchecked")
            Activity started = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
            assertNotNull(started);
        }
    }
}
