/*
 * Shows the saved rooms in a two-column grid and keeps their tiles current by polling thermostats
 * over one socket client, one room at a time. refreshData loads rooms through the presenter off
 * the main thread, hands them to the adapter and creates the client on the first load. Each
 * successful connect sends either a query for the room at currentIndex or, after a switch tap, a
 * command for the tapped room. Replies are parsed into a State, written into the room at
 * currentIndex, saved and redrawn. A 9 s timer moves currentIndex round the rooms, and the
 * shutdown flags and inThis pause that cycle.
 */
package com.valletor.thermostat.room;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dalmelin.cute.kits.Texter;
import cn.dalmelin.cute.kits.ViewKit;
import cn.dalmelin.cute.log.L;
import cn.dalmelin.cute.socket.ClientConfig;
import cn.dalmelin.cute.socket.Listener;
import cn.dalmelin.cute.socket.PacketData;
import cn.dalmelin.cute.socket.ResponsePacketData;
import cn.dalmelin.cute.socket.SocketClient;

import com.valletor.thermostat.Constant;
import com.valletor.thermostat.Operations;
import com.valletor.thermostat.R;
import com.valletor.thermostat.State;
import com.valletor.thermostat.ThermostatApp;
import com.valletor.thermostat.add.SettingActivity;
import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.db.DBManager;
import com.valletor.thermostat.network.CuteSocketClient;
import com.valletor.thermostat.network.Order;
import com.valletor.thermostat.roomcontrol.RemoteControlActivity;
import com.valletor.thermostat.view.GridSpacingItemDecoration;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PreviewActivityFragment extends Fragment implements PreviewContract.View
        , PreRecyclerViewAdpater.PreOnClickListener {

    private RecyclerView recyclerView;

    private PreRecyclerViewAdpater mAdapter;
    private PreviewContract.Presenter mPresenter;
    private Subscription subscription;

    private View rootView;


    /**
     * While true, every loaded room starts with Wi-Fi shown as off until a reply sets it.
     */
    private boolean firstIn = true;

    /**
     * Index of the room the open connection addresses. It is kept below the placeholder's index
     * and shared by the timer, sendMessage, sendShutDownMessage and receive.
     */
    private int currentIndex = 0;

    private SocketClient client;


    /**
     * Handles every successful connect. A pending switch change takes priority over the regular
     * query, and the failure and disconnect callbacks only forward to the base class.
     */
    private Listener.OnConnectListener onConnectListener = new Listener.SampleOnConnectLister() {
        @Override
        public void connectFailed(SocketClient client) {
            super.connectFailed(client);

        }

        @Override
        public void connectSuccess(SocketClient client) {
            super.connectSuccess(client);
            if (shutDownFlag) {
                sendShutDownMessage(client);

            } else {
                sendMessage(client);
            }


        }

        @Override
        public void disconnect() {
            super.disconnect();

        }
    };


    /**
     * Created once in startTimerTask and cancelled in onDestroy.
     */
    private Timer timer = null;

    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // Each tick drops the connection, moves to the next room and reconnects 3 s later
            // through nextHandler. It runs on the main thread, where replies are credited to
            // currentIndex, so no reply lands on the room the index has just moved to.
            nextHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Example: the first tick at 9 s disconnects and advances the index, the
                    // reconnect is asked for at 12 s, and the next tick follows at 18 s. That
                    // leaves each room at most about 6 s of connection.
                    if (isCanCountTimer()) {
                        client.disconnect();
                        setCurrentIndex();
                        nextHandler.sendEmptyMessageDelayed(1, 3000);
                    }
                }
            });


        }
    };

    /**
     * Handles the delayed reconnect posted by the timer. The message's content is not read; only
     * its arrival matters.
     */
    private Handler nextHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (client != null) {
                // Skips the reconnect while a connection is open or opening.
                if (client.getCurrentStatus() != SocketClient.STATUS_CONNECTED) {
                    client.reconnect();
                }
            }

        }
    };


    private Listener.OnReceiveListener onReceiveListener = new Listener.OnReceiveListener() {
        @Override
        public void receive(ResponsePacketData result) {


            // Only replies of exactly 8 bytes whose first byte is 0x50 are read as state. Anything
            // else is ignored.
            if (result.untieData()[0] == 0x50 && result.untieData().length == 8) {
                State state = new State();

                state.byteArrayToState(result.untieData());

                // The first state reply after a switch command clears the flag, which lets the
                // timer cycle again.
                if (shutDownFlag) {
                    shutDownFlag = false;
                }

                // The reply is credited to currentIndex, the room this connection addresses; the
                // client hands on nothing read before its disconnect.
                RoomItemInfo roomItemInfo = mAdapter.getItem(currentIndex);


                if (state != null && roomItemInfo != null) {
                    // Each field of the reply overwrites the stored room. The switch state sets
                    // both closeDevice and the Wi-Fi icon flag.
                    roomItemInfo.setWind(state.getWind());
                    roomItemInfo.setCurrentTemp(String.valueOf(state.getTemperature()));
                    roomItemInfo.setSettemp(state.getSetTemperature() + "");
                    roomItemInfo.setWind(state.getWind());
                    roomItemInfo.setMode(state.getMode());
                    roomItemInfo.setTemp_model(state.getMenu());
                    roomItemInfo.setWifiStatus(state.getSwitchState() == Constant.SWITCHON);
                    roomItemInfo.setCloseDevice(state.getSwitchState());

                    // Saved before the redraw, so the database and the grid agree.
                    DBManager.getInstance().saveOrUpdateRoom(roomItemInfo);
                    mAdapter.notifyDataSetChanged();


                }


            }
        }
    };



    /**
     * Set false in onPause when the screen is left for another activity. The timer skips its work
     * while it is false.
     */
    private boolean inThis = true;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built here, before any view, and the timer starts at creation. Ticks that
        // come before the first load are stopped by the client check in isCanCountTimer.
        mAdapter = new PreRecyclerViewAdpater(getActivity());
        mAdapter.setPreOnClickListener(this);
        startTimerTask();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_preview, container, false);
        initRecyclerView(rootView);
        recyclerView.setAdapter(mAdapter);

        return rootView;
    }

    private void initRecyclerView(View rootView) {

        recyclerView = ViewKit.find(rootView, R.id.rv_homes);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 12));
    }


    @Override
    public void setPresenter(PreviewContract.Presenter presenter) {
        // Fails at once on null. refreshData still checks mPresenter in case setPresenter was
        // never called.
        if (presenter == null) {
            throw new NullPointerException("PreviewContract.Presenter presenter not allow null");
        }
        this.mPresenter = presenter;

    }


    @Override
    public void refreshData() {
        if (mPresenter != null) {
            // Rooms are read on the io scheduler and delivered on the main thread, where the
            // adapter and the socket client are used.
            subscription = mPresenter.loadRoomItemInfos()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Action1<List<RoomItemInfo>>() {
                                @Override
                                public void call(List<RoomItemInfo> roomItemInfos) {
                                    if (firstIn) {
                                        for (RoomItemInfo info : roomItemInfos) {

                                            info.setWifiStatus(false);
                                        }
                                    }
                                    // The presenter's list, which ends with the placeholder room,
                                    // becomes the adapter's data.
                                    mAdapter.setData(roomItemInfos);

                                    // Creates the client only on the first load. Later loads reuse
                                    // it.
                                    initSocket();

                                }
                            }
                    )


            ;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from the database after a child activity returns, so changes made there appear.
        refreshData();
    }

    /**
     * Moves to the next room and wraps to 0 before the placeholder at the last index. Example: 3
     * rooms plus the placeholder give a count of 4, so the index runs 0, 1, 2, then 3 reaches 4 -
     * 1 and becomes 0.
     */
    public int setCurrentIndex() {
        currentIndex++;
        if (currentIndex >= mAdapter.getItemCount() - 1) {
            currentIndex = 0;
        }
        return currentIndex;
    }

    private void initSocket() {

        if (client == null) {
            ClientConfig config = CuteSocketClient.config();
            config.setAutoConnectWhenFailed(true);
            // The two listeners passed here are how connects and replies reach this fragment.
            client = CuteSocketClient.connect(config, onConnectListener, onReceiveListener);
        }
    }

    private void startTimerTask() {

        if (timer == null) {
            timer = new Timer();
            // First run after 9 s, then every 9 s, on the timer's own thread. The task posts its
            // work to the main thread.
            timer.schedule(timerTask, 9000, 9000);
        }
    }


    private boolean isCanCountTimer() {


        // Cycling needs at least one real room besides the placeholder, a client, no pending
        // switch command, and inThis set.
        return mAdapter.getItemCount() >= 2 && client != null && !shutDownFlag && inThis;

    }

    private void sendMessage(SocketClient client) {

        // With two or more entries, currentIndex points at a real room. The room is addressed by
        // its registid first, and the current time data follows on the same connection.
        if (mAdapter.getItemCount() >= 2 && client != null) {
            RoomItemInfo info = mAdapter.getItem(currentIndex);
            client.send(new PacketData(Order.deviceOrderId(info.getRegistid())));
            client.send(new PacketData(Order.currentTimeData()));
        }
    }

    private void sendShutDownMessage(SocketClient client) {

        // The switched room becomes the current one, so the state bytes are built from it and its
        // replies are credited to it.
        currentIndex = shutDownRoomPosition;
        RoomItemInfo info = mAdapter.getItem(shutDownRoomPosition);
        if (info != null) {
            client.send(new PacketData(Order.deviceOrderId(info.getRegistid())));

            // The command repeats the room's stored settings and changes only the switch state.
            // For that, the checked value overrides the stored closeDevice.
            State currentState = new State();
            currentState.setMenu(info.getTemp_model());
            currentState.setWind(info.getWind());
            currentState.setMode(info.getMode());
            currentState.setSetTemperature(Texter.toNum(info.getSettemp(), 26.0));
            currentState.setTemperature(Texter.toNum(info.getCurrentTemp(), 26.0));
            currentState.setSwitchState(info.getCloseDevice());
            currentState.setLock(info.getLockStatus());
            currentState.setSpinnerSelected(1);
            currentState.setmID1(1);
            if (shutDownChecked) {
                currentState.setSwitchState(Constant.SWITCHON);
            } else {
                currentState.setSwitchState(Constant.SWITCHOFF);
            }
            byte[] data = currentState.toByteArray();
            // Bytes 0 and 6 are overwritten after serialisation. The checksum call comes after
            // both changes, so it sees the changed bytes.
            data[0] = (byte) 0xA1;
            data[6] = 1;

            Operations.CalcCheckSum(data);
            client.send(new PacketData(data));
        }
    }


    @Override
    public void onResume() {
        // Clears the actionRun flag that is set when this screen launches an activity, reloads the
        // rooms and lets the timer cycle again.
        super.onResume();
        ((ThermostatApp) getActivity().getApplication()).setActionRun(false);
        refreshData();
        inThis = true;
    }

    @Override
    public void onPause() {
        super.onPause();


        ThermostatApp tapp = (ThermostatApp) getActivity().getApplication();

        // Keeps the connection and polling when the app reports running in the background and no
        // activity was launched from here. Any other pause, including opening a room or settings,
        // stops cycling and drops the connection.
        if (tapp.isRunBackground() && !tapp.isActionRun()) {
            System.out.println("--------线程后台中...");
        } else {
            inThis = false;
            if (client != null) {
                client.disconnect();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the load subscription, the socket client and the timer.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (client != null) {
            client.destroy();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onItemClick(RoomItemInfo roomItemInfo) {
        Intent intent = new Intent(getActivity(), RemoteControlActivity.class);
        // The room is passed to RemoteControlActivity as an extra. Its result triggers the reload
        // in onActivityResult.
        intent.putExtra(Constant.ROOM_INFO, roomItemInfo);

        startActivityForResult(intent, 0);
    }

    @Override
    public void onAddClick() {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        // Started without a result, so a room added there appears through the reload in onResume.
        startActivity(intent);
    }

    /**
     * Pending switch command. onShutdownClick sets it, the connect listener and
     * sendShutDownMessage read it, and the next state reply clears the flag.
     */
    private boolean shutDownFlag = false;
    private boolean shutDownChecked = false;
    private int shutDownRoomPosition = 0;

    @Override
    public void onShutdownClick(RoomItemInfo info, int position, boolean checked) {
        // Example: switching room 2 on sets the flag, records position 2 and true, drops the
        // connection and asks for a reconnect 500 ms later. The connect then sends the command for
        // room 2 instead of the regular query.
        shutDownFlag = true;
        shutDownRoomPosition = position;
        shutDownChecked = checked;
        if (client != null) {
            client.disconnect();
        }
        shutDownHandler.sendEmptyMessageDelayed(1, 500);

        L.d(checked);

    }

    /**
     * Reconnects for a pending switch command, the same way nextHandler does for the timer.
     */
    private Handler shutDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (client != null) {
                if (client.getCurrentStatus() != SocketClient.STATUS_CONNECTED) {
                    client.reconnect();
                }
            }

        }
    };

    @Override
    public void startActivity(Intent intent) {
        // Marks that this screen launched an activity, so onPause disconnects instead of keeping
        // the connection.
        super.startActivity(intent);
        ((ThermostatApp) getActivity().getApplication()).setActionRun(true);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // Same as startActivity, for launches that return a result.
        super.startActivityForResult(intent, requestCode, options);
        ((ThermostatApp) getActivity().getApplication()).setActionRun(true);
    }
}
