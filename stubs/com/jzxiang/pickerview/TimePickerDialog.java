/*
 * Replacement for the time picker library: a small hour/minute picker dialog built in code
 * from two NumberPickers, with a coloured title and cancel/save buttons.
 */
package com.jzxiang.pickerview;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

/** Dialog that lets the user pick an hour and a minute. Create it with {@link Builder}. */
public class TimePickerDialog extends DialogFragment {

    private String mTitle = "";
    private String mCancelText = "";
    private String mSureText = "";
    private String mHourText = "";
    private String mMinuteText = "";
    private int mThemeColor = Color.DKGRAY;
    private OnDateSetListener mCallBack;

    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        Calendar now = Calendar.getInstance();

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(getActivity());
        title.setText(mTitle);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(mThemeColor);
        title.setGravity(Gravity.CENTER);
        title.setPadding(pad, pad, pad, pad);
        root.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout pickers = new LinearLayout(getActivity());
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.setGravity(Gravity.CENTER);
        mHourPicker = addPicker(pickers, "hour", 23, now.get(Calendar.HOUR_OF_DAY), mHourText, pad);
        mMinutePicker = addPicker(pickers, "minute", 59, now.get(Calendar.MINUTE), mMinuteText, pad);
        root.addView(pickers);

        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = addButton(buttons, "cancel", mCancelText);
        Button sure = addButton(buttons, "sure", mSureText);
        root.addView(buttons);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, mHourPicker.getValue());
                c.set(Calendar.MINUTE, mMinutePicker.getValue());
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                if (mCallBack != null) {
                    mCallBack.onDateSet(TimePickerDialog.this, c.getTimeInMillis());
                }
                dismiss();
            }
        });
        return root;
    }

    private NumberPicker addPicker(LinearLayout row, String tag, int max, int value, String unit, int pad) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setTag(tag);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        row.addView(picker);
        TextView unitView = new TextView(getActivity());
        unitView.setText(unit);
        unitView.setPadding(0, 0, pad, 0);
        row.addView(unitView);
        return picker;
    }

    private Button addButton(LinearLayout row, String tag, String text) {
        Button button = new Button(getActivity());
        button.setTag(tag);
        button.setText(text);
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /** Builds a {@link TimePickerDialog}; every setter returns this builder. */
    public static class Builder {
        private final TimePickerDialog mDialog = new TimePickerDialog();

        /** HOURS_MINS is the only type, so there is nothing to keep. */
        public Builder setType(Type type) {
            // This stub ignores the type and always shows hour and minute pickers, whereas the
            // library's builder keeps the type and shows the wheels for it.
            return this;
        }

        public Builder setTitleStringId(String title) {
            mDialog.mTitle = title;
            return this;
        }

        public Builder setCancelStringId(String text) {
            mDialog.mCancelText = text;
            return this;
        }

        public Builder setSureStringId(String text) {
            mDialog.mSureText = text;
            return this;
        }

        public Builder setHourText(String text) {
            mDialog.mHourText = text;
            return this;
        }

        public Builder setMinuteText(String text) {
            mDialog.mMinuteText = text;
            return this;
        }

        public Builder setThemeColor(int color) {
            mDialog.mThemeColor = color;
            return this;
        }

        public Builder setCallBack(OnDateSetListener callBack) {
            mDialog.mCallBack = callBack;
            return this;
        }

        public TimePickerDialog build() {
            return mDialog;
        }
    }
}
