// Stand-in for the uni-app/Weex host's API, which no registry serves: only what this plugin calls.
package com.taobao.weex.ui.component;

/** A component's parent; this plugin only passes it on. */
public class WXVContainer {
}
