package com.taldelor.service;

/**
 * Callback contract for voice channel events; each method gets an SdkModel message type plus an
 * event-specific payload.
 */
public interface VoiceEventListener
{
    void onSdkMessage(SdkModel.MsgType type, Object data);
    void onChannelMessage(SdkModel.MsgType errorType, Object data);
    void onChannelEvent(SdkModel.MsgType errorType, SdkModel.ChannelState channel, SdkModel.UserInfo info);
    void onUserEvent(SdkModel.MsgType errorType, SdkModel.UserInfo info, SdkModel.UserInfo info2);
    void onError(SdkModel.ErrorMsgType errorType, Object data);
}
