package com.tencent.litelivesdk;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

/**
 * Weex module that hands each JS call to the Push singleton, passing the instance context where it
 * is needed; all state lives in Push, shared by every instance.
 */
public class TXPush extends WXSDKEngine.DestroyableModule
{

    /**
     * 设置证书
     * @param map 需要包含的字段 licenceURL:String, licenceKEY:String
     */
    @JSMethod
    public void setLicence(JSONObject map)
    {
        // Needs the licence before push features will work; both licenceURL and licenceKEY are
        // read from the map by Push.
        Push.getInstance().setLicence(map, this.mWXSDKInstance.getContext());
    }

    /**
     * 根据cmd取值启动录屏推流/ 软编硬编
     * @param map 需要包含的字段 cmd:String, pushURL:String, direction:Integer (screen = 1), videoConfig:Map (videoResolution:Integer, videoFPS:Integer, videoBitrate:Integer, videoGOP:Integer)
     * (startScreen:启动录屏推流 或者 stopScreen:停止录屏推流)
     * @param callback 回调对象
     */
    @JSMethod
    public void startScreen(JSONObject map, JSCallback callback)
    {
        // One entry point both starts and stops screen push, chosen by the cmd field of the map.
        Push.getInstance().startScreen(map, callback, this.mWXSDKInstance.getContext());
    }

    /**
     * 设置视频质量
     * @param map 需要包含的字段 renderRotation:Integer (landscape=0, portrait=1), frontCamera:Boolean, videoQuality:Integer (VIDEO_QUALITY_STANDARD = 0; VIDEO_QUALITY_HIGH_DEFINITION = 1; VIDEO_QUALITY_SUPER_DEFINITION = 2;)
     */
    @JSMethod
    public void setVideoQuality(JSONObject map)
    {
        Push.getInstance().setVideoQuality(map, this.mWXSDKInstance.getContext());
    }

    /**
     * 连麦配置
     * @param map 需要包含的字段 videoQuality:Integer (VIDEO_QUALITY_LINKMIC_MAIN_PUBLISHER = 2; VIDEO_QUALITY_LINKMIC_SUB_PUBLISHER = 3; VIDEO_QUALITY_LINKMIC_PLAYER = 4;), appScene:Integer (APP_SCENE_VIDEOCALL = 2; APP_SCENE_LIVE = 3; APP_SCENE_LIVESHOW = 4), broadcastMode:Integer (broadcast = 0; guest = 1; admin = 2), playURL:String, pushURL:String, callback:回调Object
     * videoQuality, appScene, broadcastMode若从map中没有读到，默认值分别为VIDEO_QUALITY_LINKMIC_MAIN_PUBLISHER, APP_SCENE_LIVE, broadcast, 回调参数JSONObject值详见 TXLiteAVCode.h 中的错误码以及字符串
     */
    @JSMethod
    public void setCohostConfig(JSONObject map, JSCallback callback)
    {
        // No context is passed here; callback gets the result code and message.
        Push.getInstance().setCohostConfig(map, callback);
    }

    /**
     * 取消连麦配置
     * 回调参数JSONObject值详见 TXLiteAVCode.h 中的错误码以及字符串
     * @param map 需要包含的字段 Key:String, callback:回调Object
     */
    @JSMethod
    public void cancelCohostConfig(JSONObject map, JSCallback callback)
    {
        Push.getInstance().cancelCohostConfig(map, callback);
    }

    /**
     * 停止推流
     */
    @JSMethod
    public void stopPush()
    {
        // Only the push is stopped; background music channels are handled by stopPlayMusic.
        Push.getInstance().stopPush();
    }

    /**
     * 切换前后摄像头
     */
    @JSMethod
    public void switchCamera()
    {
        Push.getInstance().switchCamera(this.mWXSDKInstance.getContext());
    }

    /**
     * 开始播放背景音乐
     *
     * 回调参数JSONObject值详见 TXLiteAVCode.h 中的错误码以及字符串
     * @param map 需要包含的字段 channelID:Integer, musicURL:String, playCount:Integer, publish:Boolean，callback:回调Object
     * musicURL为背景音乐的地址，地址可以是本地文件地址，也可以是网络地址，例如
     * /sdcard/test-music.mp3，如果是网络地址，例如http://your-host/test-music.mp3
     * playCount为选定音乐的循环播放次数，-1为循环播放，0为停止播放，正数为特定的次数
     * publish为开始播放的音乐，是否允许推送到云端，设定为true之后，远端观众和本地观众可以听到主播放的音乐声音；设定为false之后，只有主播自己能听到音乐，远端观众无法听到背景音乐
     */
    @JSMethod
    public void startPlayMusic(JSONObject map, JSCallback callback)
    {
        // playCount -1 loops forever, 0 stops, a positive value plays that many times.
        Push.getInstance().startPlayMusic(this.mWXSDKInstance.getContext(), map, callback);
    }

    /**
     * 停止播放背景音乐
     *
     * @param map 需要包含的字段 channelID:Integer
     *
     */
    @JSMethod
    public void stopPlayMusic(JSONObject map)
    {
        Push.getInstance().stopPlayMusic(this.mWXSDKInstance.getContext(), map);
    }

    /**
     * 暂停播放背景音乐
     *
     * @param map 需要包含的字段 channelID:Integer
     */
    @JSMethod
    public void pausePlayMusic(JSONObject map)
    {
        Push.getInstance().pausePlayMusic(this.mWXSDKInstance.getContext(), map);
    }

    /**
     * 恢复播放背景音乐
     *
     * @param map 需要包含的字段 channelID:Integer
     */
    @JSMethod
    public void resumePlayMusic(JSONObject map)
    {
        Push.getInstance().resumePlayMusic(this.mWXSDKInstance.getContext(), map);
    }

    /**
     * 设置背景音乐混音的音量大小（主播远端音量大小）
     *
     * @param map 需要包含的字段 channelID:Integer, volume:float
     */
    @JSMethod
    public void setMusicPublishVolume(JSONObject map)
    {
        // Changes only what remote viewers hear; setMusicPlayoutVolume changes the local level.
        Push.getInstance().setMusicPublishVolume(this.mWXSDKInstance.getContext(), map);
    }

    /**
     * 设置背景音乐的本地音量大小（主播本地音量音量大小）
     *
     * @param map 需要包含的字段 channelID:Integer, volume:float
     */
    @JSMethod
    public void setMusicPlayoutVolume(JSONObject map)
    {
        Push.getInstance().setMusicPlayoutVolume(this.mWXSDKInstance.getContext(), map);
    }

    /**
     * 同时设置发布端和本地播放的音量
     *
     * @param map 需要包含的字段 channelID:Integer, volume:float
     */
    @JSMethod
    public void setAllMusicVolume(JSONObject map)
    {
        Push.getInstance().setAllMusicVolume(this.mWXSDKInstance.getContext(), map);
    }

    /**
     * Empty on purpose in effect: Push is a singleton, so destroying one module leaves the push
     * session running.
     */
    @Override
    public void destroy()
    {

    }

}
