/*
 * Bridges JSON commands from a Weex JS layer to a TXLivePusher for live pushing, background music
 * and screen capture, and builds and sends stream-mix requests for co-host and PK layouts. One
 * Push instance, created lazily, owns a single pusher that getPusher builds from the first Context
 * it receives, and every music, quality and camera call goes through that pusher. setCohostConfig
 * and cancelCohostConfig store the parsed settings in fields, build a fresh StreamMixturer and
 * then start a thread. The mixer reads those fields to build the request JSON, signs it with an
 * MD5 of the key and the current time, and posts it through HttpRequests on another thread. It
 * reports each send and each reply through the stored JSCallback, and on failure it resends after
 * a two-second pause until the attempt count runs out.
 */
package com.tencent.litelivesdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.http.HttpRequests;
import com.tencent.http.HttpResponse;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.utils.TCUtils;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.json.JSONArray;

public class Push {

    /**
     * Created lazily by getPusher and kept after stopPush, so later calls reuse the same pusher
     * object.
     */
    TXLivePusher _pusher;
    private Context context;
    protected static final String TAG = TXPush.class.getName();
    TXLivePushConfig _config;
    /**
     * The shared instance returned by getInstance; it is created on the first call, with no
     * locking.
     */
    private static Push instance;

    /**
     * Replaced on each setCohostConfig or cancelCohostConfig call; internalSendRequest reports the
     * request but returns without posting while this is still null.
     */
    protected HttpRequests mHttpRequest = null;
    /**
     * Rebuilt on each cohost call, so its main id, PK id and sub-stream list start empty every
     * time.
     */
    protected StreamMixturer mStreamMixturer;

    /**
     * Values of the "model" key; requestMergeStream sends any value other than STREAM_MIX_MODE_PK
     * down the join-anchor branch.
     */
    private static final int STREAM_MIX_MODE_JOIN_ANCHOR = 0;     //连麦模式
    private static final int STREAM_MIX_MODE_PK = 1;              //pk模式

    /**
     * Cohost settings parsed from the JS call; StreamMixturer reads them later from its worker
     * threads when it builds and signs requests.
     */
    private Integer _appId;
    private String _key;
    private String _urls;
    /**
     * Comma-split form of _urls; it stays null when no "urls" key is given, and both add methods
     * then return without sending.
     */
    private String [] _playUrlArray;
    private String _pushUrl;
    private Integer _retryCount;

    Integer _quality;
    Boolean _adjustBitrate;
    Boolean _adjustResolution;
    private Integer _model;

    /**
     * Sub-picture size and bottom margin for the join-anchor layout; setCohostConfig defaults them
     * to 160, 240 and 90.
     */
    private Integer _subWidth;
    private Integer _subHeight;
    private Integer _offsetHeight;
    /**
     * Receives mix progress messages; internalSendRequest and its response handler invoke it for
     * every send and every reply.
     */
    private JSCallback jsCallback;

    public static Push getInstance(){
        if (instance == null){
            instance = new Push();
        }
        return instance;
    }

    /**
     * The pusher and the stored context are set only on the first call; contexts passed on later
     * calls are ignored.
     */
    public TXLivePusher getPusher(Context context){
        if (_pusher == null){
            this.context =context;
            _pusher = new TXLivePusher(context);
        }
        return _pusher;
    }

    /**
     * Reads licenceURL and key from the JSON and registers them with TXLiveBase for the given
     * context.
     */
    public void setLicence(JSONObject jsonObject,Context context){
        String url =  jsonObject.getString("licenceURL");
        String key =  jsonObject.getString("key");
        TXLiveBase.getInstance().setLicence(context, url, key);
    }

    /**
     * Stores the callback in the SingletonCallBack holder, then starts TCScreenAnchorActivity with
     * the url and audio flag as extras. The "audio" key must be present, because fastjson
     * getInteger returns null for a missing key and unboxing that into an int throws.
     */
    public void startScreen(JSONObject jsonObject, JSCallback jsCallback, Context context){
        SingletonCallBack.getInstance().setCallBack(jsCallback);
        String url =  jsonObject.getString("url");
        int audio =  jsonObject.getInteger("audio");
        Intent intent = new Intent(context, TCScreenAnchorActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("audio",audio);
        context.startActivity(intent);
    }

    /**
     * Saves the quality and the adaptive flags in fields, then forwards them to the pusher. The
     * Integer and Boolean values are unboxed for the call, so a missing key throws.
     */
    public void setVideoQuality(JSONObject jsonObject, Context context){
        _quality =  jsonObject.getInteger("quality");
        _adjustBitrate =  jsonObject.getBoolean("adjustBitrate");
        _adjustResolution =  jsonObject.getBoolean("adjustResolution");
        getPusher(context).setVideoQuality(_quality,_adjustBitrate, _adjustResolution);
    }

    /**
     * Resets every cohost field to its default unless the JSON supplies it, so values from an
     * earlier call do not carry over; appId is required. The defaults are 5 attempts, an empty
     * key, model 0 (join anchor) and a 160x240 sub picture with a 90 offset. All fields and
     * jsCallback are assigned before the thread starts, so the thread sees them.
     */
    public void setCohostConfig(JSONObject jsonObject,JSCallback jsCallback){
        mHttpRequest = new HttpRequests("http://fcgi.video.qcloud.com/");
        mStreamMixturer = new StreamMixturer();
        _appId = jsonObject.getInteger("appId");
        _retryCount = 5;
        if (jsonObject.containsKey("retryCount")) {
            _retryCount = jsonObject.getInteger("retryCount");
        }
        _key = "";
        if (jsonObject.containsKey("key")) {
            _key = jsonObject.getString("key");
        }
        _urls = "";
        _playUrlArray = null;
        if (jsonObject.containsKey("urls")) {
            _urls = jsonObject.getString("urls");
            // For example "a,b" yields two entries, and each becomes one sub or PK stream id.
            _playUrlArray = _urls.split(",");
        }
        _model = STREAM_MIX_MODE_JOIN_ANCHOR;
        if (jsonObject.containsKey("model")) {
            _model = jsonObject.getInteger("model");
        }
        _pushUrl = "";
        if (jsonObject.containsKey("pushUrl")) {
            _pushUrl = jsonObject.getString("pushUrl");
            // The main stream id is set only when pushUrl is given; without it,
            // sendStreamMergeRequest and addPKVideoStream return before sending.
            mStreamMixturer.setMainVideoStream(_pushUrl);
        }
        _subWidth = 160;
        if (jsonObject.containsKey("subWidth")) {
            _subWidth = jsonObject.getInteger("subWidth");
        }
        _subHeight = 240;
        if (jsonObject.containsKey("subHeight")) {
            _subHeight = jsonObject.getInteger("subHeight");
        }
        _offsetHeight = 90;
        if (jsonObject.containsKey("offsetHeight")) {
            _offsetHeight = jsonObject.getInteger("offsetHeight");
        }
        this.jsCallback =jsCallback;
        new Thread() {
            @Override
            public void run() {
                super.run();
                requestMergeStream(_retryCount,_playUrlArray,_model);
            }
        }.start();
    }

    /**
     * Unlike setCohostConfig, this keeps the previous key and push URL when they are not given. It
     * still builds a new mixer, whose main id is set from the push URL kept.
     */
    public void cancelCohostConfig(JSONObject jsonObject,JSCallback jsCallback){
        mHttpRequest = new HttpRequests("http://fcgi.video.qcloud.com/");
        mStreamMixturer = new StreamMixturer();
        _appId = jsonObject.getInteger("appId");
        _retryCount = 5;
        if (jsonObject.containsKey("retryCount")) {
            _retryCount = jsonObject.getInteger("retryCount");
        }
        if (jsonObject.containsKey("key")) {
            _key = jsonObject.getString("key");
        }
        if (jsonObject.containsKey("pushUrl")) {
            _pushUrl = jsonObject.getString("pushUrl");
        }
        // Always reapplied to the new mixer, so the cancel request names the session of the last
        // push URL stored; if none was ever stored, the id comes out null.
        mStreamMixturer.setMainVideoStream(_pushUrl);
        this.jsCallback =jsCallback;
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Builds the cancel request and sends it at once, allowing up to _retryCount
                // attempts if replies report failure.
                cancelMergeStream();
            }
        }.start();
    }

    /**
     * Starts music track ID from path, then registers an observer for the same ID that turns
     * start, progress and completion events into JSON messages with a "type" field. Missing keys
     * fall back to an empty path, loop count 0 and ID 0.
     */
    public void startPlayMusic(Context context, JSONObject jsonObject, JSCallback jsCallback){
        String path = "";
        if (jsonObject.containsKey("path")){
            path = jsonObject.getString("path");
        }
        int loopCount = 0;
        if (jsonObject.containsKey("loopCount")){
            loopCount = jsonObject.getIntValue("loopCount");
        }
        int ID = 0;
        if (jsonObject.containsKey("ID")){
            ID = jsonObject.getIntValue("ID");
        }
        // 音乐加载完成后，自动开始播放
        TXAudioEffectManager.AudioMusicParam param = new TXAudioEffectManager.AudioMusicParam(ID, path);
        param.loopCount = loopCount;
        getPusher(context).getAudioEffectManager().startPlayMusic(param);
        // invokeAndKeepAlive keeps the JS callback usable, so it can fire for every progress event
        // and not only the first.
        getPusher(context).getAudioEffectManager().setMusicObserver(ID, new TXAudioEffectManager.TXMusicPlayObserver() {

            @Override
            public void onStart(int id, int errCode) {
                //开始播放背景音
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type","onStart");
                    jsonObject.put("code",errCode);
                    if (jsCallback != null){
                        jsCallback.invokeAndKeepAlive(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPlayProgress(int id, long curPtsMS, long durationMS) {
                //播放进度回调
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type","onProgress");
                    jsonObject.put("progressMS",curPtsMS);
                    jsonObject.put("durationMS",durationMS);
                    if (jsCallback != null){
                        jsCallback.invokeAndKeepAlive(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete(int id, int errCode) {
                //播放完毕
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type","onComplete");
                    jsonObject.put("code",errCode);
                    if (jsCallback != null){
                        jsCallback.invokeAndKeepAlive(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The stop, pause, resume and per-track volume methods below all read ID with a default of 0,
     * so a call without ID targets track 0.
     */
    public void stopPlayMusic(Context context,JSONObject jsonObject){
        int ID = 0;
        if (jsonObject.containsKey("ID")){
            ID = jsonObject.getIntValue("ID");
        }
        getPusher(context).getAudioEffectManager().stopPlayMusic(ID);
    }

    public void pausePlayMusic(Context context,JSONObject jsonObject){
        int ID = 0;
        if (jsonObject.containsKey("ID")){
            ID = jsonObject.getIntValue("ID");
        }
        getPusher(context).getAudioEffectManager().pausePlayMusic(ID);
    }

    public void resumePlayMusic(Context context,JSONObject jsonObject){
        int ID = 0;
        if (jsonObject.containsKey("ID")){
            ID = jsonObject.getIntValue("ID");
        }
        getPusher(context).getAudioEffectManager().resumePlayMusic(ID);
    }

    /**
     * Volume defaults to 0 when absent, so a call without "volume" sets the track's published
     * volume to 0.
     */
    public void setMusicPublishVolume(Context context,JSONObject jsonObject){
        int ID = 0;
        if (jsonObject.containsKey("ID")){
            ID = jsonObject.getIntValue("ID");
        }
        int volume = 0;
        if (jsonObject.containsKey("volume")){
            volume = jsonObject.getIntValue("volume");
        }
        getPusher(context).getAudioEffectManager().setMusicPublishVolume(ID,volume);
    }

    public void setMusicPlayoutVolume (Context context,JSONObject jsonObject){
        int ID = 0;
        if (jsonObject.containsKey("ID")){
            ID = jsonObject.getIntValue("ID");
        }
        int volume = 0;
        if (jsonObject.containsKey("volume")){
            volume = jsonObject.getIntValue("volume");
        }
        getPusher(context).getAudioEffectManager().setMusicPlayoutVolume(ID,volume);
    }

    /**
     * Applies one volume to every music track; a missing "volume" gives 0.
     */
    public void setAllMusicVolume (Context context,JSONObject jsonObject){
        int volume = 0;
        if (jsonObject.containsKey("volume")){
            volume = jsonObject.getIntValue("volume");
        }
        getPusher(context).getAudioEffectManager().setAllMusicVolume(volume);
    }

    /**
     * 多人连麦
     * @param urls 一组CDN流地址
     * @param model 混流模式：0 - 连麦模式 1 - PK 模式。
     */
    private void requestMergeStream(Integer retryCount, String[] urls, Integer model) {
        if (model == STREAM_MIX_MODE_PK) {
            mStreamMixturer.addPKVideoStream(urls);
        } else {
            mStreamMixturer.addSubVideoStream(urls);
        }

    }

    private void cancelMergeStream() {
        // createCancelRequestParam returns null only if building the JSON threw, and then nothing
        // is sent.
        org.json.JSONObject requestParam = mStreamMixturer.createCancelRequestParam();
        if(requestParam == null)
            return;
        mStreamMixturer.internalSendRequest(_retryCount,true, requestParam);
    }

    /**
     * Stops music, camera preview and pushing in that order, clearing the listener before
     * stopPusher. It does nothing if no pusher was ever created, and the pusher object is kept for
     * reuse.
     */
    public void stopPush() {
        if (_pusher != null) {
            _pusher.stopBGM();
            _pusher.stopCameraPreview(true);
            _pusher.setPushListener(null);
            _pusher.stopPusher();
        }
    }

    public void switchCamera(Context context){
        getPusher(context).switchCamera();
    }

    // 组装并发送混流请求（连麦与 PK）
    private class StreamMixturer {

        /**
         * Used as the mix session id and the output id in every request; the start and PK paths
         * skip sending while it is null or empty.
         */
        private String mMainStreamId = "";
        private String mPKStreamId = "";
        /**
         * Also read by each request thread to build its log line.
         */
        private Vector<String> mSubStreamIds = new Vector<String>();

        /**
         * Canvas size for the join-anchor layout: 540x960 unless setMainVideoStreamResolution
         * received two positive values.
         */
        private int mMainStreamWidth = 540;
        private int mMainStreamHeight = 960;

        public StreamMixturer() {
        }

        public void setMainVideoStream(String url) {
            mMainStreamId = getStreamIDByStreamUrl(url);
            Log.e(TAG, "MergeVideoStream: setMainVideoStream " + mMainStreamId);
        }

        /**
         * Ignores non-positive sizes, so the layout math never works from a zero or negative
         * canvas.
         */
        public void setMainVideoStreamResolution(int width, int height) {
            if (width > 0 && height > 0) {
                mMainStreamWidth = width;
                mMainStreamHeight = height;
            }
        }

        /**
         * Replaces the whole sub-stream list with ids parsed from urls, then sends a join-anchor
         * mix request using _retryCount attempts. Returns without change when more than three ids
         * are already held, or when urls is null or empty.
         */
        public void addSubVideoStream(String[] urls) {
            //排除异常的输入或者超出当前设计的最大上麦人数
            if (mSubStreamIds.size() > 3) {
                return;
            }
            if (urls == null || urls.length == 0) {
                return;
            }
            mSubStreamIds.clear();
            for (String url : urls) {
                String streamId = getStreamIDByStreamUrl(url);
                mSubStreamIds.add(streamId);
            }
            sendStreamMergeRequest(_retryCount);
        }

        /**
         * Looks for the id ignoring case; only when found does it remove the id and resend the
         * layout with a single attempt.
         */
        public void delSubVideoStream(String url) {
            String streamId = getStreamIDByStreamUrl(url);
            Log.e(TAG, "MergeVideoStream: delSubVideoStream " + streamId);
            //遍历，找到需要删除的流
            boolean hasStream = false;
            for (String subStream : mSubStreamIds) {
                if (subStream.equalsIgnoreCase(streamId)) {
                    hasStream = true;
                    break;
                }
            }
            if (hasStream) {
                mSubStreamIds.remove(streamId);
                sendStreamMergeRequest(1);
            }
        }

        /**
         * Takes only urls[0] as the opponent and sends the split-screen layout with up to five
         * attempts. It stops early when either the main id or the PK id is missing.
         */
        public void addPKVideoStream(String[] urls) {
            if (urls == null || urls.length == 0) {
                return;
            }
            //只处理第一个 pk 流
            mPKStreamId = getStreamIDByStreamUrl(urls[0]);
            if (mMainStreamId == null || mMainStreamId.length() == 0) {
                return;
            } else {
                if (mPKStreamId == null || mPKStreamId.length() == 0) {
                    return;
                }
            }
            Log.e(TAG, "MergeVideoStream: addPKVideoStream " + mPKStreamId);
            //重新采用pk 布局参数
            org.json.JSONObject requestParam = createPKRequestParam();
            if(requestParam == null)
                return;
            internalSendRequest(5,true, requestParam);
        }

        /**
         * Clearing the PK id makes createPKRequestParam fall back to the single main-stream
         * layout, which is then sent with one attempt.
         */
        public void delPKVideoStream(String url) {
            mPKStreamId = null;
            if(mMainStreamId == null || mMainStreamId.length() == 0)
                return;
            getStreamIDByStreamUrl(url);
            Log.e(TAG, "MergeVideoStream: delPKStream");
            //重新采用pk 布局参数
            org.json.JSONObject requestParam = createPKRequestParam();
            if(requestParam == null)
                return;
            internalSendRequest(1,true, requestParam);
        }

        /**
         * Clears all ids and restores the 540x960 canvas; after this, the start and PK send paths
         * return early until a main stream is set again.
         */
        public void resetMergeState() {
            Log.e(TAG, "MergeVideoStream: resetMergeState");
            mSubStreamIds.clear();
            mMainStreamId = null;
            mPKStreamId = null;
            mMainStreamWidth = 540;
            mMainStreamHeight = 960;
        }

        /**
         * retryIndex is the total number of attempts internalSendRequest may make for this
         * request.
         */
        private void sendStreamMergeRequest(int retryIndex) {
            if (mMainStreamId == null || mMainStreamId.length() == 0) {
                return;
            }
            org.json.JSONObject requestParam = createRequestParam();
            if(requestParam == null)
                return;
            internalSendRequest(retryIndex,true, requestParam);
        }

        /**
         * Each attempt runs on its own thread. It optionally waits two seconds, signs with an MD5
         * of the key followed by the current Unix time in seconds, reports the outgoing request to
         * jsCallback, and posts it through mHttpRequest. A missing reply, or a nonzero code or
         * merge_code, schedules a delayed attempt with retryIndex lowered by one. The same
         * requestParam object is resent, so its timestamp and eventId keep the values from when it
         * was built.
         */
        private void internalSendRequest(final int retryIndex,final boolean runImmediately, final org.json.JSONObject requestParam) {
            new Thread() {
                @Override
                public void run() {
                    if (!runImmediately) {
                        try {
                            sleep(2 * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String log = "mainStream: " + mMainStreamId;
                    for (int i = 0; i < mSubStreamIds.size(); ++i) {
                        log += " subStream" + i + ": " + mSubStreamIds.get(i);
                    }
                    //签名为时效性签名，超过一定时间该签名就失效，所以固定签名就会导致合流不能长时间工作。
                    long timestamp = System.currentTimeMillis()/1000;
                    String sign = null;
                    try {
                        // For key k and time 100, the hashed text is "k100".
                        sign = TCUtils.getMD5Encryption(String.format("%s%d", _key, timestamp));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Replaces log with the full outgoing message, including the stream list and
                    // the request JSON.
                    log = " send request, " + log + " retryIndex: " + retryIndex + "    " + requestParam.toString();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("msg",log);
                    jsCallback.invokeAndKeepAlive(jsonObject);
                    Log.e(TAG, log);
                    // Checked after the message to JS, so the request is reported even when no
                    // HTTP client exists.
                    if (mHttpRequest == null) {
                        return;
                    }
                    mHttpRequest.mergeStream(_appId, sign, requestParam, new HttpRequests.OnResponseCallback<HttpResponse.MergeStream>() {
                        @Override
                        public void onResponse(int retCode, String retMsg, HttpResponse.MergeStream data) {
                            String log = "recv response, message = " + (data != null ? "[code = " + data.code + " msg = " + data.message +"code = " + data.merge_code + "]" : "null");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("msg",log);
                            if (data != null) {
                                jsonObject.put("code",data.code);
                            }
                            jsCallback.invokeAndKeepAlive(jsonObject);
                            Log.e(TAG,log);
                            //合流失败，延时后重试
                            if (data == null || data.code != 0 || data.merge_code != 0) {
                                // With retryIndex 5 the chain makes at most five attempts (5, 4,
                                // 3, 2, 1); when attempt 1 fails, count is 0 and retrying stops.
                                int count = retryIndex - 1;
                                if (count > 0){
                                    // Passing false makes the new thread sleep two seconds before
                                    // it sends.
                                    internalSendRequest(count, false, requestParam);
                                }
                            }
                        }
                    });
                }
            }.start();
        }

        // 连麦混流参数：主画面在底层，连麦小画面从右下方依次向上叠加
        private org.json.JSONObject createRequestParam() {
            org.json.JSONObject requestParam = null;
            try {
                //input stream list
                int subStreamWidth = _subWidth;
                int subStreamHeight = _subHeight;
                int subStreamOffsetY = _offsetHeight;

                // A canvas narrower than 540 or shorter than 960 switches to fixed 120x180 tiles
                // with a 60 offset, ignoring the configured sizes.
                if (mMainStreamWidth < 540 || mMainStreamHeight < 960) {
                    subStreamWidth = 120;
                    subStreamHeight = 180;
                    subStreamOffsetY = 60;
                }
                // Tiles are right-aligned. With the 540x960 canvas and the 160x240 tile with
                // offset 90, x = 380 and the first tile's y = 960 - 240 - 90 = 630.
                int subStreamX = mMainStreamWidth- subStreamWidth;
                int subStreamY = mMainStreamHeight - subStreamHeight - subStreamOffsetY;

                //设置主画面
                JSONArray jsonArray = new JSONArray();
                {
                    // The main stream gets only layer 1, with no size or position.
                    org.json.JSONObject inputStream = new org.json.JSONObject();
                    org.json.JSONObject layoutParams = new org.json.JSONObject();
                    layoutParams.put("image_layer", 1);
                    inputStream.put("input_stream_id", mMainStreamId);
                    inputStream.put("layout_params", layoutParams);
                    jsonArray.put(inputStream);
                }

                int nLayerIndex = 2;
                for (String subStreamId : mSubStreamIds) {
                    org.json.JSONObject inputStream = new org.json.JSONObject();
                    org.json.JSONObject layoutParams = new org.json.JSONObject();
                    layoutParams.put("image_layer", nLayerIndex);
                    layoutParams.put("image_width", subStreamWidth);
                    layoutParams.put("image_height", subStreamHeight);
                    layoutParams.put("location_x", subStreamX);
                    // Each later tile moves up one tile height, so with the defaults layers 2, 3
                    // and 4 get y = 630, 390 and 150.
                    layoutParams.put("location_y", subStreamY - (nLayerIndex - 2) * subStreamHeight);
                    inputStream.put("input_stream_id", subStreamId);
                    inputStream.put("layout_params", layoutParams);
                    jsonArray.put(inputStream);
                    ++nLayerIndex;
                }

                //set interface
                org.json.JSONObject _interface = new org.json.JSONObject();
                org.json.JSONObject para = new org.json.JSONObject();
                para.put("app_id", _appId);
                para.put("interface", "mix_streamv2.start_mix_stream_advanced");
                // The start, PK and cancel builders all use the main stream id here, so a cancel
                // addresses the same session a start opened.
                para.put("mix_stream_session_id", mMainStreamId);
                para.put("output_stream_id", mMainStreamId);
                para.put("input_stream_list", jsonArray);

                _interface.put("interfaceName", "Mix_StreamV2");
                _interface.put("para", para);

                //set requst data
                requestParam = new org.json.JSONObject();
                // Seconds since the epoch, taken at build time; the same value also serves as
                // eventId.
                requestParam.put("timestamp", System.currentTimeMillis()/1000);
                requestParam.put("eventId", System.currentTimeMillis()/1000);
                requestParam.put("interface", _interface);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return requestParam;
        }

        /**
         * Builds the cancel_mix_stream request for the session named by the main stream id. Unlike
         * the start builders, it has no input list and does not check that the id is set.
         */
        private org.json.JSONObject createCancelRequestParam() {
            org.json.JSONObject requestParam = null;

            try {
                //set interface
                org.json.JSONObject _interface = new org.json.JSONObject();
                org.json.JSONObject para = new org.json.JSONObject();
                para.put("app_id", _appId);
                para.put("interface", "mix_streamv2.cancel_mix_stream");
                para.put("mix_stream_session_id", mMainStreamId);
                para.put("output_stream_id", mMainStreamId);


                _interface.put("interfaceName", "Mix_StreamV2");
                _interface.put("para", para);

                //set requst data
                requestParam = new org.json.JSONObject();
                requestParam.put("timestamp", System.currentTimeMillis()/1000);
                requestParam.put("eventId", System.currentTimeMillis()/1000);
                requestParam.put("interface", _interface);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return requestParam;
        }

        /**
         * Builds the PK layout on a 720x640 canvas. With a PK id, the main stream appears twice
         * (once at layer 1 at full canvas size with input_type 3, and once in the left half), and
         * the PK stream fills the right half. Without a PK id, only the main stream is sent at
         * layer 1. Returns null when there is no main stream id.
         */
        private org.json.JSONObject createPKRequestParam() {
            if (mMainStreamId == null || mMainStreamId.length() == 0) {
                return null;
            }

            org.json.JSONObject requestParam = null;
            try {
                //input stream list
                JSONArray jsonArray = new JSONArray();
                {
                    if (mPKStreamId != null && mPKStreamId.length() > 0) {
                        //设置原始 板式
                        org.json.JSONObject inputStream = new org.json.JSONObject();
                        org.json.JSONObject layoutParams = new org.json.JSONObject();
                        layoutParams.put("image_layer", 1);
                        layoutParams.put("input_type", 3 );
                        layoutParams.put("image_width", 720);
                        layoutParams.put("image_height", 640);
                        inputStream.put("input_stream_id", mMainStreamId);
                        inputStream.put("layout_params", layoutParams);
                        jsonArray.put(inputStream);

                        //左侧原始布局
                        inputStream = new org.json.JSONObject();
                        layoutParams = new org.json.JSONObject();
                        layoutParams.put("image_layer", 2);
                        // 720/2 = 360, so the left tile covers x 0 to 359 and the right tile
                        // starts at x 360.
                        layoutParams.put("image_width", 720/2);
                        layoutParams.put("image_height", 640);
                        layoutParams.put("location_x", 0);
                        layoutParams.put("location_y", 0);
                        inputStream.put("input_stream_id", mMainStreamId);
                        inputStream.put("layout_params", layoutParams);
                        jsonArray.put(inputStream);

                        //添加右侧
                        org.json.JSONObject inputStream2 = new org.json.JSONObject();
                        org.json.JSONObject layoutParams2 = new org.json.JSONObject();
                        layoutParams2.put("image_layer", 3);
                        layoutParams2.put("image_width", 720/2);
                        layoutParams2.put("image_height", 640);
                        layoutParams2.put("location_x", 720/2);
                        layoutParams2.put("location_y", 0);
                        inputStream2.put("input_stream_id", mPKStreamId);
                        inputStream2.put("layout_params", layoutParams2);
                        jsonArray.put(inputStream2);
                    } else {
                        //设置原始 板式
                        org.json.JSONObject inputStream = new org.json.JSONObject();
                        org.json.JSONObject layoutParams = new org.json.JSONObject();
                        layoutParams.put("image_layer", 1);
                        inputStream.put("input_stream_id", mMainStreamId);
                        inputStream.put("layout_params", layoutParams);
                        jsonArray.put(inputStream);
                    }
                }

                //set interface
                org.json.JSONObject _interface = new org.json.JSONObject();
                org.json.JSONObject para = new org.json.JSONObject();
                para.put("app_id", "");
                para.put("interface", "mix_streamv2.start_mix_stream_advanced");
                para.put("mix_stream_session_id", mMainStreamId);
                para.put("output_stream_id", mMainStreamId);
                para.put("input_stream_list", jsonArray);

                _interface.put("interfaceName", "Mix_StreamV2");
                _interface.put("para", para);

                //set requst data
                requestParam = new org.json.JSONObject();
                requestParam.put("timestamp", System.currentTimeMillis()/1000);
                requestParam.put("eventId", System.currentTimeMillis()/1000);
                requestParam.put("interface", _interface);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return requestParam;
        }

        /**
         * Reduces a play or push URL to its stream id by dropping the query, then everything up to
         * the last slash, then everything from the first dot. For example a/live/s1.flv?t=1
         * becomes a/live/s1.flv, then s1.flv, then s1. Returns null for null or empty input, and
         * whenever a step leaves an empty string, as with a path ending in a slash.
         */
        private String getStreamIDByStreamUrl(String streamUrl) {
            if (streamUrl == null || streamUrl.length() == 0) {
                return null;
            }
            //去掉 ?txSecret,txTime 等参数
            int pos = streamUrl.indexOf("?");
            if (pos != -1)
                streamUrl = streamUrl.substring(0, pos);
            if (streamUrl == null || streamUrl.length() == 0) {
                return null;
            }

            //去掉路径部分
            String streamId = streamUrl;
            pos = streamUrl.lastIndexOf("/");
            if (pos != -1)
                streamId = streamUrl.substring(pos + 1);
            if (streamId == null || streamId.length() == 0) {
                return null;
            }

            //去掉包括.flv等字符串
            pos = streamId.indexOf(".");
            if (pos != -1)
                streamId = streamId.substring(0, pos);
            if (streamId == null || streamId.length() == 0) {
                return null;
            }
            return streamId;
        }

    }

}
