package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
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
 * 日期选择器: a bottom dialog with year, month and day wheels; it opens on today. Confirm
 * dismisses it and calls onPickerSelect(titleView, -1); read the date with getYear, getMonth
 * (1-12) and getDay.
 */
public class UIDatePicker extends LinearLayout implements WheelView.OnWheelChangedListener {
    private static final int START_YEAR = 1970;
    private Context context;
    private Dialog dialog;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private Button leftButton;
    private Button rightButton;
    private TextView titleView;
    private DatePickerListener pickerSelectListener;

    public UIDatePicker(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public UIDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_date_picker, this);
        yearWheel = (WheelView) findViewById(R.id.year);
        monthWheel = (WheelView) findViewById(R.id.month);
        dayWheel = (WheelView) findViewById(R.id.day);
        titleView = (TextView) findViewById(R.id.datePickerTitleView);
        leftButton = (Button) findViewById(R.id.leftButtonForDatePicker);
        rightButton = (Button) findViewById(R.id.rightButtonForDatePicker);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (pickerSelectListener != null) {
                    pickerSelectListener.onPickerSelect(titleView, -1);
                }
            }
        });

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        yearWheel.setAdapter(new NumericWheelAdapter(START_YEAR, year + 10));
        yearWheel.setCurrentItem(year - START_YEAR);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
        monthWheel.setCyclic(true);
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        dayWheel.setCyclic(true);
        updateDays();
        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        yearWheel.addChangedListener(this);
        monthWheel.addChangedListener(this);
        dayWheel.addChangedListener(this);
        updateTitle();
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
        dialog.setContentView(this);
        dialog.show();
    }

    public String getYear() {
        return yearWheel.getAdapter().getItem(yearWheel.getCurrentItem());
    }

    /**
     * 1-based, e.g. "03".
     */
    public String getMonth() {
        return monthWheel.getAdapter().getItem(monthWheel.getCurrentItem());
    }

    public String getDay() {
        return dayWheel.getAdapter().getItem(dayWheel.getCurrentItem());
    }

    /**
     * Day wheel holds the days of the chosen month; a day past the end moves to the last day.
     */
    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(getYear()), monthWheel.getCurrentItem(), 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        WheelAdapter adapter = dayWheel.getAdapter();
        if (adapter == null || adapter.getItemsCount() != days) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
        }
    }

    private void updateTitle() {
        titleView.setText(getYear() + "-" + getMonth() + "-" + getDay());
    }

    @Override
    public void onChanged(WheelView wheel) {
        if (wheel != dayWheel) {
            updateDays();
        }
        updateTitle();
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
    }
}
