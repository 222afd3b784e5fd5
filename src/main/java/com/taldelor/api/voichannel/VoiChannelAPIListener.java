/*
 * Callback contract for channel events, registered through VoiChannelAPI.addListener. Its methods
 * report login and channel results, member lists and roles, mute and talk state, nicknames,
 * channel details and errors.
 */
package com.taldelor.api.voichannel;

import java.util.Map;

public interface VoiChannelAPIListener {

    public void onExit(boolean success);

    public void onJoinChannel(boolean success);

    public void onGetChannelMember(String json);

    public void onGetUserNickname(Map<String,String> userList);

    public void onExitChannel(boolean success);

    public void onChannelRemoved();

    public void onRemoveChannelMember(String userId);

    /**
     * Carries the new silenced flag together with the id of the affected user.
     */
    public void onSilencedStateChanged(boolean silenced,String userId);

    public void onMuteStateChanged(boolean mute);

    public void onStartTalking(String userNickName);

    public void onStopTalking(String userNickName);

    public void notifyChannelMemberTypes(Map<String, MemberType> displayNames);

    public void notifyChannelTalkMode(TalkMode state);
    /**
     * 频道信息的返回
     * @param info
     */
    public void onGetChannelDetail(ChannelInfo info);

    // called with the error that occurred
    public void onError(ErrorType error);

}
