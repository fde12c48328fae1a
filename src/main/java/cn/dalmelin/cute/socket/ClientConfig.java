package cn.dalmelin.cute.socket;

/**
 * Where and how SocketClient connects.
 */
public class ClientConfig {

    /**
     * SocketClient keeps this object, so a change made after connect() applies from the next read
     * or reconnect.
     */
    final String host;
    final int port;
    /**
     * Bytes read at a time; each read is handed to the receive listener.
     */
    int allocateBuffer = 1024;
    /**
     * Read timeout in ms (0: none); a read that times out counts as a break.
     */
    int soTimeout = 0;
    /**
     * Connect again reconnectDelay ms after connectBreak.
     */
    boolean autoConnectWhenBreak;
    /**
     * Connect again reconnectDelay ms after connectFailed, repeating while each try fails.
     */
    boolean autoConnectWhenFailed;
    /**
     * Wait before an automatic reconnect.
     */
    long reconnectDelay = 3000L;

    public ClientConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * readFully waits for this many bytes, so every packet handed on is exactly this long.
     */
    public void setAllocateBuffer(int allocateBuffer) {
        this.allocateBuffer = allocateBuffer;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    /**
     * The client sends no heartbeat frame of its own (its callers send their frames), so the
     * interval is not used.
     */
    public void setHeartBeatInterval(long heartBeatInterval) {
    }

    public void setAutoConnectWhenBreak(boolean autoConnectWhenBreak) {
        this.autoConnectWhenBreak = autoConnectWhenBreak;
    }

    public void setAutoConnectWhenFailed(boolean autoConnectWhenFailed) {
        this.autoConnectWhenFailed = autoConnectWhenFailed;
    }
}
