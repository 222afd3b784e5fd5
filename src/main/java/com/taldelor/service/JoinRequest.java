package com.taldelor.service;

/**
 * What joinChannel needs to reach a room: the room, its voice server address and channel, and the
 * room's password.
 */
public class JoinRequest {
    public int roomId;
    public String ip;
    /**
     * port is for TCP and udpPort for voice datagrams, both on ip.
     */
    public int port;
    public int udpPort;
    public int channelId;
    public String password;
}
