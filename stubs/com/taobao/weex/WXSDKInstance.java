// Stand-in for the uni-app/Weex host's API, which no registry serves: only what this plugin calls.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

/** One page of the host, on its Activity. */
public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** A component's event goes to whoever hosts the page; this host keeps none. */
    public void fireEvent(String elementRef, String type, Map<String, Object> data) {
    }
}
