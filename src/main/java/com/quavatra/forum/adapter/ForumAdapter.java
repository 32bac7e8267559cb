/*
 * Lists forum posts mixed with native ad views in one RecyclerView. The data list holds PostModel
 * and NativeExpressADView objects, and each item's class picks its view type. Ad rows get an empty
 * FrameLayout that hosts the ad view, while post rows are filled from item_post. Callers change
 * the list through addData, reset, clearData, addAdView and removeItem, and only addData and reset
 * notify the view themselves.
 */
package com.quavatra.forum.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavatra.forum.R;
import com.quavatra.forum.model.PostModel;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.yuyh.easyadapter.OnItemClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of posts (author, date and forum, title, text, comment count) and of native ads. The
 * author's icon and name carry the author as tag, the date the post's forum; their clicks go to
 * avatarClick, a row's click to itemClick.
 */
public class ForumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_POST = 0;
    private static final int TYPE_AD = 1;

    private final Context context;
    private final List<Object> data;
    private final OnItemClickListener<PostModel> itemClick;
    private final View.OnClickListener avatarClick;
    /**
     * Formats createdAt as month-day and hour:minute.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    public ForumAdapter(Context context, List<Object> data, OnItemClickListener<PostModel> itemClick, View.OnClickListener avatarClick) {
        this.context = context;
        this.data = data;
        this.itemClick = itemClick;
        this.avatarClick = avatarClick;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not an ad is treated as a post, so the list must hold only these two
        // types. Another type throws on the PostModel cast when bound.
        return data.get(position) instanceof NativeExpressADView ? TYPE_AD : TYPE_POST;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = viewType == TYPE_AD ? new FrameLayout(context)
                : LayoutInflater.from(context).inflate(R.layout.item_post, parent, false);
        // An empty anonymous subclass because RecyclerView.ViewHolder is abstract; rows are read
        // through itemView on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        View row = holder.itemView;
        if (getItemViewType(position) == TYPE_AD) {
            NativeExpressADView adView = (NativeExpressADView) data.get(position);
            ((FrameLayout) row).removeAllViews();
            // The ad view may still sit in another recycled frame, and a view that has a parent
            // cannot be added again, so it is detached first.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            ((FrameLayout) row).addView(adView);
            // Rendered on every bind, after it is attached to this row.
            adView.render();
            return;
        }
        final PostModel post = (PostModel) data.get(position);
        String date = dateFormat.format(new Date(post.createdAt));
        // A post in forum "最新" shows its time followed by " · 最新"; without a forum name only the
        // time shows.
        if (post.forum != null && post.forum.name != null) {
            date += " · " + post.forum.name;
        }
        // The icon gets null text so it is never cast to TextView. The icon and name carry the
        // author as tag and the date carries the forum, for avatarClick to read.
        bind(row.findViewById(R.id.user_icon), null, post.author);
        bind(row.findViewById(R.id.username), PostModel.nameOf(post.author), post.author);
        bind(row.findViewById(R.id.date), date, post.forum);
        ((TextView) row.findViewById(R.id.tvPostTitle)).setText(post.title);
        ((TextView) row.findViewById(R.id.tvPostContent)).setText(post.content);
        ((TextView) row.findViewById(R.id.tvCommentCount)).setText("评论 " + post.commentCount);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured at bind time, together with the post.
                itemClick.onItemClick(v, position, post);
            }
        });
    }

    private void bind(View view, String text, Object tag) {
        // Null text leaves the view's text unchanged.
        if (text != null) {
            ((TextView) view).setText(text);
        }
        view.setTag(tag);
        view.setOnClickListener(avatarClick);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public List<Object> getDataList() {
        return data;
    }

    /** Empties the list; the next addData shows the change. */
    public void clearData() {
        data.clear();
    }

    public void addData(List<Object> list) {
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void reset() {
        data.clear();
        notifyDataSetChanged();
    }

    /** Inserts an ad row; the caller notifies. */
    public void addAdView(int position, NativeExpressADView adView) {
        data.add(position, adView);
    }

    /** Removes a row; the caller notifies. */
    public void removeItem(int position) {
        data.remove(position);
    }
}
