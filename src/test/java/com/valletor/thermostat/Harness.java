package com.valletor.thermostat;

import android.os.Looper;

import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.db.DBManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the paused main looper with its clock while the sockets' threads and the stand-ins work in
 * real time.
 */
public final class Harness {

    /**
     * Runs the main looper 100 ms of its clock for every 20 ms of real time, for millis of the clock.
     */
    public static void run(long millis) throws InterruptedException {
        // The clock runs five times faster than real time: run(5000) takes about a second of real
        // time.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after that many real seconds.
     */
    public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before each step, so one that already holds costs no time.
        while (!condition.call()) {
            // The limit is checked only between steps, so a wait can run one step past it. fail
            // throws and ends the test.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // 100 ms of clock, about 20 ms of real time.
            run(100);
        }
    }

    /**
     * A room stored through the app's own DBManager, as the add screen stores it.
     */
    public static RoomItemInfo storeRoom(String name, String registid, int deviceType) {
        RoomItemInfo room = new RoomItemInfo();
        room.setName(name);
        room.setRegistid(registid);
        room.setDeviceType(deviceType);
        DBManager.getInstance().saveOrUpdateRoom(room);
        return room;
    }
}
