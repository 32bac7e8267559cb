/*
 * Temperature picker with two wheels: whole degrees from 34 to 42 and a single tenth digit from 0
 * to 9, joined with a dot into the selected value. Every wheel change calls onChanged, which
 * writes that value into the title and left label, or only into the right label after the right
 * label has been touched. onTouch, when registered on a label, reads "a/b" from that label and
 * moves the wheels to those indices. The confirm button closes the dialog and reports the pick
 * only when a DatePickerListener is set.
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

public class UITemputerPicker extends LinearLayout implements View.OnTouchListener, WheelView.OnWheelChangedListener {
	private Context context;
	private RelativeLayout wheelRelativeLayout;
	private LinearLayout wheelLayout;
	private LayoutParams wheelLayoutParams;
	private Dialog dialog;
	private WheelView minuteWheel;
	private WheelView hourWheel;
	private Button leftButton;
	private Button rightButton;
	private TextView titleView;
	private RelativeLayout titleLineLayout;
	private static int startYear = 1582;
	private DatePickerListener pickerSelectListener;
	private int tag;
	private TextView leftTitle;
	private TextView rightTitle;
	/**
	 * Chooses which label onChanged updates; it starts on the left and onTouch switches it.
	 */
	private boolean leftSelected = true;

	public UITemputerPicker(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public UITemputerPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	private void initView() {
		this.dialog = new Dialog(this.context, R.style.FullHeightDialog);
		this.dialog.setCanceledOnTouchOutside(true);

		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.girlcalendar_uitimepicker, this);

		this.hourWheel = (WheelView) findViewById(R.id.hour);
		// Both wheels report changes to this view, which keeps the labels in step with the
		// selection.
		hourWheel.addChangingListener(this);
		this.minuteWheel = (WheelView) findViewById(R.id.minute);
		minuteWheel.addChangingListener(this);
		this.leftButton = (Button) findViewById(R.id.leftButtonForDatePicker);
		this.rightButton = (Button) findViewById(R.id.rightButtonForDatePicker);
		
		this.leftTitle = (TextView) findViewById(R.id.leftButtonForDatePickerTitle);
		this.rightTitle = (TextView) findViewById(R.id.rightButtonForDatePickerTitle);
		// 确认按钮设置监听
		this.rightButton.setText("确定");
		this.rightButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Without a listener the confirm button does nothing, not even close the dialog;
				// with one, it passes the title view and -1.
				if (pickerSelectListener != null) { // 确认按钮
					dialog.dismiss();
					pickerSelectListener.onPicked(titleView, -1);
				}
			}
		});
		// 取消按钮设置监听
		this.leftButton.setText("取消");
		this.leftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		this.titleView = (TextView) findViewById(R.id.datePickerTitleView);
		this.titleLineLayout = (RelativeLayout) findViewById(R.id.titleViewLineForDatePicker);
		// Index 2 of the 34 to 42 range is preselected, together with index 4 of the digit wheel;
		// cyclic wheels wrap from the last item back to the first.
		this.hourWheel.setAdapter(new NumericWheelAdapter(34,42));
		this.hourWheel.setCurrentItem(2);
		this.hourWheel.setCyclic(true);

		// The digit wheel is given the "%2d" format, and getDecimal trims its item.
		this.minuteWheel.setAdapter(new NumericWheelAdapter(0, 9, "%2d"));
		this.minuteWheel.setCyclic(true);

		this.minuteWheel.setCurrentItem(4);
		if (this.dialog != null) {
			// Fills the title with the starting selection, because no change event has fired yet.
			this.titleView.setText(getSelectTemputer());
		}
	}

	public void setOnPickerSelectListener(DatePickerListener pickerSelectListener) {
		// A null argument is ignored, so a listener, once set, stays until it is replaced.
		if (pickerSelectListener != null) {
			this.pickerSelectListener = pickerSelectListener;
		}
	}

	/**
	 * 设置返回标记
	 * 
	 * @param tag
	 */
	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * 设置两个滚轮的选中位置
	 * 
	 * @param hour
	 * @param minute
	 */
	public void setWheelWeight(int hour, int minute) {
		// Arguments are wheel indices, not temperature values: (0, 0) selects the first item of
		// each wheel.
		hourWheel.setCurrentItem(hour);
		minuteWheel.setCurrentItem(minute);
	}
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The views are looked up after super.onMeasure so that wheelLayout has a measured height.
        // The frame around the wheels is then made 10 px taller than that height, so 300 becomes
        // 310.
        wheelLayout = (LinearLayout) findViewById(R.id.uidatepicker_wheelLinearLayout);
		wheelRelativeLayout = (RelativeLayout) findViewById(R.id.uidatepicker_wheelRelativeLayout);
		// One LayoutParams object is created on the first measure and reused; later passes update
		// only its height.
		if (wheelLayoutParams ==null) {
			wheelLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
					wheelLayout.getMeasuredHeight() + 10);	
		}
		wheelLayoutParams.height = wheelLayout.getMeasuredHeight() + 10;
		wheelRelativeLayout.setLayoutParams(wheelLayoutParams);
    }
	/**
	 * 获取选中的温度，整数部分和小数部分以"."连接
	 * 
	 * @return
	 */
	public String getSelectTemputer() {
		StringBuilder builder=new StringBuilder();
		// The items are joined without trimming, unlike in getInteger and getDecimal.
		return builder.append(hourWheel.getAdapter().getItem(hourWheel.getCurrentItem())).append(".")
				.append(minuteWheel.getAdapter().getItem(minuteWheel.getCurrentItem())).toString();
	}
	
	public String getInteger() {
		return hourWheel.getAdapter().getItem(hourWheel.getCurrentItem()).trim();
	}
	public String getDecimal() {
		return minuteWheel.getAdapter().getItem(minuteWheel.getCurrentItem()).trim();
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	public TextView getTitle() {
		return this.titleView;
	}

	
	public String getLeftInteger(){
		if (leftTitle != null) {
			// Returns the label text as shown; onChanged fills it with the dotted temperature.
			return  (String) leftTitle.getText();
		}
		return null;
	}
	
	public String getRightDecimal(){
		if (rightTitle != null) {
			return  (String) rightTitle.getText();
		}
		return null;
	}

	public void setLeftButton(String buttonText, int buttonId, OnClickListener listener) {
		styleButton(leftButton, buttonText, buttonId, listener);
	}

	public Button getLeftButton() {
		return leftButton;
	}

	public Button getRightButton() {
		return rightButton;
	}

	public void setRightButton(String buttonText, int resId, OnClickListener listener) {
		styleButton(rightButton, buttonText, resId, listener);
	}

	private void styleButton(Button button, String buttonText, int rID, OnClickListener listener) {
		button.setText(buttonText);
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(listener);
	}

	@Override
	public void onChanged(WheelView wheel) {
		// Only the left side updates the title; right-side changes leave it unchanged.
		if (leftSelected) {
			titleView.setText(getSelectTemputer());
			leftTitle.setText(getSelectTemputer());
		}else{
			rightTitle.setText(getSelectTemputer());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only finger-up is handled; every other action returns true, so this listener keeps
		// receiving the gesture.
		if (event.getAction()==MotionEvent.ACTION_UP) {
			String text = null;
			TextView textView = (TextView) v;
			// Touching a label also selects it for later onChanged updates, even when its text has
			// no slash.
			if(textView == leftTitle){
				text = getLeftInteger();
				leftSelected = true;
			}
			if(textView == rightTitle){
				text = getRightDecimal();
				leftSelected = false;
			}
			// Text without "/" returns false and leaves the wheels where they are. With "2/4" the
			// wheels move to hour index 2 and minute index 4, and parts that are not numbers make
			// parseInt throw NumberFormatException.
			if (text == null || !text.contains("/")) {
				return false;
			}
			String[] splits = text.split("/");
			setWheelWeight(Integer.parseInt(splits[0]), Integer.parseInt(splits[1]));
		}
		return true;
	}

	@Override
	public void onChangeFinished(WheelView wheel) {
	}

}
