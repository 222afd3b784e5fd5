/*
 * Runs the SDK the way an app would, against a server given by system properties, for a set number
 * of seconds. It binds the real AiLiaoService, plays a raw file into the microphone at real-time
 * pace and writes what the speaker plays to a file. It then logs in, joins a room, talks for the
 * length of the input if there is one, and leaves. Callbacks are printed and trigger follow-up
 * requests. pump hands started intents to the service and runs the main looper, and every wait
 * loop calls it.
 */
package com.taldelor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.taldelor.api.voichannel.ChannelInfo;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.VoiChannelAPI;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.service.AiLiaoService;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The SDK used as an app would use it. Robolectric plays the Android host: the application
 * context, the bound AiLiaoService, the main looper, a microphone that plays a raw 8 kHz mono
 * 16-bit file in real time and a speaker that writes what it plays to a file. Settings are system
 * properties: example.host, example.httpPort, example.appKey, example.user, example.nickname,
 * example.room, example.password, example.input, example.output, example.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiChannelExample {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in run before pump is first called.
     */
    private AiLiaoService service;

    @Test
    public void run() throws Exception {
        String user = System.getProperty("example.user", "alice");
        String room = System.getProperty("example.room", "100");
        String input = System.getProperty("example.input");
        String output = System.getProperty("example.output");
        // The total run time, a deadline that joining, talking and the idle wait all share.
        long seconds = Long.parseLong(System.getProperty("example.seconds", "10"));

        // the host's part
        service = Robolectric.buildService(AiLiaoService.class).create().get();
        // Binding to AiLiaoService returns this instance's binder, so the SDK drives the service
        // built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AiLiaoService.class),
                service.onBind(null));
        long inputSamples = 0;
        if (input != null) {
            DataInputStream mic = new DataInputStream(new FileInputStream(input));
            // At two bytes per sample, a 160000-byte file is 80000 samples, or 10 s.
            inputSamples = new java.io.File(input).length() / 2;
            // Without an input file, the microphone keeps Robolectric's own source.
            ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    try {
                        for (int i = 0; i < size; i++) {
                            // readShort reads big-endian, and reverseBytes turns that into the
                            // file's little-endian sample. Once the file runs out the microphone
                            // returns silence.
                            data[offset + i] = mic.available() >= 2 ? Short.reverseBytes(mic.readShort()) : 0;
                        }
                        // At 8 samples per millisecond, a read of 320 samples takes 40 ms, as it
                        // would on a real microphone.
                        Thread.sleep(size / 8);
                    } catch (IOException | InterruptedException e) {
                        // Sets the interrupt flag again so the calling audio thread can see it.
                        Thread.currentThread().interrupt();
                    }
                    return size;
                }
            });
        }
        if (output != null) {
            OutputStream speaker = new FileOutputStream(output);
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
                try {
                    speaker.write(data);
                    speaker.flush();
                    // Sleeps 1 ms per 16 bytes, since 8 samples of 2 bytes play in 1 ms.
                    Thread.sleep(data.length / 16);
                } catch (IOException | InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }

        // the SDK's part
        VoiChannelAPI api = VoiChannelAPI.getInstance();
        // The user's own id comes first, and LinkedHashSet keeps insertion order and ignores
        // repeats.
        Set<String> members = new LinkedHashSet<>(Arrays.asList(user));
        // One-element arrays so that the listener lambda can set them.
        boolean[] joined = {false};
        boolean[] left = {false};
        api.addListener((VoiChannelAPIListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VoiChannelAPIListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        // equals compares identity, and hashCode or any other Object method
                        // returns 0.
                        return method.getName().equals("equals") ? proxy == args[0] : 0;
                    }
                    Object shown = args == null ? "" : args[0] instanceof ChannelInfo
                            ? "name=" + ((ChannelInfo) args[0]).getName() : Arrays.toString(args);
                    System.out.println("[" + user + "] " + method.getName() + " " + shown);
                    if (method.getName().equals("onJoinChannel")) {
                        joined[0] = true;
                        // After joining, it asks for the nicknames of the members known so far and
                        // for the room's details.
                        api.requestUserNickname(members.toArray(new String[0]));
                        api.requestChannelDetail(room);
                    } else if (method.getName().equals("onExitChannel")) {
                        left[0] = true;
                    } else if (method.getName().equals("onGetChannelMember")) {
                        members.add((String) args[0]);
                        // A new member is added to the set and only that member's nickname is
                        // requested.
                        api.requestUserNickname(new String[] {(String) args[0]});
                    }
                    return null;
                }));
        // The listener is added and the server is set before init, so callbacks that init causes
        // reach the listener.
        api.setHostAndPort(System.getProperty("example.host", "127.0.0.1"),
                Integer.parseInt(System.getProperty("example.httpPort", "8081")), 0);
        api.init(app, System.getProperty("example.appKey", "demo-key"));
        api.setLoginInfo(new LoginInfo(user, System.getProperty("example.nickname", user), ""));
        // Delivers whatever init started before the join request goes out.
        pump();
        api.joinChannel(new ChannelInfo(room, System.getProperty("example.password")));

        long end = System.currentTimeMillis() + seconds * 1000;
        while (!joined[0] && System.currentTimeMillis() < end) {
            pump();
        }
        // Talking happens only after a successful join and only when there is an input file.
        if (joined[0] && input != null) {
            long wait = System.currentTimeMillis() + 5000;
            // Waits up to 5 s for a second member to be listed.
            while (members.size() < 2 && System.currentTimeMillis() < wait) {
                pump();
            }
            Thread.sleep(1000);
            api.startTalking();
            // Talks for as long as the file lasts, so 80000 samples give 10000 ms.
            long stop = System.currentTimeMillis() + inputSamples / 8;
            while (System.currentTimeMillis() < stop) {
                pump();
            }
            api.stopTalking();
            System.out.println("[" + user + "] sent " + api.getCurrentVoiceTrafficSend() + " bytes");
        }
        while (System.currentTimeMillis() < end) {
            pump();
        }
        api.requestUserNickname(members.toArray(new String[0]));
        pump();
        api.exitChannel();
        long deadline = System.currentTimeMillis() + 3000;
        // Waits at most 3 s for onExitChannel, and not at all if the join never succeeded.
        while (joined[0] && !left[0] && System.currentTimeMillis() < deadline) {
            pump();
        }
        api.exit();
        // Ten more rounds, each with its 20 ms sleep, give the shutdown time to finish.
        for (int i = 0; i < 10; i++) {
            pump();
        }
    }

    private void pump() throws InterruptedException {
        Intent intent;
        // Robolectric only records service starts, so each started intent is handed to the service
        // here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the loops that call pump from spinning, which gives the SDK's own threads time to
        // run.
        Thread.sleep(20);
    }
}
