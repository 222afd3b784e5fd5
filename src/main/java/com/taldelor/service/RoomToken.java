package com.taldelor.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room token from the web service: the voice server address and channel of a room, stored per
 * room as JSON.
 */
public class RoomToken {
    private int roomId;
    private String ip;
    private int port;
    private int udpPort;
    private int channelId;
    private boolean expired;

    /**
     * Missing keys fall back to 0, false or a null ip, so a partial token still builds; only text
     * that is not a JSON object reaches the catch.
     */
    public RoomToken(String json) {
        try {
            JSONObject o = new JSONObject(json);
            roomId = o.optInt("roomId");
            ip = o.optString("ip", null);
            port = o.optInt("port");
            udpPort = o.optInt("udpPort");
            channelId = o.optInt("channelId");
            expired = o.optBoolean("expired");
        } catch (JSONException e) {
            // an unreadable token keeps its empty fields and is not valid
        }
    }

    /**
     * Writes the same six keys the constructor reads, so the output parses back to an equal token;
     * org.json drops a key whose value is null, and a null ip reads back as null.
     */
    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("roomId", roomId).put("ip", ip).put("port", port).put("udpPort", udpPort)
                    .put("channelId", channelId).put("expired", expired);
        } catch (JSONException e) {
            // Every key and value here is known, so a failure is a programming error rather than a
            // bad token.
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    public int getRoomId() {
        return roomId;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public int getChannelId() {
        return channelId;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
