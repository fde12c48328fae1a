/*
 * Supplies the preview screen's rooms and registers itself with its view on construction. Each
 * subscription reads all rooms from the database, uses an empty list in place of null, appends one
 * blank room and emits the list once, without calling onCompleted.
 */
package com.valletor.thermostat.room;

import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.db.DBManager;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class PreviewPresenter implements PreviewContract.Presenter {

    private PreviewContract.View mView;

    public PreviewPresenter(PreviewContract.View view) {
        this.mView = view;
        view.setPresenter(this);
    }

    @Override
    public Observable<List<RoomItemInfo>> loadRoomItemInfos() {

        return Observable.create(new Observable.OnSubscribe<List<RoomItemInfo>>() {

            @Override
            public void call(Subscriber<? super List<RoomItemInfo>> subscriber) {
                List<RoomItemInfo> infoes = DBManager.getInstance().getAllRoomInfo();
                if (infoes == null) {
                    infoes = new ArrayList<RoomItemInfo>();
                }
                // The blank entry is the placeholder the adapter draws as the add tile at the last
                // index, so an empty database still yields one tile.
                infoes.add(new RoomItemInfo());

                subscriber.onNext(infoes);

            }
        });
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }


}
