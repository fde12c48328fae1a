/*
 * Runs one TCP connection at a time using a status flag and a generation counter. connect and
 * disconnect bump the generation under the lock. Each background step (the open, the reader
 * thread, a delayed reconnect, a posted receive) carries the generation it started with and acts
 * only while it still matches, so late work from an earlier connection is dropped.
 */
package cn.dalmelin.cute.socket;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * TCP client: connects and writes on one worker thread (so frames go out in order), reads on a
 * thread of its own, and calls its listeners on the main thread. After a break or a failed
 * connect it connects again by itself when its config says so, but not after disconnect().
 */
public class SocketClient {

    private static final int STATUS_CLOSED = 50;
    /**
     * A connection is open or opening.
     */
    public static final int STATUS_CONNECTED = 51;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int CONNECTED = 1;
    private static final int FAILED = 2;
    private static final int BROKEN = 3;
    private static final int DISCONNECTED = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the opens and writes in the order they were queued, so a send queued just
     * after connect waits for the open to finish. Its threads are daemons.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "socket-client");
            thread.setDaemon(true);
            return thread;
        }
    });

    private ClientConfig config;
    private Socket socket;
    /**
     * Becomes STATUS_CONNECTED as soon as connect queues the open. It goes back to STATUS_CLOSED
     * through disconnect, or through closed() after a failure or break. It stops a second connect
     * and an idle disconnect.
     */
    private int status = STATUS_CLOSED;
    /**
     * Counts connects and disconnects, so a thread of an earlier connection stays quiet.
     */
    private int generation = 0;
    private boolean destroyed = false;
    private volatile Listener.OnConnectListener onConnectListener;
    private volatile Listener.OnReceiveListener onReceiveListener;

    public synchronized void connect(ClientConfig config) {
        this.config = config;
        if (destroyed || status == STATUS_CONNECTED) {
            return;
        }
        status = STATUS_CONNECTED;
        // Taking the new generation before queuing tags this open, so a disconnect that comes
        // first makes open() close its socket without any event.
        final int current = ++generation;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                open(current);
            }
        });
    }

    /**
     * The lock is held across both calls, and Java locks are re-entrant, so no other connect or
     * disconnect can slip in between the close and the new open.
     */
    public synchronized void reconnect() {
        disconnect();
        connect(config);
    }

    public void disconnect() {
        Socket closing;
        synchronized (this) {
            if (status != STATUS_CONNECTED) {
                return;
            }
            // Bumping the generation first silences this connection's reader, pending open and
            // scheduled reconnect. The socket is taken out under the lock and closed outside it,
            // which also ends the reader's blocking read.
            generation++;
            status = STATUS_CLOSED;
            closing = socket;
            socket = null;
        }
        close(closing);
        tell(DISCONNECTED);
    }

    public void destroy() {
        disconnect();
        synchronized (this) {
            destroyed = true;
        }
        onConnectListener = null;
        onReceiveListener = null;
        worker.shutdown();
    }

    public synchronized int getCurrentStatus() {
        return status;
    }

    /**
     * Queued behind a connect that is still opening; dropped when no connection is open then.
     */
    public synchronized void send(PacketData packetData) {
        if (destroyed) {
            return;
        }
        // The bytes are taken on the caller's thread, but the socket is looked up only when the
        // task runs. That lets it see the connection a queued open has just made.
        final byte[] data = packetData.getData();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Socket current;
                synchronized (SocketClient.this) {
                    current = socket;
                }
                if (current == null) {
                    return;
                }
                try {
                    current.getOutputStream().write(data);
                } catch (IOException e) {
                    // the reader sees the break
                }
            }
        });
    }

    public void setOnConnectListener(Listener.OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    public void setOnReceiveListener(Listener.OnReceiveListener onReceiveListener) {
        this.onReceiveListener = onReceiveListener;
    }

    private void open(final int current) {
        final Socket opening = new Socket();
        try {
            opening.connect(new InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT);
            opening.setSoTimeout(config.soTimeout);
        } catch (IOException e) {
            close(opening);
            // closed() succeeds only if no disconnect or newer connect came meanwhile, so a
            // failure after disconnect is neither reported nor retried.
            if (closed(current)) {
                tell(FAILED);
                if (config.autoConnectWhenFailed) {
                    connectLater(current);
                }
            }
            return;
        }
        synchronized (this) {
            // A disconnect or a new connect during the handshake makes this socket stale, so it is
            // closed and nothing is reported.
            if (current != generation) {
                close(opening);
                return;
            }
            socket = opening;
        }
        // CONNECTED is posted before the reader starts, and received data is posted later to the
        // same main handler, so the listener hears of the connection first.
        tell(CONNECTED);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(current, opening);
            }
        }, "socket-client-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(final int current, Socket reading) {
        try {
            DataInputStream in = new DataInputStream(reading.getInputStream());
            while (true) {
                // readFully blocks until the buffer is full, so each receive gets exactly
                // allocateBuffer bytes. With 1024, a 1500-byte message gives one 1024-byte chunk,
                // and the second waits for 548 more bytes. A fresh array per read leaves chunks
                // already posted unchanged.
                final byte[] data = new byte[config.allocateBuffer];
                in.readFully(data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Listener.OnReceiveListener listener = onReceiveListener;
                        // nothing read before a disconnect is handed on after it
                        if (listener != null && isCurrent(current)) {
                            listener.receive(new ResponsePacketData(data));
                        }
                    }
                });
            }
        } catch (IOException e) {
            // end of stream, timeout or a closed socket
        }
        close(reading);
        if (closed(current)) {
            tell(BROKEN);
            if (config.autoConnectWhenBreak) {
                connectLater(current);
            }
        }
    }

    private synchronized boolean isCurrent(int current) {
        return current == generation;
    }

    /**
     * Marks the connection of that generation closed; false when a disconnect or a newer connect
     * has already replaced it.
     */
    private synchronized boolean closed(int current) {
        if (current != generation) {
            return false;
        }
        status = STATUS_CLOSED;
        socket = null;
        return true;
    }

    private void connectLater(final int current) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after reconnectDelay ms. Any connect or disconnect in
                // the meantime has bumped the generation, which cancels this retry.
                synchronized (SocketClient.this) {
                    if (current == generation) {
                        connect(config);
                    }
                }
            }
        }, config.reconnectDelay);
    }

    /**
     * Calls the connect listener on the main thread.
     */
    private void tell(final int event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the event runs, not when it is posted, so clearing it
                // in destroy also drops events still queued.
                Listener.OnConnectListener listener = onConnectListener;
                if (listener == null) {
                    return;
                }
                switch (event) {
                    case CONNECTED:
                        listener.connectSuccess(SocketClient.this);
                        break;
                    case FAILED:
                        listener.connectFailed(SocketClient.this);
                        break;
                    case BROKEN:
                        listener.connectBreak();
                        break;
                    default:
                        listener.disconnect();
                        break;
                }
            }
        });
    }

    private static void close(Socket closing) {
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
