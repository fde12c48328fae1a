/*
 * Runs the screen that puts a Wi-Fi module onto the user's network, then reads the device's state
 * and saves it as a room. On create it opens a UDP link to the module host and starts an SSID
 * search thread plus a send queue thread. The done button validates input and starts a 93 second
 * countdown dialog; a UDP exchange yields registId, after which the countdown resends the network
 * credentials. A successful 0x82 reply latches bind_success and, after a delay, opens a TCP socket
 * that asks for device data every 20 seconds. The first valid 8-byte reply stores the room and
 * finishes the activity, while onDestroy releases the lock, threads, sockets and pending messages.
 */
package com.valletor.thermostat.add;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.dalmelin.cute.kits.Optional;
import cn.dalmelin.cute.kits.Storage;
import cn.dalmelin.cute.kits.ViewKit;
import cn.dalmelin.cute.log.L;
import cn.dalmelin.cute.socket.ClientConfig;
import cn.dalmelin.cute.socket.Listener;
import cn.dalmelin.cute.socket.PacketData;
import cn.dalmelin.cute.socket.ResponsePacketData;
import cn.dalmelin.cute.socket.SocketClient;
import cn.dalmelin.cute.widget.notice.Toaster;

import com.jakewharton.rxbinding.view.RxView;
import com.valletor.thermostat.R;
import com.valletor.thermostat.autolink.Item;
import com.valletor.thermostat.autolink.SearchSSID;
import com.valletor.thermostat.autolink.Tool;
import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.network.Const;
import com.valletor.thermostat.network.CuteSocketClient;
import com.valletor.thermostat.network.NetManager;
import com.valletor.thermostat.network.Order;
import com.valletor.thermostat.utils.OnUDPServiceReceiveListener;
import com.valletor.thermostat.utils.UDPServerConnect;
import com.valletor.thermostat.view.nicespinner.NiceSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import rx.functions.Action1;

public class SettingActivityFragment extends Fragment implements SettingContract.View, View.OnClickListener {
    /**
     * Default module host, used when Storage has no KEY_MODULE_HOST value; SERVERPORT is the UDP
     * port for the ID search.
     */
    public static final String SERVERIP = "10.10.100.254";
    public static final int SERVERPORT = 48899;
    /**
     * Countdown length in seconds; onTick derives elapsed seconds as COUNT_TIME minus the seconds
     * remaining.
     */
    private static final int COUNT_TIME = 93;
    /**
     * Message code for a countdown tick.
     */
    private static final int COUNT_DOWN_TIME = 18;
    /**
     * Posted by clickDone so the countdown and dialog start on the handler's thread.
     */
    private static final int CLICK_DONE = 36;
    /**
     * 0x82 sends Order.getAllData over the socket; 0x83 repeats the whole device request if no
     * valid reply has come yet.
     */
    private static final int MESSAGE_REQUEST_DATA = 0x82;
    private static final int MESSAGE_AGAIN_REQUEST = 0x83;
    /**
     * Retry interval in milliseconds for sendRequestDeviceData.
     */
    private static final long REQUEST_DEVICE_DATA_DELAYED = 20000;

    /**
     * Latched true by setBind_success once a 0x82 reply reports success; nothing sets it back to
     * false.
     */
    private boolean bind_success = false;
    private String bind_result_info = null;
    private View rootView = null;
    private SettingContract.Presenter mPresenter = null;

    /**
     * Acquired in initoldAutoLinkCode and released in onDestroy.
     */
    private WifiManager.MulticastLock lock;

    private NiceSpinner spinnerWiFis = null;
    private EditText etRoomName = null;
    private EditText etPassword = null;
    private NiceSpinner spinnerDeviceTypes = null;

    private ArrayList<Item> ssids = null;
    private SearchSSID searchSSID;
    private UDPServerConnect mUDPServerConnect;
    private SendMsgThread smt;

    /**
     * Created once by onBindWiFiSuccess and null until then, which the handler cases check before
     * sending.
     */
    SocketClient socketClient = null;

    /**
     * Elapsed countdown seconds, written by onTick and reset to 0 by onFinish.
     */
    int currentTime = 0;
    /**
     * Stays true until the first valid 8-byte 0x50 reply; it gates both the retry loop and reply
     * handling, so later replies are ignored.
     */
    private boolean isRequestDeviceDataError= true;
    /**
     * Set when the countdown runs out, which stops further MESSAGE_AGAIN_REQUEST retries.
     */
    private boolean stopRequestData = false;

    /**
     * 倒计时器
     */
    public CountDownTimer countDownTimer = new CountDownTimer(COUNT_TIME * 1000, 1000) {
        // Counts credential sends within one countdown run; capped at 3 and reset by onFinish.
        private int index = 0;
        // Never reset, so the 20 second MESSAGE_WAIT_WIFI is posted at most once for this timer.
        private boolean isRequestDeviceData = false;

        @Override
        public void onTick(long millisUntilFinished) {
            int seconds = (int) (millisUntilFinished / 1000);
            // Ticks with more than 90 seconds left are not posted, so the dialog text starts at 90
            // even though the timer runs 93 seconds.
            if (seconds <= 90) {
                Message message = new Message();
                message.what = COUNT_DOWN_TIME;
                message.arg1 = seconds;
                handler.sendMessage(message);
            }

            // The int cast binds before the division, which still yields whole seconds; for
            // example 78400 ms left gives 93 - 78 = 15, a multiple of 5.
            currentTime = COUNT_TIME - (int) millisUntilFinished / 1000;
            // Credentials are resent only once registId is known and before binding succeeds, on
            // up to three ticks whose elapsed seconds are a multiple of 5.
            if (!TextUtils.isEmpty(registId)&&!bind_success) {
                if (currentTime % 5 == 0 && index < 3) {
                    index++;
                    cutWiFi(wifiname, password);
                }
            }
            if (bind_success && !isRequestDeviceData) {
                isRequestDeviceData = true;
                // decodeData also posts this message after 15 seconds; onBindWiFiSuccess builds
                // the socket only when none exists, so the second arrival does nothing.
                handler.sendEmptyMessageDelayed(MESSAGE_WAIT_WIFI, 20000);
            }
        }

        @Override
        public void onFinish() {
            stopRequestData = true;
            index = 0;
            currentTime = 0;
            dismissCountDownDialog();
            Toaster.show("Network Error");
        }
    };


    /**
     * First UDP stage: any reply to the search string moves on to secondStageListener,
     * acknowledges with +ok, then after a 2 second sleep on the calling thread asks for the ID
     * with AT+DTDID.
     */
    private OnUDPServiceReceiveListener firstStageListener = new OnUDPServiceReceiveListener() {

        @Override
        public void onReceive(String receivemsg) {
            // Switched before sending so replies to the next commands reach the second stage.
            mUDPServerConnect.setReceiveListener(secondStageListener);
            mUDPServerConnect.sendClientMsg("+ok");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mUDPServerConnect.sendClientMsg("AT+DTDID\n");
        }

        @Override
        public void onError() {
            // The connection is recycled and registId stays unset.
            mUDPServerConnect.recycle();
        }
    };

    private OnUDPServiceReceiveListener secondStageListener = new OnUDPServiceReceiveListener() {

        @Override
        public void onReceive(String receivemsg) {

            // Only a reply containing +ok is parsed; other replies leave this listener in place.
            if (receivemsg.contains("+ok")) {
                registId = getID(receivemsg);
                L.d("registID:" + registId);
                mUDPServerConnect.recycle();
            }
        }

        @Override
        public void onError() {
            mUDPServerConnect.recycle();
        }
    };
    private AlertDialog countDownDialog = null;
    private TextView tvCountDownTime = null;

    /**
     * Dispatches messages from the countdown, the SSID search thread, clickDone and the delayed
     * TCP request steps.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Code 1 carries a raw packet as a byte array in obj.
                    byte[] data = (byte[]) msg.obj;
                    L.d("Message:" + Tool.bytesToHexString(data));
                    decodeData(data);
                    break;
                case COUNT_DOWN_TIME:
                    tvCountDownTime.setText(String.format(getString(R.string.please_wait_time), String.valueOf(msg.arg1)));
                    break;
                case CLICK_DONE:
                    countDownTimer.start();
                    showCountDownDialog();
                    // The UDP search runs only while no registId is known; once found it is kept
                    // for later presses.
                    if (TextUtils.isEmpty(registId))
                        searchId();
                    break;
                case MESSAGE_REQUEST_DATA:
                    if (!Optional.isNull(socketClient))
                        socketClient.send(new PacketData(Order.getAllData()));
                    break;
                case MESSAGE_AGAIN_REQUEST:
                    // Retries only while the socket exists, no valid reply has arrived and the
                    // countdown has not finished.
                    if (!Optional.isNull(socketClient) && isRequestDeviceDataError && !stopRequestData)
                        sendRequestDeviceData(socketClient);
                    break;
                case MESSAGE_WAIT_WIFI:
                    onBindWiFiSuccess();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Being final with a constant initializer makes this a compile-time constant, which lets the
     * handler above use it as a case label.
     */
    private final int MESSAGE_WAIT_WIFI = 0x220;
    private RoomItemInfo roomItemInfo;
    String TAG = "SampleOnConnectLister";

    public SettingActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must read the arguments before getRoomItemInfo fills in a blank RoomItemInfo,
        // and initDialog must run before any tick sets tvCountDownTime.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(rootView);
        initDialog();
        getRoomItemInfo();
        initoldAutoLinkCode();
        initSearchID();
        return rootView;
    }


    private void setBind_success(boolean success) {
        // Latch: once true, later false reports cannot clear it.
        if (!bind_success) bind_success = success;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_SSID is the code this screen expects back from the Wi-Fi picker. The spinner is
        // then replaced with only the chosen SSID.
        if (resultCode == WiFiListActivity.RESULT_SSID) {
            if (!TextUtils.isEmpty(data.getStringExtra("ssid"))) {
                spinnerWiFis.attachDataSource(new ArrayList<String>() {
                    {
                        add(data.getStringExtra("ssid"));
                    }
                });
            }
        }
    }

    /**
     * Called once, from onCreateView; onDestroy releases the lock and stops the threads.
     */
    private void initoldAutoLinkCode() {
        lock = ((WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock("fawifi");
        lock.acquire();//使开启锁
        // SearchSSID gets the handler to post to; SendMsgThread sends through this SearchSSID, so
        // it is created second.
        searchSSID = new SearchSSID(handler);
        searchSSID.start();
        smt = new SendMsgThread(searchSSID);
        smt.start();
    }


    private void initView(View view) {
        if (getArguments() != null) {
            // The room_item_info argument, if present, is the room to fill in; otherwise
            // getRoomItemInfo creates an empty one.
            roomItemInfo = (RoomItemInfo) getArguments().getSerializable("room_item_info");
        }
        spinnerDeviceTypes = ViewKit.find(view, R.id.ns_device_types);
        spinnerDeviceTypes.attachDataSource(new LinkedList<String>(Arrays.asList(getResources().getStringArray(R.array.device_types))));

        spinnerWiFis = ViewKit.find(view, R.id.ns_search_wifi);
        List<String> wifis =
                new LinkedList<>(Arrays.asList(getResources().getStringArray(R.array.search_wifis)));
        spinnerWiFis.attachDataSource(wifis);

        // Any click on the SSID spinner opens WiFiListActivity with request code 0 through the
        // hosting activity.
        RxView.clicks(spinnerWiFis).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                Intent intent = new Intent(getActivity(), WiFiListActivity.class);
                getActivity().startActivityForResult(intent, 0);
            }
        });
        ViewKit.find(view, R.id.btn_done).setOnClickListener(this);
        etRoomName = ViewKit.find(view, R.id.et_roomname);
        etPassword = ViewKit.find(view, R.id.et_password);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                String roomName = etRoomName.getText().toString();
                // Rejects the prompt entry, matched case-insensitively by its leading word.
                if (spinnerDeviceTypes.getText().toString().trim().toLowerCase().startsWith("choose")) {
                    Toaster.show(R.string.chose_device_type);
                    return;
                }
                // The first entry is the prompt rejected above, so index 1 becomes type 0.
                int type = spinnerDeviceTypes.getSelectedIndex() - 1;
                String wifiName = spinnerWiFis.getText().toString();
                String password = etPassword.getText().toString();
                if (TextUtils.isEmpty(roomName)) {
                    Toaster.show(R.string.room_name_not_empty);
                    return;
                }
                // The placeholder text is compared exactly and case-sensitively.
                if (wifiName.equals("SEARCH YOUR NETWORK") || TextUtils.isEmpty(wifiName)) {
                    Toaster.show(R.string.please_select_yourssid);
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toaster.show(R.string.please_input_password);
                    return;
                }
                // registId is passed from the field itself, so clickDone keeps whatever the UDP
                // search has already found.
                clickDone(roomName, registId, type, wifiName, password);
                break;
        }
    }


    private String wifiname;
    private String password;
    private String roomName;
    private int type;
    private String registId;

    /**
     * Stores the inputs for the countdown and socket callbacks to read, then posts CLICK_DONE
     * rather than starting the timer here.
     */
    public void clickDone(String roomName, String rid, int type, String wifiName, String password) {
        this.wifiname = wifiName;
        this.password = password;
        this.roomName = roomName;
        this.type = type;
        this.registId = rid;
        Message message = new Message();
        message.what = CLICK_DONE;
        handler.sendMessage(message);
    }

    private void cutWiFi(String wifiName, String password) {
        // Builds the credential packet and queues it; SendMsgThread sends it on its own thread.
        byte[] data = Tool.generate_02_data(wifiName, password, 0);
        smt.putMsg(data);
    }

    private void initSearchID() {
        // Created once; later calls only reset the listener to the first stage.
        if (mUDPServerConnect == null) {
            mUDPServerConnect = new UDPServerConnect(Storage.instance().getString(Const.KEY_MODULE_HOST, SERVERIP), SERVERPORT, firstStageListener);
            mUDPServerConnect.init();
        }
        mUDPServerConnect.setReceiveListener(firstStageListener);
    }

    protected void searchId() {
        // The reply to this string drives firstStageListener.
        mUDPServerConnect.sendClientMsg("HF-A11ASSISTHREAD");
    }


    private RoomItemInfo getRoomItemInfo() {
        if (roomItemInfo == null) roomItemInfo = new RoomItemInfo();
        return roomItemInfo;
    }

    @Override
    public void setInput(RoomItemInfo roomItemInfo) {

    }

    @Override
    public void setPresenter(SettingContract.Presenter presenter) {
        if (presenter == null) {
            throw new NullPointerException();
        }
        this.mPresenter = presenter;
    }

    /**
     * 绑定的线程
     */
    private class SendMsgThread extends Thread {

        /**
         * Guarded by this thread object's monitor; putMsg adds and run drains.
         */
        private Queue<byte[]> sendMsgQueue = new LinkedList<byte[]>();
        private boolean send = true;
        private SearchSSID ss;

        public SendMsgThread(SearchSSID ss) {
            this.ss = ss;
        }

        public synchronized void putMsg(byte[] msg) {
            // run waits only when the queue is empty, so notify is needed only for an empty queue;
            // the offer still happens before the monitor is released, so run sees it on waking.
            if (sendMsgQueue.size() == 0) {
                notify();
            }
            sendMsgQueue.offer(msg);
        }

        /**
         * Holds the monitor for the whole loop, releasing it only inside wait, so putMsg blocks
         * while a send is in progress; interrupts are printed and the loop continues until
         * setSend(false).
         */
        public synchronized void run() {
            while (send) {
                while (sendMsgQueue.size() > 0) {
                    byte[] msg = sendMsgQueue.poll();
                    if (ss != null) {
                        ss.sendMsg(msg);
                    }
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Wakes run, which may be blocked in wait, so that it sees the new value.
         */
        public synchronized void setSend(boolean send) {
            this.send = send;
            notify();
        }
    }

    private String getID(String receivemsg) {
        // Takes the number after the first equals sign and maps n to (n + 1) * 255 + 65535; for
        // example +ok=3 gives 4 * 255 + 65535 = 66555, and input without a numeric part after the
        // sign throws.
        int oridata = Integer.valueOf(splitString(receivemsg, "=")[1].trim());
        return String.valueOf((oridata + 1) * 255 + 65535);
    }


    private void initDialog() {
        View view = ViewKit.inflate(getActivity(), R.layout.dialog_count_down_time);
        // Not cancelable, so the dialog stays until dismissCountDownDialog runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view).setCancelable(false);
        tvCountDownTime = ViewKit.find(view, R.id.tv_time);
        countDownDialog = builder.create();

    }

    private void showCountDownDialog() {
        if (countDownDialog == null) initDialog();
        countDownDialog.show();
    }

    private void dismissCountDownDialog() {
        if (countDownDialog != null && countDownDialog.isShowing()) countDownDialog.dismiss();
    }


    public String[] splitString(String value, String reg) {
        String[] ss;
        // Null or empty input returns an empty array; the metacharacters . | * + and backslash are
        // escaped so the separator is matched literally.
        if (value != null && value.length() > 0) {
            String newReg = "\\";
            if (reg.equals(".") || reg.equals("|") ||
                    reg.equals("*") || reg.equals("+") ||
                    reg.equals("\\")) {
                reg = newReg + reg;
            }
            String[] valueArray = value.split(reg);
            ArrayList<String> a = new ArrayList<String>();
            int len = valueArray.length;
            for (int i = 0; i < len; i++) {
                // A lone backslash piece that is last or followed by an empty piece is replaced by
                // the separator, and the next piece is skipped.
                if (valueArray[i].equals("\\") &&
                        (i == len - 1 || valueArray[i + 1].length() == 0)) {
                    a.add(reg);
                    i++;
                } else {
                    a.add(valueArray[i]);
                }
            }
            ss = a.toArray(new String[0]);
        } else {
            ss = new String[0];
        }
        return ss;
    }

    public void onStart() {
        super.onStart();

    }

    public void onResume() {
        // Initialized before super.onResume; released once a device reply has been stored.
        NetManager.instance().init(getActivity());
        super.onResume();
    }

    private void decodeData(byte[] data) {
        int[] values;
        int a1 = data[0] & 0xFF;
        // Packets not starting with 0xFF are rejected; byte 3 selects the packet kind, and other
        // kinds are ignored.
        if (a1 != 0xFF) {
            Toaster.show("please connect device network");
            return;
        }
        a1 = data[3] & 0xFF;
        switch (a1) {
            case 0x81:
                ssids = Tool.decode_81_data(data);
                // An empty SSID list keeps the current spinner entries.
                if (ssids.size() != 0) {
                    spinnerWiFis.attachDataSource(ssids);
                }
                break;
            case 0x82:
                values = Tool.decode_82_data(data);
                // A 0 in values[0] or values[1] sets a failure message without clearing the latch;
                // only 1 and 1 counts as success.
                if (values[0] == 0) {
                    bind_result_info = getString(R.string.no_ssid);
                    setBind_success(false);
                    break;
                }
                if (values[1] == 0) {
                    bind_result_info = getString(R.string.error_pasd_length);
                    setBind_success(false);
                    break;
                }
                if (values[0] == 1 && values[1] == 1) {
                    bind_result_info = getString(R.string.confing_end);
                    setBind_success(true);
                    // The socket setup starts 15 seconds after success.
                    handler.sendEmptyMessageDelayed(MESSAGE_WAIT_WIFI, 15000);
                }
                break;
        }
    }

    private void sendRequestDeviceData(SocketClient client) {
        // Sends the ID request, then schedules getAllData at 5 seconds and a retry check at 20;
        // each retry repeats this, so requests recur every 20 seconds until a valid reply or the
        // timeout.
        client.send(new PacketData(Order.deviceOrderId(registId)));
        handler.sendEmptyMessageDelayed(MESSAGE_REQUEST_DATA, 5 * 1000);
        handler.sendEmptyMessageDelayed(MESSAGE_AGAIN_REQUEST, REQUEST_DEVICE_DATA_DELAYED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // smt.setSend(false) wakes the send thread so its loop ends.
        lock.release();
        countDownTimer.cancel();
        smt.setSend(false);
        searchSSID.setReceive(false);
        searchSSID.close();
        // Pending delayed requests would otherwise fire after destruction.
        handler.removeMessages(MESSAGE_AGAIN_REQUEST);
        handler.removeMessages(MESSAGE_REQUEST_DATA);
        handler.removeMessages(MESSAGE_WAIT_WIFI);
        // ticks and module packets already queued would reach a detached fragment
        handler.removeMessages(COUNT_DOWN_TIME);
        handler.removeMessages(1);
        mUDPServerConnect.recycle();
        if (socketClient != null) {
            socketClient.destroy();
        }
    }

    /**
     * Filled from the first valid device reply and stored with the room.
     */
    private com.valletor.thermostat.State state = new com.valletor.thermostat.State();

    private void onBindWiFiSuccess() {
        if (socketClient == null) {
            // Built only once; reconnects on failure and uses a 15 second read timeout.
            ClientConfig config = CuteSocketClient.config();
            config.setAutoConnectWhenFailed(true);
            config.setSoTimeout(15000);
            config.setAllocateBuffer(8);
            socketClient = CuteSocketClient.connect(config, new Listener.SampleOnConnectLister() {
                @Override
                public void connectSuccess(SocketClient client) {
                    super.connectSuccess(client);
                    L.d(TAG,  "connectSuccess");
                    // Each successful connect starts the request cycle again.
                    sendRequestDeviceData(client);
                }

                @Override
                public void connectBreak() {
                    L.d(TAG,"connectBreak");
                }

                @Override
                public void connectFailed(SocketClient client) {
                    L.d(TAG,"connectFailed");
                }

                @Override
                public void disconnect() {
                   L.d(TAG,"disconnect");
                }
            }, new Listener.OnReceiveListener() {
                @Override
                public void receive(ResponsePacketData responsePacketData) {
                    L.d(TAG, Order.friendBytes(responsePacketData.untieData()));
                    // Accepts only the first 8-byte reply starting with 0x50; clearing the flag
                    // also stops the retry loop.
                    if (responsePacketData.untieData()[0] == 0x50&&responsePacketData.untieData().length==8&&isRequestDeviceDataError) {
                        isRequestDeviceDataError= false;
                        state.byteArrayToState(responsePacketData.untieData());
                        L.d(state);
                        roomItemInfo.setDeviceType(type);
                        roomItemInfo.setRegistid(registId);
                        roomItemInfo.setShowDelete(false);
                        roomItemInfo.setName(roomName);
                        // Saves the room with the parsed state, then sends the current time to the
                        // device.
                        Order.storeData(roomItemInfo, state);
                        socketClient.send(new PacketData(Order.currentTimeData()));

                        NetManager.instance().release();
                        countDownTimer.cancel();
                        dismissCountDownDialog();
                        // Returns result code 4 to the calling activity and closes it.
                        getActivity().setResult(4);
                        getActivity().finish();
                    }
                }
            });
        }
    }

}
