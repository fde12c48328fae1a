// Stand-in for the thermostat server, which can't be had; listens on loopback (127.0.0.1) only.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TCP server on 127.0.0.1. A 4-byte id frame (first byte below 0xA0) selects the thermostat a
 * connection addresses; every frame after it is an 8-byte frame. Each frame is answered with the
 * addressed thermostat's 0x50 report; frames before any id frame get no answer.
 */
public class ThermostatServer {
    private final int port;
    private final Map<Integer, Thermostat> thermostats = new HashMap<Integer, Thermostat>();
    private final List<Socket> connections = new ArrayList<Socket>();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private boolean stopped;

    public ThermostatServer(int port) {
        this.port = port;
    }

    /** Binds 127.0.0.1:port and starts accepting; returns once listening. */
    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        acceptThread = daemon(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "standin-server-accept");
    }

    /** Closes the listening socket and all open connections; returns once the port is free. */
    public void stop() {
        synchronized (connections) {
            stopped = true;
            close(serverSocket);
            for (Socket s : connections) {
                close(s);
            }
            connections.clear();
        }
        // The socket is released only when the thread blocked in accept() has left it.
        try {
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The thermostat for a device number, null if never addressed. */
    public Thermostat thermostat(int id) {
        synchronized (thermostats) {
            return thermostats.get(id);
        }
    }

    private void accept() {
        try {
            while (true) {
                final Socket socket = serverSocket.accept();
                synchronized (connections) {
                    if (stopped) {
                        close(socket);
                        return;
                    }
                    connections.add(socket);
                }
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "standin-server-connection");
            }
        } catch (IOException e) {
            // listening socket closed by stop()
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Thermostat thermostat = null;
            int first;
            while ((first = in.read()) >= 0) {
                byte[] frame = new byte[first < 0xA0 ? 4 : 8];
                frame[0] = (byte) first;
                in.readFully(frame, 1, frame.length - 1);
                byte[] reply;
                if (frame.length == 4) {
                    thermostat = select((frame[0] & 0xFF) << 8 | (frame[1] & 0xFF));
                    reply = thermostat.report();
                } else if (thermostat != null) {
                    reply = thermostat.handle(frame);
                } else {
                    continue;
                }
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            synchronized (connections) {
                connections.remove(socket);
            }
            close(socket);
        }
    }

    private Thermostat select(int id) {
        synchronized (thermostats) {
            Thermostat t = thermostats.get(id);
            if (t == null) {
                t = new Thermostat();
                thermostats.put(id, t);
            }
            return t;
        }
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Runs the server on 25565 and a Wi-Fi module on 127.0.0.2 (SSIDs from args) until killed. */
    public static void main(String[] args) throws Exception {
        List<String> ssids = args.length > 0 ? Arrays.asList(args) : Arrays.asList("HomeNet", "Office-5G");
        ThermostatServer server = new ThermostatServer(25565);
        server.start();
        WifiModule module = new WifiModule("127.0.0.2", 1, ssids);
        module.start();
        System.out.println("Thermostat server on 127.0.0.1:25565 (TCP), Wi-Fi module on 127.0.0.2:"
                + WifiModule.PORT + " (UDP), SSIDs " + ssids);
        Thread.sleep(Long.MAX_VALUE);
    }
}
