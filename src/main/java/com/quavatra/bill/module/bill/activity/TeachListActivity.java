/*
 * Lists the accounting tutorials and opens the one tapped. Two rows carry the tags "2" and "3",
 * and one shared click listener passes the tapped row's tag to BillTeachActivity as TEACH_TAG,
 * where it picks the tutorial file to read.
 */
package com.quavatra.bill.module.bill.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;

/**
 * 记账教程列表界面
 */
public class TeachListActivity extends BaseSwipeBackActivity {

    private ImageView backButton;
    private LinearLayout teach2Layout;
    private LinearLayout teach3Layout;

    private Context context;
    private TeachItemClickListener clickListener = new TeachItemClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_bill_teach_list);

        initViews();

        initData();

        initListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        teach2Layout = (LinearLayout) findViewById(R.id.layoutTeach2);
        teach3Layout = (LinearLayout) findViewById(R.id.layoutTeach3);
    }

    private void initData() {
        // A tag has to match a tutorial asset name: "2" selects teach_2.txt in BillTeachActivity.
        teach2Layout.setTag("2");
        teach3Layout.setTag("3");
    }

    private void initListeners() {
        backButton.setOnClickListener(clickListener);
        teach2Layout.setOnClickListener(clickListener);
        teach3Layout.setOnClickListener(clickListener);
    }

    /**
     * 教程列表的点击事件处理监听
     */
    private final class TeachItemClickListener extends BaseClickListener {

        /**
         * Handles the back button and both rows, telling them apart by view identity; any other
         * view does nothing.
         */
        @Override
        public void onViewClick(View v) {
            if (v == backButton) {
                finish();
            } else if (v == teach2Layout || v == teach3Layout) {
                // The tag set in initData is read back as text, so a new row needs a tag here, a
                // branch in the check above and a matching asset file.
                String tag = v.getTag().toString();
                Intent intent = new Intent(context, BillTeachActivity.class);
                intent.putExtra("TEACH_TAG", tag);
                startActivity(intent);
            }
        }
    }
}
