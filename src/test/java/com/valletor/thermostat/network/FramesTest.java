/*
 * Checks Order and State against one checksum rule, recomputed on its own by expected(). The two
 * fixed lock frames carry it in byte 7. Order.checkSum returns it without writing the frame, while
 * Operations.CalcCheckSum writes it into byte 7. State frames start with 0x50, carry the checksum
 * and decode back to equal text. equalto compares only wind, menu, switch, lock and set
 * temperature. A registid maps to a two-byte device id followed by its complement.
 */
package com.valletor.thermostat.network;

import com.valletor.thermostat.Operations;
import com.valletor.thermostat.State;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The frame rules the app and the thermostats share: checksum, state bits, device id.
 */
public class FramesTest {

    /** (sum of bytes 0..6) XOR 0xA5, as the protocol defines it. */
    private static byte expected(byte[] f) {
        int sum = 0;
        // Byte 7 holds the checksum itself, so only bytes 0 to 6 are summed.
        for (int i = 0; i < 7; i++) {
            sum += f[i] & 0xFF;
        }
        return (byte) ((sum & 0xFF) ^ 0xA5);
    }

    @Test
    public void checksumRulesAgree() {
        for (byte[] fixed : new byte[][]{Order.lockON(), Order.lockOFF()}) {
            assertEquals(expected(fixed), fixed[7]);
            assertEquals(fixed[7], Order.checkSum(fixed));
        }
        // Its bytes 0 to 6 sum to 970; 970 & 0xFF is 0xCA, and 0xCA ^ 0xA5 gives 0x6F, unlike the
        // 0x33 already in byte 7.
        byte[] f = {(byte) 0xA1, (byte) 0xFF, (byte) 0x80, 0x7F, (byte) 0xFE, 0x2C, 1, 0x33};
        assertEquals(expected(f), Order.checkSum(f));
        assertEquals(0x33, f[7]);
        Operations.CalcCheckSum(f);
        assertEquals(expected(f), f[7]);
        assertEquals((byte) 0xEF, Order.checkSum(new byte[4]));
    }

    @Test
    public void stateRoundTripsEveryFieldAndBit() {
        int[][] cases = {{3, 2, 1, 0, 1}, {0, 1, 0, 1, 0}, {2, 0, 1, 1, 0}, {1, 2, 0, 0, 1}};
        for (int[] c : cases) {
            State s = state(c[0], c[1], c[2], c[3], c[4], 25.5);
            // Spinner selection and mID1 are set as well and must survive the round trip, as
            // checked below.
            s.setSpinnerSelected(2 + c[0]);
            s.setmID1(200);
            s.setTemperature(17.5 + c[1]);
            byte[] data = s.toByteArray();
            assertEquals(0x50, data[0]);
            assertEquals(expected(data), data[7]);
            State back = new State();
            back.byteArrayToState(data);
            assertEquals(s.toString(), back.toString());
            assertEquals(2 + c[0], back.getSpinnerSelected());
            assertEquals(200, back.getmID1());
        }
    }

    @Test
    public void equaltoComparesOnlyTheSettings() {
        State a = state(2, 1, 1, 0, 0, 22.5);
        State b = state(2, 1, 1, 1, 0, 22.5);
        b.setSpinnerSelected(5);
        b.setmID1(6);
        b.setTemperature(30);
        // b differs only in mode, spinner selection, mID1 and measured temperature, none of which
        // equalto looks at.
        assertTrue(a.equalto(b));
        assertFalse(a.equalto(state(2, 1, 0, 0, 0, 22.5)));
        assertFalse(a.equalto(state(3, 1, 1, 0, 0, 22.5)));
        assertFalse(a.equalto(state(2, 2, 1, 0, 0, 22.5)));
        assertFalse(a.equalto(state(2, 1, 1, 0, 1, 22.5)));
        assertFalse(a.equalto(state(2, 1, 1, 0, 0, 22.0)));
        assertFalse(a.equalto(null));
    }

    @Test
    public void deviceIdFromRegistid() {
        assertEquals(2, Order.calcRegistID("66045"));
        assertEquals(-257, Order.calcRegistID("x"));
        // Each id is two bytes followed by their ones' complement: 0x0002 then 0xFFFD, and 0x0003
        // then 0xFFFC.
        assertArrayEquals(new byte[]{0, 2, (byte) 0xFF, (byte) 0xFD}, Order.deviceOrderId("66045"));
        assertArrayEquals(new byte[]{0, 3, (byte) 0xFF, (byte) 0xFC}, Order.deviceOrderId("66300"));
    }

    private static State state(int wind, int menu, int sw, int mode, int lock, double set) {
        State s = new State();
        s.setWind(wind);
        s.setMenu(menu);
        s.setSwitchState(sw);
        s.setMode(mode);
        s.setLock(lock);
        s.setSetTemperature(set);
        return s;
    }
}
