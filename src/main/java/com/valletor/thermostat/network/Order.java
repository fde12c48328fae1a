/*
 * Builds the eight-byte command frames sent to the thermostat. Each frame is a command byte, two
 * 0x01 bytes, four payload bytes and a last byte that checkSum, a constant or
 * Operations.CalcCheckSum fills, or that is left at zero. The class also turns registration IDs
 * into four-byte addresses and formats byte arrays as hex for logs. storeData copies a parsed
 * State into a RoomItemInfo and saves it through DBManager.
 */
package com.valletor.thermostat.network;

import cn.dalmelin.cute.kits.Texter;

import com.valletor.thermostat.Operations;
import com.valletor.thermostat.State;
import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.db.DBManager;

import java.util.Calendar;

public class Order {
    /**
     * Shared mutable command bytes: getAllData and getDataByDeviceIndex use index 1 and
     * closeSignalData uses index 0, so changing an entry changes those frames.
     */
    public static byte[] commands = new byte[]{(byte) 0xA1, (byte) 0xA0, (byte) 0xA8, (byte) 0xA6};

    byte ID0 = 0x01, ID1 = 0x01;
    public static String SOCKET_SERVER = "203.0.113.20";
    public static final int SOCKET_PORT = 25565;

    public static final int SWITCHOFF = 0; // device is off
    public static final int SWITCHON = 1;// device is on

    public static final int DEVICE_TYPE_UNIT = 0;
    public static final int DEVICE_TYPE_HEATING = 1;


    public static final int MODEL_COOL = 0;
    public static final int MODEL_WARM = 1;
    public static final int MODEL_WIND = 2;


    public static final double MODEL_COOL_TEMP = 26;
    public static final double MODEL_WARM_TEMP = 20;

    public static final String DEFAULT_SOCKET_SERVER = "203.0.113.10";


    /**
     * calc the registration ID
     *
     * @param strID
     * @return
     */
    public static int calcRegistID(String strID) {
        int int_ID = Texter.toNum(strID, 0);
        // Integer division truncates toward zero. "65790" gives (65790 - 65535) / 255 = 1, "65535"
        // through "65789" all give 0, and "65000" gives -535 / 255 = -2.
        return (int_ID - 65535) / 255;
    }

    /**
     * convert device ID by decimal to Byte sequence
     *
     * @param sIDs
     * @return return address byte sequence
     */
    public static byte[] deviceOrderId(String sIDs) {
        int id = calcRegistID(sIDs);

        // Example: id 1 gives 65536 + 65535 - 1 = 131070 = 0x0001FFFE.
        long iID = 65536 * id + 65535 - id;
        byte[] commands = new byte[4];
        // Bytes are stored big-endian, so 0x0001FFFE becomes 00 01 FF FE.
        commands[3] = (byte) (iID % 256);
        commands[2] = (byte) ((iID >> 8) % 256);
        commands[1] = (byte) ((iID >> 16) % 256);
        commands[0] = (byte) ((iID >> 24) % 256);
        return commands;
    }

    /**
     * 查看设备信息
     */

    public static byte[] getAllData() {
        // Checksum trace: A0+01+01+18+FE+2C+01 wraps to 0xE5, and 0xE5 ^ 0xA5 = 0x40, so byte 7 is
        // 0x40.
        byte[] buff = {commands[1], 0x01, 0x01, 0x18, (byte) 0xFE, 0x2C, 0x01, 0};
        buff[7] = checkSum(buff);
        return buff;
    }

    public static byte[] getDataByDeviceIndex(int address) {
        byte[] buff = {commands[1], 0x01, 0x01, 0x18, (byte) 0xFE, 0x2C, 0x01, 0};
        buff[7] = checkSum(buff);
        return buff;
    }

    /**
     * checksum: sum of the first seven bytes, xored with 0xa5
     */
    public static byte checkSum(byte[] bits) {
        // Arrays shorter than eight bytes get the fixed value 0xEF and are not summed.
        if (bits.length < 8) {
            return (byte) 0xef;
        } else {
            // The work is done on a copy, so the caller's byte 7 is not cleared.
            byte[] datas = new byte[bits.length];
            System.arraycopy(bits, 0, datas, 0, datas.length);
            datas[7] = 0;
            for (int i = 0; i < 7; i++) {
                // Compound byte addition narrows after each step, so the sum wraps modulo 256.
                datas[7] += datas[i];
            }
            // The byte is sign-extended before the xor, but the cast keeps only the low eight
            // bits.
            return (byte) (datas[7] ^ 0xa5);
        }
    }

    /**
     * Writes each byte as two lowercase hex digits followed by a space, so {0x0A, 0xFE} becomes
     * "0a fe ". A null or empty array returns null, not "".
     */
    public static String friendBytes(byte[] bs) {
        StringBuilder sb = new StringBuilder("");
        String s = null;
        if (bs != null && bs.length > 0) {
            for (int i = 0; i < bs.length; i++) {
                int v = bs[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    sb.append(0);
                }
                sb.append(hv + " ");
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Changes the given info in place, then saves or updates it in the database.
     */
    public static void storeData(RoomItemInfo info, State state) {
        info.setWind(state.getWind());
        info.setCurrentTemp(String.valueOf(state.getTemperature()));
        info.setSettemp(state.getSetTemperature() + "");
        info.setWind(state.getWind());
        info.setMode(state.getMode());

        // Each refresh from the device clears the room's delete mark.
        info.setShowDelete(false);

        info.setLockStatus(state.getLock());
        info.setCloseDevice(state.getSwitchState());
        info.setTemp_model(state.getMenu());
        DBManager.getInstance().saveOrUpdateRoom(info);
    }


    // open or close
    public static byte[] closeSignalData(int signal) {
        int length = 8;
        byte[] contents = new byte[length];
        contents[0] = commands[0];
        contents[1] = 0x01;
        contents[2] = 0x01;
        // The array starts zeroed, so byte 3 is 0x10 for SWITCHON and 0x00 for SWITCHOFF or any
        // other value.
        contents[3] &= ~(0x10);
        if (signal == SWITCHON)
            // open
            contents[3] |= (SWITCHON << 4);
        else if (signal == SWITCHOFF)
            // close
            contents[3] |= (SWITCHOFF << 4);
        contents[4] = (byte) 0xFE;
        contents[5] = 0x2C;
        contents[6] = 0x01;
        contents[7] = 0x00;
        // ON frame: A1+01+01+10+FE+2C+01 wraps to 0xDE, giving 0xDE ^ 0xA5 = 0x7B. The OFF frame
        // sums to 0xCE and gives 0x6B.
        contents[7] = checkSum(contents);
        return contents;
    }


    // lock off
    public static byte[] lockOFF() {
        // Differs from lockON only in byte 3. Its constant 0x0C is what checkSum gives, since the
        // first seven bytes sum to 0xA9 and 0xA9 ^ 0xA5 = 0x0C.
        byte[] code = new byte[8];
        code[0] = (byte) 0xa4;
        code[1] = 0x01;
        code[2] = 0x01;
        code[3] = 0x00;
        code[4] = 0x01;
        code[5] = 0x01;
        code[6] = 0x01;
        // Checksum is fixed here instead of coming from checkSum.
        code[7] = 0x0c;
        return code;
    }

    // lock on
    public static byte[] lockON() {
        byte[] code = new byte[8];
        code[0] = (byte) 0xa4;
        code[1] = 0x01;
        code[2] = 0x01;
        code[3] = 0x01;
        code[4] = 0x01;
        code[5] = 0x01;
        code[6] = 0x01;
        // The bytes sum to 0xAA, and 0xAA ^ 0xA5 = 0x0F, matching checkSum.
        code[7] = 0x0f;
        return code;
    }

    // current time datas
    public static byte[] currentTimeData() {
        Calendar calendar = Calendar.getInstance();
        byte[] contents = new byte[8];
        contents[0] = (byte) 0xA8;
        contents[1] = 0x01;
        contents[2] = 0x01;
        // Seconds, minutes and hours all fit in one byte, so the casts keep their values.
        contents[3] = (byte) calendar.get(Calendar.SECOND);//秒
        contents[4] = (byte) calendar.get(Calendar.MINUTE);//分
        contents[5] = (byte) calendar.get(Calendar.HOUR_OF_DAY);// 时
        contents[6] = (byte) getWeek(calendar);
        contents[7] = 0x00;
        // Fills byte 7 through Operations.CalcCheckSum instead of checkSum.
        Operations.CalcCheckSum(contents);
        return contents;
    }

    public static int getWeek(Calendar cal) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting one maps Monday to 1,
        // and Sunday's 0 becomes 7.
        int temp = cal.get(Calendar.DAY_OF_WEEK) - 1;
        return temp == 0 ? 7 : temp;
    }

    // read out side temperature
    public static byte[] readOutTemp() {
        byte[] code = new byte[8];
        code[0] = (byte) 0xa5;
        code[1] = 0x01;
        code[2] = 0x01;
        code[3] = (byte) 0xFF;
        code[4] = (byte) 0xFF;
        code[5] = 0x00;
        code[6] = 0x00;
        code[7] = 0x00;
        return code;
    }
}
