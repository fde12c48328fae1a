package com.valletor.thermostat.network;

public class Const {
    // read timeout
    public static final int SOCKET_READ_TIMEOUT = 15 * 1000;// in milis

    // heart beat interval
    public static final int SOCKET_HEART_SECOND = 10;

    // reconnection interval
    public static final int SOCKET_SLEEP_SECOND = 3;

    //  server ip and port
    public static final int SOCKET_PORT = 25565;
    public static final String SOCKET_SERVER_OLD = "203.0.113.10";
    /**
     * Not final, so it can be reassigned at runtime; config() and TCPClient.instance() read its
     * value at the moment they are called.
     */
    public static String SOCKET_SERVER = "thermostat-server.example";

    // keys
    public static final String KEY_SOCKET_HOST = "key_socket_host";
    // the Wi-Fi module's address while a room is added (default SettingActivityFragment.SERVERIP)
    public static final String KEY_MODULE_HOST = "key_module_host";

    // language
    public static final String DEF_LANGUAGE = "def_language";
}
