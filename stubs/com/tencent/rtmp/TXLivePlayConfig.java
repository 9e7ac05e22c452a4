// Stand-in for the live-streaming SDK (its native engine does not load on the JVM): only what this
// plugin calls; each setting is logged.
package com.tencent.rtmp;

import android.util.Log;

/**
 * Each setter here only logs its argument and keeps nothing, unlike the SDK, whose config holds
 * these settings for the player.
 */
public class TXLivePlayConfig {
    private static final String TAG = "TXLivePlayConfig";

    public void enableAEC(boolean enable) {
        Log.i(TAG, "enableAEC " + enable);
    }

    public void setCacheTime(float seconds) {
        Log.i(TAG, "setCacheTime " + seconds);
    }

    public void setAutoAdjustCacheTime(boolean auto) {
        Log.i(TAG, "setAutoAdjustCacheTime " + auto);
    }

    public void setMaxAutoAdjustCacheTime(float seconds) {
        Log.i(TAG, "setMaxAutoAdjustCacheTime " + seconds);
    }

    public void setMinAutoAdjustCacheTime(float seconds) {
        Log.i(TAG, "setMinAutoAdjustCacheTime " + seconds);
    }

    public void setVideoBlockThreshold(int ms) {
        Log.i(TAG, "setVideoBlockThreshold " + ms);
    }

    public void setConnectRetryCount(int count) {
        Log.i(TAG, "setConnectRetryCount " + count);
    }

    public void setConnectRetryInterval(int seconds) {
        Log.i(TAG, "setConnectRetryInterval " + seconds);
    }

    public void setEnableMessage(boolean enable) {
        Log.i(TAG, "setEnableMessage " + enable);
    }

    public void setEnableMetaData(boolean enable) {
        Log.i(TAG, "setEnableMetaData " + enable);
    }
}
