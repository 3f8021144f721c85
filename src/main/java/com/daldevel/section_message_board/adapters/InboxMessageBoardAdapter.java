/*
 * Lists message board threads page by page, with a null entry at the end of mList standing for a
 * loading footer. addAll removes the footer, appends a page and puts the footer back unless that
 * was the last page. Binding the footer calls OnBottomReachedListener, which lets the caller fetch
 * getNextPageNum. The page counter only moves through setCurrPageNum, and clear resets it along
 * with the last-page flag, so paging starts again from page 1.
 */
package com.daldevel.section_message_board.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daldevel.R;
import com.daldevel.api.models.FetchMessagesThreads;
import com.daldevel.section_message_board.helper.MessageBoardHelper;
import com.daldevel.view.CircleTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InboxMessageBoardAdapter extends RecyclerView.Adapter<InboxMessageBoardAdapter.CustomViewHolder> {

    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_LOADING = 2;

    /**
     * Receives taps on thread rows. When it is null, taps do nothing.
     */
    private final OnAdapterListener mListener;
    private final List<FetchMessagesThreads> mList = new ArrayList<>();

    /**
     * The last page number the caller reported as loaded; 0 means none yet.
     */
    private int mCurrPageNum;
    private boolean mLastPage;
    private final MessageBoardHelper.OnBottomReachedListener mOnBottomReachedListener;


    public InboxMessageBoardAdapter(OnAdapterListener listener, MessageBoardHelper.OnBottomReachedListener onBottomReachedListener) {
        mListener = listener;
        mOnBottomReachedListener = onBottomReachedListener;
        mCurrPageNum = 0;
        mLastPage = false;
    }

    /**
     * For example, with 10 threads and a footer, adding 10 more with lastPage false leaves 20
     * threads and a footer, 21 items in all. With lastPage true it leaves 20 threads and no
     * footer.
     */
    public void addAll(List<FetchMessagesThreads> list, boolean lastPage) {
        stopLoading();
        mList.addAll(list);
        mLastPage = lastPage;
        if (!lastPage) {
            startLoading();
        }
        notifyDataSetChanged();
    }

    public void updateItem(int index) {
        if (index >= 0 && index < mList.size())
            notifyItemChanged(index);
    }

    /**
     * Removes the footer and appends one thread without putting the footer back, so no
     * bottom-reached call fires until a later addAll or startLoading restores it.
     */
    public void addItem(FetchMessagesThreads thread) {
        stopLoading();
        mList.add(thread);
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        mCurrPageNum = 0;
        mLastPage = false;
        notifyDataSetChanged();
    }

    public void setCurrPageNum(int page) {
        mCurrPageNum = page;
    }

    public boolean isLastPage() {
        return mLastPage;
    }


    /**
     * Stays true until setCurrPageNum gets a non-zero page, and becomes true again after clear.
     */
    public boolean noPageAdded() {
        return mCurrPageNum == 0;
    }

    /**
     * For example, after setCurrPageNum(3) the next page to request is 4, and after clear it is 1.
     */
    public int getNextPageNum() {
        return mCurrPageNum + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading footer
        if (mList.get(position) != null) {
            return VIEW_TYPE_ITEM;
        }
        return VIEW_TYPE_LOADING;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view;
        // Compares with the literal 1, the value of VIEW_TYPE_ITEM. Any other type, including
        // VIEW_TYPE_LOADING, gets the loading row.
        if(type==1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inbox_message_board, parent, false);
            return new DataViewHolder(view);
        }else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inbox_mb_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder customHolder, final int position) {

        // Binding the footer means it has come into view, so this is where the listener is asked
        // for the next page. It fires on every bind of the footer.
        if(customHolder instanceof LoadingViewHolder) {
            mOnBottomReachedListener.onBottomReached();
        }else{
            final FetchMessagesThreads threadsObj = mList.get(position);
            DataViewHolder holder = (DataViewHolder)customHolder;
            if (!TextUtils.isEmpty(threadsObj.getSubject())) {
                holder.title.setText(threadsObj.getSubject());
                holder.title.setContentDescription("Subject . " + threadsObj.getSubject());
            } else {
                holder.title.setText("");
                holder.title.setContentDescription(null);
            }
            if (!TextUtils.isEmpty(threadsObj.getMessage())) {
                holder.message.setText(threadsObj.getMessage());
                holder.message.setContentDescription(". Question. " + threadsObj.getMessage());
            } else {
                holder.message.setText("");
                holder.message.setContentDescription(null);
            }
            // When comments are null, the replies line is cleared.
            if (threadsObj.getComments() != null) {
                String s;
                // For example, the display name "user1" with 3 comments gives "By user1 (3
                // Replies)", and no name gives "(3 Replies)".
                if (threadsObj.getDisplayName() != null && !threadsObj.getDisplayName().isEmpty()) {
                    s = String.format(Locale.getDefault(),"By %s (%d Replies)", threadsObj.getDisplayName(), threadsObj.getComments().size());
                } else {
                    s = String.format(Locale.getDefault(),"(%d Replies)", threadsObj.getComments().size());
                }
                holder.replies.setText(s);
                holder.replies.setContentDescription((TextUtils.isEmpty(threadsObj.getDisplayName()) ? "" : ". Posted by " + threadsObj.getDisplayName() + " ") + ". (" + threadsObj.getComments().size() + " Replies)");
            } else {
                holder.replies.setText("");
                holder.replies.setContentDescription(null);
            }

            String url = threadsObj.getDisplayPhoto();
            int defaultIcon = threadsObj.getDefaultPhoto();
            // Chooses the avatar in this order: the URL unless it is empty or a single space, then
            // the non-zero default icon, then the grey account drawable. Each is cropped to a
            // circle.
            if (!TextUtils.isEmpty(url) && !" ".equals(url)) {
                Glide.with(holder.image.getContext()).load(url)
                        .transform(new CircleTransform())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.image);
            } else {
                if (defaultIcon != 0) {
                    Glide.with(holder.image.getContext()).load(defaultIcon)
                            .transform(new CircleTransform())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.image);
                } else {
                    Glide.with(holder.image.getContext()).load(R.drawable.ico_account_grey)
                            .transform(new CircleTransform())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.image);
                }
            }

            if (!TextUtils.isEmpty(threadsObj.getTimestamp())) {
                holder.date.setText(MessageBoardHelper.getMBDateInDisplayFormat(threadsObj.getTimestamp()));
            } else {
                holder.date.setText("");
            }

            // The click reports the position and thread captured at this bind.
            holder.main.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onClick(position, threadsObj);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class CustomViewHolder extends RecyclerView.ViewHolder {

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    static class DataViewHolder extends CustomViewHolder {
        AppCompatTextView title, message, replies, date;
        ImageView image;
        View main;


        DataViewHolder(@NonNull View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            message = view.findViewById(R.id.message);
            replies = view.findViewById(R.id.replies);
            date = view.findViewById(R.id.date);
            main = view.findViewById(R.id.main);
        }

    }

    static class LoadingViewHolder extends CustomViewHolder {

        public LoadingViewHolder(@NonNull View view) {
            super(view);
        }
    }

    /**
     * Appends the null footer at index size - 1 and notifies only that insertion.
     */
    public void startLoading() {
        mList.add(null);
        notifyItemInserted(mList.size() - 1);
    }

    public void stopLoading() {
        // Only a trailing null is removed, so calling this with no footer changes nothing. After
        // the removal the size equals the footer's old index: with 11 items, the footer at 10 is
        // removed and the size becomes 10, which is the position passed to notifyItemRemoved.
        if (!mList.isEmpty() && mList.get(mList.size() - 1) == null) {
            mList.remove(mList.size() - 1);
            notifyItemRemoved(mList.size());
        }
    }

    /**
     * Called with the tapped row's position and its thread.
     */
    public interface OnAdapterListener {
        void onClick(int position, FetchMessagesThreads thread);
    }
}
