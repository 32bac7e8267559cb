/*
 * Shows the preset assets offered for adding as rows of icon and name. onBindViewHolder takes each
 * row's icon from the item's type and picIndex via AssetsSelectAdapter.pick, then wires the row's
 * click through the base class. The holder stores itself as the view's tag, which the click
 * handler reads to find the row's position.
 */
package com.quavatra.bill.module.bill.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.yuyh.easyadapter.OnItemClickListener;

import java.util.List;

/**
 * The preset banks, credit entries or wallets of AssetsAddListActivity: icon and name.
 * The icon comes from type and picIndex, in the order of that screen's lists.
 */
public class AssetsAddListAdapter extends AssetsBaseAdapter<AssetsModel, AssetsAddListAdapter.ViewHolder> {

    /**
     * Three wallet icons, indexed by picIndex, for any type other than 1 and 2.
     */
    private static final int[] WALLET_ICONS = { R.drawable.icon_assets_ali, R.drawable.icon_assets_wx,
            R.drawable.icon_assets_wallet };

    public AssetsAddListAdapter(Context context, List<AssetsModel> list, OnItemClickListener<AssetsModel> clickListener) {
        super(context, list, clickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_assets_add_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AssetsModel item = list.get(position);
        holder.icon.setImageResource(iconOf(item));
        holder.name.setText(item.name);
        // Set on each bind; the new listener replaces the old one on that view, so rebinding does
        // not stack listeners.
        setItemClick(holder.itemView);
    }

    private static int iconOf(AssetsModel item) {
        if (item.type == 1) {
            return AssetsSelectAdapter.pick(AssetsSelectAdapter.BANK_ICONS, item.picIndex);
        } else if (item.type == 2) {
            return AssetsSelectAdapter.pick(AssetsSelectAdapter.CREDIT_ICONS, item.picIndex);
        }
        // Types 1 and 2 pick from AssetsSelectAdapter's bank and credit tables; every other type,
        // 0 included, falls through to the wallet table here.
        return AssetsSelectAdapter.pick(WALLET_ICONS, item.picIndex);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            // setItemClick reads this tag to get the holder and its position; without it a click
            // cannot find its row.
            itemView.setTag(this);
            icon = (ImageView) itemView.findViewById(R.id.imgIcon);
            name = (TextView) itemView.findViewById(R.id.tvName);
        }
    }
}
