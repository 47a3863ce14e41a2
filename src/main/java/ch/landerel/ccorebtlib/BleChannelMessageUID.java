/*
 * Wraps a single long message id, used in sync requests and in response acks.
 */
package ch.landerel.ccorebtlib;

class BleChannelMessageUID {
    public long id;
}
