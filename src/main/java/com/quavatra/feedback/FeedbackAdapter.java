/*
 * Shows a feedback conversation as RecyclerView rows, aligning each message by its sender and
 * showing either its text or its image loaded with Glide. The adapter holds the list passed in and
 * appends to it with addItems or addItem, notifying only the inserted range. Row taps go to the
 * listener with the message and its current position.
 */
package com.quavatra.feedback;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavatra.lib_ad.R;
import com.yuyh.easyadapter.OnItemClickListener;

import java.io.File;
import java.util.List;

/**
 * The chat rows: the user's messages on the right, replies on the left; text, or the image (the
 * file on this device when readable, else its URL).
 */
public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.Holder> {

    private final Context context;
    private final List<FeedbackMessage> messages;
    private final OnItemClickListener<FeedbackMessage> listener;

    public FeedbackAdapter(Context context, List<FeedbackMessage> messages, OnItemClickListener<FeedbackMessage> listener) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
    }

    public void addItems(List<FeedbackMessage> items) {
        // Start is read before addAll: with 3 messages and 2 new ones, rows 3 and 4 are announced
        // as inserted.
        int start = messages.size();
        messages.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public void addItem(FeedbackMessage message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_feedback, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final FeedbackMessage message = messages.get(position);
        boolean mine = "user".equals(message.sender);
        ((LinearLayout) holder.itemView).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
        holder.text.setBackgroundResource(mine ? R.color.title_bg_color : R.color.white);
        holder.text.setTextColor(ContextCompat.getColor(context, mine ? R.color.white : R.color.text_color));
        if ("IMG".equals(message.type)) {
            holder.text.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            // A null localPath skips the file check; a path whose file is gone or unreadable also
            // falls back to the URL in content.
            File file = message.localPath == null ? null : new File(message.localPath);
            if (file != null && file.canRead()) {
                Glide.with(context).load(file).into(holder.image);
            } else {
                Glide.with(context).load(message.content).into(holder.image);
            }
        } else {
            holder.image.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(message.content);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's position at tap time rather than at bind
                // time. The listener must not be null.
                listener.onItemClick(v, holder.getAdapterPosition(), message);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.tvContent);
            image = (ImageView) itemView.findViewById(R.id.imgContent);
        }
    }
}
