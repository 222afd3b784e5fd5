/*
 * Serves a JSON web API on 127.0.0.1. start turns each room spec into a Room with a voice channel
 * id counting up from 2, opens an HttpServer whose single handler routes by path and action, and
 * then starts the VoiceServer, stopping the HTTP side again if that fails. handle merges query and
 * POST-body parameters and logs each "module/action" in requests. It answers with HTTP 200 and a
 * JSON status, or status 400 if anything throws. The shared maps and lists are concurrent types
 * because handler threads from a cached pool write them while tests read them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN: not the real web service or voice server. One plain program that plays both for tests
 * and the example, on 127.0.0.1: the web half here (HTTP, JSON replies), the voice half in
 * {@link VoiceServer}.
 *
 * <p>HTTP: {@code GET /user?action=CreateToken|ModifyUserInfo|GetUserInfo|GetRoomInfo|InviteMembers&...},
 * {@code POST /app?action=LoadConfig}, and the operator call {@code GET /operator?action=RemoveRoom&roomId=N}.
 * Every reply is HTTP 200 with {@code {"status":"200",...}} or an error status: 2001 unknown app key,
 * 1003 unknown room, 400 unknown action or bad parameters.
 */
public class StandInServer {

    /** A room: its id, name, optional password and the voice channel it owns (ids from 2). */
    public static class Room {
        public final int id;
        public final String name;
        public final String password;
        public final int channelId;

        public Room(int id, String name, String password, int channelId) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.channelId = channelId;
        }
    }

    public final String appKey;
    public final String host;
    /** rooms by room id */
    public final Map<Integer, Room> rooms = new ConcurrentHashMap<>();
    /** nicknames by user id (userGameName) */
    public final Map<String, String> nicknames = new ConcurrentHashMap<>();
    public VoiceServer voice;
    /** quality configs that LoadConfig hands out, each {priority, mic, audioType, streamType} */
    public final List<int[]> configs = new CopyOnWriteArrayList<>();
    /** invitations received, each "from:id,id" */
    public final List<String> invitations = new CopyOnWriteArrayList<>();
    /** web calls received, each "module/action" */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private HttpServer http;
    private ExecutorService httpThreads;

    private StandInServer(String appKey, String host) {
        this.appKey = appKey;
        this.host = host;
    }

    /**
     * Starts both halves; a port of 0 takes a free one. roomSpecs are "id=name[:password]".
     */
    public static StandInServer start(String appKey, String host, int httpPort, int tcpPort, int udpPort,
            List<String> roomSpecs) throws Exception {
        StandInServer server = new StandInServer(appKey, host);
        int channelId = 2;
        for (String spec : roomSpecs) {
            int eq = spec.indexOf('=');
            int colon = spec.indexOf(':', eq + 1);
            String name = colon < 0 ? spec.substring(eq + 1) : spec.substring(eq + 1, colon);
            String password = colon < 0 ? null : spec.substring(colon + 1);
            int id = Integer.parseInt(spec.substring(0, eq).trim());
            server.rooms.put(id, new Room(id, name, password, channelId++));
        }
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        server.httpThreads = Executors.newCachedThreadPool();
        server.http.setExecutor(server.httpThreads);
        server.http.createContext("/", server::handle);
        server.http.start();
        try {
            server.voice = new VoiceServer(server, tcpPort, udpPort);
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return server;
    }

    public Room roomByChannel(int channelId) {
        for (Room room : rooms.values()) {
            if (room.channelId == channelId) {
                return room;
            }
        }
        return null;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (voice != null) {
            voice.close();
        }
        http.stop(0);
        httpThreads.shutdownNow();
    }

    private void handle(HttpExchange exchange) {
        JSONObject reply;
        try {
            Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                p.putAll(parse(readBody(exchange.getRequestBody())));
            }
            String module = exchange.getRequestURI().getPath().replace("/", "");
            requests.add(module + "/" + p.get("action"));
            reply = answer(module, p.get("action"), p);
        } catch (Exception e) {
            e.printStackTrace();
            reply = status("400");
        }
        try {
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String module, String action, Map<String, String> p) throws Exception {
        String call = module + "/" + action;
        if (call.startsWith("user/") && !call.equals("user/GetRoomInfo") && !appKey.equals(p.get("appKey"))) {
            return status("2001");
        }
        switch (call) {
            case "user/CreateToken": {
                Room room = room(p.get("roomId"));
                if (room == null) {
                    return status("1003");
                }
                return status("200").put("token", new JSONObject().put("roomId", room.id).put("ip", host)
                        .put("port", voice.tcpPort()).put("udpPort", voice.udpPort())
                        .put("channelId", room.channelId).put("expired", false));
            }
            case "user/ModifyUserInfo":
                nicknames.put(p.get("userGameName"), p.get("nickname"));
                return status("200");
            case "user/GetUserInfo": {
                JSONArray ids = new JSONArray(p.get("userList"));
                JSONArray list = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    String nickname = nicknames.get(ids.getString(i));
                    if (nickname != null) {
                        list.put(new JSONObject().put("userGameName", ids.getString(i)).put("nickname", nickname));
                    }
                }
                // as a string: UserInfoTask reads it with getString and parses it again
                return status("200").put("userinfoList", list.toString());
            }
            case "user/GetRoomInfo": {
                Room room = room(p.get("roomId"));
                if (room == null) {
                    return status("1003");
                }
                return status("200").put("room", new JSONObject().put("roomId", room.id).put("roomName", room.name));
            }
            case "user/InviteMembers": {
                JSONArray ids = new JSONArray(p.get("userList"));
                List<String> to = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    to.add(ids.getString(i));
                }
                String invitation = p.get("userGameName") + ":" + String.join(",", to);
                invitations.add(invitation);
                System.out.println("invitation " + invitation);
                return status("200");
            }
            case "app/LoadConfig": {
                JSONArray list = new JSONArray();
                for (int[] c : configs) {
                    list.put(new JSONObject().put("priority", c[0]).put("mic", c[1]).put("audioType", c[2])
                            .put("streamType", c[3]));
                }
                return status("200").put("configs", list);
            }
            case "operator/RemoveRoom": {
                Room room = room(p.get("roomId"));
                if (room == null) {
                    return status("1003");
                }
                rooms.remove(room.id);
                voice.removeChannel(room.channelId);
                System.out.println("removed room " + room.id);
                return status("200");
            }
            default:
                return status("400").put("message", "unknown call " + call);
        }
    }

    private Room room(String roomId) {
        try {
            return rooms.get(Integer.parseInt(roomId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject status(String status) {
        return VoiceServer.obj("status", status);
    }

    private static String readBody(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static Map<String, String> parse(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    /**
     * Options: --key K, --host H (default 127.0.0.1), --http-port N, --port N (voice TCP),
     * --udp-port N, --room id=name[:password] (repeatable), --config priority,mic,audioType,streamType
     * (repeatable). Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        String key = "demo-key";
        String host = "127.0.0.1";
        int httpPort = 8081;
        int tcpPort = 64738;
        int udpPort = 64739;
        List<String> roomSpecs = new ArrayList<>();
        List<int[]> configs = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--key": key = value; break;
                case "--host": host = value; break;
                case "--http-port": httpPort = Integer.parseInt(value); break;
                case "--port": tcpPort = Integer.parseInt(value); break;
                case "--udp-port": udpPort = Integer.parseInt(value); break;
                case "--room": roomSpecs.add(value); break;
                case "--config": {
                    String[] f = value.split(",");
                    configs.add(new int[] {Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                            Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim())});
                    break;
                }
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("option without a value: " + args[args.length - 1]);
        }
        StandInServer server = start(key, host, httpPort, tcpPort, udpPort, roomSpecs);
        server.configs.addAll(configs);
        System.out.println("stand-in (not the real servers), app key " + key + ": web http://127.0.0.1:"
                + server.httpPort() + "/, voice tcp " + server.voice.tcpPort() + " udp " + server.voice.udpPort()
                + ", rooms " + roomSpecs + "; runs until killed");
        Thread.currentThread().join();
    }
}
