package com.taldelor.model;

/**
 * A channel as the voice server names it.
 */
public class ChannelData {
    /**
     * id is required from the server; name becomes empty when the server omits it.
     */
    public int id;
    public String name;
}
