/*
 * A Weex component that plays live or on-demand video through a TXLivePlayer, drawing into a
 * TXCloudVideoView host view. The player and its TXLivePlayConfig are created in
 * onHostViewInitialized, and every other method works on that pair. Setting the url prop starts
 * playback right away, while the other props and the JS methods forward to the player or change
 * the shared config. The player calls back into onPlayEvent, which passes each event to script as
 * a "statechange" event.
 */
package com.tencent.litelivesdk;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXAVPlayer extends WXComponent<TXCloudVideoView> implements ITXLivePlayListener{


    /**
     * Set to true or false by addEvent and removeEvent as a "statechange" listener is added or
     * removed, and null before either runs.
     */
    private Boolean _statechange;
    private String _url;
    /**
     * Set by checkPlayUrl from each address it accepts.
     */
    private Integer _playType;
    private Integer _playModel;
    private Integer _playRotation;


    /**
     * Fast and smooth cache-time bounds, used as the presets in setCacheStrategy and as the
     * default max and min in setConfig.
     */
    private final static float CACHE_TIME_FAST = 1.0f;
    private final static float CACHE_TIME_SMOOTH = 5.0f;

    @WXComponentProp(name = "url")
    public void setUrl(String value) {
        _url = value;

        // Each change to the url prop starts playback at once. This needs mLivePlayer to exist
        // already, because startPlay uses it without a null check.
        startPlay();
    }

    @WXComponentProp(name = "playModel")
    public void setPlayModel(Integer value) {
        _playModel = value;
        setRenderMode(_playModel);
    }

    @WXComponentProp(name = "playRotation")
    public void setPlayRotation(Integer value) {
        _playRotation = value;
        setRenderRotation(_playRotation);
    }


    private TXLivePlayer mLivePlayer;
    private TXLivePlayConfig mPlayConfig;
    private JSCallback callback;

    public TXAVPlayer(WXSDKInstance instance, WXVContainer parent, BasicComponentData data) {
        super(instance, parent, data);
    }

    public TXAVPlayer(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData data) {
        super(instance, parent, type, data);
    }


    @Override
    protected TXCloudVideoView initComponentHostView(@NonNull Context context) {
        return new TXCloudVideoView(context);
    }

    @Override
    protected void onHostViewInitialized(TXCloudVideoView host) {
        super.onHostViewInitialized(host);

        // The player is created only once, so if the host view is set up again the same player and
        // listener are kept.
        if (mLivePlayer == null) {
            mLivePlayer = new TXLivePlayer(getContext());
            mLivePlayer.setPlayListener(this);
        }

        // A fresh config is made on every host-view setup, so settings from earlier
        // setCacheStrategy or setConfig calls are not carried over to it.
        mPlayConfig = new TXLivePlayConfig();
    }

    @Override
    public void addEvent(String event) {
        super.addEvent(event);
        if (event.equals("statechange")) {
            _statechange = true;
        }
    }

    @Override
    public void removeEvent(String event) {
        super.removeEvent(event);
        if (event.equals("statechange")) {
            _statechange = false;
        }
    }

    // Accepts http(s), rtmp and local paths, and gives each its play type.
    private boolean checkPlayUrl(String playUrl) {
        if (TextUtils.isEmpty(playUrl) || (!playUrl.startsWith("http://") && !playUrl.startsWith("https://") && !playUrl.startsWith("rtmp://") && !playUrl.startsWith("/"))) {
            return false;
        }
        if (playUrl.startsWith("rtmp://")) {
            _playType = TXLivePlayer.PLAY_TYPE_LIVE_RTMP;
        } else if ((playUrl.startsWith("http://") || playUrl.startsWith("https://")) && playUrl.contains(".flv")) {
            _playType = TXLivePlayer.PLAY_TYPE_LIVE_FLV;
        } else if ((playUrl.startsWith("http://") || playUrl.startsWith("https://")) && playUrl.contains(".m3u8")) {
            _playType = TXLivePlayer.PLAY_TYPE_VOD_HLS;
        } else if (playUrl.startsWith("/")) {
            _playType = TXLivePlayer.PLAY_TYPE_LOCAL_VIDEO;
        } else {
            _playType = TXLivePlayer.PLAY_TYPE_VOD_MP4;
        }
        return true;
    }

    @JSMethod
    public void startPlay() {
        // If the address fails the check, nothing happens and no event is fired.
        if (checkPlayUrl(_url)) {
            // The render view is attached before each start, so frames go to this component's host
            // view.
            mLivePlayer.setPlayerView(getHostView());
            mLivePlayer.startPlay(_url,_playType);
        }
    }

    @JSMethod
    public void startPlayWithUrl(String url, int playType) {
        // Skips checkPlayUrl: the caller's url and type go straight to the player, and _url and
        // _playType stay as they were.
        mLivePlayer.setPlayerView(getHostView());
        mLivePlayer.startPlay(url, playType);
    }

    @JSMethod
    public void startCohostPlay() {
        mLivePlayer.setPlayerView(getHostView());
        // Plays the stored _url with the accelerated RTMP type, whatever checkPlayUrl would
        // choose, and without validating the url.
        mLivePlayer.startPlay(_url, TXLivePlayer.PLAY_TYPE_LIVE_RTMP_ACC);
    }

    @JSMethod
    public void setRenderRotation(Integer orientation) {
        // When the player has not been created yet, the rotation is not applied; only the prop
        // setter keeps it, in _playRotation.
        if (mLivePlayer != null) {
            mLivePlayer.setRenderRotation(orientation);
        }
    }

    @JSMethod
    public void setRenderMode(Integer mode) {
        if (mLivePlayer != null) {
            mLivePlayer.setRenderMode(mode);
        }
    }

    @JSMethod
    public void setCacheStrategy(Integer strategy) {
        // 0 fixes the cache at the fast value (min = max = 1.0, with auto-adjust on). 1 fixes it
        // at the smooth value (5.0, with auto-adjust off). 2 lets it adjust between 1.0 and 5.0.
        // Any other value leaves the config unchanged.
        switch (strategy) {
            case 0:
                mPlayConfig.setAutoAdjustCacheTime(true);
                mPlayConfig.setMaxAutoAdjustCacheTime(CACHE_TIME_FAST);
                mPlayConfig.setMinAutoAdjustCacheTime(CACHE_TIME_FAST);
                mLivePlayer.setConfig(mPlayConfig);
                break;
            case 1:
                mPlayConfig.setAutoAdjustCacheTime(false);
                mPlayConfig.setMaxAutoAdjustCacheTime(CACHE_TIME_SMOOTH);
                mPlayConfig.setMinAutoAdjustCacheTime(CACHE_TIME_SMOOTH);
                mLivePlayer.setConfig(mPlayConfig);
                break;
            case 2:
                mPlayConfig.setAutoAdjustCacheTime(true);
                mPlayConfig.setMaxAutoAdjustCacheTime(CACHE_TIME_SMOOTH);
                mPlayConfig.setMinAutoAdjustCacheTime(CACHE_TIME_FAST);
                mLivePlayer.setConfig(mPlayConfig);
                break;
            default:
                break;
        }
    }

    @JSMethod
    public void setConfig(JSONObject config) {
        // Every field gets a default, and all of them are written below. Because of that, a call
        // with an empty object resets the whole config (cacheTime 0, auto-adjust off, max 5.0, min
        // 1.0, block threshold 800, 3 retries, interval 3). It also overwrites whatever
        // setCacheStrategy set before.
        Boolean enableAEC = false;
        if (config.containsKey("enableAEC")) {
            enableAEC = config.getBoolean("enableAEC");
        }
        Float cacheTime = 0f;
        if (config.containsKey("cacheTime")) {
            cacheTime = config.getFloat("cacheTime");
        }
        Boolean bAutoAdjustCacheTime = false;
        if (config.containsKey("bAutoAdjustCacheTime")) {
            bAutoAdjustCacheTime = config.getBoolean("bAutoAdjustCacheTime");
        }
        Float maxAutoAdjustCacheTime = CACHE_TIME_SMOOTH;
        if (config.containsKey("maxAutoAdjustCacheTime")) {
            maxAutoAdjustCacheTime = config.getFloat("maxAutoAdjustCacheTime");
        }
        Float minAutoAdjustCacheTime = CACHE_TIME_FAST;
        if (config.containsKey("minAutoAdjustCacheTime")) {
            minAutoAdjustCacheTime = config.getFloat("minAutoAdjustCacheTime");
        }
        Integer videoBlockThreshold = 800;
        if (config.containsKey("videoBlockThreshold")) {
            videoBlockThreshold = config.getInteger("videoBlockThreshold");
        }
        Integer connectRetryCount = 3;
        if (config.containsKey("connectRetryCount")) {
            connectRetryCount = config.getInteger("connectRetryCount");
        }
        Integer connectRetryInterval = 3;
        if (config.containsKey("connectRetryInterval")) {
            connectRetryInterval = config.getInteger("connectRetryInterval");
        }
        Boolean enableMessage = false;
        if (config.containsKey("enableMessage")) {
            enableMessage = config.getBoolean("enableMessage");
        }
        Boolean enableMetaData = false;
        if (config.containsKey("enableMetaData")) {
            enableMetaData = config.getBoolean("enableMetaData");
        }

        mPlayConfig.enableAEC(enableAEC);
        mPlayConfig.setCacheTime(cacheTime);
        mPlayConfig.setAutoAdjustCacheTime(bAutoAdjustCacheTime);
        mPlayConfig.setMaxAutoAdjustCacheTime(maxAutoAdjustCacheTime);
        mPlayConfig.setMinAutoAdjustCacheTime(minAutoAdjustCacheTime);
        mPlayConfig.setVideoBlockThreshold(videoBlockThreshold);
        mPlayConfig.setConnectRetryCount(connectRetryCount);
        mPlayConfig.setConnectRetryInterval(connectRetryInterval);
        mPlayConfig.setEnableMessage(enableMessage);
        mPlayConfig.setEnableMetaData(enableMetaData);

        // Changes to mPlayConfig reach the player only through this setConfig call.
        mLivePlayer.setConfig(mPlayConfig);
    }

    @JSMethod
    public void stopPlay() {
        if (mLivePlayer != null) {
            // Any recording is stopped before playback is stopped.
            mLivePlayer.stopRecord();
            // The listener is detached before stopping, so no statechange event arrives for the
            // stop itself, and attached again for the next play.
            mLivePlayer.setPlayListener(null);
            mLivePlayer.stopPlay(true);
            mLivePlayer.setPlayListener(this);
        }
    }

    @JSMethod
    public void pause() {
        if (mLivePlayer != null) {
            mLivePlayer.pause();
        }
    }

    @JSMethod
    public void resume() {
        if (mLivePlayer != null) {
            mLivePlayer.resume();
        }
    }

    @Override
    public void onPlayEvent(int event, Bundle bundle) {

        JSONObject data = new JSONObject();
        try {
            // Each bundle entry is copied in turn. A value that fastjson rejects is skipped on its
            // own, so the rest of the event still goes out.
            for (String key : bundle.keySet()) {
                try {
                    data.put(key, bundle.get(key));
                } catch (JSONException e) {
                }
            }
            // EvtID is put in after the loop, so it replaces any bundle key with the same name.
            data.put("EvtID", event);

            JSONObject params = new JSONObject();
            // Script receives the fields under "detail", for example {detail: {EvtID: 2004, ...}}.
            params.put("detail", data);

            // The event is fired whatever the value of _statechange.
            fireEvent("statechange", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Network status reports from the player are received but not forwarded to script.
     */
    @Override
    public void onNetStatus(Bundle bundle) {
    }

}
