/*
 * Tests channel features end to end: the SDK, through VoiChannelAPI and the real AiLiaoService,
 * joins rooms on the local test server while the other members are Wire clients. A Wire speaks the
 * wire protocol directly, as JSON lines over TCP and voice packets over UDP. Each test gets a
 * fresh SdkTestSupport with rooms 10, 11 (password "secret") and 12, waits for recorded callbacks
 * or for lines and packets seen by the wires, and shuts everything down in tearDown. The SDK's
 * microphone plays the mic field, and speaker() counts loud samples written to the AudioTrack.
 * Wires log into channel 2 to meet the SDK in room 10.
 */
package com.taldelor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Base64;

import com.taldelor.SdkTestSupport;
import com.taldelor.api.voichannel.ChannelInfo;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.audio.Speech;
import com.taldelor.jni.Native;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The channel features through VoiChannelAPI and the real AiLiaoService, against the stand-in; the other members are {@link Wire} clients. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    /**
     * Built anew in setUp for each test.
     */
    private SdkTestSupport s;
    /**
     * Every wire made by wire() is listed here so that tearDown closes it.
     */
    private final List<Wire> wires = new ArrayList<>();
    /** what the SDK's microphone hears, looped; silence while null */
    private volatile short[] mic;
    /**
     * Only the recording thread reads and advances this, and the modulo loops it over whatever mic
     * array is current.
     */
    private int micPos;

    @Before
    public void setUp() throws Exception {
        // The source is set before the SDK starts, so every recording reads from mic.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int offset, int n, boolean blocking) {
                // mic is read once per call, so a new mic array takes effect at the next read.
                short[] src = mic;
                for (int i = 0; i < n; i++) {
                    a[offset + i] = src == null ? 0 : src[micPos++ % src.length];
                }
                pause(n / 8); // a real microphone takes that long at 8 kHz
                return n;
            }
        });
        s = new SdkTestSupport(SdkTestSupport.APP_KEY, "10=Red", "11=Blue:secret", "12=Green");
    }

    @After
    public void tearDown() {
        // Wires are closed before the SDK and the server.
        wires.forEach(Wire::close);
        s.close();
    }

    @Test
    public void joinGetsATokenAndTheChannel() throws Exception {
        // Bob logs straight into channel 3 with the room's password before alice joins.
        Wire bob = wire("bob", 3, "secret");
        s.api.setLoginInfo(new LoginInfo("alice"));
        // The channel is passed as Base64 of {"roomId":11} instead of a plain room id.
        String channel = Base64.encodeToString("{\"roomId\":11}".getBytes(), Base64.NO_WRAP);
        s.api.joinChannel(new ChannelInfo(channel, "secret"));
        s.awaitEvent("onJoinChannel:true");
        s.awaitEvent("onGetChannelMember:bob");
        s.awaitEvent("notifyChannelTalkMode:Freedom");
        // A single notification must list both alice as Common and bob as Administrator.
        awaitEvents(1, "notifyChannelMemberTypes", "alice=Common", "bob=Administrator");
        bob.await("ALSDKMsgJoinedChannelUserState", "\"alice\"");
        // The token stored under appKey_roomId points at channel 3, the channel bob logged into
        // directly.
        assertEquals(3, new RoomToken(tokens().getString("test-key_11", "")).getChannelId());
    }

    @Test
    public void joinErrorsAreReported() throws Exception { // an unknown room: WebServiceTest
        // Carol logs in first, so her user ID is already taken when alice later logs in as carol.
        wire("carol", 2, null);
        s.api.setLoginInfo(new LoginInfo("alice"));
        // Joins room 11 with a password other than "secret".
        s.api.joinChannel("11", "wrong");
        s.awaitEvent("onError:ErrorWrongPassword");
        s.api.setLoginInfo(new LoginInfo("carol"));
        s.api.joinChannel("10");
        s.awaitEvent("onError:ErrorUserIDInUse");
        s.api.joinChannel("no room!");
        s.awaitEvent("onError:ErrorUnknown");
        // None of the three attempts succeeded in joining.
        assertFalse(s.events.contains("onJoinChannel:true"));
    }

    @Test
    public void nicknameSentAtLoginComesBack() throws Exception {
        // The nickname is sent as part of the login, with no separate call.
        s.api.setLoginInfo(new LoginInfo("alice", "Alice A", ""));
        s.api.joinChannel("10");
        s.awaitEvent("onJoinChannel:true");
        s.api.requestUserNickname(new String[] {"alice"});
        s.awaitEvent("onGetUserNickname:{alice=Alice A}");
    }

    @Test
    public void voiceGoesBothWays() throws Exception {
        Wire bob = wire("bob", 2, null);
        s.join("alice", "10");
        // Real speech, so the voice gate lets packets out.
        mic = Speech.get();
        s.api.startTalking();
        s.awaitEvent("onStartTalking:alice");
        // 25 packets of 40 ms, one second of voice, must reach bob over UDP.
        s.await("voice at bob", () -> bob.voice.size() >= 25);
        s.api.stopTalking();
        s.awaitEvent("onStopTalking:alice");
        // The packet that ends the stream arrives after stopTalking.
        s.await("last packet at bob", () -> bob.voice.stream().anyMatch(ChannelTest::isLast));
        assertTrue(s.api.getCurrentVoiceTrafficSend() > 0);
        // Decodes what bob received, and a level above 0.02 of full scale means speech rather than
        // silence.
        assertTrue("decoded level " + decodedLevel(bob.voice), decodedLevel(bob.voice) > 0.02);

        AtomicLong loud = speaker();
        // Bob sends 40 packets, 1.6 s of speech.
        bob.speak(40);
        s.awaitEvent("onStartTalking:bob");
        s.awaitEvent("onStopTalking:bob");
        // More than 500 played samples must be louder than 1000.
        assertTrue("loud samples " + loud, loud.get() > 500);
    }

    @Test
    public void muteStopsHearingAndSending() throws Exception {
        Wire bob = wire("bob", 2, null);
        s.join("alice", "10");
        AtomicLong loud = speaker();
        // Bob's 3.6 s of speech runs on its own thread, because speak blocks while it paces the
        // packets.
        Thread talk = new Thread(() -> bob.speak(90));
        talk.start();
        s.awaitEvent("onStartTalking:bob");
        s.api.mute();
        s.awaitEvent("onMuteStateChanged:true");
        // Muting ends the report of bob's talking even though he is still sending.
        s.awaitEvent("onStopTalking:bob");
        mic = Speech.get();
        s.api.startTalking(); // held until restored
        // The counter is reset after 800 ms, and only the following 700 ms must stay silent.
        pause(800);
        loud.set(0);
        pause(700);
        assertEquals("heard while muted", 0, loud.get());
        // Nothing reached bob, and no bytes were counted as sent.
        assertTrue("sent while muted", bob.voice.isEmpty() && s.api.getCurrentVoiceTrafficSend() == 0);
        s.api.restore();
        s.awaitEvent("onMuteStateChanged:false");
        // Bob is still speaking, so a second start is reported for him.
        awaitEvents(2, "onStartTalking:bob");
        s.await("heard and sent again", () -> loud.get() > 0 && !bob.voice.isEmpty());
        s.api.stopTalking();
        // Waits for bob to finish sending before tearDown closes his wire.
        talk.join();
    }

    @Test
    public void adminSilencesAMember() throws Exception {
        // Alice is in the room before bob joins, and the silence and unsilence calls below are
        // expected to succeed for her.
        s.join("alice", "10");
        Wire bob = wire("bob", 2, null);
        s.awaitEvent("onGetChannelMember:bob");
        s.api.silence("bob");
        s.awaitEvent("onSilencedStateChanged:true,bob");
        bob.await("ALSDKMsgUserMutedByAdmin", "\"bob\"");
        // 10 packets, 400 ms of speech.
        bob.speak(10);
        pause(300);
        // After 300 ms a pump runs, so a start for bob would have been recorded if one had been
        // delivered.
        s.pump();
        assertFalse("a silenced member was heard", s.events.contains("onStartTalking:bob"));
        s.api.unsilence("bob");
        s.awaitEvent("onSilencedStateChanged:false,bob");
        bob.await("ALSDKMsgUserUnMutedByAdmin", "\"bob\"");
        bob.speak(10);
        s.awaitEvent("onStartTalking:bob");
    }

    @Test
    public void adminElevatesAndDemotes() throws Exception {
        s.join("alice", "10");
        Wire bob = wire("bob", 2, null);
        s.api.elevate("bob");
        awaitEvents(1, "notifyChannelMemberTypes", "bob=Administrator");
        bob.await("ALSDKMsgChannelGetMembersType", "\"bob\":\"Administrator\"");
        s.api.demote("bob");
        awaitEvents(2, "notifyChannelMemberTypes", "bob=Common"); // the first came with the join
    }

    @Test
    public void adminOnlyModeSilencesCommonMembers() throws Exception {
        s.join("alice", "10");
        Wire bob = wire("bob", 2, null);
        s.api.setChannelTalkMode(TalkMode.AdministratorOnly);
        s.awaitEvent("notifyChannelTalkMode:AdministratorOnly");
        // Waits for any line from the server that carries the new mode.
        bob.await("\"AdministratorOnly\"");
        bob.speak(10);
        pause(300);
        s.pump();
        assertFalse("a common member was heard", s.events.contains("onStartTalking:bob"));
        s.api.setChannelTalkMode(TalkMode.Freedom);
        // The first Freedom notice came with the join, so this waits for a second one.
        awaitEvents(2, "notifyChannelTalkMode:Freedom");
        bob.speak(10);
        s.awaitEvent("onStartTalking:bob");
    }

    @Test
    public void kickNeedsAnAdmin() throws Exception {
        Wire bob = wire("bob", 2, null);
        s.join("alice", "10");
        Wire carol = wire("carol", 2, null);
        // Bob joined the channel before alice, and sets her type to 1, which makes her an
        // Administrator.
        bob.send("cmd", "userType", "user", "alice", "type", 1);
        awaitEvents(1, "notifyChannelMemberTypes", "alice=Administrator");
        s.api.kickMember("carol");
        s.awaitEvent("onRemoveChannelMember:carol");
        carol.await("ALSDKMsgUserKickedByAdmin", "\"carol\"");
        // Type 0 makes alice Common again.
        bob.send("cmd", "userType", "user", "alice", "type", 0);
        awaitEvents(1, "notifyChannelMemberTypes", "alice=Common");
        s.api.kickMember("bob");
        // As a Common member, alice is now refused the kick.
        s.awaitEvent("onError:ErrorPermissionDenial");
        // Bob kicks alice, which ends her time in the channel.
        bob.send("cmd", "kick", "user", "alice");
        s.awaitEvent("onExitChannel:true");
    }

    @Test
    public void leavingTheChannel() throws Exception {
        Wire bob = wire("bob", 2, null);
        s.join("alice", "10");
        // Bob moves to channel 1 and so leaves alice's channel.
        bob.send("cmd", "join", "channel", 1);
        s.awaitEvent("onRemoveChannelMember:bob");
        s.api.exitChannel();
        s.awaitEvent("onExitChannel:true");
    }

    @Test
    public void exitClosesQuietly() throws Exception {
        Wire bob = wire("bob", 2, null);
        s.join("alice", "10");
        s.api.exit();
        s.awaitEvent("onExit:true");
        bob.await("ALSDKMsgUserOffline", "\"alice\"");
        s.pump();
        // The connection state is 0 after exit.
        assertEquals(0, s.service.getConnectionState());
        // If a callback contains onError, the failure message shows every recorded event.
        assertFalse(s.events.toString(), s.events.toString().contains("onError"));
    }

    @Test
    public void lossesAreReported() throws Exception {
        Wire bob = wire("bob", 2, null);
        s.join("alice", "10");
        // Closing bob's sockets drops him from the channel.
        bob.close();
        s.awaitEvent("onRemoveChannelMember:bob");
        // The server's operator action removes room 10 while alice is still in it.
        new URL("http://127.0.0.1:" + s.server.httpPort() + "/operator?action=RemoveRoom&roomId=10").openStream().close();
        // This callback has no arguments, so it is recorded as just its name and a colon.
        s.awaitEvent("onChannelRemoved:");
        // Closing the voice server cuts alice's connection.
        s.server.voice.close();
        s.awaitEvent("onError:ErrorNetworkInvalid");
        s.api.kickMember("bob");
        // Each admin action while disconnected reports the same error once more.
        awaitEvents(2, "onError:ErrorNetworkInvalid");
        s.api.elevate("bob"); // the admin actions report it as an error too
        awaitEvents(3, "onError:ErrorNetworkInvalid");
    }

    @Test
    public void callbacksReachTheRegisteredListeners() {
        List<String> other = new CopyOnWriteArrayList<>();
        VoiChannelAPIListener second = SdkTestSupport.recorder(other);
        s.api.addListener(second);
        s.api.kickMember("bob"); // not connected: an error to every listener
        s.pump();
        // removeListener returns true for a listener that was registered.
        assertTrue(s.api.removeListener(second));
        s.api.kickMember("bob");
        s.pump();
        s.api.removeAllListeners();
        s.api.kickMember("bob");
        s.pump();
        // The first two kicks each give one error and the third reaches no listener; the count
        // also relies on the setup having recorded no callback.
        assertEquals(2, s.events.size());
        // The second listener heard only the first kick.
        assertEquals(Arrays.asList("onError:ErrorNetworkInvalid"), other);
    }

    @Test
    public void everyListenerHearsMembersComeAndGo() throws Exception {
        List<String> other = new CopyOnWriteArrayList<>();
        s.api.addListener((VoiChannelAPIListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VoiChannelAPIListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRemoveChannelMember")) {
                        s.api.removeListener((VoiChannelAPIListener) proxy); // from inside the callback
                    }
                    // Other callbacks return null, and equals and hashCode let the list of
                    // listeners find this proxy.
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? 0 : null;
                }));
        // Added after the listener that removes itself, so it must still get the removal callback
        // that is being dispatched when that listener is removed.
        s.api.addListener(SdkTestSupport.recorder(other));
        s.join("alice", "10");
        Wire bob = wire("bob", 2, null);
        s.awaitEvent("onGetChannelMember:bob");
        bob.send("cmd", "join", "channel", 1);
        s.awaitEvent("onRemoveChannelMember:bob");
        s.pump();
        assertTrue(other.toString(), other.containsAll(Arrays.asList("onGetChannelMember:bob", "onRemoveChannelMember:bob")));
    }

    @Test
    public void invitationReachesTheWebService() throws Exception {
        s.join("alice", "10");
        // Calls the service directly, reached by reflection, with two user ids.
        sdk().inviteMembers(new String[] {"bob", "carol"});
        // The server records an invitation as "inviter:invitee,invitee".
        s.await("invitation", () -> s.server.invitations.contains("alice:bob,carol"));
    }

    @Test
    public void storedTokenIsUsedAndRefreshedWhenItFails() throws Exception {
        // Carol waits on channel 4, the channel of room 12.
        Wire carol = wire("carol", 4, null);
        s.join("alice", "10");
        s.api.exitChannel();
        s.awaitEvent("onExitChannel:true");
        // the stored token is used: pointed at room 12's channel, it takes alice there
        RoomToken token = new RoomToken(tokens().getString("test-key_10", ""));
        // Leaving marks the stored token expired.
        assertTrue(token.isExpired());
        String json = token.toJson();
        // toJson writes no spaces, so "\"channelId\":2" matches exactly, and the token now points
        // at carol's channel 4.
        tokens().edit().putString("test-key_10", json.replace("\"channelId\":2", "\"channelId\":4")).commit();
        s.api.joinChannel("10");
        // Alice ends up with carol, which shows the stored token was used and no new token was
        // fetched.
        carol.await("ALSDKMsgJoinedChannelUserState", "\"alice\"");
        s.api.exitChannel();
        awaitEvents(2, "onExitChannel:true");
        // an expired token that fails, at login (unknown channel) or at connect, is replaced by a new one
        tokens().edit().putString("test-key_10", json.replace("\"channelId\":2", "\"channelId\":99")).commit();
        s.api.joinChannel("10");
        // The join still succeeds, on a new token.
        awaitEvents(3, "onJoinChannel:true");
        int closed;
        // Binds a free port and closes it at once, which leaves a port with nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        s.api.exitChannel();
        awaitEvents(3, "onExitChannel:true");
        // The stored token's port now refuses connections.
        tokens().edit().putString("test-key_10", json.replaceAll("\"port\":\\d+", "\"port\":" + closed)).commit();
        s.api.joinChannel("10");
        awaitEvents(4, "onJoinChannel:true");
        // One token for the first join and one for each of the two failures, while the reused
        // token made no request.
        assertEquals(3, s.server.requests.stream().filter("user/CreateToken"::equals).count());
        // Neither refresh showed up as an error.
        assertFalse(s.events.toString(), s.events.toString().contains("onError"));
    }

    @Test
    public void talkNeedsPermission() throws Exception {
        Wire bob = wire("bob", 2, null); // the Administrator
        s.join("alice", "10");
        mic = Speech.get();
        // Bob silences alice with a memberState command.
        bob.send("cmd", "memberState", "user", "alice", "mute", true);
        s.awaitEvent("onSilencedStateChanged:true,alice");
        s.api.startTalking(); // held
        pause(300);
        s.pump();
        assertFalse("a silenced member talked", s.events.contains("onStartTalking:alice"));
        bob.send("cmd", "memberState", "user", "alice", "mute", false);
        s.awaitEvent("onStartTalking:alice");
        s.await("voice at bob", () -> !bob.voice.isEmpty());
        // Bob changes the channel's talk mode.
        bob.send("cmd", "talkMode", "mode", 1);
        s.awaitEvent("onStopTalking:alice"); // a common member under AdministratorOnly
        // Type 1 makes alice an Administrator, so her held talking starts again.
        bob.send("cmd", "userType", "user", "alice", "type", 1);
        awaitEvents(2, "onStartTalking:alice");
        s.api.stopTalking();
    }

    @Test
    public void duplicateTalkEventsAreDropped() throws Exception {
        Wire bob = wire("bob", 2, null);
        s.join("alice", "10");
        mic = Speech.get();
        s.api.startTalking();
        // A second start while the first is still under way.
        s.api.startTalking();
        s.awaitEvent("onStartTalking:alice");
        s.api.mute(); // reports the stop, and so does the talk permission it takes away
        s.awaitEvent("onMuteStateChanged:true");
        s.api.stopTalking();
        s.api.stopTalking();
        s.api.restore();
        s.awaitEvent("onMuteStateChanged:false");
        bob.speak(10);
        s.awaitEvent("onStopTalking:bob");
        SdkModel.UserInfo late = new SdkModel.UserInfo();
        late.name = "bob";
        // Sends a stop for bob, who has already stopped, straight into the service's dispatch.
        sdk().dispatchMessage(9, late); // a stop for a talker already stopped
        pause(200);
        s.pump();
        for (String e : new String[] {"onStartTalking:alice", "onStopTalking:alice", "onStartTalking:bob", "onStopTalking:bob"}) {
            // Each of these four events must be recorded exactly once.
            assertEquals(e, 1, s.events.stream().filter(e::equals).count());
        }
    }

    // ---- helpers

    private VoiChannelService sdk() throws Exception {
        // VoiChannelAPI keeps the service in a private field, which is read here by reflection.
        Field f = s.api.getClass().getDeclaredField("channelService");
        f.setAccessible(true);
        return (VoiChannelService) f.get(s.api);
    }

    private SharedPreferences tokens() {
        // The SDK's token store, opened in private mode 0, with keys of the form appKey_roomId.
        return s.app.getSharedPreferences("room_token_config", 0);
    }

    /** Waits until at least n recorded callbacks contain all the parts. */
    private void awaitEvents(int n, String... parts) throws InterruptedException {
        // Counts the callbacks that contain every part, so n=2 with "notifyChannelMemberTypes" and
        // "bob=Common" needs two such notices.
        s.await(n + " x " + Arrays.toString(parts),
                () -> s.events.stream().filter(e -> Arrays.stream(parts).allMatch(e::contains)).count() >= n);
    }

    /** Counts the loud samples the SDK writes to its AudioTrack. */
    private static AtomicLong speaker() {
        AtomicLong loud = new AtomicLong();
        // Counts every AudioTrack write from this point on.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (int i = 0; i + 1 < data.length; i += 2) {
                // Reads a little-endian 16-bit sample by masking the low byte and shifting the
                // high byte with its sign; bytes 0x18 and 0xFC give -1000, which is not counted.
                if (Math.abs((short) ((data[i] & 0xff) | data[i + 1] << 8)) > 1000) {
                    loud.incrementAndGet();
                }
            }
        });
        return loud;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether a relayed voice packet (header, session, sequence, size with 0x2000 on the last, data) is the last. */
    private static boolean isLast(byte[] p) {
        PacketStream ps = new PacketStream(p);
        // Reads past the header byte, the session and the sequence number.
        ps.readByte();
        ps.readLong();
        ps.readLong();
        return (ps.readLong() & 0x2000) != 0;
    }

    /** RMS of the decoded voice, full scale 1. */
    private static double decodedLevel(List<byte[]> packets) {
        long decoder = Native.ailiaoDecoderCreate(8000, 1);
        // Room for 960 decoded samples per packet.
        float[] pcm = new float[960];
        double energy = 0;
        long samples = 0;
        for (byte[] p : packets) {
            PacketStream ps = new PacketStream(p);
            ps.readByte();
            ps.readLong();
            ps.readLong();
            // The mask drops the last-packet flag, so 0x2050 gives 80.
            int size = (int) (ps.readLong() & 0x1fff);
            byte[] data = ps.readBytes(size);
            // A negative count adds no energy and, through the max below, no samples.
            int n = Native.ailiaoDecodeFloat(decoder, data, size, pcm, pcm.length, 0);
            for (int i = 0; i < n; i++) {
                energy += pcm[i] * pcm[i];
            }
            samples += Math.max(n, 0);
        }
        Native.ailiaoDecoderDestroy(decoder);
        // Taking the max with 1 makes an empty packet list give 0 instead of dividing by zero.
        return Math.sqrt(energy / Math.max(samples, 1));
    }

    private Wire wire(String name, int channel, String password) throws Exception {
        // Registered so that tearDown closes it.
        Wire w = new Wire(name, channel, password);
        wires.add(w);
        return w;
    }

    /** A plain client of the wire protocol: another member of the channel. */
    private class Wire {
        final Socket tcp;
        final Writer out;
        final DatagramSocket udp = new DatagramSocket();
        final InetSocketAddress server = new InetSocketAddress("127.0.0.1", s.server.voice.udpPort());
        /**
         * Both lists are CopyOnWriteArrayLists because the daemon threads add to them while the
         * test thread reads.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        final List<byte[]> voice = new CopyOnWriteArrayList<>();

        Wire(String name, int channel, String password) throws Exception {
            tcp = new Socket("127.0.0.1", s.server.voice.tcpPort());
            out = new OutputStreamWriter(tcp.getOutputStream(), StandardCharsets.UTF_8);
            // Collects every line from the server until the socket closes.
            daemon(() -> {
                BufferedReader in = new BufferedReader(new InputStreamReader(tcp.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null;) {
                    lines.add(line);
                }
            });
            // Collects every UDP packet, and ends when udp is closed and receive throws.
            daemon(() -> {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    udp.receive(p);
                    voice.add(Arrays.copyOf(p.getData(), p.getLength()));
                }
            });
            // A null channel password leaves the key out, because JSONObject.put with a null value
            // removes the key.
            send("cmd", "login", "user", name, "password", "{}", "channel", channel, "channelPassword", password);
            // The session number from the login reply goes into the UDP hello.
            int session = new JSONObject(await("ALSDKMsgLoginSucceed")).getInt("session");
            byte[] hello = new byte[8];
            hello[0] = 0x20;
            PacketStream ps = new PacketStream(hello);
            ps.readByte();
            ps.writeLong(session);
            // The hello sends the session over UDP from this socket, linking the socket to the
            // login.
            udp.send(new DatagramPacket(hello, ps.size(), server));
            // The constructor returns only after the talk-mode state has arrived.
            await("ALSDKMsgChannelTalkingModeState");
        }

        /**
         * Keys and values alternate, and each message is one JSON object on its own line.
         */
        void send(Object... pairs) throws Exception {
            JSONObject m = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                m.put((String) pairs[i], pairs[i + 1]);
            }
            out.write(m + "\n");
            out.flush();
        }

        /** Waits for a line from the server containing all the parts. */
        String await(String... parts) throws InterruptedException {
            s.await("a line with " + Arrays.toString(parts) + " in " + lines,
                    () -> lines.stream().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains)));
            // Returns the first matching line, even if more have arrived since.
            return lines.stream().filter(l -> Arrays.stream(parts).allMatch(l::contains)).findFirst().get();
        }

        /** Sends speech as the SDK would (40 ms Opus packets, the last flagged), at the pace of speaking. */
        void speak(int packets) {
            try {
                short[] speech = Speech.get();
                long encoder = Native.ailiaoEncoderCreate(8000, 1, 2048);
                Native.ailiaoEncoderCtl(encoder, 4006, 0);
                Native.ailiaoEncoderCtl(encoder, 4002, 16000);
                for (int p = 0; p < packets; p++) {
                    // Wraps around the speech, so with 24000 samples packet 100 starts at 32000 %
                    // 23680 = 8320.
                    int from = p * 320 % (speech.length - 320);
                    byte[] data = new byte[80];
                    Native.ailiaoEncode(encoder, Arrays.copyOfRange(speech, from, from + 320), 320, data, data.length);
                    byte[] buf = new byte[100];
                    // Codec 4 goes in the top bits, and unlike the relayed form no session is
                    // written.
                    buf[0] = (byte) (4 << 5);
                    PacketStream ps = new PacketStream(buf);
                    ps.readByte();
                    ps.writeLong(4L * p);
                    ps.writeLong(data.length | (p == packets - 1 ? 0x2000 : 0));
                    ps.writeBytes(data);
                    udp.send(new DatagramPacket(buf, ps.size(), server));
                    // Waiting 40 ms per 320 samples keeps the packets at real-time pace.
                    Thread.sleep(40);
                }
                Native.ailiaoEncoderDestroy(encoder);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        void close() {
            try {
                // Closing ends the line reader, and daemon swallows the exception that follows.
                tcp.close();
            } catch (Exception e) {
                // closing anyway
            }
            udp.close();
        }
    }

    private interface Body {
        /**
         * Lets thread bodies throw checked exceptions.
         */
        void run() throws Exception;
    }

    private static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // the socket closed
            }
        });
        // As daemon threads, these do not keep the test JVM running.
        t.setDaemon(true);
        t.start();
    }
}
