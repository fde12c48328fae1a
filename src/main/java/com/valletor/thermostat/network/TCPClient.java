/*
 * Keeps one TCP connection to the thermostat server and runs every connect and write on its own
 * HandlerThread. Constructing a client starts that thread and posts an init message. The worker
 * then connects, switches the channel to non-blocking mode, registers it for reads and reports
 * through ConnectStatusListener. sendMsg checks the volatile flags and only posts a buffer for the
 * worker to write. closeTCPSocket shuts down the channel, selector and thread and clears the
 * singleton, after which instance() or reConnect starts over.
 */
package com.valletor.thermostat.network;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.dalmelin.cute.log.L;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TCPClient {
    // TCP Channels
    SocketChannel socketChannel;

    /**
     * Written by the worker and by closeTCPSocket, read on caller threads. It is true only between
     * a finished connect and the next failure or close.
     */
    public volatile boolean isInitialized = false;
    /**
     * True while the worker runs its connect loop; during that time sendMsg drops data without
     * calling the listener.
     */
    private volatile boolean isWaitConnecting = false;
    private String hostIp;
    private int hostListeningPort;
    private Selector selector;

    private HandlerThread mHandlerThread;
    private Handler mWorkHandler;
    private static final int MESSAGE_INIT_SOCKET = 102 ;
    private static final int MESSAGE_SEND_DATA = 104;


    // singleton instance
    private static TCPClient s_Tcp = null;
    private ConnectStatusListener connectStatusListener;

    public boolean isWaitConnecting() {
        return isWaitConnecting;
    }

    /**
     * Creates a client on the first call or after closeTCPSocket cleared the singleton. It reads
     * Const.SOCKET_SERVER at that moment and starts connecting at once.
     */
    public static TCPClient instance() {
        if (s_Tcp == null) {
            s_Tcp = new TCPClient(Const.SOCKET_SERVER, Const.SOCKET_PORT);
        }
        return s_Tcp;
    }

    /**
     * Connecting begins here, so a listener set afterwards is called only if it is set before the
     * worker finishes connecting.
     */
    public TCPClient(String HostIp, int HostListeningPort) {
        this.hostIp = HostIp;
        this.hostListeningPort = HostListeningPort;
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("socket_tcp_client_thread"); // 启动的时候就执行
            mHandlerThread.start();
            mWorkHandler = new Handler(mHandlerThread.getLooper(), handlerCallback);
        }
        mWorkHandler.sendEmptyMessage(MESSAGE_INIT_SOCKET );
    }

    private Handler.Callback handlerCallback= new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_INIT_SOCKET:
                    // Any exception from initialize, such as an unreachable host or an interrupt
                    // during the 100 ms sleep, resets both flags and reports disconnect.
                    try {
                        initialize();
                    } catch (Exception e) {
                        e.printStackTrace();
                        isInitialized = false;
                        isWaitConnecting = false;
                        if (connectStatusListener != null) {
                            connectStatusListener.disconnect();
                        }
                    }
                    break;

                case MESSAGE_SEND_DATA:
                    ByteBuffer writeBuffer = (ByteBuffer) msg.obj;
                    try {
                        // Writes happen on the worker thread; a non-blocking write may send only
                        // part of the buffer, so it is written again until nothing is left.
                        if (socketChannel.isConnected()) {
                            L.d("---------" + Order.friendBytes(writeBuffer.array()));
                            while (writeBuffer.hasRemaining()) {
                                socketChannel.write(writeBuffer);
                            }
                        } else {
                            // The frame is dropped and only the flag changes; the listener is not
                            // called.
                            isInitialized = false;
                        }
                    } catch (IOException e) {
                        isInitialized = false;
                        if (connectStatusListener != null) {
                            connectStatusListener.disconnect();
                        }
                        e.printStackTrace();
                    }
                    break;
            }

            return true;
        }
    };

    public void initialize()  throws Exception {
            // SocketChannel.open with an address connects while the channel is still blocking, so
            // connect failures throw here, before non-blocking mode is set.
            socketChannel = SocketChannel.open(new InetSocketAddress(hostIp, hostListeningPort));

            if (socketChannel != null) {
                socketChannel.socket().setTcpNoDelay(false);
                socketChannel.socket().setKeepAlive(true);
                socketChannel.socket().setSoTimeout(Const.SOCKET_READ_TIMEOUT);
                // Non-blocking mode must come before register, which throws
                // IllegalBlockingModeException on a blocking channel.
                socketChannel.configureBlocking(false);

                selector = Selector.open();
                while (true) {
                    isWaitConnecting = true;
                    // poll until the connection is established
                    if (selector != null && socketChannel.finishConnect()) {
                        // Registration to read notification event
                        socketChannel.register(selector, SelectionKey.OP_READ);
                        isInitialized = true;
                        isWaitConnecting = false;
                        if (connectStatusListener != null) {
                            connectStatusListener.connected();
                        }
                        break;
                    } else {
                        isInitialized = false;
                        // not connected yet, retry shortly
                        Thread.sleep(100);
                    }
                }
            }
    }

    /**
     * A positive timeout waits that many milliseconds, zero polls once, and a negative timeout
     * selects nothing. For example, -5 leaves nkeys at 0 and throws SocketTimeoutException at
     * once.
     */
    static void blockUntil(SelectionKey key, long timeout) throws IOException {
        int nkeys = 0;
        if (timeout > 0) { // wait up to timeout milliseconds
            nkeys = key.selector().select(timeout);
        } else if (timeout == 0) {
            // timeout is 0, with the selector is to check whether the data arrived
            nkeys = key.selector().selectNow();
        }
        if (nkeys == 0) {
            throw new SocketTimeoutException();
        }
    }


    public void sendMsg(String message) {
        if (isWaitConnecting) {
            return;
        }
        // When the client isn't ready, the call is reported as a disconnect instead of queuing
        // data that could not be written.
        if (mWorkHandler == null || !isInitialized || this.socketChannel == null) {
            isInitialized = false;
            if (connectStatusListener != null) {
                connectStatusListener.disconnect();
            }
            return;
        }
        ByteBuffer writeBuffer = null;
        try {
            // Sends the text as UTF-8 bytes with no terminator or length prefix.
            writeBuffer = ByteBuffer.wrap(message.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Message hm = new Message();
        hm.what = MESSAGE_SEND_DATA;
        hm.obj = writeBuffer;
        // Posting instead of writing here keeps all socket I/O on the worker thread, in call
        // order.
        mWorkHandler.sendMessage(hm);
    }

    public void sendMsg(byte[] bytes) {
        if (isWaitConnecting) {
            return;
        }

        if (mWorkHandler == null || !isInitialized || this.socketChannel == null) {
            isInitialized = false;
            if (connectStatusListener != null) {
                connectStatusListener.disconnect();
            }
            return;
        }

        // The array is wrapped, not copied, so the caller must not change it until the worker has
        // written it.
        ByteBuffer writeBuffer = ByteBuffer.wrap(bytes);

        Message hm = new Message();
        hm.what = MESSAGE_SEND_DATA;
        hm.obj = writeBuffer;
        mWorkHandler.sendMessage(hm);
    }

    public synchronized Selector getSelector() {
        return selector;
    }

    public boolean isConnect() {
        // Returns false whenever the channel is gone, even if the flag was left true.
        if (this.socketChannel == null) return false;
        return isInitialized;
    }

    public boolean reConnect() {
        // The connect runs later on the new worker, so the value returned below is read before
        // that attempt has normally finished. The listener's connected call reports success.
        closeTCPSocket();
        // closeTCPSocket quits the worker thread and drops the singleton, so the connect goes to a
        // new thread and this client is the instance again.
        mHandlerThread = new HandlerThread("socket_tcp_client_thread");
        mHandlerThread.start();
        mWorkHandler = new Handler(mHandlerThread.getLooper(), handlerCallback);
        s_Tcp = this;
        mWorkHandler.sendEmptyMessage(MESSAGE_INIT_SOCKET);
        return isInitialized;

    }

    public boolean canConnectToServer() {
        boolean connect = false;
        try {
            if (socketChannel != null) {
                // Sends one urgent byte; without a channel the server counts as unreachable.
                socketChannel.socket().sendUrgentData(0xff);
                connect = true;
            }
        } catch (IOException e) {
            connect = false;
            e.printStackTrace();
        } catch (Exception e) {
            connect = false;
            e.printStackTrace();
        }

        return connect;
    }

    public void closeTCPSocket() {
        // Clearing the flags first stops sendMsg calls on other threads from queuing while the
        // teardown runs.
        isInitialized = false;
        isWaitConnecting = false;
        // Clears the calling thread's interrupt status.
        Thread.interrupted();
        try {
            if (null != socketChannel) {//已经建立连接
                try {
                    socketChannel.socket().shutdownInput();
                    socketChannel.socket().shutdownOutput();
                    socketChannel.finishConnect();
                } finally {
                    // closed even when a shutdown throws, for example after the peer closed
                    socketChannel.close();
                    socketChannel = null;
                }
            }
        } catch (IOException e) {
        }

        try {
            if (this.selector != null) {
                this.selector.wakeup();//  Wakeup causes a blocked select() operation to return immediately.
                this.selector.close();
                this.selector = null;
            }
        } catch (IOException e) {
        }

        // On a second call, the channel, selector and handler are already null, so only the flags
        // and the singleton are reset.
        if(mWorkHandler != null && mHandlerThread != null) {
            mWorkHandler.removeMessages(MESSAGE_SEND_DATA);
            // Ends the looper thread; a connect still queued on it is dropped.
            mHandlerThread.quit();
            mHandlerThread = null;
            mWorkHandler = null;
        }
        // Clears the singleton even if this client is not the instance, so the next instance()
        // builds a new client.
        s_Tcp = null;
    }

    public void setConnectStatusListener(ConnectStatusListener connectStatusListener) {
        this.connectStatusListener = connectStatusListener;
    }

    public interface ConnectStatusListener {
        public void connected();

        public void disconnect();
    }

    /**
     * Drops queued writes and any connect not yet started; the thread and the current channel are
     * kept.
     */
    public void clearMessage() {
        if(mWorkHandler != null){
            mWorkHandler.removeMessages(MESSAGE_SEND_DATA);
            mWorkHandler.removeMessages(MESSAGE_INIT_SOCKET);
        }
    }
}
