package com.taldelor.api.voichannel;

/**
 * A member's role in a channel; the ordinal goes on the wire.
 */
public enum MemberType {
    /**
     * Common is 0 and Administrator 1; names are also parsed with valueOf.
     */
    Common,
    Administrator,
}
