package com.quavatra.bill.module.bill.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.yuyh.easyadapter.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * What the asset adapters share: their own copy of the items, and a row click handed to
 * clickListener with the row's item.
 */
public abstract class AssetsBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context context;
    protected List<T> list = new ArrayList<T>();
    protected OnItemClickListener<T> clickListener;

    protected AssetsBaseAdapter(Context context, List<T> list, OnItemClickListener<T> clickListener) {
        this.context = context;
        if (list != null) {
            this.list.addAll(list);
        }
        this.clickListener = clickListener;
    }

    /** Copies the items; the caller may hand in the same list each time. */
    public void setData(List<T> items) {
        list = new ArrayList<T>(items);
        notifyDataSetChanged();
    }

    /** Adds the items at the end. */
    public void addAll(List<T> items) {
        if (items != null) {
            list.addAll(items);
        }
        notifyDataSetChanged();
    }

    /** Removes every item. */
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /** A click on itemView, whose tag is its holder, goes to clickListener with the row's item. */
    protected void setItemClick(View itemView) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = ((RecyclerView.ViewHolder) v.getTag()).getAdapterPosition();
                if (clickListener != null && pos != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(v, pos, list.get(pos));
                }
            }
        });
    }
}
