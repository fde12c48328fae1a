package com.valletor.thermostat.autolink;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The Wi-Fi module's frames: 0xFF, length high, length low, command, payload, checksum.
 */
public class ToolTest {

    @Test
    public void decodesTheModulesAnswers() {
        // 0x81: two SSIDs; the lengths count UTF-8 bytes ("Café" is 5)
        byte[] list = {(byte) 0xFF, 0x00, 0x10, (byte) 0x81, 0x02,
                0x07, 'H', 'o', 'm', 'e', 'N', 'e', 't',
                0x05, 'C', 'a', 'f', (byte) 0xC3, (byte) 0xA9, (byte) 0xC5};
        // Length 0x10 = 16 counts the command and payload bytes: 1 + 1 + 8 + 6. The checksum is
        // the low byte of the sum from the length high byte through the payload: 0x5C5 gives 0xC5.
        ArrayList<Item> items = Tool.decode_81_data(list);
        assertEquals(2, items.size());
        assertEquals("HomeNet", items.get(0).toString());
        assertEquals("Café", items.get(1).toString());

        // 0x82: SSID found, password length wrong
        byte[] bind = {(byte) 0xFF, 0x00, 0x03, (byte) 0x82, 0x01, 0x00, (byte) 0x86};
        assertArrayEquals(new int[]{1, 0}, Tool.decode_82_data(bind));
        // Swapping which byte is set keeps the sum, so the checksum byte stays valid.
        bind[4] = 0x00;
        bind[5] = 0x01;
        assertArrayEquals(new int[]{0, 1}, Tool.decode_82_data(bind));
    }

    @Test
    public void buildsTheCredentialsFrame() {
        byte[] expected = {(byte) 0xFF, 0x00, 0x14, 0x02, 0x00,
                0x07, 'H', 'o', 'm', 'e', 'N', 'e', 't',
                0x09, 's', 'e', 'c', 'r', 'e', 't', '1', '2', '3', (byte) 0xF2};
        // Length 0x14 = 20 counts the command, 0x00, 1 + 7 and 1 + 9. Those bytes sum to 0x5F2, so
        // the checksum is 0xF2.
        assertArrayEquals(expected, Tool.generate_02_data("HomeNet", "secret123", 0));
    }
}
