// Stand-in for the live-streaming SDK (its native engine does not load on the JVM): only what this
// plugin calls. It records the licence and grants or checks none.
package com.tencent.rtmp;

import android.content.Context;
import android.util.Log;

public class TXLiveBase {
    private static final String TAG = "TXLiveBase";
    private static final TXLiveBase INSTANCE = new TXLiveBase();

    public static TXLiveBase getInstance() {
        return INSTANCE;
    }

    public void setLicence(Context context, String url, String key) {
        Log.i(TAG, "setLicence " + url + " " + key);
    }
}
