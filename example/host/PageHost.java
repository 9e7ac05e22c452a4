/*
 * Replays a page script against the plugins under Robolectric and prints a transcript. run first
 * prepares a front camera, the page Activity, a WXSDKInstance that prints events, and the
 * name-to-class map from dcloud_uniplugins.json. It then feeds each non-blank line of the page
 * file to runLine and calls idle after it, printing any error instead of stopping. runLine chooses
 * one action by the line's keys, call invokes @JSMethod methods reflectively, and idle drains the
 * main looper and starts the services and activities the plugins asked for. The module, component
 * and service maps and the permission and overlay fields carry state between lines, so a component
 * must exist before a line uses its ref, and a grant, deny or overlay line acts only on a request
 * an earlier idle recorded.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mixapi.MixApiServer;

/**
 * The start: does the uni-app (Weex) host's part for one page file, under Robolectric, on a phone
 * with a front camera. Run: mvn -q test -Dtest=PageHost -Dpage=example/page.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class PageHost {
    /**
     * Registered plugin name to class name, flattened over every nativePlugins group; a name
     * registered twice keeps the later class.
     */
    private final Map<String, String> plugins = new HashMap<>();
    /**
     * One module object per name, made on first use and reused by later lines, so state set by one
     * call is seen by the next; insertion order is the order destroy visits them.
     */
    private final Map<String, WXSDKEngine.DestroyableModule> modules = new LinkedHashMap<>();
    /**
     * Components by their ref; a second component line with the same ref replaces the entry, and
     * the earlier object then gets no permission results, activity results or destroy call.
     */
    private final Map<String, WXComponent<?>> components = new LinkedHashMap<>();
    /**
     * Services started in idle, keyed by class, so a later stop intent finds its controller;
     * starting the same class again replaces the entry.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private Activity activity;
    private WXSDKInstance instance;
    /**
     * The request already answered, compared by identity, so a second grant or deny for the same
     * request prints "nothing asked for" instead of answering it twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Request code of the open settings screen, or -1 when none; idle sets it for a started intent
     * with no component, and an overlay line reads and clears it.
     */
    private int resultRequestCode = -1;
    /**
     * The last permission request intent idle saw; the answer is delivered against it with
     * receiveResult.
     */
    private Intent permissionDialog;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The key comes from -Dmix.key; the server is created before any line runs and stopped
        // after the last.
        MixApiServer server = new MixApiServer(System.getProperty("mix.key", "mixkey"));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera index 0 is front-facing, so FloatingCameraView.show finds and opens it at i = 0.
        ShadowCamera.addCameraInfo(0, front);
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every module and component gets this instance; fireEvent prints ref, type and data as
        // JSON.
        instance = new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                System.out.println("event " + ref + " " + type + " " + JSON.toJSONString(data));
            }
        };
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            // The registration is read as
            // {"nativePlugins":[{"plugins":[{"name":..,"class":..}]}]}; other keys of an entry,
            // such as type, are ignored here.
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : registration.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    plugins.put(((JSONObject) plugin).getString("name"), ((JSONObject) plugin).getString("class"));
                }
            }
        }
        // The page file comes from -Dpage; each line is one JSON object, echoed with "> " before
        // it runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page", "example/page.jsonl")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                runLine(JSON.parseObject(line));
            } catch (Throwable e) {
                System.out.println("error " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
            }
            // idle runs after failed lines too, so work queued before the failure is still carried
            // out before the next line.
            idle();
        }
        server.stop();
    }

    /**
     * Picks one action by the first key present in this order: module, component, ref, grant or
     * deny, overlay, wait, start, destroy; a line with both module and ref is therefore a module
     * call.
     */
    private void runLine(JSONObject line) throws Exception {
        if (line.containsKey("module")) {
            String name = line.getString("module");
            WXSDKEngine.DestroyableModule module = modules.get(name);
            if (module == null) {
                // The module class comes from the registration and needs a public no-argument
                // constructor; mWXSDKInstance is set before its first call.
                module = (WXSDKEngine.DestroyableModule) Class.forName(plugin(name)).getConstructor().newInstance();
                module.mWXSDKInstance = instance;
                modules.put(name, module);
            }
            // A module line always goes to call; without a call key the method name is null,
            // nothing matches and it fails with "no @JSMethod null".
            call(name, module, line);
        } else if (line.containsKey("component")) {
            String ref = line.getString("ref");
            // Built with no parent container and data holding the ref, then createView, attrs (an
            // empty object when absent) and events, in the same order as Plugins.component.
            WXComponent<?> component = (WXComponent<?>) Class.forName(plugin(line.getString("component")))
                    .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                    .newInstance(instance, null, new BasicComponentData(ref));
            components.put(ref, component);
            component.createView();
            component.updateAttrs(line.getJSONObject("attrs") == null ? new JSONObject() : line.getJSONObject("attrs"));
            for (Object event : line.getJSONArray("events") == null ? new JSONArray() : line.getJSONArray("events")) {
                component.addEvent((String) event);
            }
        } else if (line.containsKey("ref")) {
            // A ref line may update attrs, call a method, do both with attrs first, or, with
            // neither key, do nothing.
            WXComponent<?> component = components.get(line.getString("ref"));
            if (component == null) {
                throw new IllegalArgumentException("unknown ref " + line.getString("ref"));
            }
            if (line.containsKey("attrs")) {
                component.updateAttrs(line.getJSONObject("attrs"));
            }
            if (line.containsKey("call")) {
                call(line.getString("ref"), component, line);
            }
        } else if (line.containsKey("grant") || line.containsKey("deny")) {
            // When both keys are present, grant wins and deny is ignored.
            boolean grant = line.containsKey("grant");
            String[] permissions = line.getJSONArray(grant ? "grant" : "deny").toJavaList(String.class).toArray(new String[0]);
            if (grant) {
                // This changes the app's permission state, which checkSelfPermission reads below.
                shadowOf(app).grantPermissions(permissions);
            } else {
                shadowOf(app).denyPermissions(permissions);
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Worked case: with a pending request for [CAMERA, RECORD_AUDIO], {"grant":[CAMERA]}
            // passes the containsAll check and answers both, RECORD_AUDIO with whatever state it
            // already had; {"grant":[READ_CONTACTS]} only prints "nothing asked for".
            if (request == null || request == answered
                    || !java.util.Arrays.asList(request.requestedPermissions).containsAll(java.util.Arrays.asList(permissions))) {
                System.out.println("nothing asked for " + java.util.Arrays.toString(permissions));
                return;
            }
            answered = request;
            // One result per requested permission in request order, read after the grant or deny
            // took effect.
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            // The permission dialog closes: the activity may ask again.
            shadowOf(activity).receiveResult(permissionDialog, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            // Only components get onRequestPermissionsResult, each with the request's own code;
            // modules are not told.
            for (WXComponent<?> component : components.values()) {
                component.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        } else if (line.containsKey("overlay")) {
            // The overlay setting changes first, so a component checking canDrawOverlays in
            // onActivityResult sees the new value; the result is RESULT_CANCELED with null data.
            ShadowSettings.setCanDrawOverlays(line.getBooleanValue("overlay"));
            if (resultRequestCode < 0) {
                System.out.println("no overlay settings screen is open");
                return;
            }
            int requestCode = resultRequestCode;
            // Cleared before the callbacks, so a second overlay line prints "no overlay settings
            // screen is open".
            resultRequestCode = -1;
            for (WXComponent<?> component : components.values()) {
                component.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        } else if (line.containsKey("wait")) {
            // Waits this many milliseconds of real time, running the main looper about every 10 ms
            // so results other threads post to it are handled as they arrive.
            long end = System.currentTimeMillis() + line.getLongValue("wait");
            while (System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(10);
            }
        } else if (line.containsKey("start")) {
            // Another app (WeChat) opens one of this app's activities by its name.
            Intent intent = new Intent().setClassName(app, line.getString("start"));
            // The named class must be declared in the manifest; resolveActivity with MATCH_ALL
            // returns null otherwise and the line fails.
            if (app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL) == null) {
                throw new IllegalArgumentException("not in the manifest: " + line.getString("start"));
            }
            activity.startActivity(intent);
        } else if (line.containsKey("destroy")) {
            // Components are told first, then modules in creation order; the maps are not cleared,
            // so later lines still reach the same objects.
            for (WXComponent<?> component : components.values()) {
                component.onActivityDestroy();
            }
            for (WXSDKEngine.DestroyableModule module : modules.values()) {
                module.destroy();
            }
        } else {
            throw new IllegalArgumentException("unknown line");
        }
    }

    /**
     * Looks a registered name up in plugins; an unknown name throws before any class is loaded.
     */
    private String plugin(String name) {
        String className = plugins.get(name);
        if (className == null) {
            throw new IllegalArgumentException("not registered: " + name);
        }
        return className;
    }

    /** Calls the @JSMethod of that name: args in order, each JSCallback a callback that prints. */
    private void call(String name, Object target, JSONObject line) throws Exception {
        // name is only a label in printed output; the method is found by methodName.
        String methodName = line.getString("call");
        JSONArray args = line.getJSONArray("args") == null ? new JSONArray() : line.getJSONArray("args");
        // getMethods lists public methods including inherited ones; the first whose name matches,
        // carries @JSMethod and has as many non-JSCallback parameters as there are args is
        // invoked, so among such overloads the order getMethods returns decides.
        for (Method method : target.getClass().getMethods()) {
            Type[] types = method.getGenericParameterTypes();
            long callbacks = java.util.Arrays.stream(types).filter(JSCallback.class::equals).count();
            if (method.getName().equals(methodName) && method.isAnnotationPresent(JSMethod.class)
                    && types.length - callbacks == args.size()) {
                Object[] values = new Object[types.length];
                // Worked example: for m(JSONObject, JSCallback) and args [{"a":1}], types has 2
                // entries and 1 callback, so 2 - 1 = 1 equals args.size(); values[0] is args[0]
                // converted by fastjson to JSONObject and values[1] a printer labelled name.m.
                for (int i = 0, j = 0; i < types.length; i++) {
                    values[i] = types[i] == JSCallback.class ? printer(name + "." + methodName) : args.getObject(j++, types[i]);
                }
                Object result = method.invoke(target, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("return " + name + "." + methodName + " " + result);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no @JSMethod " + methodName + " with " + args.size() + " args on " + name);
    }

    private static JSCallback printer(String name) {
        // Keep-alive results are printed the same way as single ones, so repeated callbacks show
        // as repeated lines.
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("callback " + name + " " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /** Runs the main looper, then starts and stops what the code asked Android to. */
    @SuppressWarnings("unchecked")
    private void idle() throws Exception {
        // The looper runs first so work the line posted gets to issue its service and activity
        // starts before they are collected.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("service " + type.getName());
            // Each started service is built with its own intent, created and given onStartCommand
            // with flags 0 and startId 1, then kept so a stop can destroy it.
            services.put(type, Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stop is honoured only for a class started here; other stops are dropped without
            // output.
            ServiceController<? extends Service> controller = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (controller != null) {
                System.out.println("service " + intent.getComponent().getClassName() + " stopped");
                controller.destroy();
            }
        }
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            Intent intent = started.intent;
            // A permission request is not launched; its intent is kept so a later grant or deny
            // line can deliver the answer against it.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionDialog = intent;
                System.out.println("asks for " + java.util.Arrays.toString(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                continue;
            }
            // An intent with no component names only an action, such as a settings screen; its
            // request code is kept for a later overlay line.
            if (intent.getComponent() == null) {
                resultRequestCode = started.requestCode;
                System.out.println("activity " + intent.getAction());
                continue;
            }
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("activity " + type.getName());
            // An explicit activity is built with its intent and taken through setup.
            Robolectric.buildActivity(type, intent).setup();
        }
        // The looper runs again because the created services and activities may have posted more
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
