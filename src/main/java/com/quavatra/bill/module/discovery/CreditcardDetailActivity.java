/*
 * Displays a title and a formatted article body taken from the intent extras "title" and
 * "content".
 */
package com.quavatra.bill.module.discovery;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.umeng.analytics.MobclickAgent;

public class CreditcardDetailActivity extends BaseSwipeBackActivity{

	private TextView titleView ;
	private ImageView backButton;
	private TextView detailView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creditcard_detail);

		this.initViews();
		this.showContent();
		this.bindListeners();
    }

	private void initViews() {
		titleView = (TextView) this.findViewById(R.id.tvTitle);
		backButton = (ImageView) this.findViewById(R.id.imgBack);
		detailView = (TextView) findViewById(R.id.tvReduceDetail);
	}
	
	/**
	 * Newlines become <br> and tabs become four non-breaking spaces before the text is parsed as
	 * HTML. Text before the first "wtf" becomes a large heading and the rest, after those three
	 * letters, becomes the body, so "Tips wtfRead this" shows a big "Tips " over "Read this".
	 * Without the marker the heading is empty and all the text is body. A missing content extra
	 * throws inside the try, leaving the detail view empty.
	 */
	private void showContent() {
		String cardName = getIntent().getStringExtra("title");
		String content = getIntent().getStringExtra("content");
		titleView.setText(cardName);

		try {
			String messages = content.replaceAll("\n", "<br>").replaceAll("\t",
					"&nbsp;&nbsp;&nbsp;&nbsp;");
			// "wtf" 之前的部分作为大标题显示
			String bigTitle = "";
			if (messages.contains("wtf"))
				bigTitle = messages.substring(0, messages.indexOf("wtf"));
			String normalStr = messages;
			if (messages.contains("wtf"))
				normalStr = messages.substring(messages.indexOf("wtf") + 3,
						messages.length());
			detailView.setText(Html.fromHtml("<big>" + bigTitle + "</big>"
					+ normalStr));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void bindListeners() {
		backButton.setOnClickListener(new BaseClickListener() {
			@Override
			public void onViewClick(View v) {
				CreditcardDetailActivity.this.onBackPressed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
