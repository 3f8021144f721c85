/*
 * Shows a message thread followed by its comments, choosing a row layout by who wrote each item.
 * getItemViewType turns the item's own type (1 for a thread, 2 for a comment) into 3 or 4 when the
 * author id matches the stored user id. onCreateViewHolder picks the layout for that type, and
 * onBindViewHolder binds the item either as a thread header or as a comment. Items are appended
 * one at a time or cleared, and each change refreshes the whole list. The Context given at
 * construction is used to read the user id and the instructor badge colour.
 */
package com.daldevel.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daldevel.R;
import com.daldevel.api.models.BaseFetchMessages;
import com.daldevel.api.models.FetchMessagesComment;
import com.daldevel.api.models.FetchMessagesThreads;
import com.daldevel.util.CommonUtils;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.view.CircleTransform;

import java.util.ArrayList;
import java.util.List;

public class DetailsMessageBoardAdapter extends RecyclerView.Adapter<DetailsMessageBoardAdapter.CommentViewHolder> {

    /**
     * Mixed list of threads and comments; each element's getType decides which concrete class the
     * casts below expect.
     */
    private List<BaseFetchMessages> list = new ArrayList<>();
    private Context context;

    public DetailsMessageBoardAdapter(Context context) {
        this.context = context;
    }

    public void addItem(BaseFetchMessages item) {
        list.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int type = list.get(position).getType();

        // Own comments become type 3, own threads type 4
        String myUserId = SharedPreferenceUtility.getUserId(context) + "";
        // A type 2 item must be a FetchMessagesComment and a type 1 item a FetchMessagesThreads,
        // or these casts throw ClassCastException.
        if (type == 2 &&
                myUserId.equals(((FetchMessagesComment) list.get(position)).getAuthorId())) {
            type = 3;
        }

        if (type == 1 &&
                myUserId.equals(((FetchMessagesThreads) list.get(position)).getAuthorId())) {
            type = 4;
        }

        return type;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 3 and 4 share the layout for the user's own posts; type 1, type 2 and any other
        // value fall to the general layout.
        switch (viewType) {
            case 1:
                return new CommentViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_details_message_board, parent, false));
            case 3:
                return new CommentViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_details_message_board_your_comment, parent, false));
            case 4:
                return new CommentViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_details_message_board_your_comment, parent, false));
            default:
                return new CommentViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_details_message_board, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {

        // Types 1 and 4 are threads and get the subject header; types 2 and 3 are comments. Any
        // other type leaves the holder unbound.
        switch (getItemViewType(position)) {
            case 2:
                holder.bind(list.get(position), false);
                break;
            case 3:
                holder.bind(list.get(position), false);
                break;

            case 1:
                holder.bind(list.get(position), true);
                break;
            case 4:
                holder.bind(list.get(position), true);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private void setupProfilePicture(String imageUrl, int defaultPhoto, ImageView imageView) {
        // Falls back in order: the photo URL unless it is empty or a single space, then the item's
        // default drawable id if non-zero, then the grey account icon; every path crops the image
        // to a circle.
        if (!TextUtils.isEmpty(imageUrl) && !" ".equals(imageUrl)) {
            Glide.with(imageView.getContext()).load(imageUrl)
                    .transform(new CircleTransform())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else if (defaultPhoto != 0){
            Glide.with(imageView.getContext())
                    .load(defaultPhoto)
                    .transform(new CircleTransform())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else {
            Glide.with(imageView.getContext())
                    .load(R.drawable.ico_account_grey)
                    .transform(new CircleTransform())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        }
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private AppCompatTextView name, date, header, message;
        private CardView instructor;

        CommentViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            header = itemView.findViewById(R.id.header);
            message = itemView.findViewById(R.id.message);
            name = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            instructor = itemView.findViewById(R.id.instructor);
        }

        void bind(BaseFetchMessages baseModel, boolean isHeader) {
            // updateUI hides the header and the instructor badge first, so these branches must run
            // after it to show them again.
            if (isHeader) {
                FetchMessagesThreads model = (FetchMessagesThreads) baseModel;
                updateUI(model.getMessage(), model.getDisplayName(), model.getTimestamp(), model.getDisplayPhoto(), model.getDefaultPhoto());
                if (!TextUtils.isEmpty(model.getSubject())) {
                    header.setText(model.getSubject());
                    header.setContentDescription("Subject. "+model.getSubject());
                    header.setVisibility(View.VISIBLE);
                } else {
                    header.setVisibility(View.GONE);
                }
            } else {
                FetchMessagesComment model = (FetchMessagesComment) baseModel;
                updateUI(model.getMessage(), model.getDisplayName(), model.getTimestamp(), model.getDisplayPhoto(), model.getDefaultPhoto());
                if (model.isInstructor()) {
                    instructor.setVisibility(View.VISIBLE);
                    // The badge colour is read through the adapter's Context from the app theme
                    // colour.
                    instructor.setCardBackgroundColor(context.getResources().getColor(R.color.app_theme_color));
                } else {
                    instructor.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Resets every shared view, including hiding the header and badge, so a recycled holder
         * shows nothing left over from its previous item.
         */
        void updateUI(String messageText, String displayName, String timestamp, String displayPhoto, int defaultPhoto) {
            setupProfilePicture(displayPhoto, defaultPhoto, image);
            header.setVisibility(View.GONE);
            instructor.setVisibility(View.GONE);
            message.setText(TextUtils.isEmpty(messageText) ? "" : messageText);

            if (!TextUtils.isEmpty(displayName)) {
                name.setText("By " + displayName);
                name.setContentDescription(".Posted by. "+displayName);
            } else {
                name.setText("");
                // An empty name leaves the text blank but still tells screen readers the post is
                // anonymous.
                name.setContentDescription(".Posted by Anonymous");
            }

            // Timestamps go through CommonUtils.getDateToFormat; a missing timestamp blanks the
            // date.
            date.setText(!TextUtils.isEmpty(timestamp) ? CommonUtils.getDateToFormat(timestamp) : "");
        }
    }

}
