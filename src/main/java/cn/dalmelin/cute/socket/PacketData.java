/*
 * Holds the bytes to send; getData returns that same array.
 */
package cn.dalmelin.cute.socket;

/**
 * Bytes to send.
 */
public class PacketData {

    private final byte[] data;

    public PacketData(byte[] data) {
        this.data = data;
    }

    byte[] getData() {
        return data;
    }
}
