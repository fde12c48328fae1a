/*
 * Builds a configuration for the third-party socket client from Const.SOCKET_SERVER and
 * Const.SOCKET_PORT, with a heartbeat interval, buffer size and automatic reconnect after a break.
 * It then opens a client with that configuration and attaches the receive and connect listeners.
 */
package com.valletor.thermostat.network;

import cn.dalmelin.cute.log.L;
import cn.dalmelin.cute.socket.ClientConfig;
import cn.dalmelin.cute.socket.Listener;
import cn.dalmelin.cute.socket.SocketClient;

public class CuteSocketClient {

    /**
     * static config
     */
    public static ClientConfig config() {
        ClientConfig config = new ClientConfig(Const.SOCKET_SERVER, Const.SOCKET_PORT);
        L.d(Const.SOCKET_SERVER);
        config.setHeartBeatInterval(7000L);
        config.setAllocateBuffer(8);
        config.setAutoConnectWhenBreak(true);

        return config;
    }

    public static SocketClient connect(
            ClientConfig config,
            Listener.OnConnectListener onConnectListener,
            Listener.OnReceiveListener onReceiveListener) {
        // Listeners are attached after connect is started, and the returned client holds both.
        SocketClient mSC = new SocketClient();
        mSC.connect(config);
        mSC.setOnReceiveListener(onReceiveListener);
        mSC.setOnConnectListener(onConnectListener);
        return mSC;
    }
}
