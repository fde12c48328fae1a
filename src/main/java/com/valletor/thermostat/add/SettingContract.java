/*
 * Pairs the add-room view with its presenter: the view receives room input and its presenter, and
 * the presenter offers device types, Wi-Fi names, room saving and updating, and a Wi-Fi connect
 * call.
 */
package com.valletor.thermostat.add;

import com.valletor.thermostat.base.BasePresenter;
import com.valletor.thermostat.base.BaseView;
import com.valletor.thermostat.beans.RoomItemInfo;

import java.util.LinkedList;
import java.util.List;

public interface SettingContract {

    interface View extends BaseView<Presenter> {
        void setInput(RoomItemInfo roomItemInfo);
    }

    interface Presenter extends BasePresenter {

        LinkedList<String> getDeviceTypes();

        String getDeviceWiFiSid();

        List<String> getWiFis();

        void saveRoomItemInfo(RoomItemInfo roomItemInfo);

        void updateRoomItemInfo(RoomItemInfo roomItemInfo);

        void connectRoomWiFi(String selectWiFiSid, String inputWiFiAps);
    }
}
