/*
 * Inflates the subclass's layout into itself, wires its cancel and confirm buttons to a Dialog
 * created in the constructor, and shows itself as that dialog's content, pinned to the bottom at
 * full width. Every layout passed in must contain both button ids, because the constructor looks
 * them up and sets their listeners unconditionally. Subclasses supply the view handed to the
 * listener through getSelectedView.
 */
package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quavatra.base.R;

/**
 * The bottom dialog the pickers share: this view, inflated from the picker's layout, is its
 * content. Cancel (leftButtonForDatePicker) dismisses it; confirm (rightButtonForDatePicker)
 * dismisses it and calls onPickerSelect(getSelectedView(), -1).
 */
public abstract class BottomDialogPicker extends LinearLayout {
    private Dialog dialog;
    private int windowAnimations;
    private DatePickerListener pickerSelectListener;

    /** windowAnimations: a style for the dialog's window, or 0 to keep the dialog theme's. */
    protected BottomDialogPicker(Context context, AttributeSet attrs, int layoutId, int windowAnimations) {
        super(context, attrs);
        this.windowAnimations = windowAnimations;
        dialog = new Dialog(context, R.style.FullHeightDialog);
        // Touching outside dismisses the dialog without calling the listener, just as cancel does.
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater.from(context).inflate(layoutId, this);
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
                    pickerSelectListener.onPickerSelect(getSelectedView(), -1);
                }
            }
        });
    }

    /** The view handed to onPickerSelect. */
    protected abstract View getSelectedView();

    public void setOnPickerSelectListener(DatePickerListener pickerSelectListener) {
        // A null argument is ignored, so a listener once set cannot be cleared here.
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
        // Applies the edited gravity and size through the dialog so the window picks them up
        // before it is shown.
        dialog.onWindowAttributesChanged(layoutParams);
        if (windowAnimations != 0) {
            window.setWindowAnimations(windowAnimations);
        }
        // The content is set only on the first show; later shows reuse this view, which already
        // has a parent in the dialog.
        if (getParent() == null) {
            dialog.setContentView(this);
        }
        dialog.show();
    }
}
