/*
 * Binds a list of rooms to grid tiles: the last entry is drawn as an add tile, and every other
 * entry as a device tile whose background, fan icon, Wi-Fi icon and switch show the room's stored
 * state. Taps, long presses and switch clicks on device tiles go to one PreOnClickListener. A long
 * press turns on delete markers for every room, the next tap turns them off, and the marker
 * removes the room from the list and the database. Each method here that changes mData or its
 * items ends with notifyDataSetChanged, so all tiles are rebound and handlers that captured a
 * position stay in step with the list.
 */
package com.valletor.thermostat.room;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalmelin.cute.kits.ViewKit;

import com.jakewharton.rxbinding.view.RxView;
import com.valletor.thermostat.Constant;
import com.valletor.thermostat.R;
import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.db.DBManager;
import com.valletor.thermostat.view.SwitchButton;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class PreRecyclerViewAdpater extends RecyclerView.Adapter<PreRecyclerViewAdpater.ViewHolder> {
    /**
     * View type code of the add tile. It differs from the default type 0 that
     * super.getItemViewType returns for every other position.
     */
    private static final int LAST_ITEM = 17;
    /**
     * Null until data is set, and getItemCount and getItem treat null as empty. setData keeps the
     * list it is given by reference, so the caller and this adapter share one list.
     */
    private List<RoomItemInfo> mData = null;


    private Activity activity;

    /**
     * Leaves mData null, so the adapter shows no items until setData or addData is called.
     */
    public PreRecyclerViewAdpater(Activity act) {
        this.activity = act;
    }

    public PreRecyclerViewAdpater(List<RoomItemInfo> roomItemInfos) {
        mData = roomItemInfos;
    }

    public void setData(List<RoomItemInfo> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    /**
     * Appends after the current entries. Because the add tile is drawn at the last index, the
     * appended list has to end with the placeholder room for that tile to stay last.
     */
    public void addData(List<RoomItemInfo> data) {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Example: two rooms plus the placeholder give size 3, so position 2 returns 17 and positions
     * 0 and 1 return 0.
     */
    @Override
    public int getItemViewType(int position) {

        // The last index gets the add tile, so the presenter's trailing placeholder room is never
        // shown as a device. Must not be called while mData is null.
        return position == mData.size() - 1 ? LAST_ITEM : super.getItemViewType(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder holder = null;
        // There are only two layouts. Every type other than LAST_ITEM gets the device layout.
        switch (viewType) {
            case LAST_ITEM:
                holder = new ViewHolder(ViewKit.inflate(parent.getContext(), R.layout.item_rv_device_add));
                break;
            default:
                holder = new ViewHolder(ViewKit.inflate(parent.getContext(), R.layout.item_rv_device));
                break;

        }

        return holder;
    }

    /**
     * Sets only the circle behind the fan icon. The icon itself is set in onBindViewHolder or
     * cutFanSpeed.
     */
    private void setWindBackGround(ImageButton btn, int drRes) {
        btn.setBackgroundResource(drRes);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Add tile: only vContent is used, and a tap asks the listener to add a room. None of the
        // placeholder's fields are read.
        if (getItemViewType(position) == PreRecyclerViewAdpater.LAST_ITEM) {

            RxView.clicks(holder.vContent).subscribe(
                    new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            if (preOnClickListener != null) {
                                preOnClickListener.onAddClick();
                            }
                        }
                    }
            );

        } else {

            final RoomItemInfo room = getItem(position);
            holder.tvTitle.setText(room.getName());
            holder.tvSetTemp.setText(room.getSettemp());
            holder.tvNowTemp.setText(room.getCurrentTemp());

            // The switch shows on only when closeDevice equals SWITCHON. It is set here, before
            // the click listener is attached below.
            holder.sbShutDown.setChecked(room.getCloseDevice() == Constant.SWITCHON);


            //风机状态
            if (room.getDeviceType() == Constant.DEVICE_TYPE_HEATING) {
                // Heating devices get a fixed fan icon with no speed. Other types get the icon and
                // spin rate for their wind setting through cutFanSpeed.
                holder.ibtnWind.setImageResource(R.mipmap.icon_modeltwo);
                // a recycled holder may still spin a fan
                holder.ibtnWind.clearAnimation();

            } else {
                cutFanSpeed(holder.vContent.getContext(), holder.ibtnWind, room.getWind());
            }

            // temp_model picks the colour only for non-heating devices that are switched on.
            int model = room.getTemp_model();


            // Colours follow a fixed priority. A switched-off device is gray whatever its type or
            // mode. A heating device that is on is yellow with an orange circle. Otherwise cold is
            // blue, warm is yellow with orange, and any other model gets the plain background with
            // a green circle.
            if (room.getCloseDevice() == Constant.SWITCHON) {
                // 设备打开

                if (room.getDeviceType() == Constant.DEVICE_TYPE_HEATING) {
                    // 新风模式
                    holder.vContent.setBackgroundResource(R.mipmap.bg_item_device_yellow);
                    setWindBackGround(holder.ibtnWind, R.drawable.shape_wind_orange_circle);
                } else {
                    if (model == Constant.MENU_MODE_COLD) {
                        //制冷模式
                        holder.vContent.setBackgroundResource(R.mipmap.bg_item_device_blue);
                        setWindBackGround(holder.ibtnWind, R.drawable.shape_wind_blue_circle);

                    } else if (model == Constant.MENU_MODE_WARM) {
                        // 制热模式
                        holder.vContent.setBackgroundResource(R.mipmap.bg_item_device_yellow);
                        setWindBackGround(holder.ibtnWind, R.drawable.shape_wind_orange_circle);

                    } else {
                        // 通风模式
                        holder.vContent.setBackgroundResource(R.mipmap.bg_item_device);
                        setWindBackGround(holder.ibtnWind, R.drawable.shape_wind_green_circle);

                    }
                }
            } else {
                // 关机状态优先判断
                holder.vContent.setBackgroundResource(R.mipmap.ic_item_gray);
                setWindBackGround(holder.ibtnWind, R.drawable.shape_wind_gray_circle);
                // Switching off also stops a fan that cutFanSpeed set spinning, but leaves the fan
                // icon as set above.
                if (holder.ibtnWind.getAnimation() != null) {
                    holder.ibtnWind.clearAnimation();
                }

            }

            if (room.isWifiStatus()) {
                holder.ibtnWiFi.setBackgroundResource(R.mipmap.ic_wifi_pressed);
            } else {
                holder.ibtnWiFi.setBackgroundResource(R.mipmap.ic_wifi_normal);
            }
            // showDelete is set on every item by a long press and cleared by the next tap on a
            // device tile.
            if (room.isShowDelete()) {
                holder.ivDelete.setVisibility(View.VISIBLE);
            } else {
                holder.ivDelete.setVisibility(View.GONE);
            }


            // While delete markers are shown, a tap only hides them. Otherwise the listener gets
            // the room at the bound position, looked up again when the click happens.
            RxView.clicks(holder.vContent).subscribe(
                    new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            if (room.isShowDelete()) {
                                setHideRoomItemDatas();

                            } else {
                                if (preOnClickListener != null) {
                                    preOnClickListener.onItemClick(getItem(position));
                                }
                            }
                        }
                    }
            );
            RxView.longClicks(holder.vContent).subscribe(
                    new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            // Turns on markers for all rooms, unless the list holds only the
                            // placeholder.
                            setShowRoomItemDatas();
                        }
                    }
            );
            RxView.clicks(holder.ivDelete).subscribe(
                    new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {

                            // position is the one captured at bind time. delete and every other
                            // change here call notifyDataSetChanged, so tiles are rebound before
                            // the next click and the position matches the list.
                            delete(position, room);

                        }
                    }
            );

            // The listener gets the room, its position and the switch's isChecked value as read
            // when the click is handled.
            holder.sbShutDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (preOnClickListener != null) {
                        preOnClickListener.onShutdownClick(getItem(position), position, holder.sbShutDown.isChecked());
                    }
                }
            });

        }
    }


    /**
     * Removes the entry at the bound position, then deletes the same room from the database. The
     * placeholder never reaches here, because the add tile binds no delete handler.
     */
    private void delete(int position, RoomItemInfo info) {
        mData.remove(position);
        DBManager.getInstance().deleteRoom(info);
        notifyDataSetChanged();
    }

    private void setShowRoomItemDatas() {
        // Two or more entries means at least one real room besides the placeholder. The
        // placeholder's flag is set too, but it is never drawn because its tile uses the add
        // layout.
        if (mData.size() >= 2) {
            for (RoomItemInfo info : mData) {
                info.setShowDelete(true);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Clears every flag, even when none was set.
     */
    private void setHideRoomItemDatas() {
        for (RoomItemInfo info : mData) {
            info.setShowDelete(false);
        }
        notifyDataSetChanged();
    }


    /**
     * Returns null when data is null or the position is past the end, for example position 3 in a
     * list of 3.
     */
    public RoomItemInfo getItem(int position) {
        return mData != null && mData.size() > position ? mData.get(position) : null;

    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Holds the views of either layout. Both layouts go through the same lookups, and binding the
     * add tile touches only vContent.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View vContent = null;
        TextView tvTitle = null;
        TextView tvSetTemp = null;
        TextView tvNowTemp = null;
        ImageButton ibtnWind = null;
        ImageView ivDelete = null;
        SwitchButton sbShutDown = null;
        ImageButton ibtnWiFi = null;

        public ViewHolder(View itemView) {
            super(itemView);


            vContent = ViewKit.find(itemView, R.id.v_content);
            tvTitle = ViewKit.find(itemView, R.id.tv_title);
            tvSetTemp = ViewKit.find(itemView, R.id.tv_settemp);
            tvNowTemp = ViewKit.find(itemView, R.id.tv_now_temp);
            ibtnWind = ViewKit.find(itemView, R.id.ibtn_wind);
            ivDelete = ViewKit.find(itemView, R.id.iv_delete);
            sbShutDown = ViewKit.find(itemView, R.id.sb_text_state);
            ibtnWiFi = ViewKit.find(itemView, R.id.ibtn_wifi);

        }
    }


    /**
     * state 0 shows the auto icon with no spin; 1 to 3 spin the fan with durations 1000, 990 and
     * 980 ms. Any other value changes nothing. An animation already set on the button is reused,
     * so only its duration changes.
     */
    public void cutFanSpeed(Context context, ImageButton ibtn, int state) {
        // Durations in ms set on the fan animation. A shorter duration makes the same rotation run
        // faster.
        long SPEED_LOW = 1000; // 低速
        long SPEED_MED = 990; // 中速
        long SPEED_HIGH = 980; // 高速

        Animation an = ibtn.getAnimation();
        if (an == null) {
            an = getFanAnimation(context);
        }

        switch (state) {
            case Constant.WIND_MODE_AUTO: // 自动
                ibtn.setImageResource(R.mipmap.icon_auto_normal);
                ibtn.clearAnimation();
                break;
            case Constant.WIND_MODE_LOW: // 低速
                ibtn.setImageResource(R.mipmap.icon_fan_3);
                an.setDuration(SPEED_LOW);
                ibtn.setAnimation(an);
                // startNow resets the animation's start time to now, so a reused animation
                // restarts just like a newly loaded one.
                an.startNow();
                break;
            case Constant.WIND_MODE_MIDDLE: // 中速
                ibtn.setImageResource(R.mipmap.icon_fan_4);
                an.setDuration(SPEED_MED);
                ibtn.setAnimation(an);
                an.startNow();
                break;
            case Constant.WIND_MODE_HIGH: // 高速
                ibtn.setImageResource(R.mipmap.icon_fan_5);
                an.setDuration(SPEED_HIGH);
                ibtn.setAnimation(an);
                an.startNow();
                break;


        }
    }


    /**
     * 风机旋转动画
     */
    private Animation getFanAnimation(Context context) {
        Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.round_anim_2);
        // A linear interpolator keeps the rotation rate constant through each run instead of
        // easing in and out.
        operatingAnim.setInterpolator(new LinearInterpolator());

        return operatingAnim;
    }


    /**
     * Implemented by the screen that hosts the grid. Each callback is made only when a listener is
     * set.
     */
    public interface PreOnClickListener {
        void onItemClick(RoomItemInfo roomItemInfo);

        void onAddClick();

        /**
         * position is the tile's bound index, and checked is the switch state read at click time.
         */
        void onShutdownClick(RoomItemInfo info, int position, boolean checked);
    }


    /**
     * Null until setPreOnClickListener is called. Every handler checks it, so clicks before then
     * are dropped.
     */
    public PreOnClickListener preOnClickListener;

    public void setPreOnClickListener(PreOnClickListener preOnClickListener) {
        this.preOnClickListener = preOnClickListener;
    }


}
