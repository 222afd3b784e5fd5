package com.taldelor.api.voichannel;

/**
 * Who may talk in a channel; the ordinal goes on the wire.
 */
public enum TalkMode {
    /**
     * Freedom is 0 and AdministratorOnly 1; names are also parsed with valueOf.
     */
    Freedom,
    AdministratorOnly,
}
