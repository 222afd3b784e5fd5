/*
 * Runs a voice session as an Android service. onStartCommand builds a Connection from a CONNECT
 * intent and opens it on the single io thread, which connects TCP, writes the login and starts a
 * TCP reader thread and a UDP receiver thread. The TCP reader turns each JSON line into observer
 * events through handle, keeping users and self current. The UDP receiver feeds voice datagrams
 * through receiveVoice into per-speaker decoders in talkers, and a lazily started output thread
 * mixes them onto the AudioTrack and the echo canceller. The conn field, changed under the service
 * lock, decides which connection may still report; a replaced or closed one ends silently.
 */
package com.taldelor.service;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;

import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.audio.AudioEngine;
import com.taldelor.audio.EchoCanceller;
import com.taldelor.audio.JitterBufferDecoder;
import com.taldelor.audio.RecordingThread;
import com.taldelor.model.ChannelData;
import com.taldelor.model.DelayController;
import com.taldelor.service.SdkModel.ChannelState;
import com.taldelor.service.SdkModel.ErrorMsgType;
import com.taldelor.service.SdkModel.MsgType;
import com.taldelor.service.SdkModel.UserInfo;
import com.taldelor.set.Globals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The voice client: one TCP connection to the voice server (one JSON object a line) and one UDP
 * socket for voice, started by VoiceChannelManager with "client.action.CONNECT". Events go to the
 * observers, one at a time, on the thread that produced them.
 */
public class AiLiaoService extends ObservableService {
    /**
     * Shared by every instance in the process and created once in onCreate under the class lock.
     * The output thread locks on it around each onSamples call.
     */
    public static EchoCanceller m_ec;
    /**
     * Gates setRecording: a request to start while this is false leaves the recording off.
     */
    public final AtomicBoolean bCanSpeak = new AtomicBoolean(false);

    public class LocalBinder extends Binder {
        public AiLiaoService getService() {
            return AiLiaoService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * A copy-on-write list, so a broadcast iterates a snapshot, and observers may register or
     * unregister during it without disturbing it.
     */
    private final List<VoiceEventListener> observers = new CopyOnWriteArrayList<VoiceEventListener>();
    /** connects and TCP writes, in order, off the caller's thread */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /** users by session */
    private final Map<Integer, DelayController> users = new ConcurrentHashMap<Integer, DelayController>();
    /** the decoder of each user whose voice is playing, by session; the lock the output thread waits on */
    private final Map<Integer, JitterBufferDecoder> talkers = new ConcurrentHashMap<Integer, JitterBufferDecoder>();
    /**
     * Only the connection stored here may report its end. onStartCommand and drop both change it
     * while holding the service's lock.
     */
    private volatile Connection conn;
    private volatile int state = 0;
    /**
     * Set on ALSDKMsgLoginSucceed and cleared on each new connect; startTalking does nothing while
     * it is null.
     */
    private volatile DelayController self;
    /**
     * Non-null exactly while a recording thread runs; setRecording relies on this to tell on from
     * off.
     */
    private Thread recording;
    /**
     * Started by the first talker and cleared by stopVoice, both while holding the talkers lock.
     */
    private Thread output;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised here, before play asks the engine for its AudioTrack.
        AudioEngine.getInstance().init(this);
        // The check and the creation share the class lock, so two services created at once still
        // build a single echo canceller, which later services reuse.
        synchronized (AiLiaoService.class) {
            if (m_ec == null) {
                EchoCanceller ec = new EchoCanceller();
                ec.init();
                m_ec = ec;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Ending the session also broadcasts ALSDKErrorMsgConnection. shutdown then lets queued io
        // work finish but accepts no new tasks.
        doConnectionDisconnect();
        io.shutdown();
        super.onDestroy();
    }

    /** Handles "client.action.CONNECT"; other intents (the bind leaves one) are ignored. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "client.action.CONNECT".equals(intent.getAction())) {
            final Connection c = new Connection(intent);
            Connection old;
            // conn and state change together under the lock drop also takes, so the old
            // connection's readers already see themselves replaced when it is closed.
            synchronized (this) {
                old = conn;
                conn = c;
                state = 1;
            }
            // Closing the old sockets ends its reader threads. Because drop fails for them, they
            // report nothing, so its voice and recording are stopped here instead.
            if (old != null) {
                old.close(); // replaced, so it reports nothing
                stopVoice();
            }
            // Users and self belong to the old session; the new login rebuilds them from server
            // messages.
            users.clear();
            self = null;
            // Opening runs on io so the caller does not block. Commands sent meanwhile queue
            // behind it on the same single thread, so they follow the login.
            io.execute(new Runnable() {
                public void run() {
                    c.open();
                }
            });
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    public void registerObserver(VoiceEventListener observer) {
        observers.add(observer);
    }

    public void unregisterObserver(VoiceEventListener observer) {
        observers.remove(observer);
    }

    /** 0 disconnected, 1 connecting, 2 connected, 3 logged in, 4 connect failed */
    public int getConnectionState() {
        return state;
    }

    public int getCodec() {
        return 4; // Opus
    }

    private interface Event {
        void to(VoiceEventListener observer);
    }

    /** Delivers one event to every observer; events from different threads do not interleave. */
    private void broadcast(final Event event) {
        // Holding the list's lock for the whole delivery means an event from the TCP reader and
        // one from the output thread reach observers one after the other. An observer that blocks
        // therefore stalls every reporting thread.
        synchronized (observers) {
            // Broadcast's run is given the list and a sendTo that forwards this one event; prepare
            // has nothing to set up.
            new Broadcast() {
                protected void sendTo(VoiceEventListener observer) {
                    event.to(observer);
                }

                protected Iterable<VoiceEventListener> getObservers() {
                    return observers;
                }

                protected void prepare() {
                }
            }.run();
        }
    }

    private void error(final ErrorMsgType type, final Object reason) {
        broadcast(new Event() {
            public void to(VoiceEventListener o) {
                o.onError(type, reason);
            }
        });
    }

    /**
     * Stores the talk state (1 talking, 0 silent, as used here) on the user, and broadcasts a
     * UserInfo built from the user's fields at this moment.
     */
    private void talkState(DelayController user, int talkState) {
        user.talkState = talkState;
        final UserInfo info = new UserInfo();
        info.updateFrom(user);
        broadcast(new Event() {
            public void to(VoiceEventListener o) {
                o.onUserEvent(MsgType.ALSDKMsgUserTalkStateChange, info, null);
            }
        });
    }

    /** Forgets the connection if it is still the current one; false when it was replaced or closed. */
    private synchronized boolean drop(Connection c) {
        // The comparison is by identity under the lock, so only the first call for a given
        // connection returns true and its end is reported once.
        if (conn != c) {
            return false;
        }
        conn = null;
        return true;
    }

    private void send(JSONObject message) {
        // conn is read once. A line queued for a connection that is replaced later still goes to
        // that old writer, where a closed socket makes the write fail quietly.
        final Connection c = conn;
        if (c == null) {
            return;
        }
        // Newline-terminated, matching the line framing read uses for incoming messages.
        final String line = message.toString() + "\n";
        io.execute(new Runnable() {
            public void run() {
                c.write(line);
            }
        });
    }

    /**
     * pairs is read as alternating string keys and values, so its length must be even. For
     * example, command("memberState", "user", "a", "mute", true) sends an object with cmd
     * memberState, user a and mute true. A JSONException surfaces on the caller's thread as an
     * unchecked exception.
     */
    private void command(String cmd, Object... pairs) {
        try {
            JSONObject m = new JSONObject().put("cmd", cmd);
            for (int i = 0; i < pairs.length; i += 2) {
                m.put((String) pairs[i], pairs[i + 1]);
            }
            send(m);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendUdpMessage(byte[] data, int len) {
        Connection c = conn;
        // Nothing is sent before open has created the UDP socket, or once no connection is
        // current.
        if (c == null || c.udp == null) {
            return;
        }
        try {
            // Sent on the calling thread, not on io.
            c.udp.send(new DatagramPacket(data, len, c.udpAddress));
        } catch (IOException e) {
            // fail reports ALSDKErrorMsgTranferException only if c is still current; otherwise the
            // error goes unreported.
            c.fail(ErrorMsgType.ALSDKErrorMsgTranferException);
        }
    }

    /** channel 1 is the lobby: leaving the room */
    public void joinChannel(int channel, String password) {
        command("join", "channel", channel, "password", password);
    }

    public void kickMember(String user) {
        command("kick", "user", user);
    }

    /** type: MemberType ordinal */
    public void changeUserType(String user, int type) {
        command("userType", "user", user, "type", type);
    }

    public void makeMemberMute(String user) {
        command("memberState", "user", user, "mute", true);
    }

    public void makeMemberUnMute(String user) {
        command("memberState", "user", user, "mute", false);
    }

    public void makeMemberDeaf(String user) {
        command("memberState", "user", user, "deaf", true);
    }

    public void makeMemberUnDeaf(String user) {
        command("memberState", "user", user, "deaf", false);
    }

    public void makeMemberMuteAndDeaf(String user) {
        command("memberState", "user", user, "mute", true, "deaf", true);
    }

    public void makeMemberUnMuteAndDeaf(String user) {
        command("memberState", "user", user, "mute", false, "deaf", false);
    }

    /** mode: TalkMode ordinal */
    public void changeTalkMode(int mode) {
        command("talkMode", "mode", mode);
    }

    public void selfMute() {
        command("selfState", "mute", true);
    }

    public void selfUnMute() {
        command("selfState", "mute", false);
    }

    public void selfDeaf() {
        command("selfState", "deaf", true);
    }

    public void selfUnDeaf() {
        command("selfState", "deaf", false);
    }

    public void selfMuteAndDeaf() {
        command("selfState", "mute", true, "deaf", true);
    }

    public void selfUnMuteAndDeaf() {
        command("selfState", "mute", false, "deaf", false);
    }

    /** true starts sending the microphone (only while bCanSpeak); false stops it, which sends the last packet */
    public synchronized void setRecording(boolean on) {
        // A request that matches the current state returns early, so repeated calls do nothing and
        // turning off with no recording never interrupts a null thread.
        if (on == (recording != null)) {
            return;
        }
        if (on) {
            if (bCanSpeak.get()) {
                recording = new Thread(new RecordingThread(this, getCodec()), "RecordingThread");
                recording.start();
            }
        } else {
            // The thread is interrupted, not joined, so the field is cleared while the thread may
            // still be finishing.
            recording.interrupt();
            recording = null;
        }
    }

    /** Reports this user talking; the caller starts the recording when it hears of it. */
    public void startTalking() {
        DelayController me = self;
        if (me != null) {
            // Only the talk-state event is broadcast; no recording starts here.
            talkState(me, 1);
        }
    }

    /** The caller has stopped the recording and reports the stop itself. */
    public void stopTalking() {
        setRecording(false);
    }

    /** Closes the connection, the voice and the recording; ALSDKErrorMsgConnection follows as for any end of the connection. */
    public void doConnectionDisconnect() {
        // drop comes before close, so the readers' fail calls, triggered when the sockets close,
        // find the connection gone and stay silent. The single ALSDKErrorMsgConnection then comes
        // from this method, even when no connection was open.
        Connection c = conn;
        drop(c);
        if (c != null) {
            c.close();
        }
        state = 0;
        stopVoice();
        error(ErrorMsgType.ALSDKErrorMsgConnection, null);
    }

    private void stopVoice() {
        setRecording(false);
        // Holding the talkers lock keeps receiveVoice from adding a talker or starting a new
        // output thread between the clear and the interrupt. The interrupted thread leaves its
        // wait or sleep, then pauses and flushes the track.
        synchronized (talkers) {
            talkers.clear();
            if (output != null) {
                output.interrupt();
                output = null;
            }
        }
    }

    private UserInfo user(JSONObject u) throws JSONException {
        if (u == null) {
            return null;
        }
        // Users are keyed by session. A known session's entry is updated in place, so every holder
        // of that DelayController, self included, sees the new fields.
        int session = u.getInt("session");
        DelayController d = users.get(session);
        if (d == null) {
            d = new DelayController();
            users.put(session, d);
        }
        d.session = session;
        d.id = u.optInt("id");
        // A missing session or name throws here, and read logs the whole line as bad.
        d.name = u.getString("name");
        d.muted = u.optBoolean("muted");
        d.deafened = u.optBoolean("deafened");
        d.admin = u.optBoolean("admin");
        UserInfo info = new UserInfo();
        info.updateFrom(d);
        return info;
    }

    /** One line from the server: an event or an error. */
    private void handle(final JSONObject m, Connection c) throws JSONException {
        // Error lines carry an error name and an optional reason, both enum constant names. An
        // unknown name makes valueOf throw, and the line is logged.
        if (m.has("error")) {
            ErrorMsgType type = ErrorMsgType.valueOf(m.getString("error"));
            String reason = m.optString("reason", null);
            // The enum used for the reason depends on the error: login rejections use
            // LoginFailReason, and every other error uses PermissionDenyType.
            error(type, reason == null ? null : type == ErrorMsgType.ALSDKErrorMsgLoginRejected
                    ? SdkModel.LoginFailReason.valueOf(reason) : SdkModel.PermissionDenyType.valueOf(reason));
            return;
        }
        final MsgType type = MsgType.valueOf(m.getString("event"));
        // user and operator go through user(), so any user named in an event is recorded in users
        // before observers hear of it.
        final UserInfo user = user(m.optJSONObject("user"));
        final UserInfo operator = user(m.optJSONObject("operator"));
        // Always a ChannelState, left unfilled when the message has no channel object.
        final ChannelState channel = new ChannelState();
        JSONObject ch = m.optJSONObject("channel");
        if (ch != null) {
            ChannelData data = new ChannelData();
            data.id = ch.getInt("id");
            data.name = ch.optString("name");
            channel.updateFrom(data);
        }
        switch (type) {
            case ALSDKMsgLoginSucceed: {
                int session = m.getInt("session");
                DelayController me = new DelayController();
                me.session = session;
                // The name comes from the connection's login extras, not from the message.
                me.name = c.user;
                users.put(session, me);
                self = me;
                state = 3;
                // The header byte is set directly and readByte steps over it, so writeLong appends
                // the session as a varint after it and size() counts both. For session 300, the
                // varint is 0xAC 0x02 and three bytes go out; twelve bytes hold even the longest
                // varint.
                byte[] hello = new byte[12];
                hello[0] = 0x20;
                PacketStream ps = new PacketStream(hello);
                ps.readByte();
                ps.writeLong(session);
                // Sent only if the UDP socket exists, which open creates before starting the
                // reader.
                sendUdpMessage(hello, ps.size());
                broadcast(new Event() {
                    public void to(VoiceEventListener o) {
                        o.onSdkMessage(type, null);
                    }
                });
                break;
            }
            case ALSDKMsgJoinChannelSucceed:
            case ALSDKMsgExitChannelSucceed:
            case ALSDKMsgJoinedChannelUserState:
            case ALSDKMsgChannelRemoved:
                broadcast(new Event() {
                    public void to(VoiceEventListener o) {
                        o.onChannelEvent(type, channel, user);
                    }
                });
                break;
            case ALSDKMsgChannelGetMembersType: {
                final Map<String, MemberType> types = new HashMap<String, MemberType>();
                JSONObject members = m.getJSONObject("members");
                // members maps each member name to a MemberType constant name, e.g.
                // {"a":"Administrator"}.
                for (Iterator<String> it = members.keys(); it.hasNext();) {
                    String name = it.next();
                    types.put(name, MemberType.valueOf(members.getString(name)));
                }
                broadcast(new Event() {
                    public void to(VoiceEventListener o) {
                        o.onChannelMessage(type, types);
                    }
                });
                break;
            }
            case ALSDKMsgChannelTalkingModeState: {
                // Here the mode arrives as the constant's name, while changeTalkMode sends the
                // ordinal.
                final TalkMode mode = TalkMode.valueOf(m.getString("mode"));
                broadcast(new Event() {
                    public void to(VoiceEventListener o) {
                        o.onChannelMessage(type, mode);
                    }
                });
                break;
            }
            default:
                // user() has just recorded the offline user, so it is removed again here and does
                // not stay in users.
                if (type == MsgType.ALSDKMsgUserOffline && user != null) {
                    users.remove(m.getJSONObject("user").getInt("session"));
                }
                broadcast(new Event() {
                    public void to(VoiceEventListener o) {
                        o.onUserEvent(type, user, operator);
                    }
                });
        }
    }

    /** A voice datagram: header byte (codec in the top three bits), speaker session, then what the decoder reads. */
    private void receiveVoice(byte[] data) {
        PacketStream ps = new PacketStream(data);
        // The codec is the header's top three bits: a header of 0x20 gives (0x20 >> 5) & 7 = 1.
        int codec = ps.readByte() >> 5 & 7;
        int session = (int) ps.readLong();
        DelayController user = users.get(session);
        // A datagram too short for header and session, or from a session not in users, is dropped.
        if (!ps.isValid() || user == null) {
            return;
        }
        // Holding the talkers lock makes adding the first decoder, starting the output thread and
        // notifying it a single step with respect to play's wait and stopVoice.
        synchronized (talkers) {
            JitterBufferDecoder decoder = talkers.get(session);
            boolean started = decoder == null;
            if (started) {
                // A decoder is created for a session's first packet and is kept only if that
                // packet is accepted.
                decoder = new JitterBufferDecoder(user, codec, true, 0);
            }
            // The decoder gets a fresh stream over the whole datagram, so it reads the header
            // again from the start. The listener does nothing, because play pulls samples itself.
            if (!decoder.receivePacket(new PacketStream(data), data, new JitterBufferDecoder.PacketReadyListener() {
                public void onPacketReady(JitterBufferDecoder d) {
                }
            }) || !started) {
                // Later packets for a known talker only feed its decoder, so the steps below run
                // once each time a speaker starts.
                return;
            }
            talkers.put(session, decoder);
            // One output thread serves all talkers. It starts on first use, and again after
            // stopVoice has cleared it.
            if (output == null) {
                output = new Thread(new Runnable() {
                    public void run() {
                        play();
                    }
                }, "AudioOutput");
                output.start();
            }
            // Wakes play if it is waiting on an empty map.
            talkers.notifyAll();
            talkState(user, 1);
        }
    }

    /** The output thread: mixes the talkers' voices 160 samples at a time onto the track; waits while nobody talks. */
    private void play() {
        AudioTrack track = AudioEngine.getInstance().getAudioTrack();
        track.play();
        // 160 samples per 20 ms frame, as the pacing below assumes, is 8000 samples a second in
        // one channel. bytes holds them as 16-bit little-endian PCM.
        float[] mix = new float[160];
        short[] pcm = new short[160];
        byte[] bytes = new byte[320];
        long playedUntil = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (talkers) {
                    // Waits in a loop because wait may return spuriously; an interrupt here throws
                    // and ends the thread.
                    while (talkers.isEmpty()) {
                        talkers.wait();
                    }
                }
                Arrays.fill(mix, 0);
                // Iteration over a ConcurrentHashMap tolerates receiveVoice adding entries and
                // this loop removing them while it runs.
                for (Map.Entry<Integer, JitterBufferDecoder> e : talkers.entrySet()) {
                    // When fillSamples returns false, that speaker is done. The entry is removed
                    // only if it still maps to this decoder, and only then is silence reported, so
                    // after stopVoice has cleared the map nothing is reported.
                    if (!e.getValue().fillSamples(160)) {
                        synchronized (talkers) {
                            if (talkers.remove(e.getKey(), e.getValue())) {
                                talkState(e.getValue().getDelayController(), 0);
                            }
                        }
                        continue;
                    }
                    float[] out = e.getValue().getOutput();
                    // Voices are summed as floats; overlapping voices can exceed ±1 and are
                    // clipped below.
                    for (int i = 0; i < 160; i++) {
                        mix[i] += out[i];
                    }
                }
                for (int i = 0; i < 160; i++) {
                    // For example, 0.5 gives round(16383.5) = 16384, stored as bytes 0x00 then
                    // 0x40, while 1.2 gives 39320, which is clamped to 32767.
                    int s = Math.max(-32768, Math.min(32767, Math.round(mix[i] * 32767)));
                    pcm[i] = (short) s;
                    bytes[2 * i] = (byte) s;
                    bytes[2 * i + 1] = (byte) (s >> 8);
                }
                track.write(bytes, 0, bytes.length);
                // The echo canceller gets each frame as it is played, with the shared instance
                // locked.
                synchronized (m_ec) {
                    m_ec.onSamples(pcm);
                }
                // keep to the pace of playback (20 ms a frame) where the track does not block
                long now = System.nanoTime();
                // playedUntil advances 20 ms per frame from whichever is later, its last value or
                // now, and the thread sleeps only for what runs more than 60 ms ahead. On the
                // first frame it is now plus 20 ms, and 20 - 60 is below zero, so there is no
                // sleep. Once it is 100 ms past now, the thread sleeps 40 ms.
                playedUntil = Math.max(playedUntil, now) + 20000000L;
                long ahead = (playedUntil - now) / 1000000L - 60;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            // Runs on interrupt or on any exception, leaving the track paused and emptied for the
            // next output thread.
            track.pause();
            track.flush();
        }
    }

    /** One connection to the voice server, from the extras of a CONNECT intent. */
    private class Connection {
        final String user;
        final String password;
        final String host;
        final int port;
        final int udpPort;
        final int channel;
        final String channelPassword;
        /**
         * open sets these on the io thread. out stays null if connecting failed, which makes write
         * do nothing.
         */
        Socket tcp;
        Writer out;
        DatagramSocket udp;
        InetSocketAddress udpAddress;
        /**
         * Set by close. open checks it after connecting, so a connection closed meanwhile does not
         * go on to log in.
         */
        volatile boolean closed;

        Connection(Intent intent) {
            // A missing string extra gives null; missing ports and channel give 0.
            user = intent.getStringExtra("client.extra.USERNAME");
            password = intent.getStringExtra("client.extra.PASSWORD");
            host = intent.getStringExtra("client.extra.HOST");
            port = intent.getIntExtra("client.extra.PORT", 0);
            udpPort = intent.getIntExtra("client.extra.UDP_PORT", 0);
            channel = intent.getIntExtra("clien.extra.CHANNEL_ID", 0);
            channelPassword = intent.getStringExtra("clien.extra.CHANNEL_PASSWORD");
        }

        /** On the io thread: connect, report it, log in, start the readers. */
        void open() {
            try {
                tcp = new Socket();
                // The connect waits at most 10 seconds. The UDP socket binds to any free local
                // port and is aimed at the same host's UDP port.
                tcp.connect(new InetSocketAddress(host, port), 10000);
                out = new OutputStreamWriter(tcp.getOutputStream(), StandardCharsets.UTF_8);
                udpAddress = new InetSocketAddress(host, udpPort);
                udp = new DatagramSocket();
            } catch (Exception e) {
                Globals.logError(this, "connect to " + host + ":" + port + " failed", e);
                close();
                // A replaced connection fails silently; only the current one sets state 4 and
                // reports.
                if (!drop(this)) {
                    return;
                }
                state = 4;
                error(ErrorMsgType.ALSDKErrorMsgConnection, null);
                return;
            }
            // If the connection was closed or replaced while connecting, the sockets just opened
            // are closed without any report.
            if (closed || conn != this) {
                close();
                return;
            }
            state = 2;
            broadcast(new Event() {
                public void to(VoiceEventListener o) {
                    o.onSdkMessage(MsgType.ALSDKMsgConnected, null);
                }
            });
            try {
                // Written directly on the io thread, so the login goes out before any command that
                // send queued while open ran.
                write(new JSONObject().put("cmd", "login").put("user", user).put("password", password)
                        .put("channel", channel).put("channelPassword", channelPassword) + "\n");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // Both readers start only after a successful connect and login write, and each one
            // ends in fail.
            new Thread(new Runnable() {
                public void run() {
                    read();
                }
            }, "VoiceTcp").start();
            new Thread(new Runnable() {
                public void run() {
                    receive();
                }
            }, "VoiceUdp").start();
        }

        void write(String line) {
            if (out == null) {
                return;
            }
            try {
                out.write(line);
                // Flushed per line so each message leaves at once.
                out.flush();
            } catch (IOException e) {
                // the reader sees the end of the connection
            }
        }

        void read() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(tcp.getInputStream(), StandardCharsets.UTF_8));
                // Stops at end of stream, or once this connection is no longer current, so a
                // replaced connection's reader hands nothing more to handle.
                for (String line; (line = in.readLine()) != null && conn == this;) {
                    // A line that fails to parse or to handle is logged and skipped, and the
                    // connection stays up.
                    try {
                        handle(new JSONObject(line), this);
                    } catch (Exception e) {
                        Globals.logError(this, "bad message " + line, e);
                    }
                }
            } catch (IOException e) {
                // closed
            }
            // Reached on end of stream, on a read error or on replacement; fail reports only if
            // this is still the current connection.
            fail(ErrorMsgType.ALSDKErrorMsgConnection);
        }

        void receive() {
            // The buffer is reused for every datagram, so each one is copied at its exact length
            // before receiveVoice keeps it; a longer datagram is cut to 2048 bytes.
            byte[] buf = new byte[2048];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    receiveVoice(Arrays.copyOf(buf, p.getLength()));
                }
            } catch (IOException e) {
                // close() on this socket also lands here, and fail stays silent if the connection
                // was already dropped.
                fail(ErrorMsgType.ALSDKErrorMsgTranferException);
            }
        }

        /** The end of this connection: reported only while it is the current one. */
        void fail(ErrorMsgType type) {
            // Closing first also ends the other reader, whose own fail then finds the connection
            // dropped.
            close();
            if (drop(this)) {
                state = 0;
                stopVoice();
                error(type, null);
            }
        }

        void close() {
            // Set before the sockets close, so a concurrent open sees it.
            closed = true;
            try {
                if (tcp != null) {
                    tcp.close();
                }
            } catch (IOException e) {
                // closing anyway
            }
            if (udp != null) {
                udp.close();
            }
        }
    }
}
