// Stand-in for the uni-app/Weex host's API, which no registry serves: only what this plugin calls.
package com.taobao.weex;

public class WXSDKEngine {

    /** A JS module: the host sets mWXSDKInstance before any call and calls destroy() with the page. */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
