package com.valletor.thermostat.autolink;

import android.os.Handler;

import cn.dalmelin.cute.kits.Storage;

import com.valletor.thermostat.add.SettingActivityFragment;
import com.valletor.thermostat.network.Const;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Talks to the Wi-Fi module over its own UDP socket: sends the search frame when it starts, then
 * posts each packet it receives to the handler as message 1 with the bytes as obj.
 */
public class SearchSSID extends Thread {

    private final Handler handler;
    private DatagramSocket socket;
    /**
     * False from the start when the socket cannot be made; run() then only tries to send.
     */
    private volatile boolean receive = true;

    public SearchSSID(Handler handler) {
        this.handler = handler;
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            // sendMsg then sees the null socket and does nothing.
            receive = false;
        }
    }

    @Override
    public void run() {
        sendMsg(Tool.frame(0x01, new byte[0]));
        byte[] buffer = new byte[1024];
        // Checked between packets only. receive() blocks, so setReceive(false) acts on the next
        // packet or error, while close() ends the thread at once.
        while (receive) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
                // An error on an open socket is skipped, and the loop waits again.
                continue;
            }
            // Copied because buffer is reused by the next receive.
            handler.obtainMessage(1, Arrays.copyOf(packet.getData(), packet.getLength())).sendToTarget();
        }
    }

    public void sendMsg(byte[] data) {
        if (socket == null) {
            return;
        }
        try {
            // Needs Storage initialised. This is network I/O and must not run on the main thread.
            // An unknown host is an IOException and is swallowed.
            InetAddress module = InetAddress.getByName(Storage.instance()
                    .getString(Const.KEY_MODULE_HOST, SettingActivityFragment.SERVERIP));
            socket.send(new DatagramPacket(data, data.length, module, SettingActivityFragment.SERVERPORT));
        } catch (IOException e) {
            // the module is not reachable; the count-down reports the failure
        }
    }

    public void setReceive(boolean receive) {
        this.receive = receive;
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
