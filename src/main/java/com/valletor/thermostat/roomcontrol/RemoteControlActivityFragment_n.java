/*
 * Runs the room remote-control screen: it keeps the desired device State, sends user changes
 * through Operations over the shared TCPClient, and redraws from 8-byte frames read on a
 * background thread. onCreate seeds currentState from the RoomItemInfo argument and calls
 * processConnect, which starts the heartbeat and socket-check timers; once TCPClient reports
 * connected, it takes the Operations instance, registers the device and starts the receive thread.
 * The receive thread posts frames whose checksum matches to mainHandler. mainHandler adopts the
 * first frame as the state, then compares each later frame with currentState and either resends
 * the state as a heartbeat or refreshes the UI. Flags isOpting, isTempSetting and isCubeOpt are
 * each cleared by a delayed message, and while any of them is set the heartbeat task stays quiet.
 */
package com.valletor.thermostat.roomcontrol;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.dalmelin.cute.kits.Optional;
import cn.dalmelin.cute.kits.Texter;
import cn.dalmelin.cute.kits.ViewKit;
import cn.dalmelin.cute.log.L;
import cn.dalmelin.cute.socket.Tools;

import com.jakewharton.rxbinding.view.RxView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.valletor.thermostat.Constant;
import com.valletor.thermostat.Operations;
import com.valletor.thermostat.R;
import com.valletor.thermostat.State;
import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.network.EventBean;
import com.valletor.thermostat.network.NetManager;
import com.valletor.thermostat.network.NetworkDetectorService;
import com.valletor.thermostat.network.Order;
import com.valletor.thermostat.network.TCPClient;
import com.valletor.thermostat.utils.CalculationUtils;
import com.valletor.thermostat.utils.DialogUtils;
import com.valletor.thermostat.view.CircularSeekBar;
import com.valletor.thermostat.week.WeekActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.functions.Action1;

/**
 * 遥控器主界面（房间控制界面）
 */

public class RemoteControlActivityFragment_n extends Fragment implements RemoteControlContract.View, CircularSeekBar.OnCircularSeekBarChangeListener {


    /**
     * Posted by the receive thread for every frame whose first byte is 0x50, checksum or not;
     * mainHandler then restores the yellow pointer unless a temperature setting is in progress.
     */
    private static final int RECEIVE_MESSAGE = 312;
    private static final int countDownTime = 3;
    private EditText etTitle;
    private RoomItemInfo mCurrentRoomInfo;
    private Operations operation;
    /**
     * Holds the last frame received while isCubeOpt was set; isOutData inspects it to decide
     * whether the external box temperature has arrived.
     */
    private byte[] outReceiveData;

    /**
     * Dial progress 0 stands for 5 degrees, so progress 15 shows 20.0; setSeekBarTemp subtracts
     * the same offset to go back from degrees to progress.
     */
    public static final int INIT_TEMPERATURE_OFFSET = 5;//初始化温度


    protected static final int MSG_DETECT_GO = 1;
    private static final int MSG_DETECT_DELAY = 2;

    public static final int SWITCHOFF = 0;
    public static final int SWITCHON = 1;


    public static final int UPDATEALL = 4;
    public static final int SEND_HEART_CLOCK = 7;
    public static final int UPDATE_CURRENT_TEMPERATURE = 6;

    //NetworkDetectorService
    public static final int NETMANAGER_NOTIFY_ERROR = 9;
    public static final int NETMANAGER_NOTIFY_OK = 10;
    public static final int SOCKET_RE_CONNECT = 11;


    /**
     * Stays false until mainHandler has adopted a device frame; the heartbeat task and the
     * SEND_HEART_CLOCK branch both require it, so no state frame is sent before the device's own
     * state is known.
     */
    private boolean isReadySendHeart = false;
    /**
     * True from the first touch on the dial until setTempHandler fires; while set, heartbeats are
     * held back, the pointer stays gray and the measured temperature is not redrawn over the
     * chosen value.
     */
    private boolean isTempSetting = false;

    /**
     * currentState is what the app wants the device to be in; receiveState is the most recent
     * parsed frame after the first one and stays null until a second valid frame arrives.
     */
    State currentState = new State();
    State receiveState = null;


    /**
     * Cleared by disconnected and onDestroy; together with stopReceive it ends the receive loop.
     */
    private boolean threadRun = true;

    /**
     * Only the first valid frame replaces currentState wholesale; later frames are merely compared
     * with it.
     */
    private boolean isFirstIn = true;
    /**
     * Heartbeat period in milliseconds, used as both the first delay and the repeat interval of
     * heartBeatTask.
     */
    private int time_chip = 7000;
    private int operationCountDownTime = 2;
    private int operationCountDown = 0;


    private RemoteControlContract.Presenter mPresenter = null;

    /**
     * Builds the rename dialog on the first call and reuses it afterwards, refilling the text
     * field from the room name each time it is shown, so etTitle exists only after the first call.
     */
    public void onclickTitle() {
        if (nameDialog != null) {
            if (!nameDialog.isShowing()) {
                etTitle.setText(mCurrentRoomInfo.getName());
                nameDialog.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = ViewKit.inflate(getActivity(), R.layout.view_change_room_name);
            etTitle = ViewKit.find(view, R.id.et_title);
            etTitle.setText(mCurrentRoomInfo.getName());
            ViewKit.findClick(view, R.id.btn_sure, dialogClickListener);
            ViewKit.findClick(view, R.id.btn_cancel, dialogClickListener);
            builder.setView(view);
            nameDialog = builder.create();
            nameDialog.show();
        }
    }

    private void closeNameDialog() {
        if (nameDialog != null && nameDialog.isShowing()) {
            nameDialog.dismiss();
        }
    }

    private NetworkDetectorService mNDS;


    //显示图片
    private View vImageBg = null;
    private View rootView = null;
    //风速按钮
    private ImageButton ibtnWindSpeed = null;
    private View vNextSpeed = null;
    private ImageButton ibtnHand = null;
    private ImageButton ibtnPhome = null;
    private ImageButton ibtnLeaf = null;
    private ImageButton ibtnPickImage = null;
    private ImageButton ibtnLock = null;

    private ImageButton ibtnCube = null;
    private CircularSeekBar circularSeekBar = null;
    private TextView tvTemperature = null;

    private ImageButton ibtnSetting = null;
    private ImageButton ibtnClose = null;
    private ImageButton ibtnCloseHeating = null;

    private ImageButton ibtnSnow = null;
    private ImageButton ibtnAuto = null;
    private TextView tvDegreeCelsius = null;
    private View vTypeUnit = null;
    private View vTypeHeating = null;

    private TextView tvMark = null;
    private TextView tvTempSet = null;
    /**
     * Milliseconds after a temperature command before setTempHandler ends the setting window.
     */
    private long SEND_TEMP_SET_TIME = 2200;
    /**
     * Set only in onDestroy; the receive loop and every step of readSocket check it so the reader
     * can leave mid-selection.
     */
    private boolean stopReceive = false;

    private AlertDialog nameDialog = null;

    /**
     * The sure button writes the new name into mCurrentRoomInfo and the activity title; the room
     * data is persisted later by Order.storeData in updateUI or onBackPressed.
     */
    private View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    if (nameDialog != null && nameDialog.isShowing()) {
                        nameDialog.dismiss();
                    }
                    break;
                case R.id.btn_sure:
                    // etTitle is created together with the dialog, so a null field means nothing
                    // can be read and the dialog is just closed.
                    if (etTitle == null) {
                        closeNameDialog();
                        return;
                    }
                    String title = etTitle.getText().toString();
                    mCurrentRoomInfo.setName(title);
                    getActivity().setTitle(title);
                    closeNameDialog();
                    break;
            }
        }
    };

    /**
     * Works only when connected and switched on, but deliberately not blocked by the lock itself,
     * so the same button unlocks; locking also disables touch on the dial.
     */
    private Action1<? super Void> lockAction = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            if (checkFirstConnect() && !isClose()) {
                setPointPress();
                startSendOrder();
                if (currentState.getLock() == 0) {
                    operation.sendLock(1);
                    currentState.setLock(1);
                    circularSeekBar.setIsTouchEnabled(false);
                } else {
                    operation.sendLock(0);
                    currentState.setLock(0);
                    circularSeekBar.setIsTouchEnabled(true);
                }
                changeLock(currentState);
            }
        }
    };

    /**
     * Starts the background-image flow; the picked and cropped image comes back through
     * onActivityResult.
     */
    private Action1<Void> pickImageAction = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            onSelectImageClick(null);
        }
    };

    //更换风速动画
    private Action1<Void> animationAction = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            if (!checkFirstConnect() || isClose() || isLock()) return;
            setPointPress();
            startSendOrder();
            // Cycles auto → low → middle → high → auto; a wind value outside these four falls back
            // to auto through the initial value.
            int nextWind = Constant.WIND_MODE_AUTO;
            if (currentState.getWind() == Constant.WIND_MODE_AUTO) {
                nextWind = Constant.WIND_MODE_LOW;
            } else if (currentState.getWind() == Constant.WIND_MODE_LOW) {
                nextWind = Constant.WIND_MODE_MIDDLE;
            } else if (currentState.getWind() == Constant.WIND_MODE_MIDDLE) {
                nextWind = Constant.WIND_MODE_HIGH;
            } else if (currentState.getWind() == Constant.WIND_MODE_HIGH) {
                nextWind = Constant.WIND_MODE_AUTO;
            }
            currentState.setWind(nextWind);
            if (operation != null) {
                operation.sendWindData(nextWind);
            }

            // cutFanSpeed redraws only when the new wind differs from currentStateOfWind, so the
            // shared animation is not restarted needlessly.
            cutFanSpeed(ibtnAuto, currentState);
        }
    };
    /**
     * Toggles mode between 0 and 1 and sends the same number as mode data; sendOrder also opens
     * the 3-second busy window that holds back heartbeats.
     */
    private Action1<Void> handEventAction = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            if (!checkFirstConnect() || isClose() || isLock()) return;
            setPointPress();


            if (currentState.getMode() == 0) {
                currentState.setMode(1);
                sendOrder(1, 1);

            } else {
                currentState.setMode(0);
                sendOrder(0, 0);
            }

            changeModel(currentState);
        }
    };

    /**
     * Turning the leaf mode off only re-enables the dial and sends nothing; turning it on disables
     * the dial and sends a preset set temperature chosen by the current menu.
     */
    Action1<? super Void> leafAction = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            if (!checkFirstConnect() || isClose() || isLock()) return;
            if (mCurrentRoomInfo.isLeaf()) {
                mCurrentRoomInfo.setLeaf(false);
                circularSeekBar.setIsTouchEnabled(true);
                modeLeafView();
                return;
            }
            // The early return above means isLeaf was false here, so this toggle sets it to true.
            mCurrentRoomInfo.setLeaf(!mCurrentRoomInfo.isLeaf());
            modeLeafView();
            if (mCurrentRoomInfo.isLeaf()) {
                circularSeekBar.setIsTouchEnabled(false);
            } else {
                circularSeekBar.setIsTouchEnabled(true);
            }
            setPointPress();
            // In warm menu Order.MODEL_WARM_TEMP is sent while the dial text shows 20.0; any other
            // menu sends Order.MODEL_COOL_TEMP and shows 26.0. The send call also opens the
            // setting window, which keeps "set" shown.
            if (currentState.getMenu() == Constant.MENU_MODE_WARM) {
                showSettingTemp();
                tvTemperature.setText(" 20.0");
                sendTemperatureOrder(Order.MODEL_WARM_TEMP);
                currentState.setSetTemperature(Order.MODEL_WARM_TEMP);
            } else {
                showSettingTemp();
                tvTemperature.setText(" 26.0");
                sendTemperatureOrder(Order.MODEL_COOL_TEMP);
                currentState.setSetTemperature(Order.MODEL_COOL_TEMP);
            }
        }
    };

    /**
     * Opens the week schedule for this room without checking connection, power or lock.
     */
    private Action1<Void> phomeEventAction = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            WeekActivity.startAction(getActivity(), mCurrentRoomInfo);
        }
    };
    /**
     * Cycles cold → warm → ventilate → cold; any other menu value jumps to warm because of the
     * initial value.
     */
    private Action1<Void> settingEventAction = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            if (!checkFirstConnect() || isClose() || isLock()) return;
            setPointPress();
            startSendOrder();
            int nextMenu = Constant.MENU_MODE_WARM;
            if (currentState.getMenu() == Constant.MENU_MODE_COLD) {
                nextMenu = Constant.MENU_MODE_WARM;
            } else if (currentState.getMenu() == Constant.MENU_MODE_WARM) {
                nextMenu = Constant.MENU_MODE_VENTILATE;
            } else if (currentState.getMenu() == Constant.MENU_MODE_VENTILATE) {
                nextMenu = Constant.MENU_MODE_COLD;
            }
            currentState.setMenu(nextMenu);
            operation.sendMenuData(nextMenu);
            changeMenu(currentState.getMenu());
        }
    };
    /**
     * The only control that works while the device is off or locked, since switching it back on
     * must stay possible; it just needs a connection. updateTempLayout then hides or restores the
     * temperature widgets.
     */
    private Action1<Void> closeEventAction = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            if (!checkFirstConnect()) return;
            startSendOrder();
            setPointPress();
            if (currentState.getSwitchState() == SWITCHON) {
                currentState.setSwitchState(SWITCHOFF);
                operation.sendCloseSignal(SWITCHOFF);
            } else {
                currentState.setSwitchState(SWITCHON);
                operation.sendCloseSignal(SWITCHON);
            }
            cutCloseButton(currentState);
            updateTempLayout();
        }
    };
    /**
     * Set by sendReadOutTemp; while true, incoming frames are read as an external box temperature,
     * and updateUI clears it once isOutData accepts a frame.
     */
    private boolean isCubeOpt = false;
    private Action1<Void> cubeEventAction = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            sendReadOutTemp();
        }
    };


    /**
     * Any message ends the setting window: the flag is cleared, "set" is hidden and the last
     * measured temperature replaces the chosen value. Callers use what = 1 so onStartTrackingTouch
     * can cancel a pending end.
     */
    private Handler setTempHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isTempSetting = false;
            hideSettingTemp();
            setShowTemperature(currentState.getTemperature());
        }
    };
    /**
     * Last dial value in degrees, kept by onProgressChanged for onStopTrackingTouch to send.
     */
    private double selectProgress = 20.0;
    /**
     * Wind value last drawn by cutFanSpeed; -1 matches no wind mode and forces the next call to
     * redraw.
     */
    private int currentStateOfWind = -1;
    /**
     * A single rotation animation shared by all fan speeds; cutFanSpeed only changes its duration.
     */
    private Animation animation = null;
    /**
     * Button of the no-network dialog; it finishes the hosting activity.
     */
    private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            getActivity().finish();
        }
    };

    Thread recvDataThread;
    private Runnable recvDataRunnable = new Runnable() {
        @Override
        public void run() {

            // Exceptions from the read are turned into message SOCKET_ERROR, which closes and reopens the TCP
            // socket on the main thread. The loop keeps going until onDestroy sets the flags.
            while (threadRun && !stopReceive) {
                // Reading is attempted only while NetManager reports a network; when the client is
                // not yet connected it waits 100 ms first, then tries anyway.
                if (NetManager.instance().isNetworkConnected()) {
                    if (!TCPClient.instance().isConnect()) {//客户机未连接时稍等
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        readSocket();
                    } catch (Exception e) {
                        sendSocketErrorMessage();
                    }
                }
            }
        }

        // Returns quietly when the shared selector is missing, closed or the client is not
        // initialized, so the outer loop simply retries.
        public void readSocket() throws Exception {
            Selector selector = TCPClient.instance().getSelector();
            if (Tools.isNull(selector)) return;
            if (!selector.isOpen()) return;
            if (!TCPClient.instance().isInitialized) return;
            // A wakeup with no selection in progress makes the following select return at once,
            // possibly with zero keys, which ends this call and lets the outer loop recheck its
            // flags.
            selector.wakeup();
            while (selector.select() > 0) {
                if (stopReceive) {
                    selector.wakeup();
                    return;
                }
                for (SelectionKey sk : selector.selectedKeys()) {
                    if (stopReceive) {
                        selector.wakeup();
                        return;
                    }
                    if (sk.isReadable()) {
                        if (stopReceive) {
                            selector.wakeup();
                            return;
                        }
                        SocketChannel sc = (SocketChannel) sk.channel();
                        if (sc.isConnected()) {
                            // Each read takes at most 8 bytes into a fresh buffer; a shorter read
                            // leaves the remaining bytes of dataTmp at zero.
                            ByteBuffer buffer = ByteBuffer.allocate(8);
                            int len = sc.read(buffer);
                            buffer.flip();
                            if (len > 0) {
                                byte[] dataTmp = new byte[8];

                                for (int i = 0; i < buffer.limit(); i++) {
                                    dataTmp[i] = buffer.get();
                                }
                                // The received checksum is saved, then CalcCheckSum recomputes
                                // index 7 in place; only a match is forwarded as UPDATEALL, and
                                // the comparison depends on the result landing in index 7.
                                byte responseCheckSum = dataTmp[7];
                                Operations.CalcCheckSum(dataTmp);
                                if (responseCheckSum == dataTmp[7]) {
                                    Message msg = new Message();
                                    msg.what = UPDATEALL;
                                    msg.obj = dataTmp;
                                    mainHandler.sendMessage(msg);
                                }
                                // This check runs whether or not the checksum matched; when the
                                // fragment is paused it also posts an EventBean so other
                                // subscribers learn a reply arrived.
                                if (dataTmp[0] == 0x50) {
                                    if (!inThis) {
                                        EventBus.getDefault().post(new EventBean());
                                    }

                                    mainHandler.sendEmptyMessage(RECEIVE_MESSAGE);
                                }
                            } else if (len <= -1) {
                                buffer.clear();
                                selector.selectedKeys().remove(sk);
                                sk.channel().close();
                                selector.selectNow();
                                sk.cancel();
                                return;
                            }
                            buffer.clear();
                            // Read interest is re-armed and the key removed from the selected set
                            // so the same readiness is not handled twice.
                            sk.interestOps(SelectionKey.OP_READ);
                            selector.selectedKeys().remove(sk);
                        } else {
                            return;
                        }
                    }
                }
            }
        }
    };


    private boolean inThis = true;
    private Timer timer = null;
    private Timer checkSocketTimer = null;
    /**
     * Every 5 seconds: a connected, ready client resets the counter; otherwise a reconnect is
     * requested unless TCPClient is already connecting. With DEF_INDEX of 1, index % 1 is 0 on
     * every tick, so every failing tick qualifies.
     */
    private TimerTask checkSocketConnectTimerTask = new TimerTask() {
        private final int DEF_INDEX = 1;
        private int index = DEF_INDEX;

        @Override
        public void run() {
            if (TCPClient.instance().isConnect() && isReadySendHeart) {
                index = DEF_INDEX;
                return;
            }
            if ((index % DEF_INDEX) == 0 && !TCPClient.instance().isWaitConnecting()) {
                sendSocketErrorMessage();
            }
            index++;
        }
    };

    /**
     * Runs on the timer thread and only posts SEND_HEART_CLOCK; it holds back while the user is
     * acting, setting a temperature, reading the box, or while the fragment is paused.
     */
    private TimerTask heartBeatTask = new TimerTask() {
        @Override
        public void run() {
            if (TCPClient.instance().isConnect() && isReadySendHeart && !isOpting && !isTempSetting && inThis && !isCubeOpt) {
                sendHeartBeatMessage();
            }
        }
    };


    /**
     * Every state and view change ends up here on the main thread, whether it comes from the
     * receive thread, the timers or delayed messages.
     */
    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == RECEIVE_MESSAGE && !isTempSetting) {
                setPointNormal();
            }

            if (msg.what == UPDATEALL) {
                byte[] recvData = (byte[]) msg.obj;
                if (recvData == null) return;
                // The icon set here is redrawn by changeModel inside updateUI below.
                if (isFirstIn) {
                    currentState.byteArrayToState(recvData);
                    isFirstIn = false;
                    if (currentState.getMode() == 0) {
                        ibtnHand.setBackgroundResource(R.mipmap.icon_hand_normal);
                    } else {
                        ibtnHand.setBackgroundResource(R.mipmap.icon_homep_normal);
                    }
                    if (operation != null) {
                        operation.setCurrentState(currentState.toByteArray());
                    }
                    isReadySendHeart = true;
                } else {
                    receiveState = new State();
                    receiveState.byteArrayToState(recvData);

                    // A mismatch means the device has not caught up with the user's changes, so
                    // currentState is resent and the redraw is skipped. On a match only mode and
                    // measured temperature are taken from the device.
                    if (!currentState.equalto(receiveState)) {
                        sendHeartBeatMessage();
                        return;
                    } else {
                        isReadySendHeart = true;
                        currentState.setMode(receiveState.getMode());
                        currentState.setTemperature(receiveState.getTemperature());//对比更改数据
                        operation.setCurrentState(currentState.toByteArray());
                    }
                }
                // Box temperature: with byte 1 of 43, (0xfe & 43) / 2 gives 21, and a set low bit
                // of byte 6 adds 0.5, giving 21.5. A byte 1 of 170 yields 0.
                if (isCubeOpt) {                                     //查询glycol box 温度
                    outReceiveData = recvData;
                    if (!isOutData()) {//如果从主机没有收到数据
                        sendReadOutTemp();
                    }
                    int temp = 0;
                    if ((0xff & recvData[1]) != 170) {
                        temp = (0xfe & recvData[1]) / 2;
                        outCubeTemp = temp + ((recvData[6] & 1) / 2f);
                    } else {
                        outCubeTemp = temp;
                    }
                }
                updateUI(currentState);
            }

            // The heartbeat carries the whole desired state: currentState bytes with byte 0
            // replaced by commands[0], byte 6 zeroed and the checksum recomputed.
            if (msg.what == SEND_HEART_CLOCK) {
                L.d("111.tag", "isReadySendHeart" + isReadySendHeart);
                if (!isReadySendHeart) return;
                byte[] data = currentState.toByteArray();
                data[0] = Operations.commands[0];
                data[6] = 0;
                Operations.CalcCheckSum(data);
                TCPClient.instance().sendMsg(data);
            }
            // The device is registered first, then the socket is closed and the connection
            // restarted.
            if (msg.what == NETMANAGER_NOTIFY_OK) {
                sendRegDevice();
                TCPClient.instance().closeTCPSocket();
                processConnect();
            }

            if (msg.what == Constant.SOCKET_ERROR) {
                TCPClient.instance().closeTCPSocket();
                processConnect();
            }
            // Delayed 3 s by sendOptMessage; it ends the busy window so heartbeats resume.
            if (msg.what == Constant.OPT_ING) {
                isOpting = false;
            }

            // Posted 5 s after a box read to redraw from currentState, bringing back the normal
            // temperature display.
            if (msg.what == Constant.NORMAL_TEMP) {
                updateUI(currentState);
            }
            if (msg.what == SOCKET_RE_CONNECT) {
                isOpting = false;
                TCPClient.instance().closeTCPSocket();
                processConnect();
            }
        }
    };
    private boolean isOpting = false;
    private float outCubeTemp = 0f;


    /**
     * Empty arguments finish the activity and leave mCurrentRoomInfo null, which onCreateView
     * checks; otherwise currentState is seeded from the saved room data before any frame arrives.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        animation = getFanAnimation();

        if (getArguments().isEmpty()) {
            getActivity().finish();
        } else {
            mCurrentRoomInfo = (RoomItemInfo) getArguments().getSerializable(Constant.ROOM_INFO);
            getActivity().setTitle(mCurrentRoomInfo.getName());
            currentState.setMenu(mCurrentRoomInfo.getTemp_model());
            currentState.setWind(mCurrentRoomInfo.getWind());
            currentState.setMode(mCurrentRoomInfo.getMode());

            // Set and measured temperatures are stored as text in RoomItemInfo and parsed here,
            // with 26.0 passed as the fallback.
            currentState.setSetTemperature(Texter.toNum(mCurrentRoomInfo.getSettemp(), 26.0));
            currentState.setTemperature(Texter.toNum(mCurrentRoomInfo.getCurrentTemp(), 26.0));

            currentState.setSwitchState(mCurrentRoomInfo.getCloseDevice());
            currentState.setLock(mCurrentRoomInfo.getLockStatus());
            // These two values become the package IDs that startSendOrder and sendTemperatureOrder
            // pass to Operations before each command.
            currentState.setSpinnerSelected(1);
            currentState.setmID1(1);
            // Connection starts before the view exists; the connected callback touches only
            // sockets and the operation field, not views.
            processConnect();

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a room the activity is finishing (see onCreate), so there is no view to build.
        if (mCurrentRoomInfo == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_remote_control, container, false);
        initview(rootView);
        updateUI(currentState);
        return rootView;
    }

    /**
     * Heating devices get the heating panel with the mode and fan buttons hidden; other devices
     * hide the box-temperature button. Every click is routed through RxView.clicks to the actions
     * above.
     */
    private void initview(View view) {
        vTypeUnit = ViewKit.find(view, R.id.v_type_unit);
        vTypeHeating = ViewKit.find(view, R.id.v_type_heating);
        ibtnSnow = ViewKit.find(view, R.id.ibtn_snow);
        ibtnAuto = ViewKit.find(view, R.id.ibtn_auto);
        ibtnCube = ViewKit.find(view, R.id.ibtn_cube);
        if (mCurrentRoomInfo.getDeviceType() == Constant.DEVICE_TYPE_HEATING) {
            vTypeUnit.setVisibility(View.GONE);
            vTypeHeating.setVisibility(View.VISIBLE);
            ibtnSnow.setVisibility(View.INVISIBLE);
            ibtnAuto.clearAnimation();
            ibtnAuto.setVisibility(View.INVISIBLE);
        } else {
            ibtnCube.setVisibility(View.INVISIBLE);
        }
        RxView.clicks(ibtnCube).subscribe(cubeEventAction);
        ibtnHand = ViewKit.find(view, R.id.ibtn_hand);
        RxView.clicks(ibtnHand).subscribe(handEventAction);
        ibtnPhome = ViewKit.find(view, R.id.ibtn_phome);
        RxView.clicks(ibtnPhome).subscribe(phomeEventAction);
        ibtnLeaf = ViewKit.find(view, R.id.ibtn_leaf);
        modeLeafView();
        RxView.clicks(ibtnLeaf).subscribe(leafAction);
        circularSeekBar = ViewKit.find(view, R.id.csb_temperature);
        circularSeekBar.setOnSeekBarChangeListener(this);
        tvTemperature = ViewKit.find(view, R.id.tv_temperature);
        ibtnPickImage = ViewKit.find(view, R.id.ibtn_pick_image);
        RxView.clicks(ibtnPickImage).subscribe(pickImageAction);
        ibtnLock = ViewKit.find(view, R.id.ibtn_lock);
        RxView.clicks(ibtnLock).subscribe(lockAction);
        ibtnSetting = ViewKit.find(view, R.id.ibtn_setting);
        RxView.clicks(ibtnSetting).subscribe(settingEventAction);
        ibtnWindSpeed = ViewKit.find(view, R.id.ib_wind_speed);
        vNextSpeed = ViewKit.find(view, R.id.v_next_windspeed);
        RxView.clicks(vNextSpeed).subscribe(animationAction);
        ibtnClose = ViewKit.find(view, R.id.ibtn_close);
        RxView.clicks(ibtnClose).subscribe(closeEventAction);
        ibtnCloseHeating = ViewKit.find(view, R.id.ibtn_close_heart);
        RxView.clicks(ibtnCloseHeating).subscribe(closeEventAction);
        vImageBg = ViewKit.find(view, R.id.v_image);
        setBackGround(mCurrentRoomInfo.getPic_path());
        tvMark = ViewKit.find(view, R.id.tv_mark);
        tvTempSet = ViewKit.find(view, R.id.tv_set_temp);
        tvDegreeCelsius = ViewKit.find(view, R.id.tv_degree_celsius);
    }

    private void modeLeafView() {
        if (mCurrentRoomInfo.isLeaf()) {
            ibtnLeaf.setBackgroundResource(R.mipmap.ic_energy_normal);
        } else {
            ibtnLeaf.setBackgroundResource(R.mipmap.ic_energy_pressed);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        L.d("hello", "onViewCreated");
    }


    /**
     * operation is assigned only in the connected callback, so true means a connection has
     * succeeded at least once; disconnected does not reset the field.
     */
    private boolean checkFirstConnect() {
        return operation != null;
    }

    /**
     * An empty path, a missing file or any exception while loading falls back to the default
     * background; API 16 and later use setBackground, older versions the older setter.
     */
    private void setBackGround(String path) {

        if (TextUtils.isEmpty(path)) {
            vImageBg.setBackgroundResource(R.mipmap.bg_remote_control_main);
        } else {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    vImageBg.setBackgroundResource(R.mipmap.bg_remote_control_main);
                } else if (Build.VERSION.SDK_INT >= 16) {
                    vImageBg.setBackground(Drawable.createFromPath(path));
                } else {
                    vImageBg.setBackgroundDrawable(Drawable.createFromPath(path));
                }
            } catch (Exception e) {
                vImageBg.setBackgroundResource(R.mipmap.bg_remote_control_main);
            }
        }
    }

    /**
     * Select image from files (on Android 6+ first get permission).
     */
    @SuppressLint("NewApi")
    public void onSelectImageClick(View view) {
        // Only asks for camera permission when CropImage says it is explicitly required; otherwise
        // the picker starts at once.
        if (CropImage.isExplicitCameraPermissionRequired(getActivity())) {
            // request permissions and handle the result in onRequestPermissionsResult()
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            CropImage.startPickImageActivity(getActivity());
        }
    }

    /**
     * Any switch value other than SWITCHON counts as off.
     */
    private boolean isClose() {
        return currentState.getSwitchState() != SWITCHON;
    }

    private boolean isLock() {
        return this.currentState.getLock() == 1;
    }

    /**
     * Gray marks a command not yet confirmed by the device; the null check skips the color change
     * when the fragment is detached.
     */
    private void setPointPress() {
        if (getActivity() != null) {
            circularSeekBar.setPointerColor(ContextCompat.getColor(getActivity(), R.color.point_gray));
        }

    }

    /**
     * Yellow is restored on RECEIVE_MESSAGE or when updateUI finds the received state equal to
     * currentState.
     */
    private void setPointNormal() {
        if (getActivity() != null) {
            circularSeekBar.setPointerColor(ContextCompat.getColor(getActivity(), R.color.point_yellow));
        }
    }

    /**
     * (黄色)读取外部箱体温度的数据 切换读取温度的数据回来
     */
    private void sendReadOutTemp() {
        // Uses the same guards as the other controls, then marks the box read, sends the query and
        // schedules the NORMAL_TEMP redraw.
        if (!checkFirstConnect() || isClose() || isLock()) return;
        setPointPress();
        isCubeOpt = true;
        startSendOrder();
        operation.sendReadOutTemp();//查询glycol
        sendNormalTemp();
    }

    private void sendNormalTemp() {
        Message message = new Message();
        message.what = Constant.NORMAL_TEMP;
        // Removing a pending NORMAL_TEMP first leaves only one redraw queued, 5 s after the latest
        // box read.
        mainHandler.removeMessages(Constant.NORMAL_TEMP);
        mainHandler.sendMessageDelayed(message, 5000);
    }


    private void cutCloseButton(State state) {
        if (state.getSwitchState() == SWITCHON) {
            ibtnClose.setBackgroundResource(R.mipmap.icon_close_normal);
            ibtnCloseHeating.setBackgroundResource(R.mipmap.icon_close_normal);
        } else {
            ibtnClose.setBackgroundResource(R.mipmap.icon_close_pressed);
            ibtnCloseHeating.setBackgroundResource(R.mipmap.icon_close_pressed);
        }
    }


    /**
     * True when a frame is present and does not start with 0x50, 1, 1; a frame beginning 0x50 0x01
     * 0x01 gives false, so mainHandler queries the box again.
     */
    private boolean isOutData() {
        return outReceiveData != null && (!((0xff & outReceiveData[0]) == 0x50 && ((0xff & outReceiveData[1]) == 1 && (0xff & outReceiveData[2]) == 1)));
    }

    /**
     * Opens the setting window, which ends 2200 ms after this call, then sets the package IDs
     * before sending the temperature.
     */
    private void sendTemperatureOrder(double temp) {
        isTempSetting = true;
        setTempHandler.sendEmptyMessageDelayed(1, SEND_TEMP_SET_TIME);
        operation.setDataPackageID0AndID1(currentState.getSpinnerSelected(), currentState.getmID1());
        operation.sendUpTemperature(temp);
    }


    @Override
    public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
        // Progress 21 plus the offset of 5 becomes 26, shown as " 26.0" and kept in
        // selectProgress.
        operationCountDown = operationCountDownTime;
        int i = progress + INIT_TEMPERATURE_OFFSET;
        selectProgress = i * 1D;
        tvTemperature.setText(" " + (double) i);
        L.d("one", "onProgressChanged");
    }

    /**
     * The chosen value is stored in currentState before sending, so the next frame from the device
     * is compared against it.
     */
    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {
        if (checkFirstConnect()) {


            currentState.setSetTemperature(selectProgress);
            sendTemperatureOrder(selectProgress);
        } else {
            // Nothing is sent before the connection, so the setting window ends now.
            setTempHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Cancelling pending what = 1 messages keeps "set" on screen while the user drags, even if an
     * earlier window was about to end.
     */
    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {
        isTempSetting = true;
        setPointPress();
        showSettingTemp();
        setTempHandler.removeMessages(1);
    }


    /**
     * When off, the mark stays invisible but keeps its space; when on, it comes back, and in both
     * cases "set" is removed.
     */
    private void hideSettingTemp() {
        if (isClose()) {
            tvMark.setVisibility(View.INVISIBLE);
            tvTempSet.setVisibility(View.GONE);
        } else {
            tvMark.setVisibility(View.VISIBLE);
            tvTempSet.setVisibility(View.GONE);
        }
    }

    private void showSettingTemp() {
        tvTempSet.setText("set");
        tvMark.setVisibility(View.GONE);
        tvTempSet.setVisibility(View.VISIBLE);

    }


    /**
     * Needs an operation; it opens the 3-second busy window and sets the package IDs, which must
     * happen before the command that follows.
     */
    private void startSendOrder() {
        if (!(operation != null && currentState != null)) {
            return;
        }
        sendOptMessage();
        operationCountDown = operationCountDownTime;
        operation.setDataPackageID0AndID1(currentState.getSpinnerSelected(), currentState.getmID1());
    }

    /**
     * mode is written into currentState, and modeData is what goes to the device.
     */
    private void sendOrder(int mode, int modeData) {
        startSendOrder();
        currentState.setMode(mode);
        operation.sendModeData(modeData);
    }

    @Override
    public void setPresenter(RemoteControlContract.Presenter presenter) {
        this.mPresenter = presenter;
    }

    /**
     * Heating devices have no fan display. The duration is the time for one rotation: 1000 ms for
     * low, 990 for middle, 980 for high; auto shows a still icon with its animation cleared.
     */
    @Override
    public void cutFanSpeed(ImageButton ibtn, State state) {
        if (mCurrentRoomInfo.getDeviceType() == Constant.DEVICE_TYPE_HEATING) return;
        if (currentStateOfWind == state.getWind()) {
            return;
        }
        final long SPEED_LOW = 1000L, SPEED_MED = 990L, SPEED_HIGH = 980L;
        switch (state.getWind()) {
            case Constant.WIND_MODE_AUTO:
                ibtnWindSpeed.setImageResource(R.mipmap.icon_auto_normal);
                ibtn.setImageResource(R.mipmap.icon_auto_normal);
                ibtn.clearAnimation();
                break;
            case Constant.WIND_MODE_LOW:
                ibtnWindSpeed.setImageResource(R.mipmap.ic_wind_low_off);
                ibtn.setImageResource(R.mipmap.icon_fan_3);
                animation.setDuration(SPEED_LOW);
                ibtn.setAnimation(animation);
                animation.startNow();
                break;
            case Constant.WIND_MODE_MIDDLE:
                ibtnWindSpeed.setImageResource(R.mipmap.ic_wind_med_off);
                ibtn.setImageResource(R.mipmap.icon_fan_4);
                animation.setDuration(SPEED_MED);
                ibtn.setAnimation(animation);
                animation.startNow();
                break;
            case Constant.WIND_MODE_HIGH:
                ibtnWindSpeed.setImageResource(R.mipmap.ic_wind_high_off);
                ibtn.setImageResource(R.mipmap.icon_fan_5);
                animation.setDuration(SPEED_HIGH);
                ibtn.setAnimation(animation);
                animation.startNow();
                break;
            default:
                break;
        }

        currentStateOfWind = state.getWind();
    }

    /**
     * Uses a freshly loaded animation, unlike cutFanSpeed, which reuses the shared one.
     */
    @Override
    public void setFanAnimation(View view) {
        view.setAnimation(getFanAnimation());
        view.getAnimation().startNow();
    }

    private Animation getFanAnimation() {
        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.round_anim);
        operatingAnim.setInterpolator(new LinearInterpolator());
        return operatingAnim;
    }

    /**
     * Handles network-detection results: a delay timeout or a failed ping shows the dialog that
     * closes the activity, a successful ping restarts the connection; msg.obj must be a Boolean
     * for MSG_DETECT_GO.
     */
    public void onMessage(int what, Message msg) {
        dismissProgressDialog();
        if (what == MSG_DETECT_DELAY) {
            showNoInternetNetworkDialog();
        } else if (what == MSG_DETECT_GO) {
            boolean ping = (Boolean) msg.obj;
            if (ping) {
                processConnect();
            } else {
                showNoInternetNetworkDialog();
            }
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private Dialog mProgressDialog;

    private void showNoInternetNetworkDialog() {

        Dialog dialog = DialogUtils.createAlertDialog(getActivity(),
                getString(R.string.app_name),
                "your network could not connect to the internet, please check...", mCancelListener, "sure");
        dialog.show();
    }


    /**
     * startHeartTimer starts the timers only on the first call; the status listener is replaced on
     * each call. The receive thread is created once, and later reconnects reuse its loop.
     */
    private void processConnect() {
        NetManager.instance().init(getActivity());
        startHeartTimer();
        TCPClient.instance().setConnectStatusListener(new TCPClient.ConnectStatusListener() {
            @Override
            public void connected() {
                TCPClient.instance().clearMessage();
                operation = Operations.GetOperation();
                sendRegDevice();
                threadRun = true;

                if (recvDataThread == null) {
                    recvDataThread = new Thread(recvDataRunnable);
                    recvDataThread.start();
                }
            }

            @Override
            public void disconnect() {
            }
        });
    }


    /**
     * Called from the receive thread and the socket-check timer; posting to mainHandler moves the
     * close and reconnect onto the main thread.
     */
    private void sendSocketErrorMessage() {
        Message message = new Message();
        message.what = Constant.SOCKET_ERROR;

        mainHandler.sendMessage(message);


    }

    /**
     * Registered in onCreate and unregistered in onDestroy; a SOCKET_ERROR event currently does
     * nothing here.
     */
    @Subscribe
    public void onEvent(EventBean bean) {
        if (bean.getType() == EventBean.SOCKET_ERROR) {
        }
    }

    /**
     * Both timers are created together on the first call only: the socket check starts after 5 s,
     * the heartbeat after time_chip.
     */
    private void startHeartTimer() {
        if (timer == null) {
            if (checkSocketTimer == null) {
                checkSocketTimer = new Timer();
                checkSocketTimer.schedule(checkSocketConnectTimerTask, 5000, 5000);
            }
            timer = new Timer();
            timer.schedule(heartBeatTask, time_chip, time_chip);
        }
    }

    /**
     * If onCreate finished early, no timers exist and the resulting exception is swallowed.
     */
    private void stopHeartTimer() {
        try {
            timer.cancel();
            checkSocketTimer.cancel();
        } catch (Exception e) {
            //ignore
        }
    }

    private void sendHeartBeatMessage() {
        Message msg = new Message();
        msg.what = SEND_HEART_CLOCK;
        mainHandler.sendMessage(msg);

    }

    /**
     * Clearing threadRun ends the receive loop, and pending OPT_ING messages are dropped so isOpting
     * is not reset after teardown.
     */
    void disconnected() {
        // Releases the Operations instance, then stops the receive loop and drops pending OPT_ING
        // messages.
        try {
            if (operation != null) {
                operation.releaseInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            threadRun = false;
            mainHandler.removeMessages(Constant.OPT_ING);
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * Values below 10 get a leading zero, so 8.5 shows " 08.5" and 21.0 shows " 21.0".
     */
    void setShowTemperature(double temp) {
        if (temp < 10) {
            tvTemperature.setText(" 0" + temp);
        } else {
            tvTemperature.setText(" " + temp);
        }
    }

    /**
     * Uses Operations.GetOperation directly rather than the field, so it also works from
     * NETMANAGER_NOTIFY_OK before the connected callback has run; rooms without a registration ID
     * send nothing.
     */
    private void sendRegDevice() {
        if (mCurrentRoomInfo != null) {
            String registID = mCurrentRoomInfo.getRegistid();
            if (!Optional.isEmpty(registID)) {
                Operations.GetOperation().Connect(CalculationUtils.calcRegistID(registID));
            }
        }
    }

    private void sendReSocketConnect() {
        Message message = new Message();
        message.what = SOCKET_RE_CONNECT;
        mainHandler.sendMessage(message);
    }

    /**
     * 几秒内是否正在操作用户
     */
    private void sendOptMessage() {
        // Flags the user as active for 3 s. Message OPT_ING clears the flag, and each new action
        // restarts the window, so heartbeats resume 3 s after the last tap.
        isOpting = true;
        mainHandler.removeMessages(Constant.OPT_ING);
        Message message = new Message();
        message.what = Constant.OPT_ING;
        mainHandler.sendMessageDelayed(message, 3000);
    }

    /**
     * Turns degrees back into dial progress: 26 becomes progress 21.
     */
    void setSeekBarTemp(int temp) {
        circularSeekBar.setProgress(temp - INIT_TEMPERATURE_OFFSET);
    }

    /**
     * When the device is off, fan, menu and dial are left as they are. While a setting is in
     * progress the chosen value stays on screen. Each complete pass saves the room through
     * Order.storeData.
     */
    private void updateUI(State state) {

        cutCloseButton(state);
        changeLock(state);

        changeModel(state);

        if (state.getSwitchState() == SWITCHON) {
            cutFanSpeed(ibtnAuto, state);//풍량
            changeMenu(state.getMenu());//모드
            setSeekBarTemp((int) state.getSetTemperature());
        }
        if (!isTempSetting) {
            hideSettingTemp();
            setShowTemperature(currentState.getTemperature());
        }
        if (currentState.equalto(receiveState)) {//两个状态一致的情况
            setPointNormal();
        }

        updateTempLayout();
        // A frame that is not box data returns early, without saving and with isCubeOpt still set,
        // so the next frame is checked again.
        if (isCubeOpt) {
            if (!isOutData()) {
                return;
            }
            tvMark.setVisibility(View.GONE);
            tvTempSet.setVisibility(View.VISIBLE);
            tvTempSet.setText("EXP");
            tvTemperature.setText(" " + new DecimalFormat("0.0").format(outCubeTemp));
            isCubeOpt = false;
        }
        Order.storeData(mCurrentRoomInfo, currentState);//记录房间数据
    }

    private void changeLock(State state) {
        if (state.getLock() == 1) {
            ibtnLock.setBackgroundResource(R.mipmap.icon_lock_normal);
        } else {
            ibtnLock.setBackgroundResource(R.mipmap.icon_lock_pressed);
        }
    }

    /**
     * When off, the temperature widgets and the dial are disabled; clearing currentStateOfWind
     * makes the fan redraw on power-on. The leaf check at the end overrides the lock-based dial
     * setting.
     */
    private void updateTempLayout() {
        if (isClose()) {
            tvMark.setVisibility(View.INVISIBLE);
            tvTempSet.setVisibility(View.INVISIBLE);
            tvTemperature.setVisibility(View.INVISIBLE);
            if (currentState.getWind() != 0) {
                ibtnAuto.clearAnimation();
                // the fan is drawn anew when the device is switched on again
                currentStateOfWind = -1;
            }
            if (mCurrentRoomInfo.getDeviceType() != Constant.DEVICE_TYPE_HEATING) {
                ibtnAuto.setVisibility(View.INVISIBLE);
                ibtnSnow.setVisibility(View.INVISIBLE);
            }
            tvDegreeCelsius.setVisibility(View.INVISIBLE);
            circularSeekBar.setIsTouchEnabled(false);
        } else {
            if (!isTempSetting) {
                tvMark.setVisibility(View.VISIBLE);
            }
            tvTemperature.setVisibility(View.VISIBLE);

            if (mCurrentRoomInfo.getDeviceType() != Constant.DEVICE_TYPE_HEATING) {
                ibtnAuto.setVisibility(View.VISIBLE);
                ibtnSnow.setVisibility(View.VISIBLE);
            }
            tvDegreeCelsius.setVisibility(View.VISIBLE);
            if (currentState.getLock() == 0) {
                circularSeekBar.setIsTouchEnabled(true);
            } else {
                circularSeekBar.setIsTouchEnabled(false);
            }
            cutFanSpeed(ibtnAuto, currentState);
        }
        if (mCurrentRoomInfo.isLeaf()) {
            circularSeekBar.setIsTouchEnabled(false);
        }
    }

    /**
     * Mode 0 shows the home icon and the schedule button; any other mode shows the hand icon and
     * hides the schedule.
     */
    void changeModel(State state) {
        if (state.getMode() == 0) {
            ibtnHand.setBackgroundResource(R.mipmap.icon_homep_normal);
            ibtnPhome.setVisibility(View.VISIBLE);
        } else {
            ibtnHand.setBackgroundResource(R.mipmap.icon_hand_normal);
            ibtnPhome.setVisibility(View.GONE);
        }
    }


    /**
     * Saves the room state when the user leaves with back, since updateUI may not have run since
     * the last change.
     */
    public void onBackPressed() {
        Order.storeData(mCurrentRoomInfo, currentState);
    }

    /**
     * An unknown menu leaves the current icon unchanged.
     */
    private void changeMenu(int index) {
        switch (index) {
            case Constant.MENU_MODE_COLD:
                ibtnSnow.setBackgroundResource(R.mipmap.icon_snow);
                break;
            case Constant.MENU_MODE_WARM:
                ibtnSnow.setBackgroundResource(R.mipmap.icon_modeltwo);
                break;
            case Constant.MENU_MODE_VENTILATE:
                ibtnSnow.setBackgroundResource(R.mipmap.icon_modelthree);
                break;
        }
    }


    @Override
    public void onPause() {
        // With inThis false, heartbeats stop and frames starting with 0x50 are announced through
        // EventBus instead.
        inThis = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        inThis = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Flags are cleared first so the reader stops before timers, the Operations instance and the
     * socket are torn down; stopping the thread is tried last, and any exception from that is
     * ignored.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        super.onDestroy();
        threadRun = false;
        stopReceive = true;
        EventBus.getDefault().unregister(this);
        stopHeartTimer();
        disconnected();
        TCPClient.instance().closeTCPSocket();
        try {
            if (recvDataThread != null) {
                recvDataThread.stop();
            }
        } catch (Exception e) {

        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked image may first need read permission, requested with code 201 and resumed in
        // onRequestPermissionsResult; a crop that succeeds becomes the background, and its path is
        // kept in the room info.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(getActivity(), data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(getActivity(), imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
            } else {
                startCropImageActivity(imageUri);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                String path = result.getUri().getPath();
                setBackGround(path);
                mCurrentRoomInfo.setPic_path(path);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    /**
     * Keeps the picked image while read permission is requested, so the crop can continue after
     * permission is granted.
     */
    private Uri mCropImageUri;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 201 with a granted first permission resumes cropping; any other result
        // leaves the crop unstarted.
        if (requestCode == 201 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(mCropImageUri);
        }
    }

    private void startCropImageActivity(Uri imageUri) {
        // Equal minimum and maximum sizes make every cropped background exactly 720 by 860.
        CropImage.activity(imageUri)
                .setMaxCropResultSize(720, 860).setMinCropResultSize(720, 860)
                .start(getActivity());
    }
}
