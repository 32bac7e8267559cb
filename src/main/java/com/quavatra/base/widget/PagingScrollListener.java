package com.quavatra.base.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore(page) when a list scrolled down shows its last item, once for each item count;
 * page counts up from 1. The list needs a LinearLayoutManager.
 */
public abstract class PagingScrollListener extends RecyclerView.OnScrollListener {

    private int page = 0;
    private int lastCount = -1;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int count = manager.getItemCount();
        if (dy > 0 && count != lastCount && manager.findLastVisibleItemPosition() >= count - 1) {
            lastCount = count;
            onLoadMore(++page);
        }
    }

    public abstract void onLoadMore(int page);
}
