package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN: not the real web service or voice server. SKELETON - web half being written (issue 4).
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

    private StandInServer(String appKey, String host) {
        this.appKey = appKey;
        this.host = host;
    }

    /**
     * Starts both halves; a port of 0 takes a free one. roomSpecs are "id=name[:password]".
     */
    public static StandInServer start(String appKey, String host, int httpPort, int tcpPort, int udpPort,
            List<String> roomSpecs) throws Exception {
        throw new UnsupportedOperationException("being written");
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
        return 0;
    }

    public void stop() {
    }
}
