/*
 * Pairs the room preview screen with its presenter. The presenter supplies the room list as an
 * Observable, and the view reloads it through refreshData.
 */
package com.valletor.thermostat.room;

import com.valletor.thermostat.base.BasePresenter;
import com.valletor.thermostat.base.BaseView;
import com.valletor.thermostat.beans.RoomItemInfo;

import java.util.List;

import rx.Observable;

public interface PreviewContract {

    interface Presenter extends BasePresenter{
        Observable<List<RoomItemInfo>> loadRoomItemInfos();
    }
    interface View extends BaseView<Presenter>{
         void refreshData();
    }



}
