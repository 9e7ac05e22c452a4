// Stand-in for the live-streaming SDK (its native engine does not load on the JVM): only what this
// plugin calls. It captures and sends nothing: each call is logged, an rtmp:// address is taken as
// pushed, and start, pause, resume and stop report an event to the push listener.
package com.tencent.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePusher {
    private static final String TAG = "TXLivePusher";
    private final TXAudioEffectManager mAudioEffectManager = new TXAudioEffectManager();
    private final TXBeautyManager mBeautyManager = new TXBeautyManager();
    private ITXLivePushListener mListener;
    private TXCloudVideoView mPreview;
    private boolean mPushing;

    public interface ITXSnapshotListener {
        void onSnapshot(Bitmap bmp);
    }

    public TXLivePusher(Context context) {
        Log.i(TAG, "new TXLivePusher");
    }

    public void setConfig(TXLivePushConfig config) {
        Log.i(TAG, "setConfig");
    }

    public void setPushListener(ITXLivePushListener listener) {
        Log.i(TAG, "setPushListener " + (listener == null ? "null" : listener.getClass().getSimpleName()));
        mListener = listener;
    }

    public void startCameraPreview(TXCloudVideoView view) {
        Log.i(TAG, "startCameraPreview " + view);
        mPreview = view;
    }

    public void stopCameraPreview(boolean clearView) {
        Log.i(TAG, "stopCameraPreview " + clearView);
        mPreview = null;
    }

    /** Returns 0 and pushes for an rtmp:// address, -1 for any other. */
    public int startPusher(String url) {
        Log.i(TAG, "startPusher " + url);
        if (url == null || !url.startsWith("rtmp://")) {
            return -1;
        }
        mPushing = true;
        // Codes 11 to 14 and the message key belong to this stub, not to the SDK's push event
        // constants.
        report(11, "push begin " + url);
        return 0;
    }

    public void stopPusher() {
        Log.i(TAG, "stopPusher");
        if (mPushing) {
            mPushing = false;
            report(14, "push end");
        }
    }

    public void pausePusher() {
        Log.i(TAG, "pausePusher");
        report(12, "push paused");
    }

    public void resumePusher() {
        Log.i(TAG, "resumePusher");
        report(13, "push resumed");
    }

    public boolean isPushing() {
        return mPushing;
    }

    public void startScreenCapture() {
        Log.i(TAG, "startScreenCapture");
    }

    public void stopScreenCapture() {
        Log.i(TAG, "stopScreenCapture");
    }

    public void setVideoQuality(int quality, boolean adjustBitrate, boolean adjustResolution) {
        Log.i(TAG, "setVideoQuality " + quality + " " + adjustBitrate + " " + adjustResolution);
    }

    public void switchCamera() {
        Log.i(TAG, "switchCamera");
    }

    public void setRenderRotation(int rotation) {
        Log.i(TAG, "setRenderRotation " + rotation);
    }

    public void setMirror(boolean mirror) {
        Log.i(TAG, "setMirror " + mirror);
    }

    public void setMute(boolean mute) {
        Log.i(TAG, "setMute " + mute);
    }

    public void setBeautyFilter(int style, int beauty, int whiteness, int ruddiness) {
        Log.i(TAG, "setBeautyFilter " + style + " " + beauty + " " + whiteness + " " + ruddiness);
    }

    /**
     * Always true here, while the SDK returns false when the flash can't be turned on.
     */
    public boolean turnOnFlashLight(boolean on) {
        Log.i(TAG, "turnOnFlashLight " + on);
        return true;
    }

    public void stopBGM() {
        Log.i(TAG, "stopBGM");
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return mAudioEffectManager;
    }

    public TXBeautyManager getBeautyManager() {
        return mBeautyManager;
    }

    /** Gives the listener, on the main thread, a picture the size of the running preview, else null. */
    public void snapshot(ITXSnapshotListener listener) {
        Log.i(TAG, "snapshot");
        TXCloudVideoView view = mPreview;
        // Hands over a blank bitmap the preview's size, at least 1 by 1, not a captured frame as
        // the SDK does.
        new Handler(Looper.getMainLooper()).post(() -> listener.onSnapshot(view == null ? null
                : Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    private void report(int event, String message) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            mListener.onPushEvent(event, bundle);
        }
    }
}
