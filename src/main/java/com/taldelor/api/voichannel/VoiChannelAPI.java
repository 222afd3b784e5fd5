/*
 * Single entry point to the group voice intercom SDK: calls are forwarded to one
 * VoiChannelService, to VoiceChannelManager, to ChannelDetailRequester or to the static Settings
 * fields. Joining turns either a plain room number or a Base64-encoded JSON string into a
 * JoinRequest before handing it to the service. Talking is wrapped by a named Monitor that
 * measures the voice data sent in one session. Events reach the caller through the
 * VoiChannelAPIListener objects registered here.
 */
package com.taldelor.api.voichannel;

import android.content.Context;
import android.util.Base64;

import com.taldelor.service.tasks.ChannelDetailRequester;
import com.taldelor.service.VoiChannelService;
import com.taldelor.service.VoiceChannelManager;
import com.taldelor.service.JoinRequest;
import com.taldelor.set.Monitor;
import com.taldelor.set.Settings;

import org.json.JSONObject;

/**
 * 群语音对讲频道SDK的入口（单例）
 */

public class VoiChannelAPI {

    /**
     * Created by the first getInstance call and then reused by every later call in the process.
     */
    private static VoiChannelAPI instance;
    /**
     * Created once in the constructor and shared by almost every method, so all calls act on the
     * same service state.
     */
    private VoiChannelService channelService;

    public static VoiChannelAPI getInstance() {
        if (instance == null) {
            instance = new VoiChannelAPI();
        }
        return instance;
    }

    private VoiChannelAPI() {
        channelService = new VoiChannelService();
    }

    /**
     * 初始化SDK
     * @param context
     * @param appKey 应用标识
     */
    public void init(Context context,String appKey){
        channelService.initialize(context,appKey);
    }

    /**
     * 设置主机和端口
     * @param host 主机
     * @param httpPort http端口
     * @param httpsPort https端口
     */
    public void setHostAndPort(String host,int httpPort,int httpsPort){
        // These are process-wide static fields, so the values apply to whatever later reads
        // Settings, not only to this object.
        Settings.HOST = host;
        Settings.HTTP_PORT = httpPort;
        Settings.HTTPS_PORT = httpsPort;
    }


    /**
     * @param userInfo 用户登陆信息
     */
    public void setLoginInfo(LoginInfo userInfo){
        VoiceChannelManager.getInstance().setLoginInfo(userInfo);
    }

    /**
     * 根据用户ID请求用户昵称
     * @param userIdArray 多个用户的ID数组
     */
    public void requestUserNickname(String[] userIdArray){
        channelService.updateUserList(userIdArray);
    }

    public void exit(){
        channelService.logout();
    }

    /**
     * 登陆频道
     * @param channelInfo 频道
     */
    @Deprecated
    public void joinChannel(String channelInfo){
        // The join request is built with a null password.
        joinChannel(channelInfo,null);
    }

    /**
     * 登陆频道
     * @param channelInfo 频道
     * @param password 频道密码
     */
    @Deprecated
    public void joinChannel(String channelInfo,String password){
        ChannelInfo info = new ChannelInfo(channelInfo,password);
        joinChannel(info);
    }

    /**
     * 登陆频道；频道可以是数字房间号，也可以是Base64编码的JSON（roomId，可选ip、port、udpPort）
     */
    public void joinChannel( ChannelInfo channelInfo ){
        // A null argument is ignored silently, and no listener is told.
        if(channelInfo == null)
            return;

        String channelStr = channelInfo.getChannel();
        JoinRequest request = new JoinRequest();

        try {
            // Plain room number case: for "1024", roomId becomes 1024 and the ip and port fields
            // of the request are left untouched.
            request.roomId = Integer.parseInt(channelStr);
        } catch (NumberFormatException e) {
            // not a plain room id, try the Base64 encoded JSON format
            try{
                // Falls back to reading the channel as Base64 of UTF-8 JSON text whose "roomId"
                // key holds an integer.
                String newDecodeChannel = new String(Base64.decode(channelStr.getBytes("utf-8"), Base64.DEFAULT),"utf-8");
                JSONObject newDecodeChannelJson = new JSONObject(newDecodeChannel);
                request.roomId = newDecodeChannelJson.getInt("roomId");

                // Server address overrides apply only when all three keys are present; with "ip"
                // and "port" but no "udpPort", none of them are copied.
                if(newDecodeChannelJson.has("ip") && newDecodeChannelJson.has("port") && newDecodeChannelJson.has("udpPort")){
                    request.ip = newDecodeChannelJson.getString("ip");
                    request.port = newDecodeChannelJson.getInt("port");
                    request.udpPort = newDecodeChannelJson.getInt("udpPort");
                }
            }catch(Exception ex){
                ex.printStackTrace();
                // Any decode or parse failure ends the join here and is reported as ErrorUnknown
                // with code 999. This includes a missing roomId, and also a null channel: parseInt
                // throws on null, and getBytes then fails.
                channelService.dispatchMessage(999,ErrorType.ErrorUnknown);
                return;
            }
        }

        // The password is copied in both branches.
        request.password = channelInfo.getPassword();
        // Reached for both channel formats once roomId has been set.
        channelService.joinChannel(request);
    }

    /**
     * 退出频道
     */
    public void exitChannel(){
        channelService.reconnect();
    }

    /**
     * 踢出某位成员（群主权限）
     * @param userID 某个用户Id
     */
    public void kickMember(String userID){
        channelService.kickMember(userID);
    }

    /**
     * 开始说话
     */
    public void startTalking(){
        // The send-traffic monitor is started with 0 before the talk request, so
        // getCurrentVoiceTrafficSend covers only this talking session.
        Monitor.get("monitor.single_voice_data_send").start(0L);
        channelService.requestTalk();
    }

    /**
     * 结束说话
     */
    public void stopTalking(){
        channelService.stopTalking();
        // The service stops talking first; only then is the traffic monitor stopped.
        Monitor.get("monitor.single_voice_data_send").stop();
    }

    /**
     * 获取本次说话发送的语音流量
     * @return 没有记录时返回0
     */
    public long getCurrentVoiceTrafficSend() {
        Object obj = Monitor.get("monitor.single_voice_data_send").getValue();
        // Returns 0 when the monitor holds no value; any other value must be a Long or the cast
        // throws ClassCastException.
        if(obj == null) return 0;
        return ((Long)obj).longValue();
    }


    /**
     * 恢复某位用户的发言（群主权限）
     * @param userid 某个用户ID
     */
    public void unsilence(String userid){
        this.channelService.unmuteMember(userid);
    }

    public void silence(String userid){
        this.channelService.muteMember(userid);
    }

    /**
     * 自我屏蔽
     */
    public void mute(){
        this.channelService.muteSelf();
    }
    public void restore(){
        this.channelService.unmuteSelf();
    }

    /**
     * 提升某位用户为群管理员（群主权限）
     * @param userid
     */
    public void elevate(String userid){
        this.channelService.elevateAdmin(userid);
    }

    /**
     * 取消某位管理员权限（群主权限）
     * @param userid
     */
    public void demote(String userid){
        this.channelService.cancelAdmin(userid);
    }

    /**
     * 设置本频道讲话方式（群主权限）
     * @param talkmode
     */
    public void setChannelTalkMode(TalkMode talkmode){
        this.channelService.setTalkMode(talkmode);
    }

    /**
     * 请求频道信息
     * @param token
     */
    public void requestChannelDetail(String token){
        // Goes to the ChannelDetailRequester singleton rather than the channel service.
        ChannelDetailRequester.getInstance().requestChannelDetail(token);
    }

    public void addListener(VoiChannelAPIListener listener) {
        this.channelService.addListener(listener);
    }

    public boolean removeListener(VoiChannelAPIListener listener) {
        return this.channelService.removeListener(listener);
    }

    public boolean removeAllListeners() {
        // Returns whatever the service reports for clearing its listeners.
        return this.channelService.clearListeners();
    }

}
