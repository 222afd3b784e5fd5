/*
 * Receives voice channel events through VoiceEventListener and turns each into an integer message
 * code passed to VoiChannelService.dispatchMessage. Membership, talk and admin events each get
 * their own code, while leaving, being kicked and going offline all share code 4. Every failure is
 * converted to an ErrorType and sent under code 999. onError also drives token handling on the
 * service: it calls resetCreatingToken after a token error and handleTokenInvalid after a transfer
 * fault. It skips reporting when refreshTokenIfExpired returns true.
 */
package com.taldelor.service;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.service.SdkModel.ChannelState;
import com.taldelor.service.SdkModel.ErrorMsgType;
import com.taldelor.service.SdkModel.LoginFailReason;
import com.taldelor.service.SdkModel.MsgType;
import com.taldelor.service.SdkModel.PermissionDenyType;
import com.taldelor.service.SdkModel.TalkState;
import com.taldelor.service.SdkModel.UserInfo;
import com.taldelor.set.Globals;

public class ServiceCallback implements VoiceEventListener
{
	private VoiChannelService apiServer;
	private VoiceChannelManager sdkClient;
	
	public ServiceCallback(VoiChannelService apiServer,VoiceChannelManager sdkClient)
	{
		this.apiServer=apiServer;
		this.sdkClient=sdkClient;
	}

	@Override
	public void onSdkMessage(MsgType msgtype, Object content) 
	{
		// Registration and connection are only logged; only login success reaches the service, as
		// code 0 with the content passed through unchanged.
		if(msgtype==MsgType.ALSDKMsgRegSucceed)
		{
			Globals.logError(this, "Registr WebServer successfully.");
		}
		
		if(msgtype==MsgType.ALSDKMsgConnected)
		{
			Globals.logError(this, "Connected VoiceChannel successfully.");
		}
		
		if(msgtype==MsgType.ALSDKMsgLoginSucceed)
		{
			apiServer.dispatchMessage(0, content);
		}
	}

	@Override
	public void onChannelMessage(MsgType msgtype, Object content) {

		// Message types with no branch fall through and are dropped; ACL messages are matched
		// explicitly but likewise produce nothing.
		if(msgtype==MsgType.ALSDKMsgChannelGetMembersType)
		{
			apiServer.dispatchMessage(11,content);
		}
		else if(msgtype==MsgType.ALSDKMsgChannelGetMembersInfo)
		{
			apiServer.dispatchMessage(13,content);
		}
		else if(msgtype==MsgType.ALSDKMsgChannelTalkingModeState)
		{
			apiServer.dispatchMessage(12,content);
		}
		else if(msgtype==MsgType.ALSDKMsgChannelACLMessage)
		{
			//访问控制列表信息不做处理
		}
		else if(msgtype==MsgType.ALSDKMsgCreateToken)
		{
			// The cast requires the token payload to be a String. A null payload is reported as
			// code 999 with ErrorUnknown instead of calling onCreateToken.
			String json=(String)content;
			if(json==null)
				apiServer.dispatchMessage(999,ErrorType.ErrorUnknown);
			else
				apiServer.onCreateToken(json);
		}
		else if(msgtype==MsgType.ALSDKMsgGetRoomInfo)
		{
			apiServer.dispatchMessage(15,content);
		}
	}

	@Override
	public void onChannelEvent(MsgType msgtype, ChannelState chlInfo,
			UserInfo user) {

		// Any other message type is ignored. chlInfo must be non-null for join and removal, and
		// user must be non-null for the joined-state case, since those fields are read directly.
		switch(msgtype)
		{
		// Only the channel id is sent, not the whole ChannelState.
		case ALSDKMsgJoinChannelSucceed:
			//加入频道成功
			apiServer.dispatchMessage(2,chlInfo.id);
			break;
		// Uses code 4, the same code onUserEvent sends for kicks and offline users, so the service
		// cannot tell these apart from the code alone.
		case ALSDKMsgExitChannelSucceed:
			//离开频道
			apiServer.dispatchMessage(4,user);
			break;
		case ALSDKMsgJoinedChannelUserState:
			//已是频道成员时不再分发
			if(apiServer.isChannelMember(user.name))
				return;
			
			apiServer.dispatchMessage(3,user);
			break;
		case ALSDKMsgChannelRemoved:
			//频道被删除，回传删除的频道ID
			apiServer.dispatchMessage(14,chlInfo.id);
			break;
		}
	}

	@Override
	public void onUserEvent(MsgType msgtype, UserInfo user,
			UserInfo operator) {
		
		// User events without a case are ignored, such as deaf or undeaf by admin, bans, renames,
		// recording changes and coming online.
		switch(msgtype)
		{
		//用户开始说话与停止说话
		case ALSDKMsgUserTalkStateChange:
			// Every state other than passive sends 10, including whispering, shouting and a null
			// talkState; only passive sends 9.
			if(user.talkState==TalkState.ALSDKTalkStatePassive)//说话停止了
				apiServer.dispatchMessage(9,user);
			else
				apiServer.dispatchMessage(10,user);
			break;
		//用户自己选择muted或deafend
		case ALSDKMsgUserSelfMutedOrDeafened:
			apiServer.dispatchMessage(7,user);
			break;
		//用户自己取消muted或deafend
		case ALSDKMsgUserRemovedSelfMuteOrDeafen:
			apiServer.dispatchMessage(8,user);
			break;
		//频道管理员强行Mute用户
		case ALSDKMsgUserMutedByAdmin:
			apiServer.dispatchMessage(5,user);
			break;
		//频道管理员强行unMute用户
		case ALSDKMsgUserUnMutedByAdmin:
			apiServer.dispatchMessage(6,user);
			break;
		//频道管理员将用户踢出频道
		case ALSDKMsgUserKickedByAdmin:
			apiServer.dispatchMessage(4,user);
			break;
		case ALSDKMsgUserOffline:
			apiServer.dispatchMessage(4,user);
			break;
		}
	}

	@Override
	public void onError(ErrorMsgType errortype, Object errormsg) {

		// Starts as ErrorUnknown so that every unmatched kind or code still dispatches a reason at
		// the end.
		ErrorType errorreason=ErrorType.ErrorUnknown;
		switch(errortype)
		{
		case ALSDKErrorMsgConnection:
			///网络连接不畅通
			errorreason=ErrorType.ErrorNetworkInvalid;
			break;
		// There is no break here: ConnectionTrust falls into the shared group and is decoded from
		// a numeric payload like the others.
		case ALSDKErrorMsgConnectionTrust:
			//校验过程中出现问题
		case ALSDKErrorMsgGetChannelMemberType:
		case ALSDKErrorMsgGetChannelElevateCancelAdmin:
		case ALSDKErrorMsgChannelTalkModeType:
		case ALSDKErrorMsgChannelGetTalkingModeType:
		case ALSDKErrorMsgCreateToken:
			// Only the token error calls resetCreatingToken, and it does so before the payload is
			// decoded.
			if(errortype==ErrorMsgType.ALSDKErrorMsgCreateToken)
				apiServer.resetCreatingToken();
			
			// A null payload counts as a network failure, and a non-null one must be an Integer or
			// the cast throws. Codes outside the five listed keep ErrorUnknown: 404 yields
			// ErrorUnknown, while 1003 yields ErrorChannelIsNotExist.
			if(errormsg==null)
			{
				errorreason=ErrorType.ErrorNetworkInvalid;
			}
			else
			{
				int iReason=(Integer)errormsg;
				if(iReason==500){
					errorreason=ErrorType.ErrorUnknown;
				}
				else if(iReason==1003){
					errorreason=ErrorType.ErrorChannelIsNotExist;
				}
				else if(iReason==2001){
					errorreason=ErrorType.ErrorAppNotExsit;
				}
				else if(iReason==3001){
					errorreason=ErrorType.ErrorUserNotExsit;
				}
				else if(iReason==4001){
					errorreason=ErrorType.ErrorPermissionDenial;
				}
			}
			break;
		case ALSDKErrorMsgTranferException:
			//传输通道故障
			errorreason=ErrorType.ErrorNetworkInvalid;
			// Besides reporting a network error, a transfer fault makes the service handle the
			// token as invalid before the error is dispatched.
			apiServer.handleTokenInvalid();
			break;
		case ALSDKErrorMsgLoginRejected:
			// The payload must be a LoginFailReason; reasons not tested here, such as WrongVersion
			// or WrongServerPassword, stay ErrorUnknown.
			LoginFailReason failreason=(LoginFailReason)errormsg;
			if(failreason==LoginFailReason.ALSDKLoinFailedReasonInvalidUsername)
				errorreason=ErrorType.ErrorInvalidUserID;
			else if(failreason==LoginFailReason.ALSDKLoinFailedReasonUsernameInUse)
				errorreason=ErrorType.ErrorUserIDInUse;
			else if(failreason==LoginFailReason.ALSDKLoinFailedReasonServerIsFull)
				errorreason=ErrorType.ErrorServerIsFull;
			else if(failreason==LoginFailReason.ALSDKLoinFailedReasonWrongUserPassword)
				errorreason=ErrorType.ErrorWrongPassword;
			else if(failreason==LoginFailReason.ALSDKLoginFailedReasonInvalidChannel)
			{
				// When refreshTokenIfExpired returns true the method returns at once and no error
				// is dispatched; otherwise the channel is reported as missing.
				if(apiServer.refreshTokenIfExpired())
					return;
				
				errorreason=ErrorType.ErrorChannelIsNotExist;
			}
			break;
		case ALSDKErrorMsgChannelPermissionDenied:
			PermissionDenyType denyType=(PermissionDenyType)errormsg;
			if(denyType==PermissionDenyType.ALSDKPermissionDenied_DenyTypePermission)
				errorreason=ErrorType.ErrorPermissionDenial;
			else if(denyType==PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelFull)
				errorreason=ErrorType.ErrorChannelIsFull;
			else if(denyType==PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelNotExist)
			{
				// Same early exit as a login rejected for an invalid channel: a successful refresh
				// suppresses the error.
				if(apiServer.refreshTokenIfExpired())
					return;
				
				errorreason=ErrorType.ErrorChannelIsNotExist;
			}
			else if(denyType==PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelTokenWrong)
				errorreason=ErrorType.ErrorWrongPassword;
			break;
		}
		
		// Every path that completes normally ends here, except the two refresh returns, so each
		// reported error produces exactly one dispatch with code 999.
		apiServer.dispatchMessage(999,errorreason);
	}
}
