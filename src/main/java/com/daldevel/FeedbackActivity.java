package com.daldevel;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.daldevel.section_office_hrs.helper.OfficeHoursLogManager;

/**
 * Opened by a down vote on an office-hours session (OfficeHoursManager.ratingSelected), which
 * leaves sending the vote to this screen: it goes with the comment written here, or with an empty
 * comment when the screen is closed.
 */
public class FeedbackActivity extends BaseActivity {

    public static final String KEY_SESSION_ID = "oh_session_id";
    public static final String KEY_SESSION_RATING = "session_rating";

    private int mSessionID;
    private OfficeHoursLogManager.Rating mRating;
    private AppCompatEditText mCommentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mSessionID = getIntent().getIntExtra(KEY_SESSION_ID, -1);
        mRating = (OfficeHoursLogManager.Rating) getIntent().getSerializableExtra(KEY_SESSION_RATING);
        mCommentView = findViewById(R.id.feedback_comment);
    }

    public void onSubmitClicked(View v) {
        String comment = mCommentView.getText() == null ? "" : mCommentView.getText().toString().trim();
        sendRatingAndClose(comment);
    }

    public void onCloseClicked(View v) {
        sendRatingAndClose("");
    }

    @Override
    public void onBackPressed() {
        sendRatingAndClose("");
    }

    private void sendRatingAndClose(String comment) {
        OfficeHoursLogManager.logSessionRated(this, mSessionID, mRating, comment);
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_bottom);
    }
}
