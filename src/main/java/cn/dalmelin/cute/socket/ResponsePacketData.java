package cn.dalmelin.cute.socket;

/**
 * Bytes received in one read.
 */
public class ResponsePacketData {

    private final byte[] data;

    ResponsePacketData(byte[] data) {
        this.data = data;
    }

    /**
     * Each read makes a fresh array, so a listener may keep it.
     */
    public byte[] untieData() {
        return data;
    }
}
