// Stand-in for the live-streaming SDK (its native engine does not load on the JVM): the view the
// video is drawn in, a plain FrameLayout here.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
