package com.taldelor.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.taldelor.audio.EchoCanceller;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SKELETON - being written (issue 5).
 */
public class AiLiaoService extends ObservableService {
    public static EchoCanceller m_ec;
    public final AtomicBoolean bCanSpeak = new AtomicBoolean(false);

    public class LocalBinder extends Binder {
        public AiLiaoService getService() {
            return AiLiaoService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerObserver(VoiceEventListener observer) {}
    public void unregisterObserver(VoiceEventListener observer) {}
    public int getConnectionState() { return 0; }
    public int getCodec() { return 4; }
    public void sendUdpMessage(byte[] data, int len) {}
    public void joinChannel(int channel, String password) {}
    public void kickMember(String user) {}
    public void changeUserType(String user, int type) {}
    public void makeMemberMute(String user) {}
    public void makeMemberUnMute(String user) {}
    public void makeMemberDeaf(String user) {}
    public void makeMemberUnDeaf(String user) {}
    public void makeMemberMuteAndDeaf(String user) {}
    public void makeMemberUnMuteAndDeaf(String user) {}
    public void changeTalkMode(int mode) {}
    public void selfMute() {}
    public void selfUnMute() {}
    public void selfDeaf() {}
    public void selfUnDeaf() {}
    public void selfMuteAndDeaf() {}
    public void selfUnMuteAndDeaf() {}
    public void setRecording(boolean recording) {}
    public void startTalking() {}
    public void stopTalking() {}
    public void doConnectionDisconnect() {}
}
