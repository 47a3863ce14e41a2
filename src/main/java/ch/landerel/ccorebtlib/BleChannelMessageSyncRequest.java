/*
 * Message-sync request data: version v, chipId, incoming messages (id and data) and startMsgId.
 */
package ch.landerel.ccorebtlib;

class BleChannelMessageSyncRequest {
    public int v;
    String chipId;
    BleChannelIncomingMessage[] msgs;
    long startMsgId;

    static class BleChannelIncomingMessage {
        public BleChannelMessageUID id;
        public String data;
    }
}
