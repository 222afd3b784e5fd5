package com.taldelor.model;

/**
 * A user of the voice server: its fields, its session and the jitter delay of its voice.
 */
public class DelayController {
    public int id;
    public String name;
    public int session;
    public int permission;
    public boolean muted;
    public boolean deafened;
    public boolean recording;
    public boolean admin;
    /**
     * 1 while talking, 0 after; set by AiLiaoService.talkState before it broadcasts.
     */
    public int talkState;

    private float delay;

    public float getDelay() {
        return delay;
    }

    public void setDelay(float delay) {
        this.delay = delay;
    }
}
