/*
 * Holds the channel string and password that VoiChannelAPI.joinChannel turns into a join request,
 * plus a settable name; the channel is fixed at construction while password and name can change.
 */
package com.taldelor.api.voichannel;

public class ChannelInfo {

    private String channel;
    private String password;
    private String name;

    public ChannelInfo(String channel, String password) {
        this.channel = channel;
        this.password = password;
    }

    public String getChannel() {
        return channel;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
