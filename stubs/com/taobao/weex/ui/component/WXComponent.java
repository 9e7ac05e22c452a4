// Stand-in for the uni-app/Weex host's API, which no registry serves: only what this plugin calls.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.lang.reflect.Method;
import java.util.Map;

/** A native view on the page. The host calls createView(), then updateAttrs and addEvent. */
public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final BasicComponentData mData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData data) {
        this(instance, parent, data);
    }

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData data) {
        mInstance = instance;
        mData = data;
    }

    /** Makes the host view as Weex does, before any attribute is set. */
    public final void createView() {
        mHost = initComponentHostView(getContext());
        onHostViewInitialized(mHost);
    }

    protected abstract T initComponentHostView(Context context);

    protected void onHostViewInitialized(T host) {
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    /** Hands each attribute, in order, to its @WXComponentProp setter, converted to the setter's type. */
    public void updateAttrs(Map<String, Object> attrs) {
        JSONObject values = new JSONObject(attrs);
        for (String name : attrs.keySet()) {
            for (Method method : getClass().getMethods()) {
                WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
                if (prop != null && prop.name().equals(name)) {
                    try {
                        method.invoke(this, (Object) values.getObject(name, method.getGenericParameterTypes()[0]));
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
    }

    public void addEvent(String type) {
    }

    public void removeEvent(String type) {
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(mData.mRef, type, params);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
