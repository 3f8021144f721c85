/*
 * Runs the tutoring page: an intro pager with dot tabs, the user's hours of tutoring available,
 * and a button that opens TutoringSessionLogicActivity to book a session. onViewCreated wires the
 * views and keeps the hours text view in a field. Each onResume calls refreshScreen, which first
 * shows the saved hours and then requests TutorGetHours from the server. On success the returned
 * minutes are saved through TutoringManager and the text is redrawn; on an error or a bad answer
 * the saved value stays on screen.
 */
package com.daldevel.fragment.tutoring;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daldevel.R;
import com.daldevel.TutoringSessionLogicActivity;
import com.daldevel.adapter.TutoringIntroPagerAdapter;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.TutoringManager;

/**
 * The tutoring page of the main screen: the tutoring intro, the hours of tutoring available and
 * the way into booking a session.
 */
public class TutoringFragment extends Fragment {

    /**
     * Null until onViewCreated runs; refreshScreen checks it, so a call before the view exists
     * does nothing.
     */
    private AppCompatTextView mHoursAvailableView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutoring, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager viewPager = view.findViewById(R.id.tutoring_intro_pager);
        // The child fragment manager makes the intro pages belong to this fragment rather than to
        // the activity.
        viewPager.setAdapter(new TutoringIntroPagerAdapter(getChildFragmentManager(), 0));
        TabLayout tabDots = view.findViewById(R.id.tutoring_intro_dots);
        // The true argument makes the dots rebuild when the pager's adapter content changes.
        tabDots.setupWithViewPager(viewPager, true);
        tabDots.setSelectedTabIndicatorColor(Color.WHITE);

        mHoursAvailableView = view.findViewById(R.id.tutoring_hours_available);
        view.findViewById(R.id.tutoring_schedule_button).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), TutoringSessionLogicActivity.class)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the booking activity shows fresh hours.
        refreshScreen();
    }

    /**
     * Shows the hours available as saved, then asks the server for them and shows its answer.
     */
    public void refreshScreen() {
        // refreshScreen is public and can be called while the fragment is detached or has no view
        // yet.
        if (!isAdded() || mHoursAvailableView == null) {
            return;
        }
        displayHoursAvailable();
        API.getManager().process(getActivity(), new APIRequest(getActivity(), API.Action.TutorGetHours),
                new ProcessAPIResponse() {
                    @Override
                    public void onSuccess(APIResult result) {
                        try {
                            // The server's minutes arrive as a number and intValue truncates them,
                            // e.g. 90.5 becomes 90. A missing or malformed value throws, is
                            // swallowed, and leaves the saved hours shown.
                            Double minutes = result.decodeResult(Double.class);
                            // The answer can arrive after the fragment is detached, when
                            // getActivity would return null.
                            if (isAdded()) {
                                TutoringManager.setTimeAvailable(getActivity(), minutes.intValue());
                                displayHoursAvailable();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // Errors are ignored, and the saved hours shown beforehand stay on screen.
                    @Override
                    public void onError(API.ErrorType errorType) {
                    }
                });
    }

    private void displayHoursAvailable() {
        mHoursAvailableView.setText(getString(R.string.tutoring_hours_available,
                TutoringManager.getHoursAvailableText(getActivity())));
    }
}
