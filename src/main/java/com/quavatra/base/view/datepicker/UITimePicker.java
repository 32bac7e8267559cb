package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.R;

import java.util.Calendar;

/**
 * 时间选择器: a bottom dialog with hour (0-23) and minute (0-59) wheels; it opens on the current
 * time. Confirm dismisses it and calls onPickerSelect(titleView, -1); read the time with getHour
 * and getMinute ("%02d").
 */
public class UITimePicker extends LinearLayout implements WheelView.OnWheelChangedListener {
    private Dialog dialog;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private TextView titleView;
    private DatePickerListener pickerSelectListener;

    public UITimePicker(Context context) {
        super(context);
        dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater.from(context).inflate(R.layout.girlcalendar_uitimepicker, this);
        hourWheel = (WheelView) findViewById(R.id.hour);
        minuteWheel = (WheelView) findViewById(R.id.minute);
        titleView = (TextView) findViewById(R.id.datePickerTitleView);
        ((Button) findViewById(R.id.leftButtonForDatePicker)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((Button) findViewById(R.id.rightButtonForDatePicker)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (pickerSelectListener != null) {
                    pickerSelectListener.onPickerSelect(titleView, -1);
                }
            }
        });
        Calendar now = Calendar.getInstance();
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        hourWheel.setCyclic(true);
        hourWheel.setCurrentItem(now.get(Calendar.HOUR_OF_DAY));
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        minuteWheel.setCyclic(true);
        minuteWheel.setCurrentItem(now.get(Calendar.MINUTE));
        hourWheel.addChangedListener(this);
        minuteWheel.addChangedListener(this);
        onChanged(hourWheel);
    }

    public void setOnPickerSelectListener(DatePickerListener pickerSelectListener) {
        if (pickerSelectListener != null) {
            this.pickerSelectListener = pickerSelectListener;
        }
    }

    public void show() {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(layoutParams);
        window.setWindowAnimations(R.style.PopupAnimation);
        if (getParent() == null) {
            dialog.setContentView(this);
        }
        dialog.show();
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
