/*
 * Lays office hours sessions out as a grid: each RecyclerView item is one horizontal row of
 * numSessionsPerRow equal-width session cells. The adapter keeps only session ids and looks up
 * each session in OfficeHoursManager when a row is bound. Binding fills a cell's text, icon and
 * thumbnail and records the session's column in a map of SessionUIInfo, which callers read with
 * getSessionUIInfo and reset with refreshUIData. getSessionRow maps a session id to its row, and
 * openSession then fires the click handler of a chosen cell in that row. Thumbnails without a
 * local copy are fetched from the remote URL with Glide and saved through ImageStorageManager.
 */
package com.daldevel.section_office_hrs.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.daldevel.R;
import com.daldevel.section_office_hrs.model.OfficeHoursSession;
import com.daldevel.section_office_hrs.model.SessionUIInfo;
import com.daldevel.section_office_hrs.view.OfficeHoursActivity;
import com.daldevel.util.APILogManager;
import com.daldevel.util.ImageStorageManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter to hold the available Office Hours sessions in a grid view.
 */

public class OfficeHoursAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ///////////////
    // ATTRIBUTES
    ///////////////

    private final RequestManager glide;
    /**
     * Called with the session whose cell was tapped.
     */
    private final OfficeHoursActivity.SessionOnClickListener onClickListener;
    private LayoutInflater mInflater;
    /**
     * Cells per row and the divisor for all row arithmetic, so it must be above zero.
     */
    private int numSessionsPerRow;
    private Activity mContext;
    /**
     * Ordered session ids; index p belongs to row p / numSessionsPerRow.
     */
    private ArrayList<Integer> sessionIDs;
    // Map to save and display rows and indexes in those rows of the particular session UI info.
    private HashMap<Integer, SessionUIInfo> mSessionUIInfo;

    //////////
    // HOLDER
    //////////

    public static class OfficeHrsRowView extends RecyclerView.ViewHolder {

        LinearLayout linearLayout;

        OfficeHrsRowView(LinearLayout rowView) {
            super(rowView);
            linearLayout = rowView;
        }

    }

    ////////////////
    // CONSTRUCTOR
    ////////////////

    public OfficeHoursAdapter(Activity context, RequestManager glide, int numSessionsPerRow, ArrayList<Integer>
            sessionIDs, OfficeHoursActivity.SessionOnClickListener onClickListener) {
        this.mInflater = LayoutInflater.from(context);
        this.glide = glide;
        this.mContext = context;
        this.numSessionsPerRow = numSessionsPerRow;
        this.sessionIDs = sessionIDs;
        this.onClickListener = onClickListener;
        this.mSessionUIInfo = new HashMap<>();
    }


    ///////////////////
    // INHERITED READ
    ///////////////////

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is built in code; its weight sum equals the cell count so each cell, with width
        // 0 and weight 1, gets an equal share.
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setWeightSum(numSessionsPerRow);
        linearLayout.removeAllViews();
        for (int j = 0; j < numSessionsPerRow; ++j) {
            // Inflated without a parent, so the layout params are set by hand below.
            View view = mInflater.inflate(R.layout.item_office_hours, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            view.setLayoutParams(lp);
            linearLayout.addView(view);
        }
        return new OfficeHrsRowView(linearLayout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        OfficeHrsRowView rowHolder = (OfficeHrsRowView) viewHolder;
        // First id index of row i, e.g. with 3 per row row 2 starts at index 6 and may cover 6 to
        // 8.
        int sessionIndex = i * numSessionsPerRow;
        int displayedSessions = 0;

        // Keep track of number of sessions shown alongside, so we can add to row info
        for (; (displayedSessions < numSessionsPerRow) && (sessionIndex < sessionIDs.size())
                && (sessionIndex < (i + 1) * numSessionsPerRow); ++sessionIndex) {
            View itemLayout = rowHolder.linearLayout.getChildAt(displayedSessions);
            View officeHrsItemView = itemLayout.findViewById(R.id.item_office_hrs);

            int sessionID = sessionIDs.get(sessionIndex);
            OfficeHoursSession session = OfficeHoursManager.getInstance(mContext).getSessionsBySessionID().get(sessionID);
            // A session missing from the manager does not use a cell, so the next session found
            // fills that cell instead.
            if (session == null) continue;
            setInfo(officeHrsItemView, session);
            // Recycled rows may have had this cell hidden by the loop below, so it is made visible
            // again.
            itemLayout.setVisibility(View.VISIBLE);

            // add session uiMetadata
            if (!mSessionUIInfo.containsKey(session.getSessionID())) {
                mSessionUIInfo.put(session.getSessionID(), new SessionUIInfo());
            }
            // Only the column is recorded here; the SessionUIInfo object stays in the map until
            // refreshUIData.
            mSessionUIInfo.get(session.getSessionID()).setInRowIndex(displayedSessions);

            displayedSessions += 1;
        }

        // Hide all previous info of last row
        for (int j = displayedSessions; j < numSessionsPerRow; ++j) {
            View view = rowHolder.linearLayout.getChildAt(j);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the session info.
     *
     * @param view    The view.
     * @param session The fetched session.
     */
    private void setInfo(View view, OfficeHoursSession session) {
        AppCompatTextView sessionName = view.findViewById(R.id.oh_session_name);
        AppCompatTextView sessionDate = view.findViewById(R.id.oh_session_date);
        AppCompatTextView viewCount = view.findViewById(R.id.oh_session_viewCount);
        AppCompatTextView duration = view.findViewById(R.id.oh_session_duration);

        sessionName.setText(session.getName());
        sessionDate.setText(session.getDisplayDate());
        viewCount.setText(session.getViewCountStr());
        duration.setText(session.getDisplayDuration());

        ImageView lockedIcon = view.findViewById(R.id.oh_available_icon);
        // Available sessions get the play icon, all others the lock icon.
        if (session.isAvailable()) {
            lockedIcon.setImageResource(R.drawable.oh_play_icon);
        } else {
            lockedIcon.setImageResource(R.drawable.oh_lock_icon);
        }

        ImageView thumbnailImage = view.findViewById(R.id.oh_thumbnail);

        String localThumbnailURL = session.getThumbnailLocalUrl();
        // A stored local path is loaded directly; otherwise the remote image is loaded at its
        // original size through a custom target.
        if (!TextUtils.isEmpty(localThumbnailURL)) {
            glide.load(localThumbnailURL)
                    .placeholder(R.drawable.office_hrs_default_icon)
                    .into(thumbnailImage);
        } else { // No local thumbnail yet
            // Load from remote and save it locally
            glide.asBitmap()
                    .load(session.getThumbnailRemoteURL())
                    .override(Target.SIZE_ORIGINAL)
                    .placeholder(R.drawable.office_hrs_default_icon)
                    .into(new CustomViewTarget<ImageView, Bitmap>(thumbnailImage) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource,
                                                    @Nullable Transition<? super Bitmap> transition) {
                            // A custom target gets no automatic display, so the bitmap is set on
                            // the view here before being saved with the session's storage manager
                            // and thumbnail file name.
                            thumbnailImage.setImageBitmap(resource);
                            ImageStorageManager.saveImage(new ImageStorageManager.ImageParams(
                                    session.getStorageManager(), resource, session.getThumbnailFileName()));
                        }

                        // On failure the placeholder shown during loading stays in place.
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        }

                        @Override
                        protected void onResourceLoading(@Nullable Drawable placeholder) {
                            thumbnailImage.setImageDrawable(placeholder);
                        }

                        @Override
                        protected void onResourceCleared(@Nullable Drawable placeholder) {
                            // When the request is cleared, for example as the view is recycled,
                            // the placeholder replaces the old bitmap.
                            thumbnailImage.setImageDrawable(placeholder);
                        }
                    });
        }

        // The listener sits on the inner item view, which openSession triggers with callOnClick.
        view.setOnClickListener(v -> onClickListener.onClick(session));

        view.setContentDescription(session.getContentDescription());
    }

    @Override
    public int getItemCount() {
        // Ceiling division: 7 ids at 3 per row give 2 full rows plus 1, so 3 rows; no ids give 0.
        int itemCount = sessionIDs.size() / numSessionsPerRow;
        if ((sessionIDs.size() % numSessionsPerRow) != 0) {
            itemCount += 1;
        }
        return itemCount;
    }

    /**
     * Return the row id for ohSessionId. Returns -1 if not found.
     * The difference between index & row id is basically that each row will hold a max of X
     * sessions that are viewed together and index is the id of all available office hour session.
     */
    public int getSessionRow(int ohSessionID) {
        // -1 stands for no session and is returned at once.
        if (ohSessionID == -1) return -1;

        for (int i = 0; i < sessionIDs.size(); ++i) {
            // The first matching index wins if an id appears more than once.
            if (sessionIDs.get(i) == ohSessionID) {
                int index = i / numSessionsPerRow;
                // Example: an id at index 7 with 3 per row lies in row 7 / 3 = 2.
                return index <= getItemCount() - 1 ? index : -1;
            }
        }
        return -1;
    }

    /**
     * Resets the session UI info. Note that this does not reload adapter or data.
     * It should be done separately.
     */
    public void refreshUIData() {
        // Dropping the map makes getSessionUIInfo return null for every session until rows are
        // bound again.
        mSessionUIInfo = new HashMap<>();
    }

    public SessionUIInfo getSessionUIInfo(int ohSessionId) {
        // Null for any session not bound since the last reset.
        return mSessionUIInfo.get(ohSessionId);
    }

    /**
     * The view is taken to be a row's LinearLayout and position a column in it; a wrong view type
     * or a missing child throws and is logged as a push notification error rather than passed on.
     */
    public void openSession(View view, int position) {
        try {
            LinearLayout linearLayout = (LinearLayout) view;
            View officeHrsItemView = linearLayout.getChildAt(position)
                    .findViewById(R.id.item_office_hrs);
            officeHrsItemView.callOnClick();
        } catch (Exception e) {
            APILogManager.getManager().logError(mContext, APILogManager.ErrorType.PushNotif,
                    "Error opening deep linked session: " + e.toString());
        }
    }

}
