package cn.dalmelin.cute.socket;

/**
 * SocketClient's listeners; they are called on the main thread.
 */
public final class Listener {

    /**
     * Every event is posted to the main looper, so events run in the order they were posted.
     */
    public interface OnConnectListener {
        /**
         * The connection is open by then, so frames can be sent from here.
         */
        void connectSuccess(SocketClient client);

        /**
         * Not called when disconnect() came during the attempt; no retry follows then either.
         */
        void connectFailed(SocketClient client);

        /**
         * The connection broke without disconnect() being called.
         */
        void connectBreak();

        /**
         * disconnect() closed the connection.
         */
        void disconnect();
    }

    public interface OnReceiveListener {
        void receive(ResponsePacketData responsePacketData);
    }

    /**
     * An OnConnectListener with empty bodies, to override what is needed.
     */
    public static class SampleOnConnectLister implements OnConnectListener {
        @Override
        public void connectSuccess(SocketClient client) {
        }

        @Override
        public void connectFailed(SocketClient client) {
        }

        @Override
        public void connectBreak() {
        }

        @Override
        public void disconnect() {
        }
    }
}
