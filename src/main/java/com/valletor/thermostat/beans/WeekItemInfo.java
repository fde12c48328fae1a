/*
 * Plain holder of one schedule row, filled by DBManager from the week table or built by a caller
 * and passed to DBManager.saveWeekTime. The constructor sets only the eight time values and the
 * two temperatures. roomId and timeType stay null and 0 until their setters run, and saveWeekTime
 * needs both to find, insert and link the row.
 */
package com.valletor.thermostat.beans;

/**
 * One week schedule (working days or weekend) of a room: four phase start times, a temperature
 * for phases 1 and 2 and one for phases 3 and 4.
 */
public class WeekItemInfo {

    /**
     * Holds the room's registid, not the room table's integer id: DBManager matches it against the
     * room's registid column and sets it from the regid it was asked for.
     */
    private String roomId;
    /**
     * DBManager compares this with Constant.WEEKTYPE_WEEKEND. That value links the row to the
     * room's weekend column, and any other value links it to the weekday column.
     */
    private int timeType;
    private int phrase1_hour;
    private int phrase1_minute;
    private int phrase2_hour;
    private int phrase2_minute;
    private int phrase3_hour;
    private int phrase3_minute;
    private int phrase4_hour;
    private int phrase4_minute;
    private int phrase12_temp;
    private int phrase34_temp;

    /**
     * Parameters group all four hours, then all four minutes, then the two temperatures, which is
     * not the field order. Every argument is an int, so swapping a minute and an hour still
     * compiles. DBManager.getWeekItemInfo passes the columns in this same order.
     */
    public WeekItemInfo(int phrase1_hour, int phrase2_hour, int phrase3_hour, int phrase4_hour,
                        int phrase1_minute, int phrase2_minute, int phrase3_minute, int phrase4_minute,
                        int phrase12_temp, int phrase34_temp) {
        this.phrase1_hour = phrase1_hour;
        this.phrase2_hour = phrase2_hour;
        this.phrase3_hour = phrase3_hour;
        this.phrase4_hour = phrase4_hour;
        this.phrase1_minute = phrase1_minute;
        this.phrase2_minute = phrase2_minute;
        this.phrase3_minute = phrase3_minute;
        this.phrase4_minute = phrase4_minute;
        this.phrase12_temp = phrase12_temp;
        this.phrase34_temp = phrase34_temp;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public int getPhrase1_hour() {
        return phrase1_hour;
    }

    public void setPhrase1_hour(int phrase1_hour) {
        this.phrase1_hour = phrase1_hour;
    }

    public int getPhrase1_minute() {
        return phrase1_minute;
    }

    public void setPhrase1_minute(int phrase1_minute) {
        this.phrase1_minute = phrase1_minute;
    }

    public int getPhrase2_hour() {
        return phrase2_hour;
    }

    public void setPhrase2_hour(int phrase2_hour) {
        this.phrase2_hour = phrase2_hour;
    }

    public int getPhrase2_minute() {
        return phrase2_minute;
    }

    public void setPhrase2_minute(int phrase2_minute) {
        this.phrase2_minute = phrase2_minute;
    }

    public int getPhrase3_hour() {
        return phrase3_hour;
    }

    public void setPhrase3_hour(int phrase3_hour) {
        this.phrase3_hour = phrase3_hour;
    }

    public int getPhrase3_minute() {
        return phrase3_minute;
    }

    public void setPhrase3_minute(int phrase3_minute) {
        this.phrase3_minute = phrase3_minute;
    }

    public int getPhrase4_hour() {
        return phrase4_hour;
    }

    public void setPhrase4_hour(int phrase4_hour) {
        this.phrase4_hour = phrase4_hour;
    }

    public int getPhrase4_minute() {
        return phrase4_minute;
    }

    public void setPhrase4_minute(int phrase4_minute) {
        this.phrase4_minute = phrase4_minute;
    }

    public int getPhrase12_temp() {
        return phrase12_temp;
    }

    public void setPhrase12_temp(int phrase12_temp) {
        this.phrase12_temp = phrase12_temp;
    }

    public int getPhrase34_temp() {
        return phrase34_temp;
    }

    public void setPhrase34_temp(int phrase34_temp) {
        this.phrase34_temp = phrase34_temp;
    }
}
