/*
 * Connects the add-room view to a presenter: the constructor keeps the view and context and hands
 * itself to the view through setPresenter. The device type, SSID and Wi-Fi list getters return
 * null, so any caller must handle null.
 */
package com.valletor.thermostat.add;

import android.content.Context;

import com.valletor.thermostat.beans.RoomItemInfo;

import java.util.LinkedList;
import java.util.List;

public class SettingPresenter implements SettingContract.Presenter {
    private SettingContract.View mView = null;
    private Context mContext;

    public SettingPresenter(Context mContext, SettingContract.View settingFragment) {
        this.mView = settingFragment;
        this.mContext = mContext;
        // Registering here gives the view this presenter as soon as it is built; the fragment's
        // setPresenter throws only on null.
        settingFragment.setPresenter(this);
    }


    @Override
    public void subscribe() {

    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public LinkedList<String> getDeviceTypes() {
        return null;
    }

    @Override
    public String getDeviceWiFiSid() {
        return null;
    }

    @Override
    public List<String> getWiFis() {
        return null;
    }

    @Override
    public void saveRoomItemInfo(RoomItemInfo roomItemInfo) {

    }

    @Override
    public void updateRoomItemInfo(RoomItemInfo roomItemInfo) {

    }

    @Override
    public void connectRoomWiFi(String selectWiFiSid, String inputWiFiAps) {

    }
}
