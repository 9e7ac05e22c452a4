/*
 * Weex component that lets a page push the device screen as a live stream through the shared
 * pusher from Push.getInstance(), optionally with microphone audio and a floating camera view.
 * startScreen checks each permission it needs and stops when one must be asked for. The flow then
 * resumes in onRequestPermissionsResult or onActivityResult, which reuse mOptions and mCallback,
 * so startScreen must run before those callbacks. Every start path ends the same way: stop any
 * running push, set this as listener, apply mPushConfig, start pushing to the url when one is set,
 * then start screen capture. Push events reach the page as "statechange" events.
 */
package com.tencent.litelivesdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class TXScreenView extends WXComponent<TXCloudVideoView> implements ITXLivePushListener {
    /**
     * Request code for the system overlay settings page; onActivityResult only reacts to this
     * code.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
    private boolean mInCamera = false;
    private FloatingCameraView mFloatingCameraView;
    private Intent serviceIntent;
    private Boolean _mute;
    private String _url;
    private String _pauseImg;
    private JSCallback mCallback;

    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    private static int REQUEST_PERMISSION_CODE = 1;

    /**
     * Options from the last startScreen call; the audio permission callback reads its "video" flag
     * again to finish that start.
     */
    JSONObject mOptions;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to pick
     * which half-finished start to resume.
     */
    private static final int RESULT_CODE_STARTCAMERA = 1;

    private static final int RESULT_CODE_STARTAUDIO = 2;

    public TXScreenView(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public TXScreenView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData){
        super(instance, parent, basicComponentData);
    }

    /**
     * Created in initComponentHostView and passed to the pusher by setPauseImg and by every start
     * path, so changes to it take effect on the next setConfig.
     */
    private TXLivePushConfig mPushConfig;

    @Override
    protected TXCloudVideoView initComponentHostView(@NonNull  Context context) {

        // The floating camera view, the recording service and the config are created once per host
        // view. serviceIntent is kept so onActivityDestroy can stop the same service. Android 8.0
        // (API 26) and later use startForegroundService; older versions use startService.
        mFloatingCameraView = new FloatingCameraView(context);

        serviceIntent = new Intent();
        serviceIntent.setClassName(context,TCScreenRecordService.class.getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        }else {
            context.startService(serviceIntent);
        }


        mPushConfig = new TXLivePushConfig();

        return new TXCloudVideoView(context);
    }

    @WXComponentProp(name = "pauseImg")
    public void setPauseImg(String pauseImg){
        // Reads the image from the app assets by path, decodes it, stores it in the config and
        // applies the config to the pusher at once. On an IOException the config keeps its earlier
        // pause image; try-with-resources closes the stream either way.
        this._pauseImg = pauseImg;

        AssetManager assetManager = getContext().getAssets();
        try (InputStream input = assetManager.open(_pauseImg)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);

            mPushConfig.setPauseImg(bitmap);

            Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Bitmap decodeResource (Resources resources, int id){
        // Sets inTargetDensity to the resource's own density so the decode does not scale to the
        // screen. For example, a 100×100 image in an mdpi folder stays 100×100 on an xxhdpi screen
        // instead of becoming 300×300.
        TypedValue value = new TypedValue();
        resources.openRawResource(id, value);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = value.density;
        return BitmapFactory.decodeResource(resources, id, opts);
    }

    @WXComponentProp(name="url")
    public void setUrl(String url){
        // Only stored. A null or empty url makes the start paths skip startPusher and the
        // callback, but screen capture still starts.
        this._url = url;
    }

    @JSMethod(uiThread = true)
    public void startScreen(JSONObject options, JSCallback callback){

        // options & callback
        mOptions = options;
        mCallback = callback;


        // A missing key counts as 0, and only the value 1 turns the feature on.
        int audio = options.containsKey("audio")?options.getInteger("audio"):0;
        int video = options.containsKey("video")?options.getInteger("video"):0;

        if (audio == 1) {
            // Without microphone permission, the request is made and this call ends; the start
            // continues in onRequestPermissionsResult under RESULT_CODE_STARTAUDIO.
            if(!requestAudio()){
                return;
            }else {
                Push.getInstance().getPusher(getContext()).setMute(false);
            }

        }else {
            // With audio off, the push carries no sound.
            Push.getInstance().getPusher(getContext()).setMute(true);
        }

        if (video == 1) {
            // 6.0需要申请权限，6.0以下直接进入
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // 申请CAMERA权限
                String[] perms = {"android.permission.CAMERA"};
                // Stops here; the start resumes in onRequestPermissionsResult under
                // RESULT_CODE_STARTCAMERA.
                ActivityCompat.requestPermissions((Activity)getContext(), perms, RESULT_CODE_STARTCAMERA);
                return;
            }
            // false means the overlay settings page was opened; the start resumes in
            // onActivityResult.
            if(!requestDrawOverLays()){
                return;
            }else {
                // An already visible camera view is left as is. If show() fails, the whole start
                // is abandoned.
                if(!mFloatingCameraView.isShown()) {
                    if(!mFloatingCameraView.show()) { return; }
                    mInCamera = !mInCamera;
                }
            }
        }

        // A running push is stopped first so it restarts with the current config and url.
        // stopScreen clears the listener, so the listener must be set after it.
        if (Push.getInstance().getPusher(getContext()).isPushing()) {

            stopScreen();
        }

        Push.getInstance().getPusher(getContext()).setPushListener(this);

        Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);

        if (this._url != null && this._url.length() > 0) {
            // The callback gets {"ret": result} only when startPusher actually ran.
            int result = Push.getInstance().getPusher(getContext()).startPusher(this._url);

            JSONObject object = new JSONObject();
            object.put("ret",result);
            mCallback.invoke(object);
        }

        Push.getInstance().getPusher(getContext()).startScreenCapture();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // Up to Android 7.0 (API 24), overlays are treated as allowed, matching
            // requestDrawOverLays. The camera view appears only when both overlay and camera are
            // allowed. Otherwise the push below still starts without the camera.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N || Settings.canDrawOverlays(getContext())) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    if(!mFloatingCameraView.show()) { return; }
                    mInCamera = !mInCamera;
                }
            }

            if (Push.getInstance().getPusher(getContext()).isPushing()) {

                stopScreen();
            }

            Push.getInstance().getPusher(getContext()).setPushListener(this);

            Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);

            if (this._url != null && this._url.length() > 0) {
                int result = Push.getInstance().getPusher(getContext()).startPusher(this._url);
                JSONObject object = new JSONObject();
                object.put("ret",result);
                mCallback.invoke(object);
            }

            Push.getInstance().getPusher(getContext()).startScreenCapture();
        }
    }

    public boolean requestDrawOverLays(){
        // Only checked on Android above 7.0 (API 25+); earlier versions return true without
        // asking. The context must be an Activity because of the cast.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            if (!Settings.canDrawOverlays(getContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getContext().getPackageName()));
                ((Activity)getContext()).startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                return false;
            }
        }

        return true;
    }

    public boolean requestAudio(){
        // Returns true when already granted. Otherwise it asks and returns false, and the answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // 申请Audio权限
            String[] perms = {"android.permission.RECORD_AUDIO"};
            ActivityCompat.requestPermissions((Activity)getContext(), perms, RESULT_CODE_STARTAUDIO);
            return false;
        }else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case RESULT_CODE_STARTAUDIO:
                // If denied, or interrupted with no results, the pusher stays muted as set before.
                boolean audioGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (audioGranted) {
                    Push.getInstance().getPusher(getContext()).setMute(false);
                }

                // Finishes the startScreen that was waiting for audio, using its stored options.
                // Unlike startScreen, this path calls show() without checking isShown first.
                int video = mOptions.containsKey("video")?mOptions.getInteger("video"):0;

                if (video == 1) {
                    // 6.0需要申请权限，6.0以下直接进入
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        // 申请CAMERA权限
                        String[] perms = {"android.permission.CAMERA"};
                        ActivityCompat.requestPermissions((Activity)getContext(), perms, RESULT_CODE_STARTCAMERA);
                        return;
                    }
                    if(!requestDrawOverLays()){
                        return;
                    }else {
                        if(!mFloatingCameraView.show()) { return; }
                        mInCamera = !mInCamera;
                    }
                }

                if (Push.getInstance().getPusher(getContext()).isPushing()) {

                    stopScreen();
                }

                Push.getInstance().getPusher(getContext()).setPushListener(this);

                Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);

                if (this._url != null && this._url.length() > 0) {
                    int result = Push.getInstance().getPusher(getContext()).startPusher(this._url);
                    JSONObject object = new JSONObject();
                    object.put("ret",result);
                    mCallback.invoke(object);
                }

                Push.getInstance().getPusher(getContext()).startScreenCapture();

                break;
            case RESULT_CODE_STARTCAMERA:
                // A camera denial, or an interrupted request, still starts the screen push, only
                // without the floating camera.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // If overlays are still missing, the settings page opens and onActivityResult
                    // finishes the start. A failed show() abandons it.
                    if(!requestDrawOverLays()){
                        return;
                    }else {
                        if(!mFloatingCameraView.show()) { return; }
                        mInCamera = !mInCamera;
                        if (Push.getInstance().getPusher(getContext()).isPushing()) {

                            stopScreen();
                        }

                        Push.getInstance().getPusher(getContext()).setPushListener(this);

                        Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);

                        if (this._url != null && this._url.length() > 0) {
                            int result = Push.getInstance().getPusher(getContext()).startPusher(this._url);

                            JSONObject object = new JSONObject();
                            object.put("ret",result);
                            mCallback.invoke(object);
                        }

                        Push.getInstance().getPusher(getContext()).startScreenCapture();
                    }
                }else {

                    if (Push.getInstance().getPusher(getContext()).isPushing()) {

                        stopScreen();
                    }

                    Push.getInstance().getPusher(getContext()).setPushListener(this);

                    Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);

                    if (this._url != null && this._url.length() > 0) {
                        int result = Push.getInstance().getPusher(getContext()).startPusher(this._url);
                        JSONObject object = new JSONObject();
                        object.put("ret",result);
                        mCallback.invoke(object);
                    }

                    Push.getInstance().getPusher(getContext()).startScreenCapture();

                }


                break;
            default:
                break;
        }
    }

    @JSMethod(uiThread = true)
    public void stopScreen(){
        // Capture stops first, then the listener is cleared before stopPusher, so events from
        // stopping never reach onPushEvent.
        Push.getInstance().getPusher(getContext()).stopScreenCapture();

        Push.getInstance().getPusher(getContext()).setPushListener(null);
        Push.getInstance().getPusher(getContext()).stopPusher();

    }

    @JSMethod(uiThread = true)
    public void pausePusher() {
        // Pause and resume go straight to the shared pusher, whatever state it is in.
        Push.getInstance().getPusher(getContext()).pausePusher();
    }

    @JSMethod(uiThread = true)
    public void resumePusher() {
        Push.getInstance().getPusher(getContext()).resumePusher();
    }

    @Override
    public void onPushEvent(int event, Bundle bundle) {
        JSONObject object = new JSONObject();
        try {
            Iterator<String> iterator = bundle.keySet().iterator();
            while (iterator.hasNext()) {
                // Each bundle entry is copied on its own, so one value fastjson rejects drops only
                // that key, not the whole event.
                String key = iterator.next();

                try {
                    object.put(key, bundle.get(key));
                }catch (JSONException e){
                    // skip values that cannot be stored
                }

            }

            // EvtID is written after the copy, so a bundle key of the same name is overwritten.
            // For example, event 5 with bundle {a:1} fires {detail:{a:1, EvtID:5}}.
            object.put("EvtID", event);
            JSONObject state = new JSONObject();
            state.put("detail", object);

            // Sent to the page as the "statechange" event with the values under "detail", the
            // event code as "EvtID".
            fireEvent("statechange", state);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

        // The screen push ends with the page: capture and push stop and the listener is cleared.
        stopScreen();

        // Stops the service started in initComponentHostView using the same intent. The camera
        // view is dismissed only if visible, but is always released.
        getContext().stopService(serviceIntent);

        if(mFloatingCameraView != null){
            if(mFloatingCameraView.isShown()){
                mFloatingCameraView.dismiss();
            }

            mFloatingCameraView.release();

        }
    }

    /**
     * Network status updates are ignored; only push events are forwarded to the page.
     */
    @Override
    public void onNetStatus(Bundle bundle) {

    }
}
