// Stand-in for the live-streaming SDK (its native engine does not load on the JVM): only what this
// plugin calls; each setting is logged.
package com.tencent.rtmp;

import android.graphics.Bitmap;
import android.util.Log;

public class TXLivePushConfig {
    private static final String TAG = "TXLivePushConfig";

    public void setPauseImg(int time, int fps) {
        Log.i(TAG, "setPauseImg " + time + " " + fps);
    }

    public void setPauseImg(Bitmap bitmap) {
        Log.i(TAG, "setPauseImg " + (bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight()));
    }

    public void setTouchFocus(boolean touchFocus) {
        Log.i(TAG, "setTouchFocus " + touchFocus);
    }

    public void setEnableZoom(boolean enableZoom) {
        Log.i(TAG, "setEnableZoom " + enableZoom);
    }

    public void enableAudioEarMonitoring(boolean enable) {
        Log.i(TAG, "enableAudioEarMonitoring " + enable);
    }

    public void setHomeOrientation(int orientation) {
        Log.i(TAG, "setHomeOrientation " + orientation);
    }

    public void enableAEC(boolean enable) {
        Log.i(TAG, "enableAEC " + enable);
    }
}
