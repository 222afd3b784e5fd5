package standin;

/**
 * STAND-IN: the voice half of the stand-in server. SKELETON - being written (issue 5).
 */
public class VoiceServer {
    public VoiceServer(StandInServer server, int tcpPort, int udpPort) throws java.io.IOException {
    }

    public int tcpPort() {
        return 0;
    }

    public int udpPort() {
        return 0;
    }

    /** Members of the channel get ALSDKMsgChannelRemoved and go to the lobby (channel 1). */
    public void removeChannel(int channelId) {
    }

    public void close() {
    }
}
