/*
 * A view that lets the user pick a decimal weight from two cyclic wheels: a whole-number wheel
 * over 35 to 79 and a two-digit fraction wheel over 00 to 99, joined as "whole.fraction". It
 * inflates its layout into itself and registers itself as both wheels' change listener. On each
 * change it copies the joined value into the title and into one of two side labels, chosen by
 * which label was last touched. Touching a label whose text reads "a/b" moves the wheels to those
 * indexes. A held Dialog is dismissed by the default cancel and confirm buttons, and confirm also
 * notifies the picker listener.
 */
package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.R;

/**
 * 小数选择器
 */
public class UIWeightPicker extends LinearLayout implements View.OnTouchListener, WheelView.OnWheelChangedListener {
    private static int cutoverYear = 1582;
    private Button leftButton;
    private Button rightButton;
    private TextView titleView;
    private int tag;
    private RelativeLayout wheelRelativeLayout;
    private LinearLayout wheelLinearLayout;
    private Dialog dialog;
    private LinearLayout.LayoutParams layoutParams;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private RelativeLayout titleLine;
    private Context context;
    private DatePickerListener pickerSelectListener;
    private TextView leftTitle;
    /**
     * Picks the label onChanged writes to: true means the title and left label, false means the
     * right label only; it starts true and is switched only by onTouch.
     */
    private boolean integerMode = true;
    private TextView rightTitle;

    public UIWeightPicker(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public UIWeightPicker(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        this.context = context;
        init();
    }

    private void init() {
        dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this layout, so every
        // findViewById below searches them and needs this call to run first.
        inflater.inflate(R.layout.girlcalendar_uitimepicker, this);
        hourWheel = (WheelView) findViewById(R.id.hour);
        // Registering here routes every later item change on this wheel into onChanged.
        hourWheel.addChangedListener(this);
        minuteWheel = (WheelView) findViewById(R.id.minute);
        minuteWheel.addChangedListener(this);

        leftButton = (Button) findViewById(R.id.leftButtonForDatePicker);
        rightButton = (Button) findViewById(R.id.rightButtonForDatePicker);
        leftTitle = (TextView) findViewById(R.id.leftButtonForDatePickerTitle);
        rightTitle = (TextView) findViewById(R.id.rightButtonForDatePickerTitle);
        rightButton.setText("确定");
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does nothing, not even dismiss, until a listener is set; the callback
                // receives the title view and -1.
                if (pickerSelectListener != null) {
                    dialog.dismiss();
                    pickerSelectListener.onPickerSelect(titleView, -1);
                }
            }
        });
        leftButton.setText("取消");
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        titleView = (TextView) findViewById(R.id.datePickerTitleView);
        titleLine = (RelativeLayout) findViewById(R.id.titleViewLineForDatePicker);
        // Items are 35..79, so index 11 is 46; with the fraction wheel at index 0 the initial
        // title reads "46.00".
        hourWheel.setAdapter(new NumericWheelAdapter(35, 79));
        hourWheel.setCurrentItem(11);
        hourWheel.setCyclic(true);
        // The "%02d" format pads, so index 5 shows "05" and the weight reads "46.05", not "46.5".
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 99, "%02d"));
        minuteWheel.setCyclic(true);
        minuteWheel.setCurrentItem(0);
        if (dialog != null) {
            titleView.setText(getSelectWeight());
        }
    }

    public void setOnPickerSelectListener(DatePickerListener pickerSelectListener) {
        // A null argument is ignored, so this method cannot clear a listener once one is set.
        if (pickerSelectListener == null) {
            return;
        }
        this.pickerSelectListener = pickerSelectListener;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    /**
     * Both arguments are wheel indexes, not values: (11, 5) shows 46.05.
     */
    public void setWheelWeight(int integerIndex, int decimalIndex) {
        hourWheel.setCurrentItem(integerIndex);
        minuteWheel.setCurrentItem(decimalIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each measure pass sizes the wheel container to the inner wheel row's measured height
        // plus 10 px; the params object is created once and then only its height is updated.
        wheelLinearLayout = (LinearLayout) findViewById(R.id.uidatepicker_wheelLinearLayout);
        wheelRelativeLayout = (RelativeLayout) findViewById(R.id.uidatepicker_wheelRelativeLayout);
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, wheelLinearLayout.getMeasuredHeight() + 10);
        }
        layoutParams.height = wheelLinearLayout.getMeasuredHeight() + 10;
        wheelRelativeLayout.setLayoutParams(layoutParams);
    }

    public String getSelectWeight() {
        // Joins the two shown items with a dot, for example "46" + "." + "05" gives "46.05".
        return hourWheel.getAdapter().getItem(hourWheel.getCurrentItem()) + "." + minuteWheel.getAdapter().getItem(minuteWheel.getCurrentItem());
    }

    public String getInteger() {
        return hourWheel.getAdapter().getItem(hourWheel.getCurrentItem());
    }

    public String getDecimal() {
        return minuteWheel.getAdapter().getItem(minuteWheel.getCurrentItem());
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public TextView getTitle() {
        return titleView;
    }

    public String getLeftInteger() {
        if (leftTitle != null) {
            return (String) leftTitle.getText();
        }
        return null;
    }

    public String getRightDecimal() {
        if (rightTitle != null) {
            return (String) rightTitle.getText();
        }
        return null;
    }

    public void setLeftButton(String buttonText, int textColor, View.OnClickListener onClickListener) {
        setButton(leftButton, buttonText, textColor, onClickListener);
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    public void setRightButton(String buttonText, int textColor, View.OnClickListener onClickListener) {
        setButton(rightButton, buttonText, textColor, onClickListener);
    }

    /**
     * The listener passed in replaces the default one, so a custom left button no longer dismisses
     * the dialog unless the new listener does; textColor is not applied here.
     */
    private void setButton(Button button, String buttonText, int textColor, View.OnClickListener onClickListener) {
        button.setText(buttonText);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(onClickListener);
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
    }

    @Override
    public void onChanged(WheelView wheel) {
        // Every change rewrites the active label with the dotted value.
        if (integerMode) {
            titleView.setText(getSelectWeight());
            leftTitle.setText(getSelectWeight());
        } else {
            rightTitle.setText(getSelectWeight());
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_UP is handled; other actions return true, so the touch stream keeps reaching
        // this listener.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            TextView textView = (TextView) view;
            String selectWeight = null;
            if (textView == leftTitle) {
                selectWeight = getLeftInteger();
                // The mode switches before the text is checked, so a touch on a label without "/"
                // still redirects later updates to that label.
                integerMode = true;
            }
            if (textView == rightTitle) {
                selectWeight = getRightDecimal();
                integerMode = false;
            }
            // The label must hold "wholeIndex/fractionIndex"; "11/5" sets the wheels to 46.05. Any
            // other text returns false and moves no wheel.
            if (selectWeight != null && selectWeight.contains("/")) {
                String[] arr = selectWeight.split("/");
                // Non-numeric parts make parseInt throw NumberFormatException.
                setWheelWeight(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]));
            } else {
                return false;
            }
        }
        return true;
    }
}
