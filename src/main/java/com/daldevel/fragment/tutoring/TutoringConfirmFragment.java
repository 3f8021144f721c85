/*
 * Third page of the booking pager. onResume reads the session chosen in the activity's static
 * pendingSession and fills in the date, time span, duration and hours available. Confirm disables
 * the button and sends TutorLogHours. On success, the server's remaining minutes replace the
 * stored time available, the session is saved as upcoming, pendingSession is cleared, and a popup
 * offers to close the activity. An error re-enables the button and shows the error message.
 */
package com.daldevel.fragment.tutoring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.daldevel.R;
import com.daldevel.TutoringSessionLogicActivity;
import com.daldevel.model.tutoring_model.TutorSession;
import com.daldevel.model.tutoring_model.TutorSessionStatus;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.TutoringManager;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpHeader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Last page of the booking flow: the chosen session and the hours available. Confirm books it on
 * the server, which takes its duration off the hours available.
 */
public class TutoringConfirmFragment extends Fragment {

    private AppCompatTextView mDateView, mTimeView, mDurationView, mHoursAvailableView;
    private View mConfirmButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutoring_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDateView = view.findViewById(R.id.tutoring_confirm_date);
        mTimeView = view.findViewById(R.id.tutoring_confirm_time);
        mDurationView = view.findViewById(R.id.tutoring_confirm_duration);
        mHoursAvailableView = view.findViewById(R.id.tutoring_confirm_hours_available);
        mConfirmButton = view.findViewById(R.id.tutoring_confirm_button);
        mConfirmButton.setOnClickListener(v -> confirmSession());
    }

    /**
     * The page is resumed only when shown, and the session is chosen by then.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The activity clears this in onCreate, and the selection page sets it before this page is
        // shown.
        TutorSession session = TutoringSessionLogicActivity.pendingSession;
        if (session == null) {
            // Without a session the views keep their previous text and the button keeps its state.
            return;
        }
        // The end time is the start plus the duration in minutes; in an English locale, a 90
        // minute session at 2:00 PM shows "2:00PM - 3:30PM".
        Calendar end = Calendar.getInstance();
        end.setTime(session.getStartDate());
        end.add(Calendar.MINUTE, session.getDuration());
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.getDefault());

        mDateView.setText(new SimpleDateFormat("EEE MMM dd", Locale.getDefault()).format(session.getStartDate()));
        mTimeView.setText(timeFormat.format(session.getStartDate()) + " - " + timeFormat.format(end.getTime()));
        mDurationView.setText(getString(R.string.tutoring_session_duration,
                TutoringManager.formatDuration(session.getDurationHrs())));
        mHoursAvailableView.setText(getString(R.string.tutoring_hours_available,
                TutoringManager.getHoursAvailableText(getActivity())));
        // Enabled on each resume, since confirmSession leaves it disabled until a reply arrives.
        mConfirmButton.setEnabled(true);
    }

    private void confirmSession() {
        mConfirmButton.setEnabled(false);
        // The tutoringSession parameter takes its value from pendingSession, so that field must
        // still be set when the request is built.
        API.getManager().process(getActivity(), new APIRequest(getActivity(), API.Action.TutorLogHours,
                        new Parameter(Parameter.ID.tutoringSession)),
                new ProcessAPIResponse() {
                    @Override
                    public void onSuccess(APIResult result) {
                        Double minutesAvailable;
                        try {
                            // The reply is the minutes left after the booking; a decoding failure
                            // is routed to onError like a server error.
                            minutesAvailable = result.decodeResult(Double.class);
                        } catch (API.TestMaxException e) {
                            onError(e.getErrorType());
                            return;
                        } catch (Exception e) {
                            onError(API.ErrorType.genericError);
                            return;
                        }
                        // The reply can arrive after the fragment is detached, when getActivity
                        // would return null.
                        if (!isAdded()) {
                            return;
                        }
                        // Read before it is cleared, so the upcoming entry copies its ID, start
                        // and duration with status UPCOMING.
                        TutorSession pending = TutoringSessionLogicActivity.pendingSession;
                        // Fractional minutes are truncated, so 89.7 becomes 89.
                        TutoringManager.setTimeAvailable(getActivity(), minutesAvailable.intValue());
                        TutoringManager.addUpcomingSession(getActivity(), new TutorSession(pending.getSessionID(),
                                pending.getStartDate(), pending.getDuration(), TutorSessionStatus.UPCOMING));
                        // Cleared once booked, so a later onResume returns early and neither
                        // refills the page nor re-enables Confirm.
                        TutoringSessionLogicActivity.pendingSession = null;
                        showSessionBooked();
                    }

                    @Override
                    public void onError(API.ErrorType errorType) {
                        if (!isAdded()) {
                            return;
                        }
                        // Lets the user retry after the failure popup.
                        mConfirmButton.setEnabled(true);
                        new PopUpController(getLifecycle(), getActivity(), R.drawable.popup_caution,
                                R.string.tutoring_alert, errorType.getErrorDescription(), R.string.dismiss);
                    }
                });
    }

    /**
     * Closing the popup ends the booking flow.
     */
    private void showSessionBooked() {
        PopUpHeader header = new PopUpHeader(getActivity(), R.drawable.popup_app_icon,
                R.string.tutoring_session_booked, R.string.tutoring_session_booked_desc);
        PopUpButton button = new PopUpButton(getActivity(), PopUpButton.ButtonStyle.ColoredRoundedEnabled,
                R.string.dismiss, (controller, v) -> {
            controller.dismissPopUp();
            // The activity may already be gone by the time the popup button is tapped.
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        new PopUpController(getActivity(), header, null, new PopUpButtonGroup(getActivity(), button), null)
                .createPopUp(true);
    }
}
