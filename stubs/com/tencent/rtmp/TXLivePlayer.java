// Stand-in for the live-streaming SDK (its native engine does not load on the JVM): only what this
// plugin calls. It decodes nothing: each call is logged, and start, stop, pause and resume report
// an event to the play listener.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP = 0;
    public static final int PLAY_TYPE_LIVE_FLV = 1;
    public static final int PLAY_TYPE_VOD_HLS = 2;
    public static final int PLAY_TYPE_LIVE_RTMP_ACC = 3;
    public static final int PLAY_TYPE_VOD_MP4 = 4;
    public static final int PLAY_TYPE_LOCAL_VIDEO = 5;

    private static final String TAG = "TXLivePlayer";
    private ITXLivePlayListener mListener;

    public TXLivePlayer(Context context) {
        Log.i(TAG, "new TXLivePlayer");
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        Log.i(TAG, "setPlayListener " + (listener == null ? "null" : listener.getClass().getSimpleName()));
        mListener = listener;
    }

    public void setPlayerView(TXCloudVideoView view) {
        Log.i(TAG, "setPlayerView " + view);
    }

    /**
     * Returns 0 for any url and type here, where the SDK returns a negative code for an empty url
     * or an unsupported type.
     */
    public int startPlay(String url, int type) {
        Log.i(TAG, "startPlay " + url + " " + type);
        report(1, "play begin " + url);
        return 0;
    }

    public void setRenderRotation(int rotation) {
        Log.i(TAG, "setRenderRotation " + rotation);
    }

    public void setRenderMode(int mode) {
        Log.i(TAG, "setRenderMode " + mode);
    }

    public void setConfig(TXLivePlayConfig config) {
        Log.i(TAG, "setConfig");
    }

    public void stopRecord() {
        Log.i(TAG, "stopRecord");
    }

    public void stopPlay(boolean clearLastFrame) {
        Log.i(TAG, "stopPlay " + clearLastFrame);
        report(2, "play end");
    }

    public void pause() {
        Log.i(TAG, "pause");
        report(3, "play paused");
    }

    public void resume() {
        Log.i(TAG, "resume");
        report(4, "play resumed");
    }

    /**
     * Codes 1 to 4 and the message key are this stub's own, not the SDK's play event constants.
     */
    private void report(int event, String message) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            mListener.onPlayEvent(event, bundle);
        }
    }
}
