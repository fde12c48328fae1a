package com.valletor.thermostat;

/**
 * A thermostat's state as an 8-byte frame carries it: byte 0 header, bytes 1 and 2 the ids, byte 3
 * the bits (0-1 wind, 2-3 menu, 4 switch, 5 mode, 6 lock), byte 4 the room temperature x 2, byte 5
 * the set temperature x 2, byte 6 the apply flag, byte 7 the checksum.
 */
public class State {

    private int spinnerSelected;
    private int mID1;
    private int wind;
    private int menu;
    private int switchState;
    private int mode;
    private int lock;
    private double temperature;
    private double setTemperature;

    /**
     * A state report (header 0x50, apply flag 0) with its checksum.
     */
    public byte[] toByteArray() {
        // Each field is masked to its width, so wind 5 is stored as 1.
        byte[] data = new byte[8];
        data[0] = 0x50;
        data[1] = (byte) spinnerSelected;
        data[2] = (byte) mID1;
        data[3] = (byte) ((wind & 0x03) | (menu & 0x03) << 2 | (switchState & 1) << 4
                | (mode & 1) << 5 | (lock & 1) << 6);
        // Half-degree steps: 21.3 gives 43. The bytes are read back through & 0xFF, so 0 to 127.5
        // round-trip, while 128 wraps to 0.
        data[4] = (byte) Math.round(temperature * 2);
        data[5] = (byte) Math.round(setTemperature * 2);
        Operations.CalcCheckSum(data);
        return data;
    }

    /**
     * Needs at least 6 bytes. The header, byte 6 and the checksum are neither read nor checked.
     */
    public void byteArrayToState(byte[] data) {
        // & 0xFF reads bytes unsigned, so 0xC8 gives 200, not -56.
        spinnerSelected = data[1] & 0xFF;
        mID1 = data[2] & 0xFF;
        wind = data[3] & 0x03;
        menu = (data[3] >> 2) & 0x03;
        switchState = (data[3] >> 4) & 1;
        mode = (data[3] >> 5) & 1;
        lock = (data[3] >> 6) & 1;
        // Halves again: 45 gives 22.5.
        temperature = (data[4] & 0xFF) / 2.0;
        setTemperature = (data[5] & 0xFF) / 2.0;
    }

    /**
     * Same switch, wind, menu, lock and set temperature; ids, mode and room temperature are the
     * device's and are not compared.
     */
    public boolean equalto(State other) {
        // The exact double comparison suits values read by byteArrayToState, since halves are
        // exact. A set value of 21.3 never equals its read-back 21.5.
        return other != null && switchState == other.switchState && wind == other.wind
                && menu == other.menu && lock == other.lock && setTemperature == other.setTemperature;
    }

    public int getSpinnerSelected() {
        return spinnerSelected;
    }

    public void setSpinnerSelected(int spinnerSelected) {
        this.spinnerSelected = spinnerSelected;
    }

    public int getmID1() {
        return mID1;
    }

    public void setmID1(int mID1) {
        this.mID1 = mID1;
    }

    public int getWind() {
        return wind;
    }

    public void setWind(int wind) {
        this.wind = wind;
    }

    public int getMenu() {
        return menu;
    }

    public void setMenu(int menu) {
        this.menu = menu;
    }

    public int getSwitchState() {
        return switchState;
    }

    public void setSwitchState(int switchState) {
        this.switchState = switchState;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getSetTemperature() {
        return setTemperature;
    }

    public void setSetTemperature(double setTemperature) {
        this.setTemperature = setTemperature;
    }

    @Override
    public String toString() {
        return "State{switch=" + switchState + ", wind=" + wind + ", menu=" + menu + ", mode=" + mode
                + ", lock=" + lock + ", temperature=" + temperature + ", set=" + setTemperature + "}";
    }
}
