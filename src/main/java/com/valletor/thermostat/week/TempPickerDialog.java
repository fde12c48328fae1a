/*
 * Shows the temperatures 5 to 35 as a pickable list in a dialog and reports the tapped one to a
 * listener. TpAdapter builds the labels once and marks the row whose position equals
 * currentSelect. setCurrentSelect turns a temperature into that position by subtracting
 * startIndex. A tap hands the row's label and the fragment's tag to the OnSelectListener, so one
 * listener can tell apart dialogs shown under different tags.
 */
package com.valletor.thermostat.week;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalmelin.cute.kits.ViewKit;
import cn.dalmelin.cute.widget.adapter.ViewHolderAdapter;

import com.valletor.thermostat.R;

import java.util.ArrayList;

/**
 *
 * 温度选择框
 */

public class TempPickerDialog extends DialogFragment {

    private ListView lvTemp;
    private TpAdapter tpAdapter;
    /**
     * Holds a list position, not a temperature: position 25 carries the label 30.
     */
    private int currentSelect = 25; //默认选中位置
    private OnSelectListener onSelectListener;
    /**
     * startIndex is inclusive and overIndex exclusive, so the list has 31 rows, labelled 5 to 35.
     */
    private final int startIndex = 5;
    private final int overIndex = 36;
    public void setCurrentSelect(int currentSelect) {
        // Example: 22 gives position 17, whose label is "22". A value outside 5 to 35 gives a
        // position that no row has, so no row is marked. Only the field changes here, so call this
        // before the list is shown.
        this.currentSelect = currentSelect - startIndex;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here because onCreate runs before onViewCreated, which hands it
        // to the list.
        tpAdapter = new TpAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_temp_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lvTemp = ViewKit.find(view, R.id.lv_temp);
        lvTemp.setAdapter(tpAdapter);
        lvTemp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (onSelectListener != null) {
                    // Sends the bare label, such as "22" without the degree suffix, along with the
                    // tag the dialog was shown under; the marked row is left as it was.
                    onSelectListener.onSelectItem(tpAdapter.getItem(i), getTag());
                }
            }
        });

    }

    private class TpAdapter extends ViewHolderAdapter<String, TpAdapter.ViewHolder> {

        public TpAdapter() {
            mData = new ArrayList<>();
            for (int i = startIndex; i < overIndex; i++) {
                mData.add(String.valueOf(i));
            }

        }

        @Override
        public View inflateItemView(Context context) {
            return ViewKit.inflate(context, R.layout.item_temp_picker);
        }

        @Override
        public ViewHolder onCreateViewHolder(View convertView) {
            return new ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(int position, View convertView, ViewGroup parent, ViewHolder hold) {
            // Only the row whose position equals currentSelect gets the selected icon; every other
            // row gets the plain one.
            if (currentSelect == position)
                hold.ivImage.setImageResource(R.mipmap.ic_item_right_select);
            else
                hold.ivImage.setImageResource(R.mipmap.ic_item_right);
            // Appends the degree_celsius string resource to the number, so the stored label stays
            // a plain number for the listener.
            hold.tvTemp.setText(getItem(position) + getString(R.string.degree_celsius));
        }

        public class ViewHolder extends ViewHolderAdapter.ViewHolder {
            private TextView tvTemp;
            private ImageView ivImage;

            public ViewHolder(View view) {
                super(view);
                tvTemp = ViewKit.find(view, R.id.tv_temp);
                ivImage = ViewKit.find(view, R.id.imageView);
            }
        }
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * 当选择温度
     */
    public interface OnSelectListener {
        void onSelectItem(String temp, String tag);
    }
}
