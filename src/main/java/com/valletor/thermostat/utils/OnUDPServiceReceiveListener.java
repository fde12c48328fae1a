package com.valletor.thermostat.utils;

/**
 * <p>
 * 描述：UDP连接服务器，接收信息 入口
 */
public interface OnUDPServiceReceiveListener {

    /**
     * Called on the main thread with the packet text.
     */
    void onReceive(String msg); //data

    /**
     * Called when a packet is received but carries no string.
     */
    void onError();
}
