/*
 * Message-sync response data: outgoing messages, each with maxAge, id, oid, vid, vName, data and a
 * reservation (id, idx, startTm, endTm), plus the acknowledged message UIDs in acks.
 */
package ch.landerel.ccorebtlib;

class BleChannelMessageSyncResponse {

    static class BleChannelOutgoingMessageReservation {
        public long id;
        public int idx;
        String startTm;
        String endTm;
    }


    static class BleChannelOutgoingMessage {
        public long maxAge;
        public long id;
        long oid;
        long vid;
        String vName;
        public String data;
        public BleChannelOutgoingMessageReservation reservation;
    }

    BleChannelOutgoingMessage[] msgs;
    public BleChannelMessageUID[] acks;
}
