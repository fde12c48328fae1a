/*
 * Edits one room's weekday or weekend schedule of four phase times and two temperatures, sends it
 * to the device over TCP, and stores it. The presenter loads the schedule into currentWeekRoomInfo
 * and fills the labels through updateUI. The time picker and temperature picker callbacks write
 * each change into that same object. On save, packageData turns the schedule into two 8-byte
 * frames, and sendData queues delayed handler messages that send a time sync and then each frame
 * twice; MESSAGE_FINISH then reports the outcome, saves through the presenter when connected, and
 * closes the progress dialog. isTimerFinish blocks a second run while one is pending.
 */
package com.valletor.thermostat.week;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dalmelin.cute.kits.Storage;
import cn.dalmelin.cute.kits.Texter;
import cn.dalmelin.cute.kits.ViewKit;
import cn.dalmelin.cute.log.L;
import cn.dalmelin.cute.widget.notice.Toaster;

import com.jakewharton.rxbinding.view.RxView;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;
import com.valletor.thermostat.Constant;
import com.valletor.thermostat.Operations;
import com.valletor.thermostat.R;
import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.beans.WeekItemInfo;
import com.valletor.thermostat.network.Const;
import com.valletor.thermostat.network.EventBean;
import com.valletor.thermostat.network.Order;
import com.valletor.thermostat.network.TCPClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.functions.Action1;

public class WeekActivityFragment extends Fragment implements WeekContract.View,OnDateSetListener , TempPickerDialog.OnSelectListener{
   /**
    * Which schedule is edited, read from the "type" argument. Constant.WEEKTYPE_WEEKEND selects
    * the weekend frame headers and any other value the workday ones; it is also the type passed to
    * the presenter's load.
    */
   private int currentType =0;
    /**
     * Schedule being edited: the object returned by loadWeekItemInfo, changed in place by the
     * picker callbacks and later packaged and saved. It stays null if no presenter was set before
     * onViewCreated.
     */
    private WeekItemInfo currentWeekRoomInfo;
    private WeekContract.Presenter mPresenter;

    private TextView tvTimeFirst,tvTimeSecond,tvTimeThree,tvTimeFour;
    private TimePickerDialog mDialogHourMinute;
    private AlertDialog alertDialog;
    private RoomItemInfo roomInfo;
    private TempPickerDialog tempPickerDialog;
    private TextView tvMorningTemp;
    private TextView tvAfternoonTemp;
    /**
     * Running total of EventBean sums received during one send run; sendData resets it to zero.
     */
    private int receiveCount =0;

    /**
     * Save button handler. The frames are rebuilt from the current edits on every press, before
     * the busy check. A new send run starts only once the previous one has reached MESSAGE_FINISH.
     */
    private Action1<Void> saveDoneAction = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            if(currentType ==Constant.WEEKTYPE_WEEKEND){
                packageData_weekEnd(currentWeekRoomInfo);
            }else {
                packageData_weekWork(currentWeekRoomInfo);
            }
            if(!isTimerFinish){
                Toaster.show("Configing...please wait... ");
            }else {
                isTimerFinish = false;
                sendData();
            }
        }
    };
    private TextView tvText =null;
    /**
     * True while no send run is pending; sendData clears it and MESSAGE_FINISH sets it back.
     */
    private boolean isTimerFinish =true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so onEvent receives EventBean posts for
        // the whole fragment lifetime.
        EventBus.getDefault().register(this);
        tempPickerDialog= new TempPickerDialog();
        tempPickerDialog.setOnSelectListener(this);
        // The arguments must hold a RoomItemInfo under "room_info", whose registid keys the
        // schedule, and an int under "type"; a missing int reads as 0.
        roomInfo = (RoomItemInfo) getArguments().getSerializable("room_info");
        currentType= getArguments().getInt("type");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_week,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RxView.clicks(ViewKit.find(view,R.id.btn_save_done)).subscribe(saveDoneAction);
        // All four time rows show the same picker, tagged with the row's view id as a string.
        // onDateSet parses that tag back to tell the rows apart.
        RxView.clicks(ViewKit.find(view,R.id.v_time_first)).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mDialogHourMinute.show(getFragmentManager(),String.valueOf(R.id.v_time_first));
            }
        });
        RxView.clicks(ViewKit.find(view,R.id.v_time_second)).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mDialogHourMinute.show(getFragmentManager(),String.valueOf(R.id.v_time_second));

            }
        });
        RxView.clicks(ViewKit.find(view,R.id.v_time_three)).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mDialogHourMinute.show(getFragmentManager(),String.valueOf(R.id.v_time_three));
            }
        });
        RxView.clicks(ViewKit.find(view,R.id.v_time_four)).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mDialogHourMinute.show(getFragmentManager(),String.valueOf(R.id.v_time_four));
            }
        });
        tvTimeFirst = ViewKit.find(view,R.id.tv_time_first);
        tvTimeSecond = ViewKit.find(view,R.id.tv_time_second);
        tvTimeThree = ViewKit.find(view,R.id.tv_time_three);
        tvTimeFour = ViewKit.find(view,R.id.tv_time_four);

        tvMorningTemp = ViewKit.find(view,R.id.tv_morning_temp);
        RxView.clicks(tvMorningTemp).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // The label text minus the degree suffix is parsed as the picker's start value,
                // with 25 as the fallback argument; for example "22" plus the suffix gives 22.
                int number = Texter.toNum(tvMorningTemp.getText().toString().replace(WeekActivityFragment.this.getString(R.string.degree_celsius),""), 25);
                tempPickerDialog.setCurrentSelect(number);
                // This tag string must match the one tested in onSelectItem, because that is how
                // the shared dialog's result reaches the right label.
                tempPickerDialog.show(getFragmentManager(),"R.id.tv_morning_temp");
            }
        });

        tvAfternoonTemp = ViewKit.find(view,R.id.tv_aftenoon_temp);
        RxView.clicks(tvAfternoonTemp).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                int number = Texter.toNum(tvAfternoonTemp.getText().toString().replace(WeekActivityFragment.this.getString(R.string.degree_celsius),""), 25);
                tempPickerDialog.setCurrentSelect(number);
                tempPickerDialog.show(getFragmentManager(),"R.id.tv_aftenoon_temp");
            }
        });

        // Built after the click subscriptions, which is fine because the handlers read
        // mDialogHourMinute when clicked, not when subscribed.
        mDialogHourMinute = initTimepicker();

        // Loading comes after every view lookup because loadWeekItemInfo calls back into updateUI,
        // which writes to those TextViews.
        if(mPresenter!=null){
            currentWeekRoomInfo = mPresenter.loadWeekItemInfo(roomInfo.getRegistid(),currentType);
        }
    }

    /**
     * Created once and reused. setCancelable(false) keeps the user on it until MESSAGE_FINISH
     * calls dismissDialog.
     */
    private void showCountDownDialog() {
        if(alertDialog==null){
            View view = ViewKit.inflate(getActivity(), R.layout.dialog_set_week);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view).setCancelable(false);
            tvText = ViewKit.find(view, R.id.tv_message);
            alertDialog = builder.show();
        }else {
            alertDialog.show();
        }
    }
    private void dismissDialog() {
        if(alertDialog!=null&&alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }

    @Override
    public void setPresenter(WeekContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void updateUI(WeekItemInfo weekItemInfo) {
        tvTimeFirst.setText(mergeTime(weekItemInfo.getPhrase1_hour(),weekItemInfo.getPhrase1_minute()));
        tvTimeSecond.setText(mergeTime(weekItemInfo.getPhrase2_hour(),weekItemInfo.getPhrase2_minute()));
        tvTimeThree.setText(mergeTime(weekItemInfo.getPhrase3_hour(),weekItemInfo.getPhrase3_minute()));
        tvTimeFour.setText(mergeTime(weekItemInfo.getPhrase4_hour(),weekItemInfo.getPhrase4_minute()));

        // The degree suffix appended here is the one the temperature click handlers strip before
        // parsing.
        tvMorningTemp.setText(weekItemInfo.getPhrase12_temp()+getString(R.string.degree_celsius));
        tvAfternoonTemp.setText(weekItemInfo.getPhrase34_temp()+getString(R.string.degree_celsius));
    }

    /**
     * Zero-pads each part to two digits to match the picker's HH:mm output; for example (8, 5)
     * gives "08:05" and (13, 30) gives "13:30".
     */
    private String mergeTime(int hour, int min) {
        StringBuilder builder = new StringBuilder();
        if(hour <10){
            builder.append("0");
        }
        builder.append(hour).append(":");

        if(min <10){
            builder.append("0");
        }
        builder.append(min);
        return builder.toString();
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        // The tag is the view id string set in the click handlers. A tag that does not parse
        // becomes 0, matches no case, and changes nothing.
        int tag = Texter.toNum(timePickerView.getTag(), 0);
        // Only the hour and minute of the picked instant are kept, formatted in the default time
        // zone.
        String time = getDateToString(millseconds);
        switch (tag){
            case R.id.v_time_first:
                tvTimeFirst.setText(time);
                // The last two arguments are fallbacks used if a part fails to parse; each row has
                // its own pair.
                int[] times = hourMinute(time,8,30);
                currentWeekRoomInfo.setPhrase1_hour(times[0]);
                currentWeekRoomInfo.setPhrase1_minute(times[1]);
                break;
            case R.id.v_time_second:
                tvTimeSecond.setText(time);
                int[] times2 = hourMinute(time,12,0);
                currentWeekRoomInfo.setPhrase2_hour(times2[0]);
                currentWeekRoomInfo.setPhrase2_minute(times2[1]);
                break;case R.id.v_time_three:
                tvTimeThree.setText(time);
                int[] times3 = hourMinute(time,13,30);
                currentWeekRoomInfo.setPhrase3_hour(times3[0]);
                currentWeekRoomInfo.setPhrase3_minute(times3[1]);
                break;case R.id.v_time_four:
                tvTimeFour.setText(time);
                int[] times4 = hourMinute(time,16,0);
                currentWeekRoomInfo.setPhrase4_hour(times4[0]);
                currentWeekRoomInfo.setPhrase4_minute(times4[1]);
                break;
        }
    }

    /**
     * Splits "HH:mm" text into {hour, minute}; for example "07:05" gives {7, 5}. The input needs a
     * colon, which the HH:mm format always produces.
     */
    private int[] hourMinute(String time ,int defhour,int defminute) {
        String[] times = time.split(":");
        return new int[]{Texter.toNum(times[0],defhour),Texter.toNum(times[1],defminute)};
    }

    /**
     * Formats epoch milliseconds as 24-hour "HH:mm" text.
     */
    public String getDateToString(long time) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
        return sf.format(d);
    }

    /**
     * Hours-and-minutes picker whose callback is this fragment, so every confirmed pick arrives in
     * onDateSet.
     */
    private TimePickerDialog initTimepicker() {
        // 时间选择器
        return  new TimePickerDialog.Builder()
                .setType(Type.HOURS_MINS)
                .setTitleStringId("New Time")
                .setCancelStringId("Cancel")
                .setSureStringId("Save")
                .setHourText("")
                .setMinuteText("")
                .setThemeColor(getResources().getColor(R.color.colorPrimary))
                .setCallBack(this)
                .build();
    }

    @Override
    public void onSelectItem(String temp, String tag) {
        String degree_celsius = getString(R.string.degree_celsius);
        if(tag.equals("R.id.tv_morning_temp")){
            tvMorningTemp.setText(temp+ degree_celsius);
            currentWeekRoomInfo.setPhrase12_temp(Texter.toNum(temp,25));
        }else if(tag.equals("R.id.tv_aftenoon_temp")){
            tvAfternoonTemp.setText(temp+ degree_celsius);
            currentWeekRoomInfo.setPhrase34_temp(Texter.toNum(temp,25));
        }
        tempPickerDialog.dismiss();
    }

    @Subscribe
    public void onEvent(EventBean bean){
        receiveCount+=bean.getSum();
    }
    /**
     * Runs at MESSAGE_FINISH. With no TCP connection it only reports failure and nothing is
     * stored. When connected, each branch stores currentWeekRoomInfo through the presenter and
     * shows the success message.
     */
    private void showDealInfo() {
        if(!TCPClient.instance().isConnect()){
            Toaster.show("Config failed, please try again ");
        }else {
            if(Storage.instance().getString(Const.KEY_SOCKET_HOST,"").equals(Const.SOCKET_SERVER_OLD)){
                Toaster.show("Configing week setting OK!");
                mPresenter.saveWeekData(currentWeekRoomInfo);
            }else {
                if(receiveCount >=5){
                    L.d("receiveCount:"+receiveCount);
                    Toaster.show("Configing week setting OK!");
                    mPresenter.saveWeekData(currentWeekRoomInfo);
                }else{
                    mPresenter.saveWeekData(currentWeekRoomInfo);
                    Toaster.show("Configing week setting OK!");
                }
            }
        }
    }

    /**
     * Handler message codes; BASE_TIME is the 5000 ms spacing between steps of a send run.
     */
    private final int MESSAGE_FIRST=0x11;
    private final int MESSAGE_SECOND=0x22;
    private final int MESSAGE_FINISH=0x33;
    private final int MESSAGE_SYNCHRO_TIME=0x44;
    private final int BASE_TIME=5000;
    /**
     * Outgoing frames for phases 1-2 and 3-4. packageData refills them before each run, and the
     * handler reads them when their messages fire.
     */
    protected byte[] phrase12Data =new byte[8];
    protected byte[] phrase34Data =new byte[8];

    // 停止接受 取消弹出框  根据数据判断展示
    private Handler mainHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MESSAGE_SYNCHRO_TIME: // 同步时间
                    L.d("MESSAGE_SYNCHRO_TIME");
                    TCPClient.instance().sendMsg(Order.currentTimeData());
                    break;
                case MESSAGE_FIRST:
                    L.d("MESSAGE_FIRST");
                    TCPClient.instance().sendMsg(phrase12Data);
                    break;
                case MESSAGE_SECOND:
                    L.d("MESSAGE_SECOND");
                    TCPClient.instance().sendMsg(phrase34Data);
                    break;
                case MESSAGE_FINISH:
                    L.d("MESSAGE_FINISH");
                    // Reopens the save button for a new run before the outcome is reported.
                    isTimerFinish = true;
                    showDealInfo();
                    dismissDialog();
                    break;
            }
        }
    };

    /**
     * Queues the whole run at once: time sync at 0 s, the phase 1-2 frame at 5 s and 10 s, the
     * phase 3-4 frame at 15 s and 20 s, and finish at 25 s. The frames must already be packaged,
     * which saveDoneAction does first.
     */
    protected void sendData() {
        // 每条命令间隔5秒发送两次
        isTimerFinish =false;
        receiveCount =0;
        showCountDownDialog();
        // onDestroy removes these messages, so nothing is sent or saved after the screen is left.
        mainHandler.sendEmptyMessageDelayed(MESSAGE_SYNCHRO_TIME, 0);
        mainHandler.sendEmptyMessageDelayed(MESSAGE_FIRST, BASE_TIME);
        mainHandler.sendEmptyMessageDelayed(MESSAGE_FIRST, BASE_TIME*2);
        mainHandler.sendEmptyMessageDelayed(MESSAGE_SECOND, BASE_TIME*3);
        mainHandler.sendEmptyMessageDelayed(MESSAGE_SECOND, BASE_TIME*4);


        mainHandler.sendEmptyMessageDelayed(MESSAGE_FINISH, BASE_TIME*5);
    }

    private byte[] currentTimeData(){
        Calendar calendar = Calendar.getInstance();
        byte[] data = {(byte) 0xa8, 1, 1, (byte) calendar.get(Calendar.SECOND), (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.HOUR), (byte) Order.getWeek(calendar), 0};
        Operations.CalcCheckSum(data);
        return  data;
    }

    // 周工作日命令
    private void packageData_weekWork(WeekItemInfo info) {
        // 0xAA heads the phase 1-2 frame and 0xAB the phase 3-4 frame.
        packageData(info,0xAA,0xAB);
    }

    // 周末命令
    private void packageData_weekEnd(WeekItemInfo info) {
        // 0xAC heads the phase 1-2 frame and 0xAD the phase 3-4 frame.
        packageData(info,0xAC,0xAD);
    }


    /**
     * Both frames use the same layout: byte 0 is the header, then the minute and hour of the first
     * phase, the minute and hour of the second, the temperature doubled (25 degrees goes out as
     * 50), and a constant 1. Byte 7 is not written here; Operations.CalcCheckSum runs only after
     * the other fields are set.
     */
    private  void packageData(WeekItemInfo info, int header12 , int header34){
        phrase12Data[0]=(byte)header12;
        phrase12Data[1]=(byte)info.getPhrase1_minute();
        phrase12Data[2]=(byte)info.getPhrase1_hour();
        phrase12Data[3]=(byte)info.getPhrase2_minute();
        phrase12Data[4]=(byte)info.getPhrase2_hour();
        phrase12Data[5]=(byte)(info.getPhrase12_temp()<<1);
        phrase12Data[6] =1;
        Operations.CalcCheckSum(phrase12Data);

        phrase34Data[0]=(byte)header34;
        phrase34Data[1]=(byte)info.getPhrase3_minute();
        phrase34Data[2]=(byte)info.getPhrase3_hour();
        phrase34Data[3]=(byte)info.getPhrase4_minute();
        phrase34Data[4]=(byte)info.getPhrase4_hour();
        phrase34Data[5]=(byte)(info.getPhrase34_temp()<<1);
        phrase34Data[6] =1;
        Operations.CalcCheckSum(phrase34Data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        mainHandler.removeCallbacksAndMessages(null);
    }
}
