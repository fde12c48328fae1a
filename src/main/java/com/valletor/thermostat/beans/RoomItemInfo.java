/*
 * Mutable holder of one room's data, with a plain getter and setter for every field and no logic
 * of its own. Being Serializable, a whole instance can be put into an intent extra or a bundle, as
 * the room control screen reads it back with getSerializableExtra.
 */
package com.valletor.thermostat.beans;

import java.io.Serializable;

/**
 * One room: its thermostat's registration id, device type and name, and the state last reported
 * for it. Travels in intents.
 */
public class RoomItemInfo implements Serializable {

    /**
     * Key of the room: DBManager updates, deletes and links week rows by this value, so two
     * instances with the same registid are the same room in the database.
     */
    private String registid;
    private int deviceType;
    private String name;
    /**
     * Set and current temperatures are kept as strings and stored in TEXT columns, unlike the int
     * fields below.
     */
    private String settemp;
    private String currentTemp;
    private int closeDevice;
    private int wind;
    private int mode;
    private int temp_model;
    private int lockStatus;
    /**
     * wifiStatus, showDelete and leaf have no database column, so a room read back through
     * DBManager.getAllRoomInfo always has all three false.
     */
    private boolean wifiStatus;
    private boolean showDelete;
    private boolean leaf;
    /**
     * Stored as TEXT by DBManager and read back as given.
     */
    private String pic_path;

    public String getRegistid() {
        return registid;
    }

    public void setRegistid(String registid) {
        this.registid = registid;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSettemp() {
        return settemp;
    }

    public void setSettemp(String settemp) {
        this.settemp = settemp;
    }

    public String getCurrentTemp() {
        return currentTemp;
    }

    public void setCurrentTemp(String currentTemp) {
        this.currentTemp = currentTemp;
    }

    public int getCloseDevice() {
        return closeDevice;
    }

    public void setCloseDevice(int closeDevice) {
        this.closeDevice = closeDevice;
    }

    public int getWind() {
        return wind;
    }

    public void setWind(int wind) {
        this.wind = wind;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getTemp_model() {
        return temp_model;
    }

    public void setTemp_model(int temp_model) {
        this.temp_model = temp_model;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public boolean isWifiStatus() {
        return wifiStatus;
    }

    public void setWifiStatus(boolean wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    public boolean isShowDelete() {
        return showDelete;
    }

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getPic_path() {
        return pic_path;
    }

    public void setPic_path(String pic_path) {
        this.pic_path = pic_path;
    }
}
