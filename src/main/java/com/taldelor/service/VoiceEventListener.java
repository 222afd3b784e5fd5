/*
 * Callbacks through which SDK events arrive: general and channel messages, channel and user state
 * changes, and errors, each tagged with a type.
 */
package com.taldelor.service;

public interface VoiceEventListener
{
    void onSdkMessage(SdkModel.MsgType type, Object data);
    void onChannelMessage(SdkModel.MsgType type, Object data);
    void onChannelEvent(SdkModel.MsgType type, SdkModel.ChannelState channel, SdkModel.UserInfo info);
    void onUserEvent(SdkModel.MsgType type, SdkModel.UserInfo info, SdkModel.UserInfo operator);
    void onError(SdkModel.ErrorMsgType errorType, Object data);
}
