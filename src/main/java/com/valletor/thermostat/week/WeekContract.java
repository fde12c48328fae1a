/*
 * Pairs the week screen's view, which displays a WeekItemInfo, with a presenter that loads one by
 * regid and type and saves it back.
 */
package com.valletor.thermostat.week;

import com.valletor.thermostat.base.BasePresenter;
import com.valletor.thermostat.base.BaseView;
import com.valletor.thermostat.beans.WeekItemInfo;

public class WeekContract {

    interface View extends BaseView<Presenter>{
        void updateUI(WeekItemInfo weekItemInfo);
    }

    interface Presenter extends BasePresenter{
        /**
         * 加载 Weektimer info
         * @param regid
         * @param type
         */
        WeekItemInfo loadWeekItemInfo(String regid,int type);

        void saveWeekData(WeekItemInfo weekItemInfo);
    }
}
