/*
 * Lists assets plus an add row, choosing the row kind from each item's type. Asset rows use
 * AssetsSelectAdapter's layout, holder and bind. A tap on an asset row goes through the base
 * class's setItemClick and a long press to longClickListener, both with the row's current position
 * and item. The add row gets only addListener and is never bound.
 */
package com.quavatra.bill.module.bill.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.yuyh.easyadapter.OnItemClickListener;
import com.yuyh.easyadapter.OnItemLongClickListener;

import java.util.List;

/**
 * The assets list of AssetsActivity: asset rows as in AssetsSelectAdapter, and the add row (type 11),
 * whose assetsAdd view goes to addListener instead of the item click.
 */
public class AssetsAdapter extends AssetsBaseAdapter<AssetsModel, RecyclerView.ViewHolder> {

    private static final int ADD_ROW = 11;

    private OnItemLongClickListener<AssetsModel> longClickListener;
    private View.OnClickListener addListener;

    public AssetsAdapter(Context context, List<AssetsModel> list, OnItemClickListener<AssetsModel> clickListener,
            OnItemLongClickListener<AssetsModel> longClickListener, View.OnClickListener addListener) {
        super(context, list, clickListener);
        this.longClickListener = longClickListener;
        this.addListener = addListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 11 means the add row; every other type maps to view type 0, the asset row.
        return list.get(position).type == ADD_ROW ? ADD_ROW : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ADD_ROW) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_assets_add, parent, false);
            view.setOnClickListener(addListener);
            // RecyclerView.ViewHolder is abstract, so an empty subclass wraps the add view; it
            // needs no fields since nothing is bound to it.
            return new RecyclerView.ViewHolder(view) {
            };
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_assets_select, parent, false);
        setItemClick(view);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Relies on the view's tag holding its holder, as setItemClick does, and reads the
                // position at press time rather than creation time.
                int pos = ((RecyclerView.ViewHolder) v.getTag()).getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    longClickListener.onItemLongClick(v, pos, list.get(pos));
                }
                // Returns true even at NO_POSITION, so the long press is consumed and no click
                // follows it.
                return true;
            }
        });
        return new AssetsSelectAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The add row's holder is not an AssetsSelectAdapter.ViewHolder, so it is skipped here.
        if (holder instanceof AssetsSelectAdapter.ViewHolder) {
            AssetsSelectAdapter.bind((AssetsSelectAdapter.ViewHolder) holder, list.get(position));
        }
    }
}
