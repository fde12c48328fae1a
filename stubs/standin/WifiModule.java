// Stand-in for the Wi-Fi module of a new thermostat in setup mode, which can't be had; listens on
// a loopback address (e.g. 127.0.0.2) only.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * UDP module on (address, 48899). Answers the text dialogue ("HF-A11ASSISTHREAD", "AT+DTDID")
 * and the binary frames 0xFF, length high, length low, command, payload..., checksum: 0x01 search
 * (answered with 0x81, the SSID list) and 0x02 credentials (answered with 0x82).
 */
public class WifiModule {
    public static final int PORT = 48899;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String address;
    private final int deviceNumber;
    private final List<String> ssids;
    private DatagramSocket socket;
    private String lastSsid;
    private String lastPassword;

    public WifiModule(String address, int deviceNumber, List<String> ssids) {
        this.address = address;
        this.deviceNumber = deviceNumber;
        this.ssids = ssids;
    }

    /** Binds (address, 48899) with SO_REUSEADDR and starts receiving. */
    public void start() throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(address), PORT));
        ThermostatServer.daemon(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "standin-wifi-module");
    }

    public void stop() {
        socket.close();
    }

    public synchronized String getLastSsid() {
        return lastSsid;
    }

    public synchronized String getLastPassword() {
        return lastPassword;
    }

    private void receive() {
        byte[] buf = new byte[1024];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                byte[] reply = answer(Arrays.copyOf(buf, packet.getLength()));
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // socket closed by stop()
        }
    }

    private byte[] answer(byte[] data) {
        if (data.length > 0 && (data[0] & 0xFF) == 0xFF) {
            return answerFrame(data);
        }
        // trim() also drops NUL bytes (everything up to U+0020)
        String text = new String(data, UTF8).trim();
        if (text.equals("HF-A11ASSISTHREAD")) {
            return (address + "," + String.format("ACCF23%06X", deviceNumber) + ",HF-A11").getBytes(UTF8);
        }
        if (text.equals("AT+DTDID")) {
            return ("+ok=" + deviceNumber + "\r\n\r\n").getBytes(UTF8);
        }
        return null;
    }

    private byte[] answerFrame(byte[] d) {
        if (d.length < 5) {
            return null;
        }
        int length = (d[1] & 0xFF) << 8 | (d[2] & 0xFF);
        if (length < 1 || d.length < 4 + length || (sum(d, 1, 3 + length) & 0xFF) != (d[3 + length] & 0xFF)) {
            return null;
        }
        byte[] p = Arrays.copyOfRange(d, 4, 3 + length);
        if (d[3] == 0x01) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(ssids.size());
            for (String ssid : ssids) {
                byte[] b = ssid.getBytes(UTF8);
                out.write(b.length);
                out.write(b, 0, b.length);
            }
            return frame(0x81, out.toByteArray());
        }
        if (d[3] == 0x02) {
            try {
                int ssidLength = p[1] & 0xFF;
                int passwordLength = p[2 + ssidLength] & 0xFF;
                String ssid = new String(p, 2, ssidLength, UTF8);
                String password = new String(p, 3 + ssidLength, passwordLength, UTF8);
                synchronized (this) {
                    lastSsid = ssid;
                    lastPassword = password;
                }
                boolean found = ssids.contains(ssid);
                boolean lengthRight = passwordLength >= 8 && passwordLength <= 63;
                return frame(0x82, new byte[]{(byte) (found ? 1 : 0), (byte) (lengthRight ? 1 : 0)});
            } catch (IndexOutOfBoundsException e) {
                return null; // payload shorter than its length bytes say
            }
        }
        return null;
    }

    private static byte[] frame(int command, byte[] payload) {
        int length = 1 + payload.length;
        byte[] f = new byte[4 + length];
        f[0] = (byte) 0xFF;
        f[1] = (byte) (length >> 8);
        f[2] = (byte) length;
        f[3] = (byte) command;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[f.length - 1] = (byte) sum(f, 1, f.length - 1);
        return f;
    }

    /** Sum of the unsigned bytes from index from (inclusive) to to (exclusive). */
    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) {
            s += b[i] & 0xFF;
        }
        return s;
    }
}
