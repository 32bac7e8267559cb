package com.quavatra.bill.module.skin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatra.bill.R;
import com.zhy.changeskin.SkinManager;

import java.util.List;

/**
 * The skin grid: name, VIP mark, and in use / download progress / size. Each item's tag is its
 * SkinPackageInfo, and a tap goes to the listener given.
 */
public class SkinAdapter extends RecyclerView.Adapter<SkinAdapter.Holder> {

    private final Context context;
    private final List<SkinPackageInfo> skins;
    /** The tab shown ("icon" or "nav"); the list holds only its skins. */
    private String category;
    private final View.OnClickListener listener;

    @SuppressWarnings("unchecked")
    public SkinAdapter(Context context, List skins, int skinType, String category, View.OnClickListener listener) {
        this.context = context;
        this.skins = skins;
        this.category = category;
        this.listener = listener;
    }

    public void clearItems() {
        skins.clear();
        notifyDataSetChanged();
    }

    /** Copies the items, so the caller's list stays its own. */
    @SuppressWarnings("unchecked")
    public void addItems(List items) {
        skins.addAll(items);
        notifyDataSetChanged();
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /** Empties the grid until the new category's skins arrive. */
    public void refreshCategory() {
        clearItems();
    }

    @Override
    public int getItemCount() {
        return skins.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_skin, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SkinPackageInfo skin = skins.get(position);
        holder.itemView.setTag(skin);
        holder.itemView.setOnClickListener(listener);
        holder.name.setText(skin.name);
        holder.vip.setVisibility(skin.vipLevel > 0 ? View.VISIBLE : View.GONE);
        String applied = SkinManager.getInstance().getSuffix();
        boolean inUse = skin.file == null ? TextUtils.isEmpty(applied) : applied.equals(skin.key);
        if (inUse) {
            holder.state.setText("使用中");
        } else if (skin.progress > 0 && skin.progress < 100) {
            holder.state.setText("下载中 " + skin.progress + "%");
        } else {
            holder.state.setText(skin.file == null ? "默认" : SkinStore.formatSize(skin.file.getSize()));
        }
        // The skin in use is drawn in its own colour.
        int color = context.getResources().getColor(R.color.white);
        if (inUse) {
            color = SkinManager.getInstance().getResourceManager().getColor("title_bg_color");
        }
        holder.itemView.setBackgroundColor(color);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;
        final TextView vip;

        Holder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.tvSkinName);
            state = (TextView) view.findViewById(R.id.tvSkinState);
            vip = (TextView) view.findViewById(R.id.tvSkinVip);
        }
    }
}
