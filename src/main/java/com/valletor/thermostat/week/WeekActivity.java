/*
 * Edits a room's weekly schedule on two pages, one for working days and one for the weekend.
 * onCreate reads the room from the intent extra that startAction writes. It then builds both
 * WeekActivityFragment pages, each paired with its own WeekPresenter, in one container. Two
 * buttons switch pages. Each button's tag holds a Boolean saying whether it is the selected one,
 * and selectButton leaves exactly one of them true.
 */
package com.valletor.thermostat.week;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;

import cn.dalmelin.cute.kits.ViewKit;

import com.jakewharton.rxbinding.view.RxView;
import com.valletor.thermostat.Constant;
import com.valletor.thermostat.R;
import com.valletor.thermostat.base.BaseActivity;
import com.valletor.thermostat.beans.RoomItemInfo;

import rx.functions.Action1;

public class WeekActivity extends BaseActivity  {

    WeekActivityFragment mWorkFragment = null ;
    WeekActivityFragment mWeekendFragment = null ;
    private Button btnWorkingDay, btnWeekendDay;
    private RoomItemInfo itemInfo;
    private WeekPresenter workPresenter,weekendPresenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week);
        // This runs before the fragments exist. The click handlers only read mWorkFragment and
        // mWeekendFragment when a button is tapped, and by then initFragment has set them.
        initview();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black);
        setTitle("");
        // Reads the same key that startAction writes. If the extra is missing, null is passed on
        // to both fragments.
        itemInfo = (RoomItemInfo) getIntent().getSerializableExtra("room_info");
        initFragment(itemInfo);

    }
    /**
     * Both fragments are added to the same container up front and then toggled with show and hide,
     * so each one keeps its state when the user switches. The type argument is 0 for working days
     * and 1 for the weekend. The first one replaces what the container holds, so fragments
     * restored after a recreate, which have no presenter, make way for the two new ones.
     */
    private void initFragment(RoomItemInfo itemInfo) {
        mWorkFragment =new WeekActivityFragment();
        Bundle bundleWork = new Bundle();
        bundleWork.putSerializable("room_info",itemInfo);
        bundleWork.putInt("type",Constant.WEEKTYPE_WEEKDAY);
        mWorkFragment.setArguments(bundleWork);
        // The presenters are kept in fields of the activity, next to the fragments they were built
        // with.
        workPresenter = new WeekPresenter(mWorkFragment);
        mWeekendFragment =new WeekActivityFragment();
        Bundle bundleEnd = new Bundle();
        bundleEnd.putSerializable("room_info",itemInfo);
        bundleEnd.putInt("type",Constant.WEEKTYPE_WEEKEND);
        mWeekendFragment.setArguments(bundleEnd);
        weekendPresenter = new WeekPresenter(mWeekendFragment);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.contentFrame, mWorkFragment)
                .add(R.id.contentFrame, mWeekendFragment)
                .show(mWorkFragment)
                .hide(mWeekendFragment)
                .commit();
    }

    private void initview() {
        btnWorkingDay = ViewKit.find(this, R.id.btn_working_day);
        // The working-day tag starts true and the weekend tag false, which matches the working-day
        // page being shown first.
        btnWorkingDay.setTag(true);//默认选中
        RxView.clicks(btnWorkingDay).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // A tap on the button that is already selected does nothing, so no transaction is
                // run to show a page that is already visible.
                if (!(boolean) btnWorkingDay.getTag()) {
                    selectButton(btnWorkingDay);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .hide(mWeekendFragment)
                            .show(mWorkFragment)
                            .commit();
                }
            }
        });
        btnWeekendDay = ViewKit.find(this, R.id.btn_weekend);
        btnWeekendDay.setTag(false);
        RxView.clicks(btnWeekendDay).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {

                // Same guard as the working-day button. Here it shows the weekend page and hides
                // the working-day one.
                if (!(boolean) btnWeekendDay.getTag()) {
                    selectButton(btnWeekendDay);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .hide(mWorkFragment)
                            .show(mWeekendFragment)
                            .commit();
                }
            }
        });

    }

    /**
     * 选择按钮
     */
    private void selectButton(Button btnSelect) {
        //去掉所有被选中的背景
        btnWeekendDay.setBackgroundResource(R.drawable.shape_button_line_circle);
        // Both buttons are first reset to the outline background and black text. The tapped
        // button's style is applied afterwards, so it ends up as the only filled one.
        btnWorkingDay.setTextColor(getResources().getColor(R.color.black));
        btnWorkingDay.setBackgroundResource(R.drawable.shape_button_line_circle);
        btnWeekendDay.setTextColor(getResources().getColor(R.color.black));

        btnWeekendDay.setTag(false);
        btnWorkingDay.setTag(false);

        // The selected button gets the filled background, white text and a true tag. That tag is
        // what the click guards check on the next tap.
        btnSelect.setBackgroundResource(R.drawable.shape_button_fill_circle);
        btnSelect.setTextColor(getResources().getColor(R.color.white));
        btnSelect.setTag(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The navigation icon set in onCreate reports its clicks as android.R.id.home, so
            // tapping it closes this screen. The call still goes on to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    public static void startAction(Context context, RoomItemInfo data) {

        // onCreate reads this value back with getSerializableExtra and casts it to RoomItemInfo,
        // so it travels in the intent as a Serializable under the key "room_info".
        Intent intent = new Intent(context, WeekActivity.class);
        intent.putExtra("room_info", data);
        context.startActivity(intent);
    }
}
