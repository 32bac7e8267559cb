package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quavatra.base.R;

/**
 * A bottom dialog with one number wheel. Confirm dismisses it and calls onPickerSelect(this, -1);
 * read the choice with getCurrentItem (the index from the wheel's minimum).
 */
public class UIPickerView extends LinearLayout {
    private Dialog dialog;
    private WheelView wheel;
    private DatePickerListener pickerSelectListener;

    public UIPickerView(Context context) {
        super(context);
        dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater.from(context).inflate(R.layout.view_picker, this);
        wheel = (WheelView) findViewById(R.id.wheel);
        findViewById(R.id.leftButtonForDatePicker).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        findViewById(R.id.rightButtonForDatePicker).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (pickerSelectListener != null) {
                    pickerSelectListener.onPickerSelect(UIPickerView.this, -1);
                }
            }
        });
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

    public void setOnPickerSelectListener(DatePickerListener pickerSelectListener) {
        this.pickerSelectListener = pickerSelectListener;
    }

    public void show() {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(layoutParams);
        if (getParent() == null) {
            dialog.setContentView(this);
        }
        dialog.show();
    }
}
