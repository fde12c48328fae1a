/*
 * Replacement for the time picker library: callback for the chosen time.
 */
package com.jzxiang.pickerview.listener;

import com.jzxiang.pickerview.TimePickerDialog;

/** Called when the user saves a time in a {@link TimePickerDialog}. */
public interface OnDateSetListener {

    /** @param millseconds today's date at the chosen hour and minute, in the default time zone */
    void onDateSet(TimePickerDialog timePickerView, long millseconds);
}
