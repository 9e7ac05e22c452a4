// Stand-in for the uni-app/Weex host's API, which no registry serves: only what this plugin calls.
package com.taobao.weex.ui.action;

/** What the page says of a component: here only its ref. */
public class BasicComponentData {
    public final String mRef;

    public BasicComponentData(String ref) {
        mRef = ref;
    }
}
