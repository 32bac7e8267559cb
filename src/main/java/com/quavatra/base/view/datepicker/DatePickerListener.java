package com.quavatra.base.view.datepicker;

import android.view.View;

/**
 * Confirm callback of the pickers in this package.
 */
public interface DatePickerListener {
    /**
     * @param v     the picker's title view
     * @param which a value of the picker, or -1 when the caller reads the picker's getters
     */
    void onPickerSelect(View v, int which);
}
