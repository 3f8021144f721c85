/*
 * Shows a message board thread and its comments in a RecyclerView, using one holder class for
 * both. Each item's type (1 for a thread, 2 for a comment) is remapped to 4 or 3 when its author
 * id matches the stored user id, and that picks the own-post layout. onBindViewHolder then folds
 * the four types back into thread or comment binding. updateUI resets the shared fields before
 * bind fills in the thread subject or the comment's instructor badge, so a recycled row never
 * keeps another item's header or badge.
 */
package com.daldevel.section_message_board.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daldevel.R;
import com.daldevel.api.models.BaseFetchMessages;
import com.daldevel.api.models.FetchMessagesComment;
import com.daldevel.api.models.FetchMessagesThreads;
import com.daldevel.section_message_board.helper.MessageBoardHelper;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.view.CircleTransform;

import java.util.ArrayList;
import java.util.List;

public class DetailsMessageBoardAdapter extends RecyclerView.Adapter<DetailsMessageBoardAdapter.CommentViewHolder> {

    private final Context mContext;
    /**
     * Items of type 1 must be FetchMessagesThreads and items of type 2 must be
     * FetchMessagesComment, because getItemViewType and bind cast them on that basis.
     */
    private final List<BaseFetchMessages> mList = new ArrayList<>();

    public DetailsMessageBoardAdapter(Context context) {
        mContext = context;
    }

    /**
     * Appends at the end and redraws the whole list, not just the inserted row.
     */
    public void addItem(BaseFetchMessages comment) {
        mList.add(comment);
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int type = mList.get(position).getType();
        // The user id is made into a string so it can be compared by equals with the author id.
        // For example, user 42 becomes "42" and matches only an author id of exactly "42".
        String id = "" + SharedPreferenceUtility.getUserId(mContext);
        // Items written by the current user get their own view types
        if (type == 2 && id.equals(((FetchMessagesComment) mList.get(position)).getAuthorId())) {
            type = 3;
        } else if (type == 1 && id.equals(((FetchMessagesThreads) mList.get(position)).getAuthorId())) {
            type = 4;
        }
        return type;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Types 3 and 4 share the own-post layout, and every other type uses the standard layout.
        if (viewType == 3 || viewType == 4) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_details_message_board_your_comment, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_details_message_board, parent, false);
        }
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        // The type is computed again here rather than read from the holder. A type outside 1 to 4
        // leaves the holder showing whatever it last bound.
        switch (getItemViewType(position)){
            case 1:
            case 4:
                //thread
                holder.bind(mList.get(position),true);
                break;
            case 2:
            case 3:
                //comment
                holder.bind(mList.get(position),false);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private void setupProfilePicture(String url, int defaultIcon, ImageView imageView){
        // Chooses the avatar source in this order: a non-empty URL that is not a single space,
        // then the item's default icon resource when it is non-zero, then the grey account
        // drawable. Each is cropped to a circle with full disk caching.
        if (!TextUtils.isEmpty(url) && !" ".equals(url)) {
            Glide.with(imageView.getContext()).load(url)
                    .transform(new CircleTransform())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else {
            if (defaultIcon != 0) {
                Glide.with(imageView.getContext()).load(defaultIcon)
                        .transform(new CircleTransform())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageView);
            } else {
                Glide.with(imageView.getContext()).load(R.drawable.ico_account_grey)
                        .transform(new CircleTransform())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageView);
            }
        }
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImage;
        private final AppCompatTextView mHeader, mMessage, mName, mDate;
        private final CardView mInstructor;

        CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.image);
            mHeader = itemView.findViewById(R.id.header);
            mMessage = itemView.findViewById(R.id.message);
            mName = itemView.findViewById(R.id.name);
            mDate = itemView.findViewById(R.id.date);
            mInstructor = itemView.findViewById(R.id.instructor);
        }

        /**
         * isThread decides the cast, so it must match the item's real class.
         */
        void bind(BaseFetchMessages obj, boolean isThread) {
            if(isThread){
                FetchMessagesThreads threadObj = (FetchMessagesThreads)obj;
                updateUI(threadObj.getMessage(), threadObj.getDisplayName(), threadObj.getTimestamp(),
                        threadObj.getDisplayPhoto(), threadObj.getDefaultPhoto());
                if (!TextUtils.isEmpty(threadObj.getSubject())) {
                    mHeader.setText(threadObj.getSubject());
                    mHeader.setContentDescription("Subject. " + threadObj.getSubject());
                    mHeader.setVisibility(View.VISIBLE);
                } else {
                    mHeader.setVisibility(View.GONE);
                }
            }else{
                FetchMessagesComment commentObj = (FetchMessagesComment)obj;
                updateUI(commentObj.getMessage(), commentObj.getDisplayName(), commentObj.getTimestamp(),
                        commentObj.getDisplayPhoto(), commentObj.getDefaultPhoto());
                if (commentObj.isInstructor()) {
                    mInstructor.setVisibility(View.VISIBLE);
                    mInstructor.setCardBackgroundColor(mContext.getResources().getColor(R.color.app_theme_color));
                } else {
                    mInstructor.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Hides the header and the badge first, so bind only has to turn them back on. An empty
         * message becomes empty text, and an empty name gives an anonymous description. The
         * timestamp is shown in MessageBoardHelper's format only when it is present.
         */
        void updateUI(String message, String displayName, String timestamp, String url, int defaultIcon){
            setupProfilePicture(url, defaultIcon, mImage);
            mHeader.setVisibility(View.GONE);
            mInstructor.setVisibility(View.GONE);
            mMessage.setText(TextUtils.isEmpty(message) ? "" : message);
            if (!TextUtils.isEmpty(displayName)) {
                mName.setText("By " + displayName);
                mName.setContentDescription(".Posted by. " + displayName);
            } else {
                mName.setText("");
                mName.setContentDescription(".Posted by Anonymous");
            }
            mDate.setText(!TextUtils.isEmpty(timestamp) ? MessageBoardHelper.getMBDateInDisplayFormat(timestamp) : "");
        }
    }
}
