/*
 * Carries a user's id, nickname and password, which VoiChannelAPI.setLoginInfo hands to
 * VoiceChannelManager; the fields start as empty strings, so the no-argument constructor leaves
 * none of them null.
 */
package com.taldelor.api.voichannel;

/**
 * info of a user
 */
public class LoginInfo {

    private String userId = "";
    private String nickname = "";
    private String password = "";

    public LoginInfo(String userId, String nickname, String password) {
        this.userId = userId;
        this.nickname = nickname;
        this.password = password;
    }

    public LoginInfo(String userId) {
        // The nickname falls back to the user id, and the password keeps its empty-string default.
        this.userId = userId;
        this.nickname = this.userId;
    }

    public LoginInfo() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

}
