/*
 * Lists upcoming office hours sessions, one per row, each row a horizontal LinearLayout wrapping a
 * single card. Row width and the card's minimum width depend on the orientation and on the screen
 * width from the DisplayMetrics passed in. Binding looks up each id in OfficeHoursManager and
 * shows either a live-now badge or the date, plus the lock icon, calendar link or join button
 * according to availability and live state. getSessionRow and openSession let a caller find a
 * session's row and fire its click handler.
 */
package com.daldevel.section_office_hrs.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.daldevel.R;
import com.daldevel.section_office_hrs.model.OfficeHoursSession;
import com.daldevel.section_office_hrs.view.OfficeHoursActivity;
import com.daldevel.util.APILogManager;

import java.util.ArrayList;

/**
 * Adapter to hold the future Office Hours sessions, one per row.
 */

public class OfficeHoursFutureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ///////////////
    // ATTRIBUTES
    ///////////////

    private final OfficeHoursActivity.SessionOnClickListener onClickListener;
    private LayoutInflater mInflater;
    private Activity mContext;
    /**
     * A Configuration orientation value; portrait rows match the parent width, any other
     * orientation wraps content.
     */
    private int mOrientation;
    private ArrayList<Integer> sessionIDs;
    private DisplayMetrics mDisplayMetrics;

    //////////
    // HOLDER
    //////////

    public static class FutureOHViewHolder extends RecyclerView.ViewHolder {

        LinearLayout linearLayout;

        FutureOHViewHolder(LinearLayout rowView) {
            super(rowView);
            linearLayout = rowView;
        }

    }

    ////////////////
    // CONSTRUCTOR
    ////////////////

    public OfficeHoursFutureAdapter(Activity context, int orientation, ArrayList<Integer>
            sessionIDs, OfficeHoursActivity.SessionOnClickListener onClickListener, DisplayMetrics displayMetrics) {
        mInflater = LayoutInflater.from(context);
        mOrientation = orientation;
        mContext = context;
        this.sessionIDs = sessionIDs;
        this.onClickListener = onClickListener;
        this.mDisplayMetrics = displayMetrics;
    }


    ///////////////////
    // INHERITED READ
    ///////////////////

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LinearLayout linearLayout = new LinearLayout(mContext);
        int width = mOrientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                width,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setWeightSum(1);
        linearLayout.removeAllViews();
        View view = mInflater.inflate(R.layout.item_future_office_hrs, null);
        float density = mDisplayMetrics.density;
        // Screen width in dp, e.g. 1080 px at density 2.625 is about 411 dp.
        int dp = (int) (mDisplayMetrics.widthPixels / density);
        int minWidthDp = 250;
        // Landscape always keeps 250 dp; in portrait, widths above 470 dp get 400 and above 350 dp
        // get 330.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (dp > 470) {
                minWidthDp = 400;
            } else if (dp > 350) {
                minWidthDp = 330;
            }
        }
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 330 dp at density 2.625
        // gives 866.25 + 0.5, so 866 px.
        int px = (int) (minWidthDp * density + 0.5f);

        // The minimum width goes on the inner card found by id, not on the inflated root.
        view.findViewById(R.id.item_future_office_hrs).setMinimumWidth(px);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        view.setLayoutParams(lp);
        linearLayout.addView(view);

        return new FutureOHViewHolder(linearLayout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        FutureOHViewHolder rowHolder = (FutureOHViewHolder) viewHolder;
        View officeHrsItemView = rowHolder.linearLayout.findViewById(R.id.item_future_office_hrs);

        int sessionID = sessionIDs.get(i);
        OfficeHoursSession session = OfficeHoursManager.getInstance(mContext).getSessionsBySessionID().get(sessionID);
        // For an id missing from the manager, nothing is bound to the row.
        if (session == null) return;
        setInfo(officeHrsItemView, session);

    }

    /**
     * Sets the session info.
     *
     * @param view    The view.
     * @param session The fetched session.
     */
    private void setInfo(View view, OfficeHoursSession session) {
        AppCompatTextView sessionName = view.findViewById(R.id.futureSessionName);
        AppCompatTextView addToCalendarTextview = view.findViewById(R.id.addToCalender);
        CardView joinSessionButton = view.findViewById(R.id.joinSessionButton);
        LinearLayout liveNowLayout = view.findViewById(R.id.liveNowLayout);
        LinearLayout sessionDateLayout = view.findViewById(R.id.futureSessionDateLayout);

        sessionName.setText(session.getName());

        // A live session shows the live-now badge instead of its date.
        if (session.isLiveSession()) {
            liveNowLayout.setVisibility(View.VISIBLE);
            sessionDateLayout.setVisibility(View.GONE);
        } else {
            liveNowLayout.setVisibility(View.GONE);
            sessionDateLayout.setVisibility(View.VISIBLE);
            AppCompatTextView sessionDate = view.findViewById(R.id.sessionDateDesc);
            sessionDate.setText(session.getDisplayDate());
        }
        ImageView lockedIcon = view.findViewById(R.id.oh_available_icon);
        // A locked session shows the calendar link, as a new row does, and never the join button.
        if (!session.isAvailable()) {
            lockedIcon.setVisibility(View.VISIBLE);
            addToCalendarTextview.setVisibility(View.VISIBLE);
            joinSessionButton.setVisibility(View.GONE);
        } else {
            lockedIcon.setVisibility(View.GONE);
            // An available session shows the join button only while live, otherwise the calendar
            // link.
            if (session.isLiveSession()) {
                addToCalendarTextview.setVisibility(View.GONE);
                joinSessionButton.setVisibility(View.VISIBLE);
            } else {
                addToCalendarTextview.setVisibility(View.VISIBLE);
                joinSessionButton.setVisibility(View.GONE);
            }
        }


        // Clicks go to the card view, which openSession triggers with callOnClick.
        view.setOnClickListener(v -> onClickListener.onClick(session));
        view.setContentDescription(session.getContentDescription());
    }

    @Override
    public int getItemCount() {
        // One row per session id.
        return sessionIDs.size();
    }

    /**
     * Return the row id for ohSessionId. Returns -1 if not found.
     */
    public int getSessionRow(int ohSessionId) {
        // indexOf compares the boxed ids by value and returns the first match, or -1 if absent.
        return sessionIDs.indexOf(ohSessionId);
    }

    /**
     * The view is taken to be a bound row; a missing card throws and is logged rather than passed
     * on.
     */
    public void openSession(View view) {
        try {
            View officeHrsItemView = view
                    .findViewById(R.id.item_future_office_hrs);
            officeHrsItemView.callOnClick();
        } catch (Exception e) {
            APILogManager.getManager().logError(mContext, APILogManager.ErrorType.PushNotif,
                    "Error opening deep linked future session: " + e.toString());
        }
    }

}
