/*
 * Tests the SDK's web-facing calls against a local HTTP server that SdkTestSupport starts with the
 * given app key, rooms and quality configs. Each test builds a fresh SdkTestSupport, drives it
 * through sdk.api, and waits on the server's request log, the saved preferences or the SDK's event
 * strings. The field is closed after each test so no server or SDK instance leaks into the next.
 */
package com.taldelor.service.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.sun.net.httpserver.HttpServer;
import com.taldelor.SdkTestSupport;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.audio.AudioEngine;
import com.taldelor.crash.ErrorReporter;
import com.taldelor.service.VoiceChannelManager;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The web half: init, setHostAndPort, requestChannelDetail and the web errors, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private SdkTestSupport sdk;

    @After
    public void close() {
        if (sdk != null) {
            sdk.close();
        }
    }

    @Test
    public void initBindsFetchesConfigsReportsCrashesAndTurnsSpeakerOn() throws Exception {
        // Clearing the handler first means the check below only passes if starting the SDK itself
        // installed an ErrorReporter.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // {priority, mic, audioType, streamType}: the top one is priority 9
        sdk = new SdkTestSupport(SdkTestSupport.APP_KEY, Arrays.asList(new int[] {1, 1, 2, 3},
                new int[] {9, 6, 3, 0}, new int[] {4, 5, 1, 3}), "100=Lobby");
        // Returns only once all three configs are stored, so AudioEngine.init below reads them and
        // not an empty list.
        sdk.await("saved configs", () -> savedConfigs() == 3);
        assertSame(sdk.service, VoiceChannelManager.getInstance().getAiLiaoService());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        AudioManager audio = (AudioManager) sdk.app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());

        // The highest priority row wins (9 over 4 and 1): mic 6 becomes the audio source,
        // audioType 3 is MODE_IN_COMMUNICATION, and streamType 0 is STREAM_VOICE_CALL.
        AudioEngine.getInstance().init(sdk.app);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(6, AudioEngine.getInstance().getAudioRecord().getAudioSource());
        assertEquals(AudioManager.STREAM_VOICE_CALL, trackStream());
    }

    /**
     * Reads the stream from the track's AudioAttributes, because that is where the chosen stream
     * type ends up.
     */
    private static int trackStream() {
        return AudioEngine.getInstance().getAudioTrack().getAudioAttributes().getVolumeControlStream();
    }

    /**
     * The "[]" default counts as 0 before anything is saved, so the await keeps polling.
     */
    private int savedConfigs() {
        try {
            return new JSONArray(sdk.app.getSharedPreferences("TaldelorVoiceQuality", Context.MODE_PRIVATE)
                    .getString("quality_config", "[]")).length();
        } catch (JSONException e) {
            // Malformed JSON gives -1, which never equals 3, so the await keeps waiting instead of
            // throwing inside the poll.
            return -1;
        }
    }

    @Test
    public void withoutConfigsAudioEngineTakesTheNativeSettings() throws Exception {
        sdk = new SdkTestSupport(SdkTestSupport.APP_KEY, "100=Lobby");
        // Waits for the config fetch to finish so init does not race it; no configs were given, so
        // the fetch brings back none.
        sdk.await("LoadConfig", () -> sdk.server.requests.contains("app/LoadConfig"));
        AudioEngine.getInstance().init(sdk.app);
        // the native table's default row: MODE_NORMAL, STREAM_MUSIC, MIC
        assertEquals(1, AudioEngine.getInstance().getAudioRecord().getAudioSource());
        assertEquals(AudioManager.STREAM_MUSIC, trackStream());
        AudioEngine.getInstance().init(sdk.app); // again: the released recorder and track are built anew
        assertEquals(AudioRecord.STATE_INITIALIZED, AudioEngine.getInstance().getAudioRecord().getState());
        assertEquals(AudioTrack.STATE_INITIALIZED, AudioEngine.getInstance().getAudioTrack().getState());
    }

    @Test
    public void setHostAndPortSendsLaterCallsThere() throws Exception {
        sdk = new SdkTestSupport(SdkTestSupport.APP_KEY, "100=Lobby");
        // Ports of 0 pick free ones. Naming room 100 "Elsewhere" makes the event show which server
        // answered.
        StandInServer other = StandInServer.start(SdkTestSupport.APP_KEY, "127.0.0.1", 0, 0, 0,
                Collections.singletonList("100=Elsewhere"));
        try {
            sdk.api.setHostAndPort("127.0.0.1", other.httpPort(), 0);
            sdk.api.requestChannelDetail("100");
            sdk.awaitEvent("onGetChannelDetail:Elsewhere");
            // The first server never saw GetRoomInfo, so the request went only to the new host.
            assertFalse(sdk.server.requests.contains("user/GetRoomInfo"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void requestChannelDetailGivesTheRoomName() throws Exception {
        // Room 200 has a password, yet GetRoomInfo is answered without one and still gives the
        // name.
        sdk = new SdkTestSupport(SdkTestSupport.APP_KEY, "100=Lobby", "200=Club:secret");
        sdk.api.requestChannelDetail("200");
        sdk.awaitEvent("onGetChannelDetail:Club");
    }

    @Test
    public void webErrorsOnJoinAreMapped() throws Exception {
        sdk = new SdkTestSupport(SdkTestSupport.APP_KEY, "100=Lobby");
        sdk.api.setLoginInfo(new LoginInfo("u1"));
        // Room 999 is unknown, so the server answers status 1003, which arrives as
        // ErrorChannelIsNotExist.
        sdk.api.joinChannel("999");
        sdk.awaitEvent("onError:ErrorChannelIsNotExist");

        // Answers every path with HTML and status 200, so the reply cannot be parsed as JSON and
        // must end up as ErrorUnknown.
        HttpServer junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        junk.createContext("/", exchange -> {
            byte[] body = "<html>busy</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        junk.start();
        try {
            sdk.api.setHostAndPort("127.0.0.1", junk.getAddress().getPort(), 0);
            sdk.api.joinChannel("100");
            sdk.awaitEvent("onError:ErrorUnknown");
        } finally {
            junk.stop(0);
        }

        sdk.close();
        // Nulling the field keeps the @After from closing this instance again if the next
        // constructor throws.
        sdk = null;
        // With a wrong key, user calls other than GetRoomInfo get status 2001, which arrives as
        // ErrorAppNotExsit.
        sdk = new SdkTestSupport("not-our-key", "100=Lobby");
        sdk.api.setLoginInfo(new LoginInfo("u1"));
        sdk.api.joinChannel("100");
        sdk.awaitEvent("onError:ErrorAppNotExsit");
    }
}
