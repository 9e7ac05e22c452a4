package com.tencent.litelivesdk;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.rtmp.TXLivePusher;

/**
 * Started by Push.startScreen with extras "url" and "audio": pushes the screen to url through the
 * shared pusher, muted unless audio is 1, reports {"ret": result} through SingletonCallBack and
 * finishes.
 */
public class TCScreenAnchorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TXLivePusher pusher = Push.getInstance().getPusher(this);
        pusher.setMute(getIntent().getIntExtra("audio", 0) != 1);
        int result = pusher.startPusher(getIntent().getStringExtra("url"));
        pusher.startScreenCapture();
        JSCallback callback = SingletonCallBack.getInstance().getCallBack();
        if (callback != null) {
            JSONObject object = new JSONObject();
            object.put("ret", result);
            callback.invoke(object);
        }
        finish();
    }
}
