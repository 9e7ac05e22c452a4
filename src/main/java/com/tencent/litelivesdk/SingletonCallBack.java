/*
 * Holds one JSCallback in a lazily created shared instance, so the callback that Push.startScreen
 * stores can be fetched later through getInstance.
 */
package com.tencent.litelivesdk;

import com.taobao.weex.bridge.JSCallback;

public class SingletonCallBack{

    private static SingletonCallBack instance;

    private JSCallback callBack;

    public static SingletonCallBack getInstance(){
        if (instance == null){
            instance = new SingletonCallBack();
        }
        return instance;
    }

    public void setCallBack(JSCallback jsCallback){
        this.callBack = jsCallback;
    }

    public JSCallback getCallBack(){
        return callBack;
    }

}
