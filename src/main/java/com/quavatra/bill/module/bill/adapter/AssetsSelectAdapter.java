/*
 * Binds asset rows for a RecyclerView, each showing an icon, the name with any card number, an
 * optional extra line and the formatted value. onCreateViewHolder inflates the row and ViewHolder
 * looks up its four views once. onBindViewHolder hands the item to the static bind and registers
 * the row for the base class's click handling. bind, iconOf and pick keep no adapter state. The
 * icon comes from the asset's type, and for card and wallet types also from its 1-based picIndex
 * into one of the icon arrays.
 */
package com.quavatra.bill.module.bill.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.yuyh.easyadapter.OnItemClickListener;

import java.util.List;

/**
 * The assets to pick from (AssetsSelectActivity): icon, name(cardNum), extra and value.
 */
public class AssetsSelectAdapter extends AssetsBaseAdapter<AssetsModel, AssetsSelectAdapter.ViewHolder> {

    // picIndex is 1-based into these, in the order of AssetsAddListActivity's lists
    static final int[] BANK_ICONS = { R.drawable.icon_assets_bank_pbc, R.drawable.icon_assets_bank_ccb,
            R.drawable.icon_assets_bank_abc, R.drawable.icon_assets_bank_icbc, R.drawable.icon_assets_bank_cmb,
            R.drawable.icon_assets_bank_bcm, R.drawable.icon_assets_bank_ccbc, R.drawable.icon_assets_bank_pdb,
            R.drawable.icon_assets_bank_ceb, R.drawable.icon_assets_bank_gdb, R.drawable.icon_assets_bank_others };
    /**
     * Holds two credit icons, then the same ten bank icons BANK_ICONS has from pbc to gdb, then
     * its own "others" icon, 13 in all. So picIndex 3 here gives the icon that picIndex 1 gives
     * for a bank card.
     */
    static final int[] CREDIT_ICONS = { R.drawable.icon_assets_credit_ali, R.drawable.icon_assets_credit_jd,
            R.drawable.icon_assets_bank_pbc, R.drawable.icon_assets_bank_ccb, R.drawable.icon_assets_bank_abc,
            R.drawable.icon_assets_bank_icbc, R.drawable.icon_assets_bank_cmb, R.drawable.icon_assets_bank_bcm,
            R.drawable.icon_assets_bank_ccbc, R.drawable.icon_assets_bank_pdb, R.drawable.icon_assets_bank_ceb,
            R.drawable.icon_assets_bank_gdb, R.drawable.icon_assets_credit_others };
    /**
     * Private because only iconOf reads it, unlike the two package-visible arrays.
     */
    private static final int[] WALLET_ICONS = { R.drawable.icon_assets_wallet_ali, R.drawable.icon_assets_wallet_wx,
            R.drawable.icon_assets_wallet_others };

    public AssetsSelectAdapter(Context context, List<AssetsModel> list, OnItemClickListener<AssetsModel> clickListener) {
        super(context, list, clickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_assets_select, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bind(holder, list.get(position));
        // Runs on every bind, so a recycled holder is registered again for its new position.
        setItemClick(holder.itemView);
    }

    /** Icon, name(cardNum), extra (hidden when empty) and value of an asset row. */
    static void bind(ViewHolder holder, AssetsModel item) {
        holder.icon.setImageResource(iconOf(item));
        // TextUtils.isEmpty treats null like "", so either shows the bare name. Name "Card" with
        // cardNum "1234" shows "Card(1234)".
        if (TextUtils.isEmpty(item.cardNum)) {
            holder.name.setText(item.name);
        } else {
            holder.name.setText(item.name + "(" + item.cardNum + ")");
        }
        if (TextUtils.isEmpty(item.extra)) {
            // GONE takes the view out of the layout rather than leaving a blank gap.
            holder.extra.setVisibility(View.GONE);
        } else {
            // Visibility is set again because a recycled holder may still be GONE from an earlier
            // item that had no extra.
            holder.extra.setVisibility(View.VISIBLE);
            holder.extra.setText(item.extra);
        }
        holder.value.setText(PrefUtils.formatMoney(item.value));
    }

    private static int iconOf(AssetsModel item) {
        // Types 0, 4 and 5 have one fixed icon each, and 1 to 3 pick from an array by picIndex.
        // Any other type, including 6, gets the generic "others" icon.
        switch (item.type) {
            case 0:
                return R.drawable.icon_assets_cash1;
            case 1:
                return pick(BANK_ICONS, item.picIndex);
            case 2:
                return pick(CREDIT_ICONS, item.picIndex);
            case 3:
                return pick(WALLET_ICONS, item.picIndex);
            case 4:
                return R.drawable.icon_assets_liabilities1;
            case 5:
                return R.drawable.icon_assets_claim1;
            default:
                return R.drawable.icon_assets_others1;
        }
    }

    // out of range: the list's last ("others") icon
    static int pick(int[] icons, int picIndex) {
        // Example with BANK_ICONS (11 entries): picIndex 1 gives icons[0], 11 gives icons[10], and
        // 0, a negative number or 12 fall back to icons[10].
        if (picIndex > 0 && picIndex <= icons.length) {
            return icons[picIndex - 1];
        }
        return icons[icons.length - 1];
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView extra;
        TextView value;

        ViewHolder(View itemView) {
            super(itemView);
            // Tags the row with its holder, so code that only has the row view can get back to its
            // holder.
            itemView.setTag(this);
            icon = (ImageView) itemView.findViewById(R.id.imgIcon);
            name = (TextView) itemView.findViewById(R.id.tvName);
            extra = (TextView) itemView.findViewById(R.id.tvExtra);
            value = (TextView) itemView.findViewById(R.id.tvValue);
        }
    }
}
