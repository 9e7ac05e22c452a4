// Stand-in for the live-streaming SDK (its native engine does not load on the JVM): only what this
// plugin calls.
package com.tencent.liteav.beauty;

import android.graphics.Bitmap;
import android.util.Log;

public class TXBeautyManager {
    public void setFilter(Bitmap image) {
        Log.i("TXBeautyManager", "setFilter " + (image == null ? "null" : image.getWidth() + "x" + image.getHeight()));
    }
}
