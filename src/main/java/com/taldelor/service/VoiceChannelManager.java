/*
 * Fronts the voice-channel feature as one shared instance: initialize stores the context and
 * callback, starts the channel-detail requester, binds AiLiaoService and turns the speaker on.
 * Account-level requests such as nickname changes, invites and entering a room go through the
 * requester. In-channel actions such as talking, muting, member management and disconnecting are
 * forwarded to the bound service. Connecting is done by sending the service an intent that carries
 * credentials and the server address. Most calls need initialize to have run, a connected service,
 * or stored login info.
 */
package com.taldelor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;

import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.service.tasks.ChannelDetailRequester;
import com.taldelor.set.Globals;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class VoiceChannelManager
{
    /**
     * Created on the first getInstance call and then reused, so the state set by initialize and
     * setLoginInfo is seen by every caller.
     */
    private static VoiceChannelManager instance = null;
    private AiLiaoService aiLiaoService;
    /**
     * Handles the requests that do not go through the bound service; initialize gives it the
     * callback and starts it.
     */
    private final ChannelDetailRequester chatSdk = ChannelDetailRequester.getInstance();
    private LoginInfo loginInfo;
    private ServiceCallback callback;
    private Context context;
    /**
     * -1 means the device's audio mode has not been captured yet; setSpeakerOn captures it once
     * and nothing resets it.
     */
    private int savedAudioMode = -1;


    private VoiceChannelManager()
    {
    }

    public static VoiceChannelManager getInstance()
    {
        if(instance == null)
        {
            instance = new VoiceChannelManager();
        }

        return instance;
    }

    /**
     * Must run before the other methods, since it supplies the context used by setSpeakerOn and
     * connectChannel. Binding is asynchronous, so aiLiaoService stays null until
     * onServiceConnected runs, and calls that dereference it before then throw
     * NullPointerException. The speaker is switched on only after context is set; otherwise
     * setSpeakerOn would return early.
     */
    public void initialize(Context context, final ServiceCallback mCallback)
    {
        this.context = context;
        this.callback = mCallback;
        chatSdk.setCallback(mCallback);
        chatSdk.start();
        Intent intent = new Intent(context, AiLiaoService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        setSpeakerOn(true);

    }

    public LoginInfo getLoginInfo()
    {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo authInfo)
    {
        this.loginInfo = authInfo;
    }

    /**
     * Turning it on enables the speakerphone and restores the mode captured on the first call.
     * Turning it off disables the speakerphone and selects in-call mode. Does nothing until
     * initialize has stored a context.
     */
    public void setSpeakerOn(boolean on)
    {
        if(context == null)
            return;
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // remember the original audio mode once so it can be restored
        if(savedAudioMode == -1)
            savedAudioMode = audioManager.getMode();

        if(on)
        {
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(savedAudioMode);
        }
        else
        {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    public AiLiaoService getAiLiaoService(){return aiLiaoService;}

    /**
     * Atomically replaces the service's flag; the previous value returned by getAndSet is
     * discarded.
     */
    public void setCanSpeak(boolean bCanSpeak)
    {
        this.aiLiaoService.bCanSpeak.getAndSet(bCanSpeak);
    }

    /**
     * Registers the callback as a service observer while the binding is live and unregisters it on
     * disconnection.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            aiLiaoService = ((AiLiaoService.LocalBinder) service).getService();
            aiLiaoService.registerObserver(callback);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            aiLiaoService.unregisterObserver(callback);
            aiLiaoService = null;
        }
    };

    public void modifyNickName(String modifyNickName)
    {
        Globals.logError(this,"SDKModifyUserInformation:   " + modifyNickName);
        if(this.loginInfo == null)
        {
            Globals.logError(this,"reg info is null");
            return ;
        }
        chatSdk.modifyNickName(this.loginInfo.getUserId(), modifyNickName);
    }

    /**
     * Packs the app configuration, the room, the channel password (empty when null) and the stored
     * login password into JSON text. That text is sent as the password extra of a connect intent,
     * together with the user id, host, TCP port and UDP port. Requires setLoginInfo and initialize
     * to have run first. If building the JSON throws, nothing is sent.
     */
    public void connectChannel(JoinRequest joinRequest)
    {
        String password = "";
        String keystoreFile = "";
        String keystorePassword = "";

        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("appKey",SdkModel.SdkConfig.appKey);
            jsonObject.put("voichannel_pwd", joinRequest.password == null?"":joinRequest.password);
            jsonObject.put("platform",SdkModel.SdkConfig.platform);
            jsonObject.put("packageName",SdkModel.SdkConfig.packageName);
            jsonObject.put("mobileId",SdkModel.SdkConfig.deviceId);
            jsonObject.put("roomId", joinRequest.roomId);
            jsonObject.put("version","1.5");
            jsonObject.put("password",loginInfo.getPassword());
            password = jsonObject.toString();

        }catch(Exception e)
        {
            e.printStackTrace();
            return ;
        }
        Intent connectionIntent = new Intent(context,AiLiaoService.class);
        connectionIntent.setAction("client.action.CONNECT");
        connectionIntent.putExtra("client.extra.USERNAME", loginInfo.getUserId());
        connectionIntent.putExtra("client.extra.PASSWORD", password);

        connectionIntent.putExtra("client.extra.HOST", joinRequest.ip);
        connectionIntent.putExtra("client.extra.PORT",joinRequest.port);
        connectionIntent.putExtra("client.extra.UDP_PORT",joinRequest.udpPort);
        // The keystore file and password are always sent as empty strings.
        connectionIntent.putExtra("client.extra.KEYSTORE_FILE",keystoreFile);
        connectionIntent.putExtra("client.extra.KEYSTORE_PASSWORD",keystorePassword);

        connectionIntent.putExtra("clien.extra.CHANNEL_ID",joinRequest.channelId);
        connectionIntent.putExtra("clien.extra.CHANNEL_PASSWORD", joinRequest.password);

        context.startService(connectionIntent);
    }

    public void startTalking()
    {
        aiLiaoService.startTalking();
    }
    public void stopTalking()
    {
        aiLiaoService.stopTalking();
    }

    /**
     * Copies the array into a list for the requester; the invite is sent as the logged-in user, so
     * loginInfo must be set.
     */
    public void inviteMembers(String[] userIds)
    {
        List<String> usernames = new LinkedList<String>();
        Collections.addAll(usernames, userIds);
        chatSdk.inviteMembers(loginInfo.getUserId(), usernames);
    }

    public void joinChannel()
    {
        aiLiaoService.joinChannel(1,null);
    }

    public void enterRoom(String roomId)
    {
        chatSdk.enterRoom(roomId);
    }

    /**
     * Turns a management choice into one service call for the named user. Member roles and talk
     * modes are sent as enum ordinals, so reordering MemberType or TalkMode changes the values
     * sent. Types not listed fall through to default and do nothing.
     */
    public void manageMember(SdkModel.ChannelManageType type, long roomID, SdkModel.UserInfo user)
    {

        switch (type)
        {
            case ALSDKChannelManageKickMember:
                aiLiaoService.kickMember(user.name);
                break;
            case ALSDKChannelManageElevateAdmin:
                aiLiaoService.changeUserType(user.name, MemberType.Administrator.ordinal());
                break;
            case ALSDKChannelManageCancelAdmin:
                aiLiaoService.changeUserType(user.name, MemberType.Common.ordinal());
                break;
            case ALSDKChannelManageMakeMemberMute:
                aiLiaoService.makeMemberMute(user.name);
                break;
            case ALSDKChannelManageMakeMemberUnMute:
                aiLiaoService.makeMemberUnMute(user.name);
                break;
            case ALSDKChannelManageMakeMemberDeaf:
                aiLiaoService.makeMemberDeaf(user.name);
                break;
            case ALSDKChannelManageMakeMemberUndeaf:
                aiLiaoService.makeMemberUnDeaf(user.name);
                break;
            case ALSDKChannelManageMakeMemberMuteAndDeaf:
                aiLiaoService.makeMemberMuteAndDeaf(user.name);
                break;
            case ALSDKChannelManageMakeMemberUnMuteAndDeaf:
                aiLiaoService.makeMemberUnMuteAndDeaf(user.name);
                break;
            // The talk-mode cases never read user, so it may be null for them.
            case ALSDKChannelManageFreedomTalk:
                aiLiaoService.changeTalkMode(TalkMode.Freedom.ordinal());
                break;
            case ALSDKChannelManageAdminTalk:
                aiLiaoService.changeTalkMode(TalkMode.AdministratorOnly.ordinal());
                break;
            default:
                break;
        }
    }

    /**
     * Each self-state choice maps to one service call. Start and stop talking toggle recording
     * rather than calling startTalking or stopTalking. Values not matched are ignored.
     */
    public void manageVoice(SdkModel.VoiceManageType voiceManage)
    {
        if(voiceManage == SdkModel.VoiceManageType.ALSDKVoiceManageStartTalking)
        {
            aiLiaoService.setRecording(true);
        }
        else if(voiceManage == SdkModel.VoiceManageType.ALSDKVoiceManageStopTalking)
        {
            aiLiaoService.setRecording(false);
        }
        else if(voiceManage == SdkModel.VoiceManageType.ALSDKVoiceManageSelfDeaf)
        {
            aiLiaoService.selfDeaf();
        }
        else if(voiceManage == SdkModel.VoiceManageType.ALSDKVoiceManageSelfUnDeaf)
        {
            aiLiaoService.selfUnDeaf();
        }
        else if(voiceManage == SdkModel.VoiceManageType.ALSDKVoiceManageSelfMute)
        {
            aiLiaoService.selfMute();
        }
        else if(voiceManage == SdkModel.VoiceManageType.ALSDKVoiceManageSelfUnMute)
        {
            aiLiaoService.selfUnMute();
        }
        else if(voiceManage == SdkModel.VoiceManageType.ALSDKVoiceManageSelfMuteAndDeaf)
        {
            aiLiaoService.selfMuteAndDeaf();
        }
        else if(voiceManage == SdkModel.VoiceManageType.ALSDKVoiceManageSelfUnMuteAndDeaf)
        {
            aiLiaoService.selfUnMuteAndDeaf();
        }
    }

    /**
     * Unlike the other service calls, this checks for a bound service, so it does nothing before
     * onServiceConnected or after disconnection.
     */
    public void disconnect()
    {
        if(aiLiaoService != null)
        {
            aiLiaoService.doConnectionDisconnect();
        }
    }



}
