package com.taldelor;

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

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The host's part for tests: the stand-in on free ports, the SDK's singletons made anew, the real
 * AiLiaoService bound, its started intents handed to it, and every listener callback recorded as
 * "name:arg,arg".
 */
public final class SdkTestSupport {
    public static final String APP_KEY = "test-key";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInServer server;
    public final AiLiaoService service;
    public final VoiChannelAPI api;
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final VoiChannelAPIListener listener;

    /** Starts the stand-in with the given rooms and initialises the SDK with appKey. */
    public SdkTestSupport(String appKey, String... roomSpecs) throws Exception {
        this(appKey, new ArrayList<int[]>(), roomSpecs);
    }

    /** The same, the stand-in handing out these quality configs, each {priority, mic, audioType, streamType}. */
    public SdkTestSupport(String appKey, List<int[]> configs, String... roomSpecs) throws Exception {
        // Clearing each singleton's instance field gives every test fresh objects; a renamed class
        // or field makes this throw before the test starts.
        for (String name : new String[] {"com.taldelor.api.voichannel.VoiChannelAPI",
                "com.taldelor.service.VoiceChannelManager", "com.taldelor.service.tasks.ChannelDetailRequester",
                "com.taldelor.set.QualityConfigManager", "com.taldelor.audio.AudioEngine"}) {
            Field f = Class.forName(name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Port 0 lets the server pick free ports, read back later with httpPort(). The server
        // always knows APP_KEY, whatever key the SDK is initialised with.
        server = StandInServer.start(APP_KEY, "127.0.0.1", 0, 0, 0, Arrays.asList(roomSpecs));
        server.configs.addAll(configs);
        service = Robolectric.buildService(AiLiaoService.class).create().get();
        // Binding is answered with this service's binder, so the SDK talks to the same object the
        // test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AiLiaoService.class),
                service.onBind(null));
        listener = recorder(events);
        api = VoiChannelAPI.getInstance();
        api.setHostAndPort("127.0.0.1", server.httpPort(), 0);
        api.addListener(listener);
        api.init(app, appKey);
        // Delivers the start intents and main-looper work that init queued.
        pump();
    }

    /** A listener that records each callback into the list. */
    public static VoiChannelAPIListener recorder(List<String> into) {
        return (VoiChannelAPIListener) Proxy.newProxyInstance(SdkTestSupport.class.getClassLoader(),
                new Class<?>[] {VoiChannelAPIListener.class}, (proxy, method, args) -> {
                    // Object methods are answered here: equals by identity and hashCode by
                    // identity hash, so removeListener can find this listener again.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
                    }
                    List<String> parts = new ArrayList<>();
                    for (Object a : args == null ? new Object[0] : args) {
                        // ChannelInfo is recorded by name, anything else by String.valueOf, null
                        // as "null"; onSilencedStateChanged(true, "bob") becomes
                        // "onSilencedStateChanged:true,bob".
                        parts.add(a instanceof ChannelInfo ? ((ChannelInfo) a).getName() : String.valueOf(a));
                    }
                    into.add(method.getName() + ":" + String.join(",", parts));
                    return null;
                });
    }

    /** Hands the service the intents started for it and runs what waits on the main looper. */
    public void pump() {
        Intent intent;
        // Robolectric does not run started services itself, so each queued intent is handed to
        // onStartCommand by hand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 0);
        }
        // Runs what is due on the main looper now; work posted later from other threads needs
        // another pump.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Pumps every 20 ms; on timeout the recorded events go into the failure message.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; events: " + events);
            }
            Thread.sleep(20);
        }
    }

    public void awaitEvent(String event) throws InterruptedException {
        await(event, () -> events.contains(event));
    }

    /** Logs in as userId and joins the room. */
    public void join(String userId, String room) throws InterruptedException {
        api.setLoginInfo(new LoginInfo(userId));
        api.joinChannel(room);
        awaitEvent("onJoinChannel:true");
    }

    public void close() {
        // Disconnects first, stops the server, then pumps so callbacks from the disconnect are
        // delivered.
        service.doConnectionDisconnect();
        server.stop();
        pump();
    }
}
