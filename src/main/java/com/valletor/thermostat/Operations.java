package com.valletor.thermostat;

import com.valletor.thermostat.network.Order;
import com.valletor.thermostat.network.TCPClient;

/**
 * Builds the control screen's command frames from the state last given by setCurrentState and
 * sends them with TCPClient. Each write-state frame also becomes the state the next one builds on.
 */
public class Operations {

    /**
     * commands[0] is the write-state header, also used for the heartbeat.
     */
    public static byte[] commands = Order.commands;

    private static Operations sOperation;

    /**
     * A zeroed state until setCurrentState: header 0x50, ids 0, all bits and temperatures 0.
     */
    private byte[] currentState = new State().toByteArray();
    /**
     * Written to bytes 1 and 2 of every state frame, over the ids in currentState.
     */
    private int id0 = 1;
    private int id1 = 1;

    public static Operations GetOperation() {
        if (sOperation == null) {
            sOperation = new Operations();
        }
        return sOperation;
    }

    /**
     * The next GetOperation starts over with the zeroed state and ids 1, 1.
     */
    public void releaseInstance() {
        sOperation = null;
    }

    /**
     * Fills byte 7 with the checksum of bytes 0 to 6.
     */
    public static void CalcCheckSum(byte[] data) {
        data[7] = Order.checkSum(data);
    }

    /**
     * Sends the device id frame that selects this thermostat on the connection.
     */
    public void Connect(int registId) {
        // deviceOrderId takes the registration code, (id * 255) + 65535, and works the id back out.
        send(Order.deviceOrderId(String.valueOf(registId * 255 + 65535)));
    }

    public void setCurrentState(byte[] state) {
        // Copied, so later changes to the caller's array do not reach it. sendState needs at least
        // 8 bytes.
        currentState = state.clone();
    }

    public void setDataPackageID0AndID1(int id0, int id1) {
        this.id0 = id0;
        this.id1 = id1;
    }

    public void sendWindData(int wind) {
        // wind goes in unmasked, so it must be 0 to 3: bits 0x0D with wind 2 give 0x0E.
        sendState((currentState[3] & ~0x03) | wind, currentState[5]);
    }

    public void sendMenuData(int menu) {
        // menu 0 to 3 goes to bits 2-3: bits 0x01 with menu 3 give 0x0D.
        sendState((currentState[3] & ~0x0C) | menu << 2, currentState[5]);
    }

    public void sendModeData(int mode) {
        // mode 0 or 1 goes to bit 5.
        sendState((currentState[3] & ~0x20) | mode << 5, currentState[5]);
    }

    public void sendUpTemperature(double temperature) {
        // Half degrees: 22.5 gives 45. The bits stay as they are.
        sendState(currentState[3], (int) Math.round(temperature * 2));
    }

    public void sendCloseSignal(int signal) {
        // Only the kept state changes here, so the next state frame carries bit 4.
        currentState[3] = (byte) ((currentState[3] & ~0x10) | signal << 4);
        send(Order.closeSignalData(signal));
    }

    public void sendLock(int lock) {
        currentState[3] = (byte) ((currentState[3] & ~0x40) | lock << 6);
        // 1 sends lockON; any other value sends lockOFF.
        send(lock == 1 ? Order.lockON() : Order.lockOFF());
    }

    public void sendReadOutTemp() {
        send(Order.readOutTemp());
    }

    private void sendState(int bits, int setTemperature) {
        // Byte 4, the room temperature, is carried over.
        byte[] data = currentState.clone();
        data[0] = commands[0];
        data[1] = (byte) id0;
        data[2] = (byte) id1;
        data[3] = (byte) bits;
        data[5] = (byte) setTemperature;
        // Apply flag; toByteArray leaves it 0.
        data[6] = 1;
        CalcCheckSum(data);
        // Kept even when the send is dropped, so the next frame builds on it.
        currentState = data;
        send(data);
    }

    private void send(byte[] data) {
        TCPClient.instance().sendMsg(data);
    }
}
