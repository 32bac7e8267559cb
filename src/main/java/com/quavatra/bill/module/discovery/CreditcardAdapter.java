/*
 * Adapter that lists credit-card guides, one row per guide, showing each guide's name in the
 * platform's simple_list_item_1 row. setCards swaps in a new list and redraws the list, and
 * getItem returns the guide itself for click handlers.
 */
package com.quavatra.bill.module.discovery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row a guide, showing its name.
 */
public class CreditcardAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount works before setCards is called.
     */
    private List<CreditcardModel> cards = new ArrayList<CreditcardModel>();

    public void setCards(List<CreditcardModel> cards) {
        // Keeps the caller's list itself, not a copy; the list must be non-null because getCount
        // calls size on it.
        this.cards = cards;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root view of simple_list_item_1 is a TextView, which is why the cast below holds
            // for both new and recycled rows.
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(cards.get(position).cardName);
        return convertView;
    }
}
