/*
 * Bottom-sheet message dialog. The view builds its own Dialog, inflates its layout into itself and
 * becomes that dialog's content, so callers only set text and handlers and then call show. Cancel
 * and confirm close the dialog by default. setLeftButton and setRightButton swap in the caller's
 * handlers, and setCenterButton reveals two further buttons whose handlers run after the dialog
 * closes.
 */
package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.quavatra.base.widget.BaseClickListener;

public class UIInfoPicker extends LinearLayout {
	/**
	 * Created once in initView and reused by every show.
	 */
	private Dialog dialog;
	public Button cancelButton;
	public Button confirmButton;
	public TextView infoText;
    private Window window;
    private Context context;
    private WindowManager.LayoutParams layoutParams;
    public Button centerLeftButton;
    public Button centerButton;

	public UIInfoPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
		initView();
	}

    public UIInfoPicker(Context context) {
        super(context);
        this.context = context;
        initView();
    }
    /**
     * Applies to the dialog built in initView, so it also runs when the dialog is closed by an
     * outside tap or a button.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener){
    	if (dialog != null) {
    		this.dialog.setOnDismissListener(dismissListener);
		}
    }
    public void initView() {
        this.dialog = new Dialog(context, R.style.FullHeightDialog);
        // Tapping outside closes the dialog without any button handler running.
        this.dialog.setCanceledOnTouchOutside(true);

    	LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflating with this view as root attaches the layout's children to it, which lets the
    	// findViewById calls below find them.
    	inflater.inflate(R.layout.girlcalendar_uiinfopicker, this);

        this.cancelButton = (Button) findViewById(R.id.emptyleftButton);
        this.confirmButton = (Button) findViewById(R.id.emptyrightButton);
        this.centerLeftButton = (Button) findViewById(R.id.btnCenterLeft);
        this.centerButton = (Button) findViewById(R.id.btnCenter);
        
        this.infoText = (TextView) findViewById(R.id.tvInfo);
        
        this.confirmButton.setText("确认");
        this.cancelButton.setText("取消");

        // 取消和确认按钮默认都关闭对话框
        this.cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v){
            	dialog.dismiss();
            }
      	});

        this.confirmButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v){
            	dialog.dismiss();
            }
        });
        
        // The center-left button does nothing until setCenterButton wires it.
        this.centerLeftButton.setOnClickListener(null);

        dialog.setContentView(this);
    }
    
    public void show(){
        // Window attributes are set when the dialog is shown: it is anchored to the bottom edge,
        // stretched to full width and given the popup animation.
        this.window = this.dialog.getWindow();
        this.layoutParams = window.getAttributes();
        this.layoutParams.gravity = Gravity.BOTTOM;
        this.layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.dialog.onWindowAttributesChanged(layoutParams);
        window.setWindowAnimations(R.style.PopupAnimation);
        dialog.setContentView(this);
        dialog.show();
    }
    
    /* 
    * 设置多个按钮的情况
    */ 
    public void setCenterButton(final BaseClickListener centerLeftListener,
	BaseClickListener centerListener) {
    	((LinearLayout)centerLeftButton.getParent()).setVisibility(VISIBLE);
    	// The center row is made visible through the button's parent, which the layout must make a
    	// LinearLayout for the cast to succeed. Each handler here closes the dialog before it
    	// calls the caller's listener.
    	centerLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				centerLeftListener.onClick(v);
			}
		});
    	centerButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				centerListener.onClick(v);
			}
		});
	};
    
    /* 
	* 设置提示信息
	*/ 
    public void setInfo(String info) {
    	infoText.setText(info);
	}



	/**
	 * Replaces the default dismissing handler, so the dialog stays open after this button is
	 * tapped unless the listener closes it.
	 */
	public void setLeftButton(String text, OnClickListener listener) {
		cancelButton.setText(text);
		cancelButton.setOnClickListener(listener);
	}
	
	/**
	 * Replaces the confirm button's dismissing handler in the same way.
	 */
	public void setRightButton(String text, OnClickListener listener) {
		confirmButton.setText(text);
		confirmButton.setOnClickListener(listener);
	}
    
    
    
    
}
