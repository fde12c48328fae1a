/*
 * Receives and sends UDP datagrams on one port and delivers the received text to a listener on the
 * main thread. init() binds a broadcast-capable socket with address reuse to the port on all local
 * addresses, then submits run() to the default pool of AsyncExecutor. run() loops on receive and
 * posts each payload as a string to UIHandler. UIHandler calls onMessage, which chooses onReceive
 * or onError by whether the message carries an object. sendClientMsg sends from a new thread
 * through the same socket to mIP:mPort, first restarting reception if recycle() stopped it.
 */
package com.valletor.thermostat.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPServerConnect implements Runnable {
    private final static String TAG = UDPServerConnect.class.getSimpleName();
    /**
     * Volatile so the receiver thread sees the write made by recycle(); it starts true, so run()
     * loops as soon as init submits it.
     */
    private volatile boolean mServerStart = true;
    private String mIP;
    private int mPort;
    private OnUDPServiceReceiveListener mOnUDPServiceReceiveListener;
    private DatagramSocket mDatagramSocket;
    private UIHandler mUIHandler;

    public UDPServerConnect(String ip, int port, OnUDPServiceReceiveListener onUDPServiceReceiveListener) {
        mOnUDPServiceReceiveListener = onUDPServiceReceiveListener;
        mIP = ip;
        mPort = port;
    }

    public void setReceiveListener(OnUDPServiceReceiveListener onUDPServiceReceiveListener) {
        mOnUDPServiceReceiveListener = onUDPServiceReceiveListener;
    }

    public boolean init() {
        boolean result = true;
        try {
            // The socket is created unbound so that reuse and broadcast are set before bind;
            // address reuse only takes effect before binding.
            mDatagramSocket = new DatagramSocket(null);
            mDatagramSocket.setBroadcast(true);
            mDatagramSocket.setReuseAddress(true);
            // This is the wildcard address, and the same port is the destination used by sendMsg.
            mDatagramSocket.bind(new InetSocketAddress(mPort));
        } catch (SocketException e) {
            if (mDatagramSocket != null) {
                mDatagramSocket.close();
            }
            // On failure, no handler is created and no receive loop is started.
            return false;
        }
        // The handler is there before the receive loop starts, so an early packet has a target.
        mUIHandler = new UIHandler(this, Looper.getMainLooper());
        AsyncExecutor.execute(this);
        return result;
    }

    public void recycle() {
        mServerStart = false;
        // Closing the socket makes a blocked receive throw; the loop logs the exception and stops
        // at its next check of the flag.
        mDatagramSocket.close();
    }

    @Override
    public void run() {
        // An IOException is logged and receive is retried, so only mServerStart ends the loop.
        while (mServerStart) {
            Log.i(TAG, "server thread is initing");
            try {
                // Packets longer than 50 bytes are cut off; only the received length is decoded.
                byte[] buffer = new byte[50];
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                mDatagramSocket.receive(datagramPacket);
                if (datagramPacket.getData() != null && datagramPacket.getData().length != 0) {
                    // Only getLength() bytes are decoded with the default charset; for example, a
                    // 12-byte datagram becomes a 12-character ASCII string, and an empty one
                    // becomes "" rather than null, so it still reaches onReceive.
                    mUIHandler.obtainMessage(0, new String(datagramPacket.getData(), 0, datagramPacket.getLength())).sendToTarget();
                } else {
                    mUIHandler.obtainMessage(0).sendToTarget();
                }
                Log.i(TAG, "server thread data: " + new String(datagramPacket.getData(), 0, datagramPacket.getLength()));
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }


    public void sendClientMsg(final String msg) {
        // After recycle() the socket is closed, so the restarted loop gets a new one from init().
        if (!mServerStart) {
            mServerStart = true;
            init();
        }
        // Each call starts its own thread, so several sends are not ordered against each other.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "send thread data: " + msg);
                sendMsg(msg.getBytes());
            }
        }).start();
    }

    private boolean sendMsg(byte[] data) {
        boolean result = false;
        try {
            // The host name is resolved again on every send, and failures are only logged.
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, InetAddress.getByName(mIP), mPort);
            mDatagramSocket.send(datagramPacket);
            result = true;
        } catch (UnknownHostException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    public void onMessage(int msgID, Message msg) {
        if (mOnUDPServiceReceiveListener != null) {
            // A message without an object goes to onError; a string goes to onReceive. Both are
            // dropped when no listener is set.
            if (msg.obj == null) {
                mOnUDPServiceReceiveListener.onError();
            } else {
                mOnUDPServiceReceiveListener.onReceive((String) msg.obj);
            }
        }
    }


    static class UIHandler extends Handler {

        /**
         * The weak reference keeps queued messages from holding the connection alive; messages
         * that arrive after it is collected are dropped.
         */
        private WeakReference<UDPServerConnect> mPReference;

        public UIHandler(UDPServerConnect impl, Looper looper) {
            // The handler is always bound to the main looper, so the listener callbacks run on the
            // UI thread.
            super(Looper.getMainLooper());
            mPReference = new WeakReference<UDPServerConnect>(impl);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            UDPServerConnect impl = mPReference.get();
            if (impl != null) {
                impl.onMessage(msg.what, msg);
            }
        }
    }
}
