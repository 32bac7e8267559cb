/*
 * Lists the locally stored assets so the user can pick one, and returns the choice to the caller.
 * onCreate registers with EventBus, builds the RecyclerView with an empty adapter and fills it
 * from the database. A tap on an item sends that AssetsModel back as the activity result under
 * "assets_select" and closes the screen. The add button opens AssetsAddActivity. When event 3001
 * or 3002 arrives, for example 3002 after AssetsModifyActivity saves, the list is cleared and
 * reloaded. The EventBus registration is removed in onDestroy.
 */
package com.quavatra.bill.module.bill.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.view.DividerItemDecoration;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.AssetsSelectAdapter;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.yuyh.easyadapter.OnItemClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssetsSelectActivity extends BaseSwipeBackActivity implements OnItemClickListener<AssetsModel> {

    private Context context;
    private SelectClickListener clickListener = new SelectClickListener();
    private ImageView backButton;
    private ImageView addButton;
    private RecyclerView recyclerView;

    private List<AssetsModel> assetsList = new ArrayList<AssetsModel>();
    private AssetsSelectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_assets_select);
        initViews();
        initRecycler();
        bindListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        addButton = (ImageView) findViewById(R.id.imgAdd);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    }

    private void initRecycler() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL, 0, false));
        // The adapter starts with an empty list; loadAssets fills it right after.
        adapter = new AssetsSelectAdapter(context, new ArrayList<AssetsModel>(), this);
        recyclerView.setAdapter(adapter);

        loadAssets();
    }

    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
        addButton.setOnClickListener(clickListener);
    }

    /**
     * Adds the query result to whatever the adapter already holds, so the caller must clear the
     * adapter first to avoid duplicates, as onReceiveMsg does. If the query throws a SQLException,
     * the adapter stays as it was.
     */
    private void loadAssets() {
        try {
            // Sorted by type code in ascending order, so cash (0) comes before others (6). Rows
            // whose values history is null are left out.
            assetsList = DatabaseHelper.queryBuilder(AssetsModel.class).orderBy("type", true).
                    where().isNotNull("values").query();
            adapter.addAll(assetsList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(View view, int position, AssetsModel item) {
        // The chosen model goes back through setResult with RESULT_OK, so the caller reads it in
        // its activity-result callback.
        Intent intent = new Intent();
        intent.putExtra("assets_select", item);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no event is delivered to a screen that is being
        // torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN thread mode keeps the adapter updates on the UI thread, whichever thread posted the
     * event.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(MessageEvent messageEvent) {
        if (messageEvent.code == 3001 || messageEvent.code == 3002) {
            adapter.clear();
            loadAssets();
        }
    }

    private final class SelectClickListener extends BaseClickListener {
        @Override
        public void onViewClick(View view) {
            if (view == backButton) {
                finish();
            } else if (view == addButton) {
                Intent intent = new Intent(context, AssetsAddActivity.class);
                startActivity(intent);
            }
        }
    }

}
