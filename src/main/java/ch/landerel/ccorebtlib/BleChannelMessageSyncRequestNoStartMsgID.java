/*
 * Same message-sync request data as BleChannelMessageSyncRequest, but without a startMsgId field.
 */
package ch.landerel.ccorebtlib;

class BleChannelMessageSyncRequestNoStartMsgID {
    public int v;
    String chipId;
    public BleChannelIncomingMessage[] msgs;

    static class BleChannelIncomingMessage {
        public BleChannelMessageUID id;
        public String data;
    }
}
