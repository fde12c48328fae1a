// Stand-in for a thermostat behind the thermostat server, which can't be had; the server that
// holds it listens on loopback only.
package standin;

import java.util.HashMap;
import java.util.Map;

/**
 * State of one thermostat. Handles the 8-byte frames addressed to it and makes its 0x50 reports.
 * Accessors are synchronized because tests read them from another thread.
 */
public class Thermostat {
    private static final long STEP_MILLIS = 10000;
    private static final double STEP_DEGREES = 0.5;

    private int wind = 1;
    private int menu = 1;
    private int switchState = 1;
    private int mode = 1;
    private int lock = 0;
    private double setPoint = 22.0;
    private double roomTemperature = 18.0;
    private long lastStep = System.currentTimeMillis();
    private byte[] lastTimeSync;
    private byte[] lastReport;
    private final Map<Integer, byte[]> phrases = new HashMap<Integer, byte[]>();

    /** Applies an 8-byte frame and returns the 8-byte report to answer it with. */
    synchronized byte[] handle(byte[] frame) {
        advance();
        int header = frame[0] & 0xFF;
        int b3 = frame[3] & 0xFF;
        switch (header) {
            case 0xA1:
                wind = b3 & 0x03;
                menu = (b3 >> 2) & 0x03;
                switchState = (b3 >> 4) & 0x01;
                mode = (b3 >> 5) & 0x01;
                lock = (b3 >> 6) & 0x01;
                setPoint = (frame[5] & 0xFF) / 2.0;
                break;
            case 0xA4:
                lock = b3 & 0x01;
                break;
            case 0xA5:
                return boxReport();
            case 0xA8:
                lastTimeSync = frame.clone();
                break;
            case 0xAA:
            case 0xAB:
            case 0xAC:
            case 0xAD:
                phrases.put(header, frame.clone());
                break;
            default:
                break;
        }
        return report();
    }

    /** The normal 0x50 report of the current state. */
    synchronized byte[] report() {
        advance();
        byte[] r = {0x50, 0x01, 0x01, (byte) stateByte(), (byte) Math.round(roomTemperature * 2),
                (byte) Math.round(setPoint * 2), 0, 0};
        return sent(r);
    }

    private byte[] boxReport() {
        int box = (int) Math.round(getBoxTemperature() * 2);
        byte[] r = {0x50, (byte) box, 0, (byte) stateByte(), (byte) Math.round(roomTemperature * 2),
                (byte) Math.round(setPoint * 2), (byte) (box & 1), 0};
        return sent(r);
    }

    private byte[] sent(byte[] r) {
        r[7] = checksum(r);
        lastReport = r.clone();
        return r;
    }

    private int stateByte() {
        return wind | menu << 2 | switchState << 4 | mode << 5 | lock << 6;
    }

    /** Moves the room temperature 0.5 degrees towards the set point per full 10 s while on. */
    private void advance() {
        long steps = (System.currentTimeMillis() - lastStep) / STEP_MILLIS;
        lastStep += steps * STEP_MILLIS;
        if (switchState == 1 && steps > 0) {
            double diff = setPoint - roomTemperature;
            double move = Math.min(steps * STEP_DEGREES, Math.abs(diff));
            roomTemperature += Math.signum(diff) * move;
        }
    }

    /** ((sum of bytes 0..6) & 0xFF) XOR 0xA5. */
    static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) ((sum & 0xFF) ^ 0xA5);
    }

    public synchronized int getWind() {
        return wind;
    }

    public synchronized int getMenu() {
        return menu;
    }

    public synchronized int getSwitchState() {
        return switchState;
    }

    public synchronized int getMode() {
        return mode;
    }

    public synchronized int getLock() {
        return lock;
    }

    public synchronized double getSetPoint() {
        return setPoint;
    }

    public synchronized double getRoomTemperature() {
        return roomTemperature;
    }

    /** Room temperature + 15.5 while on, the room temperature while off. */
    public synchronized double getBoxTemperature() {
        return switchState == 1 ? roomTemperature + 15.5 : roomTemperature;
    }

    public synchronized byte[] getLastTimeSync() {
        return lastTimeSync == null ? null : lastTimeSync.clone();
    }

    public synchronized byte[] getPhrase(int header) {
        byte[] frame = phrases.get(header);
        return frame == null ? null : frame.clone();
    }

    public synchronized byte[] getLastReport() {
        return lastReport == null ? null : lastReport.clone();
    }
}
