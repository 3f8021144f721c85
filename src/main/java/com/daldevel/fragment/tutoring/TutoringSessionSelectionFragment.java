/*
 * Runs the first step of booking: spinners for the day, the start and the end, filled from
 * TutoringManager's lists. Next turns the spinner positions into 30-minute slot indexes and
 * rejects sessions shorter than END_TIMES_OFFSET slots with a popup. Otherwise it builds the start
 * Date and stores a pending TutorSession in TutoringSessionLogicActivity.pendingSession. It then
 * asks that activity for the confirm page when the account's minutes cover the session, or the
 * checkout page when they do not. The fragment must be hosted by that activity, because it casts
 * getActivity to it.
 */
package com.daldevel.fragment.tutoring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.daldevel.R;
import com.daldevel.TutoringSessionLogicActivity;
import com.daldevel.model.tutoring_model.TutorSession;
import com.daldevel.model.tutoring_model.TutorSessionStatus;
import com.daldevel.model.tutoring_model.Tutoring;
import com.daldevel.testMaxAPI.API;
import com.daldevel.util.TutoringManager;
import com.daldevel.view.popup.PopUpController;

import java.util.Calendar;

/**
 * First page of the booking flow: the day, start and end of the session. Next goes to the confirm
 * page when the hours available cover the session, else to checkout.
 */
public class TutoringSessionSelectionFragment extends Fragment {

    /**
     * Each spinner position stands for one slot of this many minutes, so the duration is the slot
     * difference times this.
     */
    private static final int SLOT_MINUTES = 30;

    private Spinner mDateSpinner, mStartSpinner, mEndSpinner;
    /**
     * Kept after setup so getStartDate can check the first entry.
     */
    private String[] mDates;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutoring_session_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDateSpinner = view.findViewById(R.id.tutoring_date_spinner);
        mStartSpinner = view.findViewById(R.id.tutoring_start_spinner);
        mEndSpinner = view.findViewById(R.id.tutoring_end_spinner);

        mDates = TutoringManager.getAvailableDates();
        mDateSpinner.setAdapter(getSpinnerAdapter(mDates));
        mStartSpinner.setAdapter(getSpinnerAdapter(TutoringManager.getAvailableStartTimes()));
        mEndSpinner.setAdapter(getSpinnerAdapter(TutoringManager.getAvailableEndTimes()));

        view.findViewById(R.id.tutoring_selection_next).setOnClickListener(v -> onClickNext());
    }

    private ArrayAdapter<String> getSpinnerAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void onClickNext() {
        // The start spinner's position is used directly as the slot index.
        int startSlot = mStartSpinner.getSelectedItemPosition();
        // End times leave out the first END_TIMES_OFFSET slots of the start times.
        int endSlot = mEndSpinner.getSelectedItemPosition() + TutoringManager.END_TIMES_OFFSET;
        // With an offset of 2, start position 3 and end position 4 give endSlot 6 and a duration
        // of (6 - 3) * 30 = 90 minutes.
        int duration = (endSlot - startSlot) * SLOT_MINUTES;

        // The end must come at least END_TIMES_OFFSET slots after the start.
        if (duration < TutoringManager.END_TIMES_OFFSET * SLOT_MINUTES) {
            // An end before the start gives a negative duration and also ends up here, so no
            // session is stored.
            new PopUpController(getLifecycle(), getActivity(), R.drawable.popup_caution,
                    R.string.tutoring_alert, API.ErrorType.duration.getErrorDescription(), R.string.dismiss);
            return;
        }

        // Status PENDING marks a session chosen but not yet booked.
        TutorSession session = new TutorSession(0, getStartDate(startSlot), duration,
                TutorSessionStatus.PENDING);
        // Set before showPage, so it is already in place when the next page is shown.
        TutoringSessionLogicActivity.pendingSession = session;

        // Throws ClassCastException if the fragment is placed in any other activity.
        TutoringSessionLogicActivity activity = (TutoringSessionLogicActivity) getActivity();
        // Both sides are minutes, e.g. 120 available against a 90-minute session goes to confirm;
        // an exact match also goes to confirm.
        if (Tutoring.getInstance(activity).getTimeAvailable() >= duration) {
            activity.showPage(TutoringSessionLogicActivity.PAGE_CONFIRM);
        } else {
            activity.showPage(TutoringSessionLogicActivity.PAGE_CHECKOUT);
        }
    }

    /**
     * The first date offered is tomorrow, or the day after when the list starts with a date
     * instead of "Tomorrow" (TutoringManager.getAvailableDates).
     */
    private java.util.Date getStartDate(int startSlot) {
        // The offset counts days from today to the first listed date.
        int firstDayOffset = "Tomorrow".equals(mDates[0]) ? 1 : 2;
        TutoringManager.TimeSlot slot = TutoringManager.getTimeSlotByIndex(startSlot);

        Calendar calendar = Calendar.getInstance();
        // Position 1 with "Tomorrow" first gives today plus 2 days; Calendar.add carries over
        // month and year ends.
        calendar.add(Calendar.DATE, firstDayOffset + mDateSpinner.getSelectedItemPosition());
        calendar.set(Calendar.HOUR_OF_DAY, slot.getHour());
        calendar.set(Calendar.MINUTE, slot.getMinutes());
        // Seconds and milliseconds are zeroed so the start falls exactly on the slot.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
