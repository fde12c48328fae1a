/*
 * Drives SocketClient against a loopback ServerSocket whose own thread accepts every connection
 * into a list, so the count of accepted sockets shows each connect and reconnect. The server side
 * writes six bytes and then closes. That must yield one four-byte frame, a break and a fresh
 * connect. A later disconnect must lead to no further accept over five seconds of the main
 * looper's clock.
 */
package cn.dalmelin.cute.socket;

import com.valletor.thermostat.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/**
 * The overview's cycle rests on these rules: a break is followed by a connect of its own, a
 * disconnect is not, and reads come in whole frames of allocateBuffer bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

    @Test
    public void reconnectsAfterABreakButNotAfterDisconnect() throws Exception {
        // Written by the client's threads and the accept thread while the test thread reads them,
        // hence copy-on-write lists.
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Socket> accepted = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port. Closing the server at the end of this block makes accept
        // throw, which ends the accept thread.
        try (final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        accepted.add(server.accept());
                    }
                } catch (Exception closed) {
                    // test over
                }
            }).start();
            ClientConfig config = new ClientConfig("127.0.0.1", server.getLocalPort());
            // With four-byte frames, the six bytes written below give one frame of 4; the two
            // bytes left over never make a frame.
            config.setAllocateBuffer(4);
            config.setAutoConnectWhenBreak(true);
            SocketClient client = new SocketClient();
            client.setOnConnectListener(new Listener.SampleOnConnectLister() {
                @Override
                public void connectSuccess(SocketClient c) {
                    events.add("connected");
                }

                @Override
                public void connectBreak() {
                    events.add("break");
                }

                @Override
                public void disconnect() {
                    events.add("disconnect");
                }
            });
            client.setOnReceiveListener(data -> events.add("frame of " + data.untieData().length));
            client.connect(config);
            Harness.waitFor("connection", 5, () -> accepted.size() == 1 && events.contains("connected"));
            assertEquals(51, client.getCurrentStatus());

            accepted.get(0).getOutputStream().write(new byte[]{1, 2, 3, 4, 5, 6});
            accepted.get(0).close();
            Harness.waitFor("reconnect after the break", 5, () -> accepted.size() == 2 && events.size() == 4);
            assertEquals("[connected, frame of 4, break, connected]", events.toString());

            client.disconnect();
            Harness.waitFor("disconnect", 5, () -> events.contains("disconnect"));
            // Gives a reconnect that should not happen five seconds of looper clock to show up as
            // a third accept.
            Harness.run(5000);
            assertEquals(2, accepted.size());
            assertEquals(50, client.getCurrentStatus());
            client.destroy();
        }
    }
}
