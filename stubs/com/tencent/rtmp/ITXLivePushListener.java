// Stand-in for the live-streaming SDK (its native engine does not load on the JVM): only what this
// plugin calls.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePushListener {
    void onPushEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
