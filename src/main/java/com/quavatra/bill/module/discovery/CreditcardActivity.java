/*
 * Shows a list of credit-card articles and opens the chosen one either as a web page or as a text
 * detail screen. loadCards builds the list from four fixed entries, then appends any entries
 * stored as a JSON array under the "credit_card" preference, and attaches the adapter.
 * bindListeners maps clicks back to that same list by position. onCreate runs initViews, loadCards
 * and bindListeners in that order, because each later step uses the views the first one looked up.
 */
package com.quavatra.bill.module.discovery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CreditcardActivity extends BaseSwipeBackActivity {
	private Context context;
	private String [] weekdays = { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY",
			"THURSDAY", "FRIDAY", "SATURDAY" };

	private BackClickListener backListener = new BackClickListener();
	private ImageView backButton;
	private ListView listView;

	private CreditcardAdapter adapter;
	private List<CreditcardModel> creditcards = new ArrayList<CreditcardModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the analytics call and the click handler can use it.
		context = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_card);
		MobclickAgent.onEvent(context, "CreditcardActivity_onCreate");

		initViews();
		loadCards();
		bindListeners();
	}
	
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.imgBack);
		listView = (ListView) findViewById(R.id.list);
	}

	private void loadCards() {
		// Cleared first so a repeated call rebuilds the list instead of appending duplicates.
		creditcards.clear();

		// 默认
		CreditcardModel card = new CreditcardModel();
		card.cardName = "干货！网申信用卡7大技巧";
		card.cardUrl = getString(R.string.credit_card1);
		creditcards.add(card);

		card = new CreditcardModel();
		card.cardName = "热门网申银行申卡攻略";
		card.cardUrl = getString(R.string.credit_card2);
		creditcards.add(card);
		
		card = new CreditcardModel();
		card.cardName = "信用卡办卡技巧";
		card.cardUrl = getString(R.string.credit_card3);
		creditcards.add(card);

		card = new CreditcardModel();
		card.cardName = "信用卡小知识";
		card.cardUrl = getString(R.string.credit_card4);
		creditcards.add(card);

		String configContent = PrefUtils.getString("credit_card");
		if (!TextUtils.isEmpty(configContent)) {
			try {
				// Each element must be an object with string fields card_name and card_url. A bad
				// element ends the loop, and entries added before it stay in the list.
				JSONArray arrays = new JSONArray(configContent);
				for (int i = 0; i < arrays.length(); i++) {
					card = new CreditcardModel();
					card.cardName = arrays.getJSONObject(i).getString(
							"card_name");
					card.cardUrl = arrays.getJSONObject(i).getString(
							"card_url");
					creditcards.add(card);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		adapter = new CreditcardAdapter();
		adapter.setCards(creditcards);
		listView.setAdapter(adapter);
	}

	private void bindListeners() {
		backButton.setOnClickListener(backListener);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes creditcards directly, so the adapter's rows must follow this
				// list's order.
				CreditcardModel card = creditcards.get(position);
				// Names ending in 银行 treat cardUrl as a link for WebH5Activity; all others pass it
				// as body text to CreditcardDetailActivity. None of the four fixed names ends that
				// way, so they open the detail screen.
				if (card.cardName.endsWith("银行")) {
					Intent intent = new Intent(context, WebH5Activity.class);
					intent.putExtra("title", card.cardName);
					intent.putExtra("url", card.cardUrl);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, CreditcardDetailActivity.class);
					intent.putExtra("title", card.cardName);
					intent.putExtra("content", card.cardUrl);
					context.startActivity(intent);
				}
			
			}
		});
	}

	private class BackClickListener extends BaseClickListener {
		@Override
		public void onViewClick(View v) {
			if (v == backButton) {
				CreditcardActivity.this.onBackPressed();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports each resume and pause of this activity to the Umeng analytics agent.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);;
	}
}
