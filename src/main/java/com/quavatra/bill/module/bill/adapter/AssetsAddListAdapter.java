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
import com.yuyh.a.c.c;

import java.util.ArrayList;
import java.util.List;

/**
 * The preset banks, credit entries or wallets of AssetsAddListActivity: icon and name.
 * The icon comes from type and picIndex, in the order of that screen's lists.
 */
public class AssetsAddListAdapter extends RecyclerView.Adapter<AssetsAddListAdapter.ViewHolder> {

    private static final int[] BANK_ICONS = { R.drawable.icon_assets_bank_pbc, R.drawable.icon_assets_bank_ccb,
            R.drawable.icon_assets_bank_abc, R.drawable.icon_assets_bank_icbc, R.drawable.icon_assets_bank_cmb,
            R.drawable.icon_assets_bank_bcm, R.drawable.icon_assets_bank_ccbc, R.drawable.icon_assets_bank_pdb,
            R.drawable.icon_assets_bank_ceb, R.drawable.icon_assets_bank_gdb, R.drawable.icon_assets_bank_others };
    private static final int[] CREDIT_ICONS = { R.drawable.icon_assets_credit_ali, R.drawable.icon_assets_credit_jd,
            R.drawable.icon_assets_bank_pbc, R.drawable.icon_assets_bank_ccb, R.drawable.icon_assets_bank_abc,
            R.drawable.icon_assets_bank_icbc, R.drawable.icon_assets_bank_cmb, R.drawable.icon_assets_bank_bcm,
            R.drawable.icon_assets_bank_ccbc, R.drawable.icon_assets_bank_pdb, R.drawable.icon_assets_bank_ceb,
            R.drawable.icon_assets_bank_gdb, R.drawable.icon_assets_credit_others };
    private static final int[] WALLET_ICONS = { R.drawable.icon_assets_ali, R.drawable.icon_assets_wx,
            R.drawable.icon_assets_wallet };

    private Context context;
    private List<AssetsModel> list = new ArrayList<AssetsModel>();
    private c<AssetsModel> clickListener;

    public AssetsAddListAdapter(Context context, List<AssetsModel> list, c<AssetsModel> clickListener) {
        this.context = context;
        if (list != null) {
            this.list.addAll(list);
        }
        this.clickListener = clickListener;
    }

    /** Adds the items at the end. */
    public void a(List<AssetsModel> items) {
        if (items != null) {
            list.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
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
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = ((RecyclerView.ViewHolder) v.getTag()).getAdapterPosition();
                if (clickListener != null && pos != RecyclerView.NO_POSITION) {
                    clickListener.a(v, pos, list.get(pos));
                }
            }
        });
    }

    private static int iconOf(AssetsModel item) {
        int[] icons;
        if (item.type == 1) {
            icons = BANK_ICONS;
        } else if (item.type == 2) {
            icons = CREDIT_ICONS;
        } else {
            icons = WALLET_ICONS;
        }
        // picIndex is 1-based; out of range gives the list's last ("others") icon
        if (item.picIndex > 0 && item.picIndex <= icons.length) {
            return icons[item.picIndex - 1];
        }
        return icons[icons.length - 1];
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
            icon = (ImageView) itemView.findViewById(R.id.imgIcon);
            name = (TextView) itemView.findViewById(R.id.tvName);
        }
    }
}
