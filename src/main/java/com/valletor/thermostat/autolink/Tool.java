package com.valletor.thermostat.autolink;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Frames of the Wi-Fi module: 0xFF, length (2 bytes: command and payload), command, payload,
 * checksum (the low byte of the sum of the bytes from the length to the payload's end).
 */
public class Tool {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Two lowercase digits per byte: {0x0A, 0xFF} gives "0aff".
     */
    public static String bytesToHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * 0x02: the credentials for the module; payload type, SSID length, SSID, password length,
     * password.
     */
    public static byte[] generate_02_data(String ssid, String password, int type) {
        // Lengths are UTF-8 byte counts held in one byte each, so more than 255 bytes wraps.
        byte[] ssidBytes = ssid.getBytes(UTF8);
        byte[] passwordBytes = password.getBytes(UTF8);
        // With ssid "ab" and password "xyz", 3 + 2 + 3 = 8 bytes: type, 2, 'a', 'b', 3, 'x', 'y',
        // 'z'.
        byte[] payload = new byte[3 + ssidBytes.length + passwordBytes.length];
        payload[0] = (byte) type;
        payload[1] = (byte) ssidBytes.length;
        System.arraycopy(ssidBytes, 0, payload, 2, ssidBytes.length);
        payload[2 + ssidBytes.length] = (byte) passwordBytes.length;
        System.arraycopy(passwordBytes, 0, payload, 3 + ssidBytes.length, passwordBytes.length);
        return frame(0x02, payload);
    }

    /**
     * 0x81: the networks the module sees; payload count, then each SSID's length and bytes.
     */
    public static ArrayList<Item> decode_81_data(byte[] data) {
        ArrayList<Item> items = new ArrayList<Item>();
        // Byte 4 is the first payload byte, after 0xFF, the length and the command. The command
        // and the checksum are not checked here.
        int count = data[4] & 0xFF;
        int at = 5;
        for (int i = 0; i < count; i++) {
            int length = data[at] & 0xFF;
            items.add(new Item(new String(data, at + 1, length, UTF8)));
            // Each entry is a length byte followed by that many bytes.
            at += 1 + length;
        }
        return items;
    }

    /**
     * 0x82: the answer to the credentials; {SSID found, password length right}, each 1 or 0.
     */
    public static int[] decode_82_data(byte[] data) {
        // Bytes 4 and 5, the first two payload bytes.
        return new int[]{data[4] & 0xFF, data[5] & 0xFF};
    }

    static byte[] frame(int command, byte[] payload) {
        // Command plus payload; neither the leading three bytes nor the checksum count.
        int length = 1 + payload.length;
        // 0xFF, two length bytes, length bytes, then the checksum: 4 + length.
        byte[] data = new byte[4 + length];
        data[0] = (byte) 0xFF;
        data[1] = (byte) (length >> 8);
        data[2] = (byte) length;
        data[3] = (byte) command;
        System.arraycopy(payload, 0, data, 4, payload.length);
        int sum = 0;
        // Skips byte 0 and the checksum. The search frame, command 0x01 with no payload, sums 0x00
        // + 0x01 + 0x01 = 0x02, giving FF 00 01 01 02.
        for (int i = 1; i < data.length - 1; i++) {
            sum += data[i] & 0xFF;
        }
        // Keeps the low 8 bits.
        data[data.length - 1] = (byte) sum;
        return data;
    }
}
