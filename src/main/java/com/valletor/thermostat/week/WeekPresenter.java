/*
 * Loads and stores a room's week schedule through DBManager for a WeekContract.View. The
 * constructor hands itself to the view, so it must run before the fragment's onViewCreated for the
 * schedule to load. loadWeekItemInfo falls back to a default schedule when nothing is stored,
 * pushes the result to updateUI, and returns that same object. The view edits the object and later
 * passes it to saveWeekData.
 */
package com.valletor.thermostat.week;

import com.valletor.thermostat.beans.WeekItemInfo;
import com.valletor.thermostat.db.DBManager;

public class WeekPresenter implements WeekContract.Presenter {
    private WeekContract.View mView;

    public WeekPresenter(WeekContract.View view){
        mView= view;
        mView.setPresenter(this);
    }
    @Override
    public void subscribe() {

    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public WeekItemInfo loadWeekItemInfo(String regid,int type) {
        WeekItemInfo weekItemInfo = DBManager.getInstance().getWeekItemInfo(regid, type);
        if(weekItemInfo==null){
            // Defaults when nothing is stored: 08:30, 12:00, 13:30, 18:00 and 25 degrees; the
            // constructor takes the four hours, then the four minutes, then the two temperatures.
            weekItemInfo= new WeekItemInfo(8,12,13,18,30,0,30,0,25,25);
            weekItemInfo.setRoomId(regid);
            weekItemInfo.setTimeType(type);
            weekItemInfo.setPhrase12_temp(25);
            weekItemInfo.setPhrase34_temp(25);
        }
        mView.updateUI(weekItemInfo);
        return  weekItemInfo;
    }

    @Override
    public void saveWeekData(WeekItemInfo itemInfo) {
        DBManager.getInstance().saveWeekTime(itemInfo);
    }
}
