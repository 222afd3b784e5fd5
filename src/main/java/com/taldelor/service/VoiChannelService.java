/*
 * Wraps a voice channel engine behind a listener API. Public calls check that initialize has set
 * an app key and that the session is connected, then forward commands to the engine, which reports
 * back through dispatchMessage with numeric event ids. dispatchMessage updates session state on
 * the calling thread and posts listener callbacks to the main looper. Connection data for a join
 * comes from the request itself, from a token stored per room in shared preferences, or from a new
 * token that the engine delivers to onCreateToken. Talk permission is recomputed by
 * updateTalkState whenever mute, silence, talk mode or member type changes.
 */
package com.taldelor.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.taldelor.api.voichannel.ChannelInfo;
import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.crash.CrashReporter;
import com.taldelor.service.SdkModel.ChannelManageType;
import com.taldelor.service.SdkModel.SdkConfig;
import com.taldelor.service.SdkModel.UserInfo;
import com.taldelor.service.SdkModel.VoiceManageType;
import com.taldelor.service.tasks.ChannelDetailRequester;
import com.taldelor.set.Globals;
import com.taldelor.set.QualityConfigManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoiChannelService
{
    private VoiceChannelManager engine;
    private ServiceCallback eventHandler;
    

    /**
     * Set by logout and cleared by the network-invalid error it causes, so that disconnect is
     * logged as a forced logout and not passed to listeners as an error.
     */
    boolean loggingOut = false;
    private String myUserId = "";

    /**
     * The value 1 stands for "no channel joined". It starts there and is reset to 1 on logout, on
     * the user's own leave and on network loss; most channel operations and events return early
     * while it holds.
     */
    private int channelId = 1;

    private boolean silenced = false;
    private boolean selfMuted = false;
    private TalkMode talkMode = TalkMode.Freedom;
    private MemberType memberType = MemberType.Common;
    
    /**
     * Keyed by user name. The user's own entry is seeded on join (event 2), other entries are
     * added on the main thread by event 3 and removed by event 4. Listener callbacks about a user
     * are only made for names present here.
     */
    private Map<String, UserInfo> channelMembers = new HashMap<String, UserInfo>();
    /**
     * True means the user has been reported as talking. False means talking was seen while
     * self-muted and not yet reported. An absent key means not talking.
     */
    private Map<String, Boolean> talkingStates = new HashMap<String, Boolean>();

    /**
     * True from requestTalk until stopTalking or a leave, even while canTalk is false, so
     * updateTalkState can start talking as soon as permission returns.
     */
    private boolean holdingTalk = false;
    private boolean canTalk = false;
    private boolean lastCanTalk = false;
    private boolean connected = false;

    /**
     * Talking is forbidden for a Common member in AdministratorOnly mode, and when self-muted or
     * silenced. The engine is only started or stopped when canTalk flips while the user holds
     * talk. Example: holding talk as a Common member, the mode changes to AdministratorOnly,
     * canTalk goes from true to false, the engine stops, and event 9 is dispatched for the user's
     * own name.
     */
    public void updateTalkState()
    {
        boolean couldTalk = canTalk;

        canTalk = !((talkMode == TalkMode.AdministratorOnly && memberType == MemberType.Common)
                || selfMuted || silenced);

        engine.setCanSpeak(canTalk);

        if(couldTalk != canTalk)
        {
            if (holdingTalk)
            {
                if (canTalk)
                {
                    engine.startTalking();
                }
                else
                {
                    engine.manageVoice(VoiceManageType.ALSDKVoiceManageStopTalking);
                    sendStopTalkingMessage();
                }
            }
        }
    }

    private Handler mainHandler = null;
    private String appKey = null;

    private Context appContext;

    /**
     * Listeners live in a CopyOnWriteArrayList so the posted loops can iterate while listeners are
     * added or removed. The handler is bound to the main looper, so every callback reaches
     * listeners on that thread.
     */
    public VoiChannelService()
    {
        listeners = new CopyOnWriteArrayList<VoiChannelAPIListener>();
        engine = VoiceChannelManager.getInstance();
        eventHandler = new ServiceCallback(this, engine);

        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());

    }

    public boolean isChannelMember(String userID)
    {
        if(channelMembers.containsKey(userID))
            return true;
        return false;
    }

    /**
     * Must run before the other calls: it sets appKey, which most public methods check before
     * doing anything, and it opens tokenPrefs, which every token method reads. It also fills the
     * static SdkConfig fields and starts crash reporting and the engine with the application
     * context.
     */
    public void initialize(Context context, String appKey)
    {
        this.appKey = appKey;
        this.appContext = context.getApplicationContext();
        tokenPrefs = this.appContext.getSharedPreferences("room_token_config", Context.MODE_PRIVATE);

        SdkConfig.appKey = this.appKey;
        SdkConfig.deviceId = Settings.Secure.getString(this.appContext.getContentResolver(),  
                Settings.Secure.ANDROID_ID);
        SdkConfig.platform = "android";
        SdkConfig.packageName = this.appContext.getPackageName();

        CrashReporter.getInstance(context).start();

        engine.initialize(this.appContext, eventHandler);
        QualityConfigManager.getInstance().init(context);

        Log.d("VoiChannel", "init success appKey: " + appKey + " context: " + this.appContext);
    }

    /**
     * loggingOut is raised before the disconnect so the resulting network-invalid error is
     * swallowed. Event 1 is then dispatched directly, which resets channelId and notifies onExit.
     */
    public void logout()
    {
        if (appKey == null) return;

        loggingOut = true;
        engine.disconnect();
        dispatchMessage(1, null);
    }

    public void joinChannel(JoinRequest channelInfo)
    {
        // Throws when the engine has no login info.
        if (engine.getLoginInfo() == null) throw new NullPointerException("LoginInfo is null");

        currentChannel = channelInfo;
        creatingToken = false;

        // Moving from a joined channel to a different channel id stops talking in the old one
        // before connecting.
        if (channelId != 1)
        {
            if (currentChannel.channelId != channelId)
            {
                stopTalking();
            }
        }

        // Connection data is chosen in order. A complete request connects as is. Otherwise a
        // complete stored token is copied into the request and used. Otherwise a new token is
        // requested, and the connection happens later in onCreateToken. After connecting, the
        // stored token is flagged expired, so a failed connect (error 999) drops and recreates it
        // instead of reusing it.
        if (isChannelInfoValid(channelInfo)) {
            engine.connectChannel(currentChannel);
            markTokenExpired(channelInfo.roomId);
        } else if (hasValidToken(currentChannel.roomId)) {
            applyToken(currentChannel, loadToken(channelInfo.roomId));
            engine.connectChannel(currentChannel);
            markTokenExpired(channelInfo.roomId);
        } else {
            createToken(currentChannel);
        }

        Globals.logDebug(this, "login channel " + channelInfo.ip + " port: " + channelInfo.port + " udpPort: " +
                channelInfo.udpPort);
    }

    /**
     * Applies the same completeness test as isChannelInfoValid to the stored token; the expired
     * flag is not consulted here.
     */
    private boolean hasValidToken(int roomId) {
        RoomToken token = loadToken(roomId);
        if (token == null) return false;
        String ip = token.getIp();
        int port = token.getPort();
        int udpPort = token.getUdpPort();
        if (TextUtils.isEmpty(ip) || port <= 0 || udpPort <= 0 || token.getChannelId() <= 0) return false;

        return true;
    }

    /**
     * Overwrites the request's fields in place. Callers pass currentChannel itself, so the
     * following connectChannel call sees the token's address.
     */
    private void applyToken(JoinRequest channelInfo, RoomToken token) {
        if (channelInfo == null) return;
        channelInfo.ip = token.getIp();
        channelInfo.port = token.getPort();
        channelInfo.udpPort = token.getUdpPort();
        channelInfo.channelId = token.getChannelId();
    }

    private boolean isChannelInfoValid(JoinRequest channelInfo) {
        if (channelInfo == null) return false;
        if (TextUtils.isEmpty(channelInfo.ip) || channelInfo.port <= 0 || channelInfo.udpPort <= 0 || channelInfo.channelId <= 0) return false;

        return true;
    }

    ////////////////////////////////////////////////////////////////////
    // token
    ////////////////////////////////////////////////////////////////////
    private JoinRequest currentChannel;
    private boolean creatingToken = false;

    private SharedPreferences tokenPrefs;

    /**
     * Returns null when nothing is stored under the room's key, so null means no token.
     */
    private RoomToken loadToken(int roomId) {
        String json = tokenPrefs.getString(tokenKey(roomId), "");
        if (TextUtils.isEmpty(json)) return null;

        return new RoomToken(json);
    }

    /**
     * When a channel is current, the stored token is always gone afterwards. If it was missing or
     * flagged expired, a new token is requested and true is returned. Otherwise the token is
     * deleted and false is returned. Error 999 uses true to hold back the error while a new token
     * is fetched.
     */
    public boolean refreshTokenIfExpired() {
        if (currentChannel != null && (loadToken(currentChannel.roomId) == null || isTokenExpired(currentChannel.roomId))) {
            Globals.logDebug(this, "token expired");
            removeToken(currentChannel.roomId);
            createToken(currentChannel);
            return true;
        } else if (currentChannel != null) {
            removeToken(currentChannel.roomId);
        }
        return false;
    }

    /**
     * Deleting the token means the next join for this room requests a new one, unless the request
     * already carries complete connection data.
     */
    public void handleTokenInvalid() {
        Globals.logError(this, "onTokenInvalid");
        if (currentChannel == null) return;
        removeToken(currentChannel.roomId);
    }

    /**
     * creatingToken is cleared first so that an error dispatched from here, or later, is no longer
     * swallowed by the creatingToken check in event 999. A response whose room differs from the
     * current channel is stale and is dropped. An incomplete token becomes an ErrorUnknown error.
     * A complete token is stored, copied into the request and connected.
     */
    public void onCreateToken(String json) {
        Globals.logDebug(this, "onCreateToken: " + json);
        creatingToken = false;
        RoomToken token = new RoomToken(json);
        if (token.getRoomId() != currentChannel.roomId) return;

        if (TextUtils.isEmpty(token.getIp()) || token.getPort() <= 0 || token.getUdpPort() <= 0 || token.getChannelId() <= 0) {
            dispatchMessage(999, ErrorType.ErrorUnknown);
            return;
        }

        saveToken(token);
        applyToken(currentChannel, token);
        engine.connectChannel(currentChannel);
    }

    public void resetCreatingToken() {
        creatingToken = false;
    }

    private void saveToken(RoomToken token) {
        if (token == null) return;

        SharedPreferences.Editor editor = tokenPrefs.edit();
        editor.putString(tokenKey(token.getRoomId()), token.toJson());
        // commit writes synchronously, so a load right after this call sees the token.
        editor.commit();
    }

    /**
     * Raising creatingToken makes event 999 discard errors until onCreateToken or
     * resetCreatingToken clears it. The room id is sent as a decimal string.
     */
    private void createToken(JoinRequest channelInfo)
    {
        currentChannel = channelInfo;

        Globals.logDebug(this, "create token with channelID " + channelInfo.channelId +
                            " roomID " + channelInfo.roomId);
        creatingToken = true;
        engine.enterRoom(channelInfo.roomId + "");
    }

    /**
     * Keeps the token but flags it, so refreshTokenIfExpired later replaces it; does nothing when
     * no token is stored.
     */
    private void markTokenExpired(int roomId) {
        RoomToken token = loadToken(roomId);
        if (token == null) return;

        token.setExpired(true);

        SharedPreferences.Editor editor = tokenPrefs.edit();
        editor.putString(tokenKey(roomId), token.toJson());
        editor.commit();
    }

    private void removeToken(int roomId) {
        SharedPreferences.Editor editor = tokenPrefs.edit();
        editor.remove(tokenKey(roomId));
        editor.commit();
    }

    private boolean isTokenExpired(int roomId) {
        RoomToken token = loadToken(roomId);
        if (token != null && token.isExpired()) return true;
        return false;
    }

    /**
     * Scopes tokens by app key and room, e.g. app key "k" and room 42 give "k_42".
     */
    private String tokenKey(int roomId) {
        return appKey + "_" + roomId;
    }


    /**
     * Reports a network error when not connected, does nothing outside a channel, and otherwise
     * stops talking before asking the engine to rejoin.
     */
    public void reconnect()
    {
        if (appKey == null) return;

        if(!connected)
        {

            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        if(channelId == 1)
            return;
        
        stopTalking();
        engine.joinChannel();
    }

    /**
     * Kick passes 0 as the room argument, while the admin changes below pass
     * currentChannel.roomId.
     */
    public void kickMember(String userID)
    {
        if (appKey == null) return;

        if (!connected)
        {
            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        UserInfo user = new UserInfo();
        user.name = userID;
        engine.manageMember(ChannelManageType.ALSDKChannelManageKickMember, 0, user);
    }

    /**
     * holdingTalk is set even when talking is not allowed yet, so updateTalkState starts talking
     * once canTalk becomes true.
     */
    public void requestTalk()
    {
        if (appKey == null) return;

        if(channelId == 1)
            return;

        if (!connected)
        {
            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        if(canTalk)
            engine.startTalking();
        holdingTalk = true;
    }

    /**
     * The engine always gets the stop command. The stop event is only sent when the user was
     * actually allowed to talk and holding, and holdingTalk is cleared in every case that gets
     * past the checks.
     */
    public void stopTalking()
    {
        if (appKey == null) return;

        if(channelId == 1)
            return;

        if (!connected)
        {
            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        engine.manageVoice(VoiceManageType.ALSDKVoiceManageStopTalking);

        if (canTalk && holdingTalk)
        {
            sendStopTalkingMessage();
        }

        holdingTalk = false;
    }

    /**
     * Dispatches event 9 for the user's own name. That event only reaches listeners if
     * talkingStates marks the user as talking.
     */
    private void sendStopTalkingMessage()
    {
        engine.stopTalking();

        UserInfo user = new UserInfo();
        user.name = myUserId;
        dispatchMessage(9, user);
    }

    public void inviteMembers(String[] userIds)
    {
        if (appKey == null) return;

        if (!connected)
        {
            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        engine.inviteMembers(userIds);
    }

    /**
     * Asks ChannelDetailRequester for the given users' info on behalf of the current user.
     */
    public void updateUserList(String[] userIds)
    {
        if (appKey == null) return;

        if (!connected)
        {
            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        ChannelDetailRequester.getInstance().requestUserInfo(myUserId, userIds);
    }

    public void unmuteMember(String userid)
    {
        if (appKey == null) return;

        if (!connected)
        {
        	dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        UserInfo user = new UserInfo();
        user.name = userid;
        engine.manageMember(ChannelManageType.ALSDKChannelManageMakeMemberUnMute, 0, user);

    }

    public void muteMember(String userid)
    {
        if (appKey == null) return;

        if (!connected)
        {
            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        UserInfo user = new UserInfo();
        user.name = userid;
        engine.manageMember(ChannelManageType.ALSDKChannelManageMakeMemberMute, 0, user);
    }

    /**
     * Flips every entry whose value differs and posts the matching callback for members only.
     * Example: A marked true and B marked false, muting (talking=false) reports onStopTalking(A)
     * and leaves B. Unmuting (talking=true) then reports onStartTalking for both A and B.
     */
    private void notifyTalkingChanged(boolean talking)
    {
        for (Map.Entry<String, Boolean> entry : talkingStates.entrySet())
        {
            if (entry.getValue() == talking)
            {
                continue;
            }
            entry.setValue(talking);
            final String username = entry.getKey();
        	
            mainHandler.post(new Runnable()
            {
                public void run()
                {
                    if (listeners == null) return;
                    for (VoiChannelAPIListener l : listeners)
                    {
                    	if(channelMembers.containsKey(username))
                    	{
                            if(talking)
                                l.onStartTalking(username);
                            else
                                l.onStopTalking(username);
                    	}
                    }
                }
            });
        }
    }

    public void muteSelf()
    {
        if (appKey == null) return;

        if(!connected)
        {
            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        // Reporting every talking user as stopped hides others' voices from listeners while muted;
        // event 10 holds back new starts as false in the meantime.
        selfMuted = true;
        engine.manageVoice(VoiceManageType.ALSDKVoiceManageSelfMuteAndDeaf);
        notifyTalkingChanged(!selfMuted);
    }

    public void unmuteSelf()
    {
        if (appKey == null) return;

        if(!connected)
        {
            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        // Unmuting announces every start that was held back as false while muted.
        selfMuted = false;
        engine.manageVoice(VoiceManageType.ALSDKVoiceManageSelfUnMuteAndDeaf);
        notifyTalkingChanged(!selfMuted);
    }

    public void elevateAdmin(String userid)
    {
        if (appKey == null) return;

        if(!connected)
        {
            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        UserInfo user = new UserInfo();
        user.name = userid;
        engine.manageMember(ChannelManageType.ALSDKChannelManageElevateAdmin, currentChannel.roomId, user);
    }

    public void cancelAdmin(String userid)
    {
        if (appKey == null) return;

        if(!connected)
        {
            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        UserInfo user = new UserInfo();
        user.name = userid;
        engine.manageMember(ChannelManageType.ALSDKChannelManageCancelAdmin, currentChannel.roomId, user);
    }

    /**
     * Only AdministratorOnly and Freedom map to a command; other values do nothing. The local
     * talkMode changes only when event 12 reports the new mode.
     */
    public void setTalkMode(TalkMode talkmode)
    {
        if (appKey == null) return;

        if(!connected)
        {
            dispatchMessage(999, ErrorType.ErrorNetworkInvalid);
            return;
        }

        if (talkmode == TalkMode.AdministratorOnly)
        {
            engine.manageMember(ChannelManageType.ALSDKChannelManageAdminTalk, currentChannel.roomId, null);
        }
        else if (talkmode == TalkMode.Freedom)
        {
            engine.manageMember(ChannelManageType.ALSDKChannelManageFreedomTalk, currentChannel.roomId, null);
        }
    }


    // listeners
    private List<VoiChannelAPIListener> listeners;

    /**
     * The list is copied on each change, so a listener added or removed during a dispatch does not
     * disturb the loop that is running.
     */
    public void addListener(VoiChannelAPIListener listener)
    {
        // The lock makes the contains check and the add one step, so concurrent adds cannot
        // duplicate a listener; null is ignored.
        synchronized (this)
        {
            if(listener != null)
                if(!listeners.contains(listener))
                    listeners.add(listener);
        }
    }

    public boolean removeListener(VoiChannelAPIListener listener)
    {
        synchronized (this)
        {
            if((listener != null) && listeners.contains(listener))
            {
                return listeners.remove(listener);
            }
            return false;			
        }
    }

    /**
     * Always returns true.
     */
    public boolean clearListeners()
    {
    	synchronized (this)
        {
            listeners.clear();
        }

        return true;
    }

    /**
     * Runs on the main thread once per listener, so the entry is removed again each time; removing
     * a missing key does nothing.
     */
    private void notifyStopTalkingListener(VoiChannelAPIListener listener, String userID) 
    {
        if(listener != null)
        {
            listener.onStopTalking(userID);
        }

        talkingStates.remove(userID);
    }

    /**
     * The payload type depends on the id: Integer for 2 and 14, UserInfo for 3 to 10, maps for 11
     * and 13, TalkMode for 12, ChannelInfo for 15 and ErrorType for 999. Session state changes on
     * the caller's thread before the listener callbacks are posted to the main thread.
     */
    public void dispatchMessage(int msgId, Object object) 
    {
        Globals.logDebug(this, "dispatchMessage: " + msgId);
        switch(msgId)
        {
            case 0: // logged in
            {
                connected = true;
            
                myUserId = engine.getLoginInfo().getUserId();

                engine.modifyNickName(engine.getLoginInfo().getNickname());
                // Flags the token just used, so a later failed connect replaces it instead of
                // retrying it.
                markTokenExpired(currentChannel.roomId);
                break;
            }

            case 1: // logged out
            {
                connected = false;
                channelId = 1;
                
                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        if(listeners == null) return;
                        for(VoiChannelAPIListener l : listeners )
                        {
                            l.onExit(true);
                        }
                    }
                });

                break;
            }
        	
        	case 2: // joined channel
            {
                // Seeds the user's own entry so their own events pass the membership checks, and
                // drops talking states left from the previous channel.
                channelId = (Integer)object;

                channelMembers.clear();
                UserInfo user = new UserInfo();
                user.name = myUserId;

                channelMembers.put(myUserId, user);
                talkingStates.clear();

                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        if(listeners == null) return;
                        for(VoiChannelAPIListener l : listeners )
                        {
                            l.onJoinChannel(true);
                        }
                    }
                });

                break;
            }
        	
            case 3: // member joined
            {
                // The member is stored later on the main thread, once for all listeners; a member
                // already present, and this user, are not announced.
                if(channelId == 1) return;

                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        if(listeners == null) return;
                        UserInfo user = (UserInfo)object;
                        if(channelMembers.containsKey(user.name))
                        {
                            return;
                        }

                        channelMembers.put(user.name, user);

                        if(myUserId.equals(user.name))
                            return;

                        for(VoiChannelAPIListener l : listeners )
                        {
                            l.onGetChannelMember(user.name);
                        }
                    }
                });
                break;
            }

            case 4: // member left
            {
                UserInfo user = (UserInfo)object;
                // stopTalking must run before channelId is reset, because it returns early once
                // channelId is 1.
                if(user.name.equals(myUserId))
                {
                    if(holdingTalk)
                        stopTalking();

                    channelId = 1;
                    silenced = false;
                
                    holdingTalk = false;              
                    talkMode = TalkMode.Freedom;
                    memberType = MemberType.Common;
                    canTalk = false;

                    channelMembers.clear();
                }

                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        if(listeners == null) return;
                        UserInfo user = (UserInfo)object;
                        // Decided once before the loop, so the member is removed once and every
                        // listener gets the same answer; the user's own leave always reports
                        // onExitChannel.
                        boolean member = !user.name.equals(myUserId) && channelMembers.remove(user.name) != null;
                        for(VoiChannelAPIListener l : listeners )
                        {
                            if(user.name.equals(myUserId))
                            {
                                l.onExitChannel(true);
                            }
                            else if(member)
                            {
                                l.onRemoveChannelMember(user.name);
                            }
                        }
                    }
                });

                
                break;
            }

            case 5: // member silenced
            {
                if (channelId == 1)
                    return;
                    
                final UserInfo user = (UserInfo)object;

                // Listeners hear about silencing only for known members; only the user's own
                // silencing changes talk permission.
                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        if (listeners == null) return;
                        for (VoiChannelAPIListener l : listeners)
                        {
                        	if (channelMembers.containsKey(user.name))
                        	{
                        		l.onSilencedStateChanged(true, user.name);
                        	}
                        }
                    }
                });

                // Recomputing may stop the user's talking if they were holding talk.
                if (user.name.equals(myUserId))
                {
                    silenced = true;

                    updateTalkState();
                }

                break;
            }

            case 6: // member unsilenced
            {
                if(channelId == 1)
                    return;
                    
                final UserInfo user = (UserInfo)object;

                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        if(listeners == null)return;
                        for(VoiChannelAPIListener l : listeners)
                        {
                            if (channelMembers.containsKey(user.name))
                                l.onSilencedStateChanged(false, user.name);
                        }
                    }
                });

                if(user.name.equals(myUserId))
                {
                    silenced = false;
                    updateTalkState();
                }
            
                break;
            }

            case 7: // muted
            {
                final UserInfo user = (UserInfo)object;
                // Events for other users are ignored. selfMuted is not changed here; the callback
                // is posted and permission is recomputed from the current flags.
                if(!user.name.equals(myUserId))
                    return;

                mainHandler.post(new Runnable()
                {
                	public void run()
                	{
                        if (listeners == null) return;
                        for (VoiChannelAPIListener l : listeners)
                        {
                            l.onMuteStateChanged(true);
                        }
                	}
                });

                updateTalkState();
            
                break;
            }

            case 8: // unmuted
            {
                final UserInfo user = (UserInfo)object;
                if(!user.name.equals(myUserId))
                    return;

                mainHandler.post(new Runnable()
                {
                	public void run()
                	{
                        if (listeners == null) return;
                        for (VoiChannelAPIListener l : listeners)
                        {
                            l.onMuteStateChanged(false);
                        }
                	}
                });

                updateTalkState();
            
                break;
            }

            case 9: // member stopped talking
            {
                if(channelId == 1)
                    return;

                String userId = ((UserInfo)object).name;

                // A stop for a user not marked as talking is ignored, so stop events are not sent
                // twice: absent, or false because a self-mute already reported the stop (or held back
                // the start).
                if (!Boolean.TRUE.equals(talkingStates.remove(userId)))
                    return;

                // While self-muted, stops by other users are not reported.
                if(selfMuted && !userId.equals(myUserId))
                    return;
            
                mainHandler.post(new Runnable()
                {
                	public void run()
                	{
                        if (listeners == null) return;
                        for (VoiChannelAPIListener l : listeners)
                        {
                            UserInfo user = (UserInfo)object;
                        	if(channelMembers.containsKey(user.name))
                        	{
                            	notifyStopTalkingListener(l, user.name);
                        	}
                        }
                	}
                });

                break;
            }

            case 10: // member started talking
            {
                if (channelId == 1) return;

                String userID = ((UserInfo)object).name;
                // Any existing entry, including a held-back false, makes a repeated start a no-op.
                if (talkingStates.containsKey(userID))
                    return;

                talkingStates.put(userID, true);

                // Stored as false so unmuteSelf can announce the start later through
                // notifyTalkingChanged.
                if(selfMuted)
                {
                    talkingStates.put(userID, false);
                    return;
                }

                if(userID.equals(myUserId))
                {
                    // A start by the user while not allowed to talk is dropped with no entry kept,
                    // so a later allowed start is not blocked by the duplicate check.
                    if (!canTalk)
                    {
                        talkingStates.remove(myUserId);
                        return;
                    }

                    engine.manageVoice(VoiceManageType.ALSDKVoiceManageStartTalking);
                }
            
                mainHandler.post(new Runnable()
                {
                	public void run()
                	{
                        if(listeners == null) return;
                        for(VoiChannelAPIListener l : listeners)
                        {
                            final UserInfo user = (UserInfo)object;
                        	if(channelMembers.containsKey(user.name))
                        	{
                        		l.onStartTalking(user.name);
                        	}
                        }
                	}
                });

                break;
            }

            case 11: // member types changed
            {
                if(channelId == 1) return;
                
                @SuppressWarnings("unchecked")
                final Map<String, MemberType> membertypes = (Map<String, MemberType>)object;

				// Only the user's own member type is stored; the whole map is forwarded to
				// listeners.
				if (membertypes.containsKey(myUserId))
                {
                    memberType = membertypes.get(myUserId);
                }
                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        if (listeners == null) return;
                        for (VoiChannelAPIListener l : listeners)
                        {
                            l.notifyChannelMemberTypes(membertypes);
                        }
                    }
                });

                lastCanTalk = canTalk;
                updateTalkState();
                break;
            }

            case 12: // talk mode changed
            {
                if (channelId == 1)
                    return;

                // The mode is stored before updateTalkState runs, so permission reflects the new
                // mode at once.
                talkMode = (TalkMode)object;

                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        if (listeners == null) return;
                        for (VoiChannelAPIListener l : listeners)
                        {
                            TalkMode talkmode = (TalkMode)object;
                            l.notifyChannelTalkMode(talkmode);
                        }
                    }
                });

                lastCanTalk = canTalk;
                updateTalkState();
                break;
            }

            case 13: // nicknames received
            {
            	if (channelId == 1)
                    return;

                // The nickname map is passed to each listener as is.
                mainHandler.post(new Runnable()
                {
                	public void run()
                	{
                        if (listeners == null) return;
                        for (VoiChannelAPIListener l : listeners)
                        {
                            @SuppressWarnings("unchecked")
                            Map<String, String> temp = (Map<String, String>)object;
                            l.onGetUserNickname(temp);
                        }
                	}
                });
                break;
            }
            case 15: // channel detail received
        	{
                // Forwarded without the channel check the other events use.
                mainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        if  (listeners == null) return;
                        for (VoiChannelAPIListener l : listeners)
                        {
                            l.onGetChannelDetail((ChannelInfo)object);
                        }
                    }
                });
                break;
        	}
            case 14: // channel removed
            {
            	int incomingChannelId = (Integer)object;
            	// A removal for a channel other than the current one is logged and not reported.
            	if (incomingChannelId != channelId)
            	{            		
            		Globals.logError(this, "channelid is wrong : " + incomingChannelId + " cur: " + channelId);
            		break;
            	}
                mainHandler.post(new Runnable()
                {
                	public void run()
                	{
                        if (listeners == null) return;
                        for(VoiChannelAPIListener l : listeners)
                        {
                            l.onChannelRemoved();
                        }
                	}
                });
            	
            	break;
            }
            case 999: // error
            {
                final ErrorType errorreason = (ErrorType)object;

            	Globals.logError(this, "-----Error: " + errorreason);

            	// Network loss ends the session: identity, channel, roles, mute flags, holding
            	// state and members are all reset.
            	if (errorreason == ErrorType.ErrorNetworkInvalid)
            	{
            		myUserId = "";
            		channelId = 1;
            		talkMode = TalkMode.Freedom;
            		memberType = MemberType.Common;
            		connected = false;
            		silenced = false;
            		selfMuted = false;
                    holdingTalk = false;
            		channelMembers.clear();
            		canTalk = false;

                    // The loss caused by logout is expected, so it is consumed here and not
                    // reported.
                    if (loggingOut)
                    {
                    	Globals.logError(this, "Force Logout");
                    	loggingOut = false;
                    	break;
                    }
            	}

            	// Errors while a token request is in flight are discarded; onCreateToken connects
            	// or reports its own error.
            	if (creatingToken) {
            		Globals.logError(this, "Creating Token....return");
            		break;
            	}

            	Globals.logError(this, "Connect State: " + engine.getAiLiaoService().getConnectionState());

            	// At connection state 4, which the log treats as a failed connect, a missing or
            	// expired token triggers a new token request instead of reporting the error.
            	if (engine.getAiLiaoService().getConnectionState() == 4)
            	{
            		Globals.logError(this, "Connect Faild!");
            		if (refreshTokenIfExpired())
            		{
            			Globals.logError(this, "Need to update token");
            			break;
            		}
            	}

                mainHandler.post(new Runnable()
                {
                	public void run()
                	{
                        if (listeners == null) return;
                        for(VoiChannelAPIListener l : listeners)
                        {
                            l.onError(errorreason);
                        }
                	
                	}
                });
                break;
            }
            default:
                break;
        }
    }
}
