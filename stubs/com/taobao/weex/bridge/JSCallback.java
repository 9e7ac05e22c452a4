// Stand-in for the uni-app/Weex host's API, which no registry serves: only what this plugin calls.
package com.taobao.weex.bridge;

/** Hands a result back to the page's JS; invokeAndKeepAlive lets the same callback fire again. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
