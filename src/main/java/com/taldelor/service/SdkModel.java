/*
 * Defines the shared vocabulary of the voice channel layer and its callbacks. Enums name
 * channel-management operations, error kinds, login failure reasons, event messages,
 * permission-denial kinds, talk states and local voice operations. Small mutable holders keep
 * channel and user state. ChannelState and UserInfo are refreshed in place by copying from
 * ChannelData and DelayController through their updateFrom methods. SdkConfig holds four static
 * strings shared by the whole process rather than per instance.
 */
package com.taldelor.service;

import com.taldelor.model.ChannelData;
import com.taldelor.model.DelayController;

/**
 * Acts only as a namespace: it has no fields or methods of its own, and every type inside is a
 * public static member reached as SdkModel.X.
 */
public class SdkModel
{
	//频道管理操作类型
	public static enum ChannelManageType
	{		
		ALSDKChannelManageKickMember,   //踢出频道
		ALSDKChannelManageElevateAdmin, //提升为管理员
		ALSDKChannelManageCancelAdmin,  //降级为普通用户
		ALSDKChannelManageMakeMemberMute,      //终端静音
		ALSDKChannelManageMakeMemberUnMute,//取消终端静音
		ALSDKChannelManageMakeMemberDeaf,//终端拒收（不接收语音）
		ALSDKChannelManageMakeMemberUndeaf,//取消终端拒收
		ALSDKChannelManageMakeMemberMuteAndDeaf,//终端静音并拒收
		ALSDKChannelManageMakeMemberUnMuteAndDeaf,//取消终端静音和拒收
		ALSDKChannelManageFreedomTalk,//自由说话模式
		ALSDKChannelManageAdminTalk, //控麦说话模式
		ALSDKChannelManageChangeName, //修改名称
		ALSDKChannelManageSetPassword, //设置密码
		/**
		 * Code that relies on ordinal() sees the thirteen operations above as 0 to 12 and this
		 * entry as 13, so inserting a constant earlier shifts those numbers.
		 */
		ALSDKChannelManageMaxUnknow,
	}

	/**
	 * In ServiceCallback.onError the Reg, RegParamter, RegSystem, GetRoomInfo and Unknown kinds
	 * have no case, so they are reported as ErrorUnknown.
	 */
	public static enum ErrorMsgType
	{
		ALSDKErrorMsgConnection,          //连接中断
		ALSDKErrorMsgConnectionTrust,      //Trust过程中的连接错误
		ALSDKErrorMsgTranferException,    //传输通道有异常
		ALSDKErrorMsgReg,                //注册失败
		ALSDKErrorMsgRegParamter,        //注册参数错误
		ALSDKErrorMsgRegSystem,          //注册时遇到系统错误
		ALSDKErrorMsgLoginRejected,      //登录被拒绝。
		ALSDKErrorMsgChannelPermissionDenied,//你的权限被拒绝了
		ALSDKErrorMsgGetChannelMemberType, //获取频道用户权值时发生错误
		ALSDKErrorMsgGetChannelElevateCancelAdmin,//提升或者降级管理员时发生错误
		ALSDKErrorMsgChannelTalkModeType,  //设置说话模式时失败
		ALSDKErrorMsgChannelGetTalkingModeType,  //获取说话模式时失败
		ALSDKErrorMsgCreateToken,//创建Token时发生错误
	    ALSDKErrorMsgGetRoomInfo,
		ALSDKErrorMsgUnknown
	}
	
	/**
	 * Carried as the payload of ALSDKErrorMsgLoginRejected. onError translates InvalidUsername,
	 * UsernameInUse, ServerIsFull, WrongUserPassword and InvalidChannel, and reports every other
	 * reason as ErrorUnknown.
	 */
	public static enum LoginFailReason
	{
		ALSDKLoinFailedReasonNone,                 /** 无 */
		ALSDKLoinFailedReasonWrongVersion,         /** 客户端版本号码和服务器版本号码不同 */
		ALSDKLoinFailedReasonInvalidUsername,      /** 该用户名不可用*/
		ALSDKLoinFailedReasonWrongUserPassword,    /** 用户密码错误*/
		ALSDKLoinFailedReasonWrongServerPassword,  /** 服务器密码错误*/
		ALSDKLoinFailedReasonUsernameInUse,        /** 该用户名已经被使用过*/
		ALSDKLoinFailedReasonServerIsFull,         /** 服务器已满*/	
		ALSDKLoinFailedReasonNoCertificate,        /** 缺少Certificate*/
		ALSDKLoginFailedReasonInvalidChannel,      //频道不存在
	}
	
	/**
	 * One enum serves all listener callbacks, and the callback that receives a constant decides
	 * how it is handled. ALSDKMsgCreateToken and ALSDKMsgGetRoomInfo sit in the token section
	 * here, but ServiceCallback handles them in onChannelMessage.
	 */
	public static enum MsgType
	{
		
		/***********************创建频道或者Token******************/
		ALSDKMsgConnected,           //已经连接上了
		ALSDKMsgCreateToken,        //生成了一个新的Token
		ALSDKMsgGetRoomInfo,  //获取频道信息
				
		/********************************管理事件*******************************************/
		ALSDKMsgRegSucceed,          //注册成功
		ALSDKMsgLoginSucceed,        //登录成功
		ALSDKMsgJoinChannelSucceed,
		ALSDKMsgExitChannelSucceed,
		ALSDKMsgJoinedChannelUserState,
		ALSDKMsgGetChannelPermissionSucceed,//获取频道权限表成功
		ALSDKMsgChannelRemoved,//频道被删除了
		
		/***********************************频道权值事件**********************************/
		ALSDKMsgChannelGetPermission, //获取权限值信息
		ALSDKMsgChannelACLMessage, ///访问控制列表信息
		ALSDKMsgChannelGetMembersType, //获取用户权值
		ALSDKMsgChannelGetMembersInfo,//获取频道下面所有用户信息
		ALSDKMsgChannelFreedomTalkModeSucceed,//设置自由说话模式成功
		ALSDKMsgChannelAdminTalkModeSucceed,//设置管理员说话模式成功
		ALSDKMsgChannelTalkingModeState,//频道说话模式发生变化
		ALSDKMsgChannelManageElevateAdmin,//提升为管理员
		ALSDKMsgChannelManageCancelAdmin,//降级为普通用户
		
		/*********************************频道成员状态事件*******************************/
		ALSDKMsgUserTalkStateChange,  //一个用户说话状态发生变化
		ALSDKMsgUserSelfMutedOrDeafened,  //用户自己选择muted或deafend
		ALSDKMsgUserRemovedSelfMuteOrDeafen,  //用户自己取消muted或deafend
		ALSDKMsgUserMutedOrDeafenedByAdmin,  //管理员选择
		ALSDKMsgUserRemovedMuteOrDeafenedByAdmin, //用户移除由管理员造成的mute或deafend
        ALSDKMsgUserStateRecordingChanged, //用户录音状态发生变化
		ALSDKMsgUserMutedByAdmin, //频道管理员强行Mute用户
		ALSDKMsgUserUnMutedByAdmin,   //频道管理员强行unMute用户
		ALSDKMsgUserDeafByAdmin,  //频道管理员强行deaf用户
		ALSDKMsgUserUnDeafByAdmin,   //频道管理员强行unDeaf用户
		ALSDKMsgUserKickedByAdmin,   //频道管理员将用户踢出频道
		ALSDKMsgUserBannedByAdmin,        //频道管理员直接BAN掉用户
		ALSDKMsgUserRenamed,
		ALSDKMsgUserOnline,//用户上线
		ALSDKMsgUserOffline,//用户离线了
		ALSDKMsgUnkown
		
	}
	
	//权限被拒绝的类型
	public static enum PermissionDenyType
	{
		/**
		 * Payload of ALSDKErrorMsgChannelPermissionDenied. onError maps only Permission,
		 * ChannelFull, ChannelNotExist and ChannelTokenWrong, so the other kinds surface as
		 * ErrorUnknown.
		 */
		ALSDKPermissionDenied_DenyTypeUnkown,
		ALSDKPermissionDenied_DenyTypeText,
		ALSDKPermissionDenied_DenyTypePermission,
		ALSDKPermissionDenied_DenyTypeSuperUser,
		ALSDKPermissionDenied_DenyTypeChannelName,
		ALSDKPermissionDenied_DenyTypeTextTooLong,
		ALSDKPermissionDenied_DenyTypeH9K,
		ALSDKPermissionDenied_DenyTypeTemporaryChannel,
		ALSDKPermissionDenied_DenyTypeMissingCertificate,
		ALSDKPermissionDenied_DenyTypeUserName,
		ALSDKPermissionDenied_DenyTypeChannelFull,
		ALSDKPermissionDenied_DenyTypeChannelNotExist,
		ALSDKPermissionDenied_DenyTypeChannelTokenWrong
	}
	
	/**
	 * The order matches the integer codes that UserInfo.updateFrom reads from
	 * DelayController.talkState: 0 passive, 1 talking, 2 whispering, 3 shouting.
	 */
	public static enum TalkState
	{
		ALSDKTalkStatePassive,
		ALSDKTalkStateTalking,
		ALSDKTalkStateWhispering,
		ALSDKTalkStateShouting
	}
	
	//终端操作类型
	public static enum VoiceManageType
	{
		ALSDKVoiceManageStartTalking, 
		ALSDKVoiceManageStopTalking,
		ALSDKVoiceManageSelfMuteAndDeaf, //设置终端静音并拒收
		ALSDKVoiceManageSelfUnMuteAndDeaf, //取消终端静音和拒收
		ALSDKVoiceManageSelfMute, //设置终端静音（不传输语音）
		ALSDKVoiceManageSelfUnMute, //设置终端非静音
		ALSDKVoiceManageSelfDeaf, //设置终端不接收语音
		ALSDKVoiceManageSelfUnDeaf, //设置终端接收语音
	}
	
	//频道状态信息
	public static class ChannelState
	{
		/**
		 * Starts at 1, not 0, so a holder that was never updated reports channel 1.
		 */
		public int id=1;           //对应频道ID
		public String name="";          //频道名称
		
		public void updateFrom(ChannelData channel)
		{
			// A null source leaves both fields unchanged instead of clearing them.
			if(channel==null)
				return;
			
			this.id=channel.id;
			this.name=channel.name;
		}
	}
	
	/**
	 * Snapshot of one channel member, refreshed in place from a DelayController.
	 */
	public static class UserInfo
	{		
		public int id; //对应了userid
		public String name; //对应了用户名称
		/**
		 * updateFrom never writes sessionId, so it stays -1 unless it is assigned directly.
		 */
		public int sessionId =-1;     //会话ID
		public int permission; //权限
		public boolean muted;   //选择终端静音
		public boolean deafened; //选择终端拒收
		public boolean recording;
		public boolean admin; //true为管理员
		/**
		 * Stays null until updateFrom sees a talkState code in the range 0 to 3.
		 */
		public TalkState talkState;
		
		
		public void updateFrom(DelayController user)
		{
			// A null source returns before any field is touched, so the previous snapshot survives
			// intact.
			if(user==null)
				return;
			
			this.id=user.id;
			this.name=user.name;
			this.permission=user.permission;
			this.muted=user.muted;
			this.deafened=user.deafened;
			this.recording=user.recording;
			this.admin=user.admin;
			
			// Codes outside 0 to 3 match no case and leave the previous talkState in place. For
			// example, a code of 4 arriving after an earlier 1 still reports
			// ALSDKTalkStateTalking.
			switch(user.talkState)
			{
			case 0:
				this.talkState=TalkState.ALSDKTalkStatePassive;
				break;
			case 1:
				this.talkState=TalkState.ALSDKTalkStateTalking;
				break;
			case 2:
				this.talkState=TalkState.ALSDKTalkStateWhispering;
				break;
			case 3:
				this.talkState=TalkState.ALSDKTalkStateShouting;
				break;
			}
		}
	}

	/**
	 * All fields are static, so one configuration is shared process-wide, and each starts null
	 * until assigned.
	 */
	public static class SdkConfig
	{
		public static String platform;
		public static String appKey;
		public static String packageName;
		public static String deviceId;
	}
}
