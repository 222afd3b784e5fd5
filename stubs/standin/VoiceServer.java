package standin;

import com.taldelor.service.PacketStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN: not the real voice server. The voice half of the stand-in program: TCP, one JSON
 * object a line (login, channels, members, admin actions), and a UDP relay of voice. Channel 1 is
 * the lobby; each room of the web half owns one channel. A room's first member is its
 * Administrator.
 */
public class VoiceServer {
    private static final int LOBBY = 1;
    private static final String[] MEMBER_TYPES = {"Common", "Administrator"};
    private static final String[] TALK_MODES = {"Freedom", "AdministratorOnly"};

    private static class User {
        final int session;
        final String name;
        final Writer out;
        int channel = LOBBY;
        boolean muted;
        boolean deafened;
        boolean silenced;
        boolean deafenedByAdmin;
        SocketAddress udp;

        User(int session, String name, Writer out) {
            this.session = session;
            this.name = name;
            this.out = out;
        }
    }

    private static class Channel {
        final int id;
        final String name;
        final Set<String> admins = new HashSet<>();
        int mode;

        Channel(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final StandInServer server;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /** logged-in users by session; all state is guarded by this */
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Channel> channels = new HashMap<>();
    private int nextSession = 1;
    private volatile boolean closed;

    public VoiceServer(StandInServer server, int tcpPort, int udpPort) throws IOException {
        this.server = server;
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(server.host, tcpPort));
        udp = new DatagramSocket(new InetSocketAddress(server.host, udpPort));
        daemon(this::accept);
        daemon(this::relay);
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** Members of the channel get ALSDKMsgChannelRemoved and go to the lobby (channel 1). */
    public synchronized void removeChannel(int channelId) {
        Channel c = channels.remove(channelId);
        JSONObject event = event("ALSDKMsgChannelRemoved", "channel", obj("id", channelId, "name", c == null ? "" : c.name));
        for (User u : users.values()) {
            if (u.channel == channelId) {
                send(u, event);
                toLobby(u);
            }
        }
    }

    public void close() {
        closed = true;
        try {
            tcp.close();
        } catch (IOException e) {
            // closing anyway
        }
        udp.close();
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in voice");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!closed) {
            try {
                Socket s = tcp.accept();
                sockets.add(s);
                daemon(() -> serve(s));
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One client connection: a login, then commands, until it closes. */
    private void serve(Socket s) {
        User user = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null;) {
                JSONObject m = new JSONObject(line);
                if (user == null) {
                    if ("login".equals(m.optString("cmd"))) {
                        user = login(m, out);
                    }
                } else {
                    command(user, m);
                }
            }
        } catch (IOException | JSONException e) {
            // the connection ends
        } finally {
            sockets.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
            if (user != null) {
                offline(user);
            }
        }
    }

    private User login(JSONObject m, Writer out) {
        String name = m.optString("user");
        // a client that reconnects closes its old connection just before: give it a moment to be seen
        for (int i = 0; i < 25 && !name.isEmpty() && byName(name) != null; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        synchronized (this) {
            StandInServer.Room room = server.roomByChannel(m.optInt("channel"));
            String reason = name.isEmpty() ? "ALSDKLoinFailedReasonInvalidUsername"
                    : byName(name) != null ? "ALSDKLoinFailedReasonUsernameInUse"
                    : room == null ? "ALSDKLoginFailedReasonInvalidChannel" : null;
            if (reason != null) {
                write(out, obj("error", "ALSDKErrorMsgLoginRejected", "reason", reason));
                return null;
            }
            if (!passwordFits(room, m.optString("channelPassword"))) {
                write(out, denied("ALSDKPermissionDenied_DenyTypeChannelTokenWrong"));
                return null;
            }
            User u = new User(nextSession++, name, out);
            users.put(u.session, u);
            send(u, event("ALSDKMsgLoginSucceed", "session", u.session));
            enter(u, room);
            return u;
        }
    }

    private synchronized void command(User u, JSONObject m) {
        Channel c = channels.get(u.channel);
        String cmd = m.optString("cmd");
        switch (cmd) {
            case "join": {
                int id = m.optInt("channel");
                StandInServer.Room room = server.roomByChannel(id);
                if (id != LOBBY && room == null) {
                    send(u, denied("ALSDKPermissionDenied_DenyTypeChannelNotExist"));
                } else if (id != LOBBY && !passwordFits(room, m.optString("password"))) {
                    send(u, denied("ALSDKPermissionDenied_DenyTypeChannelTokenWrong"));
                } else {
                    if (u.channel != LOBBY) {
                        toAll(u.channel, event("ALSDKMsgExitChannelSucceed", "user", json(u)));
                        toLobby(u);
                    }
                    if (id != LOBBY) {
                        enter(u, room);
                    }
                }
                return;
            }
            case "selfState": {
                u.muted = m.optBoolean("mute", u.muted);
                u.deafened = m.optBoolean("deaf", u.deafened);
                JSONObject event = event(u.muted || u.deafened ? "ALSDKMsgUserSelfMutedOrDeafened"
                        : "ALSDKMsgUserRemovedSelfMuteOrDeafen", "user", json(u));
                if (u.channel == LOBBY) {
                    send(u, event);
                } else {
                    toAll(u.channel, event);
                }
                return;
            }
            case "kick":
            case "userType":
            case "memberState":
            case "talkMode":
                break;
            default:
                return;
        }
        if (c == null || !c.admins.contains(u.name)) {
            send(u, denied("ALSDKPermissionDenied_DenyTypePermission"));
            return;
        }
        if (cmd.equals("talkMode")) {
            c.mode = m.optInt("mode");
            toAll(c.id, event("ALSDKMsgChannelTalkingModeState", "mode", TALK_MODES[c.mode]));
            return;
        }
        User t = byName(m.optString("user"));
        if (t == null || t.channel != c.id) {
            return;
        }
        if (cmd.equals("kick")) {
            toAll(c.id, event("ALSDKMsgUserKickedByAdmin", "user", json(t), "operator", json(u)));
            toLobby(t);
        } else if (cmd.equals("userType")) {
            if (m.optInt("type") == 1) {
                c.admins.add(t.name);
            } else {
                c.admins.remove(t.name);
            }
            toAll(c.id, memberTypes(c));
        } else {
            if (m.has("mute")) {
                t.silenced = m.optBoolean("mute");
                toAll(c.id, event(t.silenced ? "ALSDKMsgUserMutedByAdmin" : "ALSDKMsgUserUnMutedByAdmin",
                        "user", json(t), "operator", json(u)));
            }
            if (m.has("deaf")) {
                t.deafenedByAdmin = m.optBoolean("deaf");
                toAll(c.id, event(t.deafenedByAdmin ? "ALSDKMsgUserDeafByAdmin" : "ALSDKMsgUserUnDeafByAdmin",
                        "user", json(t), "operator", json(u)));
            }
        }
    }

    /** Puts the user in the room's channel: it gets the channel, its members, their types and the talk mode; the others get it. */
    private void enter(User u, StandInServer.Room room) {
        Channel c = channels.computeIfAbsent(room.channelId, id -> new Channel(id, room.name));
        JSONObject channel = obj("id", c.id, "name", c.name);
        if (users.values().stream().noneMatch(m -> m.channel == c.id)) {
            c.admins.add(u.name);
        }
        u.channel = c.id;
        send(u, event("ALSDKMsgJoinChannelSucceed", "channel", channel));
        for (User m : users.values()) {
            if (m.channel == c.id) {
                send(u, event("ALSDKMsgJoinedChannelUserState", "channel", channel, "user", json(m)));
                if (m != u) {
                    send(m, event("ALSDKMsgJoinedChannelUserState", "channel", channel, "user", json(u)));
                }
            }
        }
        toAll(c.id, memberTypes(c));
        send(u, event("ALSDKMsgChannelTalkingModeState", "mode", TALK_MODES[c.mode]));
    }

    private void toLobby(User u) {
        u.channel = LOBBY;
        u.silenced = false;
        u.deafenedByAdmin = false;
    }

    private synchronized void offline(User u) {
        users.remove(u.session);
        if (u.channel != LOBBY) {
            toAll(u.channel, event("ALSDKMsgUserOffline", "user", json(u)));
        }
    }

    /** UDP: [0x20, varint session] registers the sender's address; voice is relayed to the speaker's channel. */
    private void relay() {
        byte[] buf = new byte[2048];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                continue; // closed, or an ICMP error from a client gone away
            }
            int n = p.getLength();
            if (n < 2) {
                continue;
            }
            synchronized (this) {
                if ((buf[0] & 0xff) == 0x20) {
                    PacketStream in = new PacketStream(buf);
                    in.readByte();
                    User u = users.get((int) in.readLong());
                    if (u != null) {
                        u.udp = p.getSocketAddress();
                    }
                    continue;
                }
                User speaker = null;
                for (User u : users.values()) {
                    if (p.getSocketAddress().equals(u.udp)) {
                        speaker = u;
                    }
                }
                Channel c = speaker == null ? null : channels.get(speaker.channel);
                if (c == null || speaker.muted || speaker.silenced || (c.mode == 1 && !c.admins.contains(speaker.name))) {
                    continue;
                }
                byte[] out = new byte[n + 5];
                out[0] = buf[0];
                PacketStream ps = new PacketStream(out);
                ps.readByte();
                ps.writeLong(speaker.session);
                int pos = ps.size();
                System.arraycopy(buf, 1, out, pos, n - 1);
                for (User u : users.values()) {
                    if (u != speaker && u.channel == c.id && u.udp != null && !u.deafened && !u.deafenedByAdmin) {
                        try {
                            udp.send(new DatagramPacket(out, pos + n - 1, u.udp));
                        } catch (IOException e) {
                            // that member is gone
                        }
                    }
                }
            }
        }
    }

    private synchronized User byName(String name) {
        for (User u : users.values()) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    private static boolean passwordFits(StandInServer.Room room, String password) {
        return room.password == null || room.password.isEmpty() || room.password.equals(password);
    }

    private JSONObject memberTypes(Channel c) {
        Map<String, String> members = new HashMap<>();
        for (User m : users.values()) {
            if (m.channel == c.id) {
                members.put(m.name, MEMBER_TYPES[c.admins.contains(m.name) ? 1 : 0]);
            }
        }
        return event("ALSDKMsgChannelGetMembersType", "members", new JSONObject(members));
    }

    private JSONObject json(User u) {
        Channel c = channels.get(u.channel);
        return obj("id", u.session, "session", u.session, "name", u.name, "muted", u.muted, "deafened", u.deafened,
                "admin", c != null && c.admins.contains(u.name), "talkState", 0);
    }

    static JSONObject obj(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject event(String name, Object... pairs) {
        try {
            return obj(pairs).put("event", name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject denied(String reason) {
        return obj("error", "ALSDKErrorMsgChannelPermissionDenied", "reason", reason);
    }

    private void toAll(int channel, JSONObject event) {
        for (User u : users.values()) {
            if (u.channel == channel) {
                send(u, event);
            }
        }
    }

    private static void send(User u, JSONObject event) {
        write(u.out, event);
    }

    private static void write(Writer out, JSONObject message) {
        try {
            out.write(message + "\n");
            out.flush();
        } catch (IOException e) {
            // that client is gone; its reader ends it
        }
    }
}
