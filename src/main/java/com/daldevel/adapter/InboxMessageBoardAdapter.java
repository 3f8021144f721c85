/*
 * Shows a list of message board threads, each row with subject, message text, author and reply
 * count, a circular author picture and a formatted date. addAll and addItem append threads and
 * clear empties the list, each refreshing the whole view. onBindViewHolder fills every view on
 * each bind and clears those whose data is missing. A tap hands the row's thread to the listener
 * given at construction when it is not null.
 */
package com.daldevel.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daldevel.R;
import com.daldevel.api.models.FetchMessagesThreads;
import com.daldevel.util.CommonUtils;
import com.daldevel.view.CircleTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InboxMessageBoardAdapter extends RecyclerView.Adapter<InboxMessageBoardAdapter.ItemViewHolder> {

    /**
     * Final reference: the list object itself never changes, only its contents through the methods
     * below.
     */
    private final List<FetchMessagesThreads> mList = new ArrayList<>();
    private final OnAdapterListener mListener;

    public InboxMessageBoardAdapter(OnAdapterListener listener) {
        mListener = listener;
    }

    public void addAll(List<FetchMessagesThreads> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    public void addItem(FetchMessagesThreads item) {
        mList.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_inbox_message_board, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        FetchMessagesThreads message = mList.get(position);

        // Subject and message text are set when they are non-empty and cleared otherwise.
        if (!TextUtils.isEmpty(message.getSubject())) {
            holder.title.setText(message.getSubject());
            holder.title.setContentDescription("Subject . "+ message.getSubject());
        } else {
            // Null text and description clear what a recycled holder showed for an earlier thread.
            holder.title.setText(null);
            holder.title.setContentDescription(null);
        }

        if (!TextUtils.isEmpty(message.getMessage())) {
            holder.message.setText(message.getMessage());
            holder.message.setContentDescription(". Question. "+message.getMessage());
        } else {
            holder.message.setText(null);
            holder.message.setContentDescription(null);
        }


        // The reply line is set when the comment list is non-null and cleared otherwise. An empty
        // list reads "(0 Replies)".
        if (message.getComments() != null) {
            // With a display name and 3 comments the line reads "By <name> (3 Replies)"; without a
            // name it is "(3 Replies)". The count is formatted with the device locale.
            if(message.getDisplayName()!=null && !message.getDisplayName().isEmpty())
                holder.replies.setText(String.format(Locale.getDefault(), "By %s (%d Replies)", message.getDisplayName(), message.getComments().size()));
            else
              holder.replies.setText(String.format(Locale.getDefault(), "(%d Replies)", message.getComments().size()));
            // Screen readers hear ". Posted by <name> . (3 Replies)", or just ". (3 Replies)" when
            // the name is null or empty.
            holder.replies.setContentDescription((TextUtils.isEmpty(message.getDisplayName()) ? "" : ". Posted by "+message.getDisplayName()+" ")+". ("+message.getComments().size()+" Replies)");
        } else {
            holder.replies.setText(null);
            holder.replies.setContentDescription(null);
        }

        String imageUrl = message.getDisplayPhoto();
        int defaultPhoto = message.getDefaultPhoto();
        // The picture falls back from the URL, unless it is empty or a single space, to the
        // thread's default drawable id when non-zero, and then to the grey account icon. Each
        // choice is cropped to a circle and cached on disk.
        if (!TextUtils.isEmpty(imageUrl) && !" ".equals(imageUrl)) {
            Glide.with(holder.image.getContext()).load(imageUrl)
                    .transform(new CircleTransform())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.image);
        } else if (defaultPhoto != 0){
            Glide.with(holder.image.getContext())
                    .load(defaultPhoto)
                    .transform(new CircleTransform())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.image);
        } else {
            Glide.with(holder.image.getContext())
                    .load(R.drawable.ico_account_grey)
                    .transform(new CircleTransform())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.image);
        }

        if (!TextUtils.isEmpty(message.getTimestamp())) {
            // The raw timestamp is turned into display text by CommonUtils.getDateToFormat.
            holder.date.setText(CommonUtils.getDateToFormat(message.getTimestamp()));
        } else {
            holder.date.setText(null);
        }

        // A new click handler is set on each bind, so it reports the thread currently shown in the
        // holder.
        holder.main.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onClick(message);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Static, so it holds no reference to the adapter; it only caches the row's views.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private AppCompatTextView title, message, replies, date;
        private View main;

        ItemViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            message = itemView.findViewById(R.id.message);
            replies = itemView.findViewById(R.id.replies);
            date = itemView.findViewById(R.id.date);
            main = itemView.findViewById(R.id.main);
        }
    }

    /**
     * Receives the full thread object of the tapped row.
     */
    public interface OnAdapterListener {
        void onClick(FetchMessagesThreads message);
    }

}
