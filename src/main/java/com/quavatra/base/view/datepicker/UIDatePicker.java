/*
 * Places three wheels in the shared bottom dialog and listens to all of them: a year or month
 * change rebuilds the day range, and any change rewrites the title as year-month-day. The getters
 * return the wheels' displayed texts, so month and day are zero-padded strings, and updateDays
 * parses the year text back with Integer.parseInt.
 */
package com.quavatra.base.view.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quavatra.base.R;

import java.util.Calendar;

/**
 * 日期选择器: a bottom dialog with year, month and day wheels; it opens on today. Confirm
 * dismisses it and calls onPickerSelect(titleView, -1); read the date with getYear, getMonth
 * (1-12) and getDay.
 */
public class UIDatePicker extends BottomDialogPicker implements WheelView.OnWheelChangedListener {
    private static final int START_YEAR = 1970;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private TextView titleView;

    public UIDatePicker(Context context) {
        this(context, null);
    }

    public UIDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.view_date_picker, R.style.PopupAnimation);
        yearWheel = (WheelView) findViewById(R.id.year);
        monthWheel = (WheelView) findViewById(R.id.month);
        dayWheel = (WheelView) findViewById(R.id.day);
        titleView = (TextView) findViewById(R.id.datePickerTitleView);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Years run from START_YEAR to ten years past the current one, so the current year's wheel
        // index is year - START_YEAR.
        yearWheel.setAdapter(new NumericWheelAdapter(START_YEAR, year + 10));
        yearWheel.setCurrentItem(year - START_YEAR);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
        monthWheel.setCyclic(true);
        // Calendar.MONTH is 0-based, which is exactly the index of the matching item: index 2
        // shows "03".
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        dayWheel.setCyclic(true);
        // The day wheel has no adapter until updateDays runs, so it runs before setCurrentItem,
        // with the year and month already selected.
        updateDays();
        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        // Listeners are added only after the initial selection, and the title is then set once
        // directly.
        yearWheel.addChangedListener(this);
        monthWheel.addChangedListener(this);
        dayWheel.addChangedListener(this);
        updateTitle();
    }

    @Override
    protected View getSelectedView() {
        return titleView;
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
        // clear resets every field, so the date set is the first of the chosen month with no
        // leftover time; February of a leap year gives 29 days.
        calendar.clear();
        calendar.set(Integer.parseInt(getYear()), monthWheel.getCurrentItem(), 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        WheelAdapter adapter = dayWheel.getAdapter();
        // A new adapter is built only when the length differs, so moving from January to March
        // keeps the 31-day adapter.
        if (adapter == null || adapter.getItemsCount() != days) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
        }
    }

    private void updateTitle() {
        titleView.setText(getYear() + "-" + getMonth() + "-" + getDay());
    }

    @Override
    public void onChanged(WheelView wheel) {
        // Only the year and month change the number of days; a day change needs just the title.
        if (wheel != dayWheel) {
            updateDays();
        }
        updateTitle();
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
    }
}
