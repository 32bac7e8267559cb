/*
 * Shows hour and minute wheels in a bottom dialog and keeps a title line set to the chosen time as
 * "HH:MM". The constructor fills both wheels with zero-padded numbers and starts them at the
 * current time. It then registers the picker as the change listener of each wheel, so any move of
 * either wheel rewrites the title through onChanged.
 */
package com.quavatra.base.view.datepicker;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quavatra.base.R;

import java.util.Calendar;

/**
 * 时间选择器: a bottom dialog with hour (0-23) and minute (0-59) wheels; it opens on the current
 * time. Confirm dismisses it and calls onPickerSelect(titleView, -1); read the time with getHour
 * and getMinute ("%02d").
 */
public class UITimePicker extends BottomDialogPicker implements WheelView.OnWheelChangedListener {
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private TextView titleView;

    public UITimePicker(Context context) {
        super(context, null, R.layout.girlcalendar_uitimepicker, R.style.PopupAnimation);
        hourWheel = (WheelView) findViewById(R.id.hour);
        minuteWheel = (WheelView) findViewById(R.id.minute);
        titleView = (TextView) findViewById(R.id.datePickerTitleView);
        Calendar now = Calendar.getInstance();
        // The range starts at 0, so an item's index equals its value: HOUR_OF_DAY 14 selects item
        // 14, shown as "14".
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        hourWheel.setCyclic(true);
        hourWheel.setCurrentItem(now.get(Calendar.HOUR_OF_DAY));
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        minuteWheel.setCyclic(true);
        minuteWheel.setCurrentItem(now.get(Calendar.MINUTE));
        hourWheel.addChangedListener(this);
        minuteWheel.addChangedListener(this);
        // This call is made by hand because both setCurrentItem calls ran before any listener was
        // added, so the title would not show the start time until the first change.
        onChanged(hourWheel);
    }

    @Override
    protected View getSelectedView() {
        return titleView;
    }

    public String getHour() {
        return hourWheel.getAdapter().getItem(hourWheel.getCurrentItem());
    }

    public String getMinute() {
        return minuteWheel.getAdapter().getItem(minuteWheel.getCurrentItem());
    }

    @Override
    public void onChanged(WheelView wheel) {
        titleView.setText(getHour() + ":" + getMinute());
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
    }
}
