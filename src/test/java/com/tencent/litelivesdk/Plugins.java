/*
 * Base of the plugin tests: before each test it clears Push's static instance and sets up a page
 * Activity and a WXSDKInstance whose events land in events. Subclasses make modules with module()
 * and components with component(), pass attributes built by attrs, and wait for JS callbacks with
 * Calls.await, which runs the main looper while it waits. log and grant read Android log output
 * and change permissions through Robolectric shadows.
 */
package com.tencent.litelivesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Makes and calls the plugin as the host does: one page on an Activity, events recorded. */
@RunWith(RobolectricTestRunner.class)
public abstract class Plugins {
    protected Activity activity;
    protected WXSDKInstance instance;
    /**
     * Each entry is the event's data plus a "type" key; the concurrent list lets other threads add
     * while a test reads.
     */
    protected final List<JSONObject> events = new CopyOnWriteArrayList<>();

    @Before
    public void openPage() {
        // Clearing the field gives each test its own Push object instead of one left by an earlier
        // test.
        ReflectionHelpers.setStaticField(Push.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                events.add(new JSONObject(data).fluentPut("type", type));
            }
        };
    }

    protected TXPush module() {
        TXPush module = new TXPush();
        // A new module on every call, unlike PageHost, which reuses one per name; only
        // mWXSDKInstance is set.
        module.mWXSDKInstance = instance;
        return module;
    }

    /** Creates a component as Weex does: host view, the attributes given as name, value pairs, events. */
    protected <T extends WXComponent<?>> T component(Class<T> type, Object... attrs) throws Exception {
        // Every component gets ref "c" and no parent; createView comes before updateAttrs, and
        // "statechange" is registered on each one.
        T component = type.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(instance, null, new BasicComponentData("c"));
        component.createView();
        component.updateAttrs(attrs(attrs));
        component.addEvent("statechange");
        return component;
    }

    protected static JSONObject attrs(Object... pairs) {
        // true makes an ordered object, so attributes keep the order given; pairs must alternate
        // String name and value, and an odd count fails on the missing value.
        JSONObject map = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** What the stand-in of that tag was told. */
    protected static List<String> log(String tag) {
        // Only messages are returned, in log order, without level or throwable.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    protected void grant(String... permissions) {
        // Permissions are granted application-wide, which the activity's own checks also read.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JS callback that keeps what it gets. */
    protected static class Calls implements JSCallback {
        final List<JSONObject> got = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            // Callbacks must deliver a JSONObject; anything else fails with a ClassCastException.
            got.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        /** Waits up to 10 s for n results, running the main looper. */
        List<JSONObject> await(int n) throws InterruptedException {
            // Each round runs the looper, then sleeps 10 ms; on timeout the list is returned as it
            // stands, so a test indexing past its end fails there.
            for (long end = System.currentTimeMillis() + 10000; got.size() < n && System.currentTimeMillis() < end; ) {
                idle();
                Thread.sleep(10);
            }
            return got;
        }
    }
}
