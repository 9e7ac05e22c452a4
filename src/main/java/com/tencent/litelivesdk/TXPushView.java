/*
 * Hosts a camera preview view inside a Weex component and forwards its properties and JS method
 * calls to the pusher obtained from Push, sending results back through JS callbacks and
 * "statechange" events. Most config properties change the single mPushConfig object and then
 * resend the whole config, while the others call the pusher directly. Starting a preview or a push
 * first checks the camera permission. If it is missing, the permission is requested and
 * onRequestPermissionsResult finishes the pending action, chosen by isStartUrl, and then asks for
 * the audio permission. Snapshots come back from the pusher, are written as PNG files on a
 * background thread, and the file path or a failure message goes to the caller's callback.
 */
package com.tencent.litelivesdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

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
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Registers itself as the push listener in startPushUrl, startPusher and the permission-grant
 * path, so onPushEvent receives the pusher's events from then on.
 */
public class TXPushView extends WXComponent<TXCloudVideoView> implements ITXLivePushListener {
    protected static final String TAG = TXPushView.class.getName();
    /**
     * Holds the callback of the latest start call. It receives {ret} when pushing starts,
     * including a start deferred until the camera permission is granted.
     */
    private JSCallback mCallback;
    private String _url;
    Integer _quality;
    Boolean _adjustBitrate;
    Boolean _adjustResolution;
    /**
     * Holds the torch state as last requested by toggleTorch. It starts off and is never read back
     * from the device.
     */
    private Boolean _toggle = false;

    private Integer _homeOrientation = 1; // 设置横屏或竖屏推流.
    private Integer _renderRotation = 0; // 设置本地预览画面角度

    /**
     * _pauseTime and _pauseFps are always passed together to setPauseImg, so each setter reuses
     * the other's last value (both start at 0).
     */
    private Integer _pauseFps = 0;
    private Integer _pauseTime = 0;
    private String _pauseImg;
    private Boolean _touchFocus;
    private Boolean _enableZoom;
    private Boolean _enableAudioPreview;
    private Boolean _frontCamera = true; // the pusher starts on the front camera
    private Boolean _mirror;
    private Integer _beatyStyle;
    private Integer _beauty;
    private Integer _whiteness;
    private Integer _ruddiness;
    private String _filterFile;
    private Boolean _mute;
    private Boolean _enableAEC;

    /**
     * A single config object that every config setter changes and then resends whole, so settings
     * made earlier are carried in each later setConfig call.
     */
    private TXLivePushConfig mPushConfig;

    private Boolean _statechange;

    public TXPushView(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public TXPushView(WXSDKInstance instance, WXVContainer container, BasicComponentData basicComponentData) {
        super(instance, container, basicComponentData);
    }

    @Override
    protected TXCloudVideoView initComponentHostView(@NonNull Context context) {
        // Each component gets its own config object, created together with the preview view it
        // drives.
        mPushConfig = new TXLivePushConfig();
        return new TXCloudVideoView(context);
    }

    @WXComponentProp(name = "url")
    public void setUrl(String url) {
        _url = url;
    }

    /**
     * Records which action is waiting on the camera permission: false for a preview only, true for
     * a push. onRequestPermissionsResult branches on it.
     */
    private boolean isStartUrl;

    @WXComponentProp(name = "pauseFps")
    public void setPauseFps(Integer value) {
        _pauseFps = value;
        // The pause setting takes both values, so the stored pauseTime is reused; for example,
        // pauseFps=5 after pauseTime=300 sends (300, 5).
        mPushConfig.setPauseImg(_pauseTime, _pauseFps);
        Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);
    }

    @WXComponentProp(name = "pauseTime")
    public void setPauseTime(Integer value) {
        _pauseTime = value;
        mPushConfig.setPauseImg(_pauseTime, _pauseFps);
        Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);
    }

    @WXComponentProp(name = "pauseImg")
    public void setPauseImg(String value) {
        _pauseImg = value;
        // The pause image is read from the app's assets; a missing one leaves the config's image
        // as it was.
        try (InputStream input = getContext().getAssets().open(_pauseImg)) {
            mPushConfig.setPauseImg(BitmapFactory.decodeStream(input));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The config is resent even when the image could not be loaded.
        Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);
    }

    @WXComponentProp(name = "touchFocus")
    public void setTouchFocus(Boolean value) {
        _touchFocus = value;
        mPushConfig.setTouchFocus(_touchFocus);
        Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);
    }

    @WXComponentProp(name = "enableZoom")
    public void setEnableZoom(Boolean value) {
        _enableZoom = value;
        mPushConfig.setEnableZoom(_enableZoom);
        Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);
    }

    @WXComponentProp(name = "enableAudioPreview")
    public void setEnableAudioPreview(Boolean value) {
        _enableAudioPreview = value;
        mPushConfig.enableAudioEarMonitoring(_enableAudioPreview);
        Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);
    }

    @WXComponentProp(name = "frontCamera")
    public void setFrontCamera(Boolean value) {
        // The camera is switched only when the value differs from the camera in use.
        if (!value.equals(_frontCamera)) {
            Push.getInstance().getPusher(getContext()).switchCamera();
        }
        // The flag is stored after the switch so it tracks the camera in use; for example, false
        // switches once from the initial true, and false again does nothing.
        _frontCamera = value;
    }

    @WXComponentProp(name = "homeOrientation")
    public void setHomeOrientation(Integer value) {
        _homeOrientation = value;
        mPushConfig.setHomeOrientation(_homeOrientation);
        Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);
    }

    @WXComponentProp(name = "renderRotation")
    public void setRenderRotation(Integer value) {
        _renderRotation = value;
        // Rotation goes straight to the pusher and is not stored in mPushConfig.
        Push.getInstance().getPusher(getContext()).setRenderRotation(_renderRotation);
    }

    @WXComponentProp(name = "mirror")
    public void setMirror(Boolean value) {
        _mirror = value;
        Push.getInstance().getPusher(getContext()).setMirror(_mirror);
    }

    @WXComponentProp(name = "beatyStyle")
    public void setBeatyStyle(Integer value) {
        _beatyStyle = value;
        // The beauty filter is applied only once all four values are set; until then each setter
        // just stores its value, and afterwards changing any one resends all four.
        if (_beatyStyle != null && _beauty != null && _whiteness != null && _ruddiness != null)
            Push.getInstance().getPusher(getContext()).setBeautyFilter(_beatyStyle, _beauty, _whiteness, _ruddiness);
    }

    @WXComponentProp(name = "beauty")
    public void setBeauty(Integer value) {
        _beauty = value;
        // This is the same all-four check as in setBeatyStyle, so the order in which the four
        // properties arrive does not matter.
        if (_beatyStyle != null && _beauty != null && _whiteness != null && _ruddiness != null)
            Push.getInstance().getPusher(getContext()).setBeautyFilter(_beatyStyle, _beauty, _whiteness, _ruddiness);
    }

    @WXComponentProp(name = "whiteness")
    public void setWhiteness(Integer value) {
        _whiteness = value;
        if (_beatyStyle != null && _beauty != null && _whiteness != null && _ruddiness != null)
            Push.getInstance().getPusher(getContext()).setBeautyFilter(_beatyStyle, _beauty, _whiteness, _ruddiness);
    }

    @WXComponentProp(name = "ruddiness")
    public void setRuddiness(Integer value) {
        _ruddiness = value;
        if (_beatyStyle != null && _beauty != null && _whiteness != null && _ruddiness != null)
            Push.getInstance().getPusher(getContext()).setBeautyFilter(_beatyStyle, _beauty, _whiteness, _ruddiness);
    }

    @WXComponentProp(name = "filterFileName")
    public void setFilterFileName(String fileName) {
        _filterFile = fileName;
        AssetManager assetManager = getContext().getAssets();
        // The filter is read from an asset path; when the asset is missing the exception is
        // printed and the current filter stays unchanged.
        try (InputStream inputStream = assetManager.open(fileName)) {
            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            Push.getInstance().getPusher(getContext()).getBeautyManager().setFilter(bmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @WXComponentProp(name = "mute")
    public void setMute(Boolean value) {
        _mute = value;
        // Mute goes directly to the pusher; _mute only records the last value.
        Push.getInstance().getPusher(getContext()).setMute(value);
    }

    @WXComponentProp(name = "enableAEC")
    public void setEnableAEC(Boolean value) {
        _enableAEC = value;
        mPushConfig.enableAEC(value);
        Push.getInstance().getPusher(getContext()).setConfig(mPushConfig);
    }

    @JSMethod
    public void setVideoQuality(JSONObject object) {
        // Reads three keys of the JS object and forwards them in one pusher call, keeping copies
        // in the fields.
        _quality = object.getInteger("quality");
        _adjustBitrate = object.getBoolean("adjustBitrate");
        _adjustResolution = object.getBoolean("adjustResolution");
        Push.getInstance().getPusher(getContext()).setVideoQuality(_quality, _adjustBitrate, _adjustResolution);
    }

    /**
     * Renders a drawable at its intrinsic size into a new bitmap. It uses ARGB_8888 when the
     * drawable is not opaque, so transparency survives, and RGB_565 otherwise.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Only copies attribute values into fields and sends nothing to the pusher. The else-if chain
     * stores just the first key found, in the order pauseFps, pauseTime, pauseImg, touchFocus,
     * enableZoom, frontCamera, url, so a map holding both pauseFps and url updates only _pauseFps.
     */
    @Override
    public void updateAttrs(Map<String, Object> attrs) {
        super.updateAttrs(attrs);
        if (attrs.containsKey("pauseFps")) {
            _pauseFps = (Integer) attrs.get("pauseFps");
        }  else if (attrs.containsKey("pauseTime")) {
            _pauseTime = (Integer) attrs.get("pauseTime");
        } else if (attrs.containsKey("pauseImg")) {
            _pauseImg = (String) attrs.get("pauseImg");
        } else if (attrs.containsKey("touchFocus")) {
            // Boolean attributes are cast to String and parsed, so any text other than "true" (in
            // any letter case) gives false.
            _touchFocus = Boolean.parseBoolean((String) attrs.get("touchFocus"));
        } else if (attrs.containsKey("enableZoom")) {
            _enableZoom = Boolean.parseBoolean((String) attrs.get("enableZoom"));
        } else if (attrs.containsKey("frontCamera")) {
            // The camera is not switched here, so a later setFrontCamera compares against this
            // stored value.
            _frontCamera = Boolean.parseBoolean((String) attrs.get("frontCamera"));
        } else if (attrs.containsKey("url")) {
            _url = (String) attrs.get("url");
        }
    }

    @Override
    public void addEvent(String type) {
        super.addEvent(type);
        // _statechange records whether a statechange listener is currently added.
        if (type.equals("statechange")) {
            _statechange = true;
        }
    }

    @Override
    public void removeEvent(String type) {
        super.removeEvent(type);
        if (type.equals("statechange")) {
            _statechange = false;
        }
    }

    @JSMethod(uiThread = true)
    public void startPreview() {
        // Marks the pending action as preview only, so a later permission grant starts just the
        // camera preview.
        isStartUrl = false;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            Push.getInstance().getPusher(getContext()).startCameraPreview(getHostView()); // 启动摄像头预览
        } else {

            String[] mPermissionList = new String[]{
                    Manifest.permission.CAMERA};
            // The context is cast to Activity for the request. The answer arrives in
            // onRequestPermissionsResult under RESULT_CODE_STARTCAMERA.
            ActivityCompat.requestPermissions(((Activity)getContext()), mPermissionList, RESULT_CODE_STARTCAMERA);
        }
    }

    @JSMethod(uiThread = true)
    public void stopPreview() {
        Push.getInstance().getPusher(getContext()).stopCameraPreview(true);
    }

    @JSMethod(uiThread = true)
    public void stopPush() {
        // Stopping goes through Push itself rather than through the pusher object.
        Push.getInstance().stopPush();
    }

    @JSMethod(uiThread = true)
    public void pausePush() {
        Push.getInstance().getPusher(getContext()).pausePusher();
    }

    @JSMethod(uiThread = true)
    public void resumePush() {
        Push.getInstance().getPusher(getContext()).resumePusher();
    }

    @JSMethod(uiThread = true)
    public void toggleTorch() {
        // The state is flipped before the call, so the first call asks for the torch on and the
        // second asks for it off.
        _toggle = !_toggle;
        Push.getInstance().getPusher(getContext()).turnOnFlashLight(_toggle);
    }

    private static final int RESULT_CODE_STARTCAMERA = 1;
    private static final int RESULT_CODE_STARTAUDIO = 2;

    @JSMethod(uiThread = true)
    public int startPushUrl(JSCallback callback) {
        // The flag and the callback are stored before the permission check so that a start
        // deferred until after the grant can use them.
        isStartUrl = true;
        mCallback = callback;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            Push.getInstance().getPusher(getContext()).setPushListener(this); // 设置推流回调

            Push.getInstance().getPusher(getContext()).startCameraPreview(getHostView()); // 启动摄像头预览
            // Uses the url from the url property or from updateAttrs, with surrounding whitespace
            // trimmed. The pusher's return code is both sent to the callback and returned.
            int ret = Push.getInstance().getPusher(getContext()).startPusher(_url.trim()); // 开始推流
            JSONObject obj = new JSONObject();
            obj.put("ret", ret);
            mCallback.invokeAndKeepAlive(obj);
            return ret;
        } else {

            String[] mPermissionList = new String[]{
                    Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(((Activity)getContext()), mPermissionList, RESULT_CODE_STARTCAMERA);
            // Here -1 only means the permission request was made; the real start result reaches
            // mCallback later if the permission is granted.
            return -1;
        }
    }

    /**
     * Follows the same flow as startPushUrl, but takes the url as an argument and stores it in
     * _url, replacing any value set by the url property.
     */
    @JSMethod(uiThread = true)
    public int startPusher(String url, JSCallback callback) {
        _url = url;
        isStartUrl = true;
        mCallback = callback;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            Push.getInstance().getPusher(getContext()).setPushListener(this); // 设置推流回调

            Push.getInstance().getPusher(getContext()).startCameraPreview(getHostView()); // 启动摄像头预览
            int ret = Push.getInstance().getPusher(getContext()).startPusher(_url.trim()); // 开始推流
            JSONObject obj = new JSONObject();
            obj.put("ret", ret);
            mCallback.invokeAndKeepAlive(obj);
            return ret;
        } else {

            String[] mPermissionList = new String[]{
                    Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(((Activity)getContext()), mPermissionList, RESULT_CODE_STARTCAMERA);
            return -1;
        }
    }

    @JSMethod
    public void snapshot(final JSCallback jsFinalCallback) {
        // The pusher answers asynchronously in onSnapshot, and the callback then gets a failure
        // message or, through saveAndSharePic, the saved file's path.
        Push.getInstance().getPusher(getContext()).snapshot(new TXLivePusher.ITXSnapshotListener() {
            @Override
            public void onSnapshot(final Bitmap bmp) {
                // A snapshot is used only while the pusher reports it is pushing. Otherwise the
                // callback gets the ask-to-start-pushing message, even if a bitmap arrived.
                if (Push.getInstance().getPusher(getContext()).isPushing()) {
                    if (bmp != null) {

                        saveAndSharePic(bmp, jsFinalCallback);
                    } else {
                        JSONObject obj = new JSONObject();
                        obj.put("msg", "截图失败");
                        jsFinalCallback.invokeAndKeepAlive(obj);
                    }
                } else {
                    JSONObject obj = new JSONObject();
                    obj.put("msg", "截图失败，请先发起推流");
                    jsFinalCallback.invokeAndKeepAlive(obj);
                }
            }
        });
    }

    private void saveAndSharePic(final Bitmap bmp, final JSCallback jsFinalCallback) {
        // The PNG is written on AsyncTask's serial background executor, so jsFinalCallback is
        // invoked from that thread rather than the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A random UUID names each file so repeated snapshots never overwrite each other
                // in the app's external files directory.
                String filePath = UUID.randomUUID().toString();
                File sdcardDir = getContext().getExternalFilesDir(null);
                // When external storage is not available the failure message is sent at once.
                if (sdcardDir == null) {
                    Log.e(TAG, "sdcardDir is null");
                    JSONObject obj = new JSONObject();
                    obj.put("msg", "截图失败");
                    jsFinalCallback.invokeAndKeepAlive(obj);
                    return;
                }
                String path = sdcardDir + File.separator + filePath + ".png";
                File file = new File(path);
                FileOutputStream fos = null;
                try {
                    // Creates the parent directories and the file before the stream opens.
                    // Failures are only printed here and are caught by the size check below.
                    file.getParentFile().mkdirs();
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Success is judged from the file on disk: a missing or empty file counts as
                // failure, whatever happened in the write above.
                if (!file.exists() || file.length() <= 0) {
                    JSONObject obj = new JSONObject();
                    obj.put("msg", "截图失败");
                    jsFinalCallback.invokeAndKeepAlive(obj);
                    return;
                }
                JSONObject obj = new JSONObject();
                obj.put("msg", "截图成功");
                obj.put("path", file.getAbsolutePath());
                jsFinalCallback.invokeAndKeepAlive(obj);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        // Only the camera request is handled here; the audio request code used by requestAudio
        // gets no follow-up.
        if (requestCode == RESULT_CODE_STARTCAMERA) {
            // An interrupted request gives no results and counts as a denial.
            boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (isPermissionGranted) {
                // isStartUrl picks the pending action: a preview only, or the listener, preview
                // and push with the stored _url, reporting ret to mCallback as the direct start
                // paths do.
                if (!isStartUrl) {
                    Push.getInstance().getPusher(getContext()).startCameraPreview(getHostView()); // 启动摄像头预览
                } else {
                    Push.getInstance().getPusher(getContext()).setPushListener(this); // 设置推流回调

                    Push.getInstance().getPusher(getContext()).startCameraPreview(getHostView()); // 启动摄像头预览
                    int ret = Push.getInstance().getPusher(getContext()).startPusher(_url.trim()); // 开始推流
                    JSONObject obj = new JSONObject();
                    obj.put("ret", ret);
                    mCallback.invokeAndKeepAlive(obj);
                }
                // The audio permission is asked for after the camera answer, whether or not the
                // camera was granted.
                requestAudio();
            } else {
                Toast.makeText(getContext(), "请开启拍照权限", Toast.LENGTH_SHORT).show();
                requestAudio();
            }
        }
    }


    /**
     * Requests RECORD_AUDIO only when it is missing; its result does not start or restart
     * anything.
     */
    public void requestAudio() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            String[] mPermissionList = new String[]{
                    Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(((Activity)getContext()), mPermissionList, RESULT_CODE_STARTAUDIO);
        }


    }

    @Override
    public void onPushEvent(int event, Bundle bundle) {
        JSONObject detailJson = new JSONObject();
        try {
            JSONObject bundleJson = new JSONObject();
            // Every Bundle entry is copied, and a value that cannot be stored is skipped without
            // losing the rest.
            Set<String> keys = bundle.keySet();
            for (String key: keys) {
                try {
                    bundleJson.put(key, bundle.get(key));
                } catch (JSONException e) {
                    // skip values that cannot be stored
                }
            }
            // EvtID is added after the copy, so it replaces any Bundle key of that name; for
            // example, event 7 with {EVT_MSG:"x"} fires {"detail":{"EVT_MSG":"x","EvtID":7}}.
            bundleJson.put("EvtID", event);
            detailJson.put("detail", bundleJson);
            // The detail object is sent to the JS side under the event name statechange.
            fireEvent("statechange", detailJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetStatus(Bundle bundle) {

    }
}
