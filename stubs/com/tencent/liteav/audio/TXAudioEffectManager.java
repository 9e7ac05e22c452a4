// Stand-in for the live-streaming SDK (its native engine does not load on the JVM): only what this
// plugin calls. It decodes no audio: a music "plays" by reading its file, and the observer is told
// of it on the main thread, after the call returns; progress and duration count the file's bytes.
package com.tencent.liteav.audio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TXAudioEffectManager {
    private static final String TAG = "TXAudioEffectManager";
    private final Map<Integer, TXMusicPlayObserver> mObservers = new HashMap<>();

    public static class AudioMusicParam {
        public int id;
        public String path;
        public int loopCount;

        public AudioMusicParam(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    public interface TXMusicPlayObserver {
        void onStart(int id, int errCode);

        void onPlayProgress(int id, long curPtsMS, long durationMS);

        void onComplete(int id, int errCode);
    }

    public void setMusicObserver(int id, TXMusicPlayObserver observer) {
        Log.i(TAG, "setMusicObserver " + id);
        mObservers.put(id, observer);
    }

    public boolean startPlayMusic(AudioMusicParam param) {
        Log.i(TAG, "startPlayMusic " + param.id + " " + param.path + " " + param.loopCount);
        File file = new File(param.path);
        boolean readable = file.isFile() && file.canRead();
        new Handler(Looper.getMainLooper()).post(() -> {
            TXMusicPlayObserver observer = mObservers.get(param.id);
            if (observer == null) {
                return;
            }
            if (!readable) {
                observer.onStart(param.id, -1);
                return;
            }
            observer.onStart(param.id, 0);
            observer.onPlayProgress(param.id, file.length(), file.length());
            observer.onComplete(param.id, 0);
        });
        return readable;
    }

    public void stopPlayMusic(int id) {
        Log.i(TAG, "stopPlayMusic " + id);
    }

    public void pausePlayMusic(int id) {
        Log.i(TAG, "pausePlayMusic " + id);
    }

    public void resumePlayMusic(int id) {
        Log.i(TAG, "resumePlayMusic " + id);
    }

    public void setMusicPublishVolume(int id, int volume) {
        Log.i(TAG, "setMusicPublishVolume " + id + " " + volume);
    }

    public void setMusicPlayoutVolume(int id, int volume) {
        Log.i(TAG, "setMusicPlayoutVolume " + id + " " + volume);
    }

    public void setAllMusicVolume(int volume) {
        Log.i(TAG, "setAllMusicVolume " + volume);
    }
}
