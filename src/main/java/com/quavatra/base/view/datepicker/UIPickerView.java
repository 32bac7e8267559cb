package com.quavatra.base.view.datepicker;

import android.content.Context;
import android.view.View;

import com.quavatra.base.R;

/**
 * A bottom dialog with one number wheel. Confirm dismisses it and calls onPickerSelect(this, -1);
 * read the choice with getCurrentItem (the index from the wheel's minimum).
 */
public class UIPickerView extends BottomDialogPicker {
    private WheelView wheel;

    public UIPickerView(Context context) {
        super(context, null, R.layout.view_picker, 0);
        wheel = (WheelView) findViewById(R.id.wheel);
    }

    @Override
    protected View getSelectedView() {
        return this;
    }

    /** Items min..max, opening on item index current. */
    public void setWheelValue(int min, int max, int current) {
        wheel.setAdapter(new NumericWheelAdapter(min, max));
        wheel.setCurrentItem(current);
    }

    public void setCurrentItem(int index) {
        wheel.setCurrentItem(index);
    }

    public int getCurrentItem() {
        return wheel.getCurrentItem();
    }
}
