/*
 * Shows a list of invited friends in a RecyclerView, one row per string of the form
 * "nickname|state". The adapter works on the list passed to its constructor, so addData and clear
 * change that list directly and then redraw all rows. Each bind splits its item into the name and
 * state views of an item_invite row.
 */
package com.quavatra.bill.vip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatra.bill.R;

import java.util.List;

/**
 * Invited friends, one a row; an item is "nickname|state".
 */
public class InviteListAdapter extends RecyclerView.Adapter<InviteListAdapter.Holder> {

    private final Context context;
    private final List<String> items;

    public InviteListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    /** Appends the items; the caller keeps its own list. */
    public void addData(List<String> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_invite, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Limit 2 splits at the first bar only: "Ann|joined|x" gives name "Ann" and state
        // "joined|x". "Ann" alone gives one part, so the state below falls back to empty.
        String[] parts = items.get(position).split("\\|", 2);
        holder.name.setText(parts[0]);
        holder.state.setText(parts.length > 1 ? parts[1] : "");
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;

        Holder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.tvInviteFriend);
            state = (TextView) view.findViewById(R.id.tvInviteState);
        }
    }
}
