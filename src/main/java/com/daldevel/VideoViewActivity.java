package com.daldevel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.EventLogger;
import com.daldevel.section_lecture.helper.ExoPlayerHelper;
import com.daldevel.section_lecture.helper.LectureProgressDBUtil;
import com.daldevel.section_office_hrs.helper.OfficeHoursLogManager;
import com.daldevel.section_office_hrs.helper.OfficeHoursManager;
import com.daldevel.util.APILogManager;
import com.daldevel.util.FileStorageManager;
import com.daldevel.util.Utility;

import java.util.Date;

/**
 * Full-screen ExoPlayer playback of a local file or a stream. It tracks position in milliseconds,
 * watched time in seconds, lecture progress, and office-hours ratings.
 */
public class VideoViewActivity extends AppCompatActivity implements Player.Listener {
    private SimpleExoPlayer mPlayer;
    private PlayerView mPlayerView;
    private String mVideoURL;
    private String mVideoName;
    private String mVideoTitle;
    private ProgressBar mProgressBar;
    private long mPlaybackPosition = 0;
    /**
     * Seconds of actual playback, summed by addDuration.
     */
    private long mDurationPlayed = 0;
    private long mVideoLength;
    private Integer mVidCatID;
    private Integer mSubcategoryID;

    // variables for tracking and handling lecture progress
    boolean mIsOfficeHrsVideo = false;
    boolean mSaveProgress = false;
    private Date mStartTime;
    private LinearLayout mRatingsView;
    OfficeHoursManager.RatingsInterface mOfficeHrsRatingInterface;

    // needed passed parameters for rating a office hrs session - session ID
    private int mOHSessionID;

    private static final String SAVE_LECTURE_PROGRESS = "SAVE_LECTURE_PROGRESS";

    private static final String KEY_PLAYER_POSITION = "KEY_PLAYER_POSITION";
    private static final String KEY_DURATION_PLAYED = "KEY_DURATION_PLAYED";

    /**
     * No name or title is passed, so progress is never saved and no activity is logged.
     */
    public static void launchVideoFromURL(Activity fromActivity, String videoURL) {
        Intent newIntent = new Intent(fromActivity, VideoViewActivity.class);
        newIntent.putExtra(VideoPlayerActivity.VIDEO_URL, videoURL);
        newIntent.putExtra(SAVE_LECTURE_PROGRESS, false);
        fromActivity.startActivity(newIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //if screen dims during video playback, keep it awake using:
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //hide the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // check if device is an android tablet. If so, no need to force landscape.
        if(!getResources().getBoolean(R.bool.isTablet)) {
            //force landscape
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_video_play);
        mProgressBar = findViewById(R.id.progressVideo);

        //get the extras from the caller. local videos would have some default values for ratings related bundles.
        Intent intent = getIntent();
        // The starting point arrives as an int in milliseconds.
        mPlaybackPosition =  intent.getIntExtra(VideoPlayerActivity.STARTING_POINT, 0);
        mVideoURL = intent.getStringExtra(VideoPlayerActivity.VIDEO_URL);
        mVideoName = intent.getStringExtra(VideoPlayerActivity.VIDEO_NAME);
        mVideoLength = intent.getLongExtra(VideoPlayerActivity.VIDEO_LENGTH, 0L);
        mVideoTitle = intent.getStringExtra(VideoPlayerActivity.VIDEO_TITLE);
        // is boolean variables set if we were passed any
        mIsOfficeHrsVideo = intent.getBooleanExtra("is_office_hrs_video", false);
        mOHSessionID = intent.getIntExtra("oh_session_id", -1);
        //if we were passed to Save progress determine if we can
        mSaveProgress = intent.getBooleanExtra(SAVE_LECTURE_PROGRESS, true);
        // Saving stays on only when the caller allows it, the video is not office hours, and both
        // name and title are present.
        mSaveProgress = mSaveProgress & (!mIsOfficeHrsVideo && !TextUtils.isEmpty(mVideoName) && !TextUtils.isEmpty(mVideoTitle));
        // check if passed with needed extras for api logging
        if(intent.hasExtra(VideoPlayerActivity.VIDEO_CAT_ID) && intent.hasExtra("KEY_SUBCATEGORY_MENU_ID")) {
            mVidCatID = intent.getIntExtra(VideoPlayerActivity.VIDEO_CAT_ID, 0);
            mSubcategoryID = intent.getIntExtra("KEY_SUBCATEGORY_MENU_ID", -1);
            mVidCatID = (mVidCatID == 0) ? null : mVidCatID;
            mSubcategoryID = (mSubcategoryID == -1) ? null : mSubcategoryID;
        }
        // initiate / show the rating view if we come from OH and only if the session has not been rated before.
        boolean isSessionRated = intent.getBooleanExtra("is_session_rated", false);
        mRatingsView = findViewById(R.id.oh_rating_layout);
        // Must follow the lookup of mRatingsView and the reading of mIsOfficeHrsVideo.
        displayRatingsView(isSessionRated);

        // get and read values from state bundle if any
        readFromStateBundle(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player is created here and released in onStop, once per visible cycle.
        initializePlayer();
    }

    @Override
    protected void onPause() {
        // pause player if we leave
        // also update lesson progress and update duration we viewed lesson or OH session for recording to server
        if(mPlayer != null) {
            mPlayer.pause();
        }
        // Runs while the player still exists; it is only released in onStop.
        updateProgress();
        logLastActiveEvent();
        // Calling addDuration twice is harmless: it clears mStartTime, so each stretch is counted
        // once.
        addDuration();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Release first so mPlaybackPosition holds the final position before the session is
        // logged.
        releasePlayer();
        if(mIsOfficeHrsVideo) {
            OfficeHoursLogManager.logSessionViewed(this, mOHSessionID, mDurationPlayed);
        } else {
            MyApplication.syncUserContentPush(this.getApplicationContext());
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clamped because getCurrentPosition can be below zero.
        outState.putLong(KEY_PLAYER_POSITION, Math.max(0, mPlayer.getCurrentPosition()));
        outState.putLong(KEY_DURATION_PLAYED, mDurationPlayed);
    }

    private void readFromStateBundle(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            //set the temp variables from the bundle. playback pos already covered by starting point extra
            mDurationPlayed = savedInstanceState.getLong(KEY_DURATION_PLAYED, 0L);
            mPlaybackPosition = savedInstanceState.getLong(KEY_PLAYER_POSITION, 0L);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    private void initializePlayer() {
        // check if we have local files version of this lecture else we will stream
        FileStorageManager fileStoreManager = new FileStorageManager(getApplicationContext());
        Uri videoSource;
        // Office hours videos always stream; others play the local copy when one exists.
        if(mIsOfficeHrsVideo || !fileStoreManager.doesFileExist(mVideoName)) {
            videoSource = Uri.parse(mVideoURL);
        } else {
            String filepath = fileStoreManager.getFilePath(mVideoName);
            if(TextUtils.isEmpty(filepath)) {
                //shouldn't really reach here.
                finish();
            }
            videoSource = Uri.parse(filepath);
        }
        // Code for media player
        mPlayer = new SimpleExoPlayer.Builder(this).build();
        mPlayerView = findViewById(R.id.playerView);
        mPlayerView.setPlayer(mPlayer);
        ExoPlayerHelper.initializeSpeedUpButton(this, mPlayer);
        ExoPlayerHelper.changeControllerButtonColors(this, R.color.app_theme_color);
        // rating visibility follows the controller visibility
        mPlayerView.setControllerVisibilityListener(visibility -> {
            if(visibility == View.VISIBLE) {
                if(mOfficeHrsRatingInterface != null) {
                    mOfficeHrsRatingInterface.fadeIn();
                }
            } else {
                if(mOfficeHrsRatingInterface != null) {
                    mOfficeHrsRatingInterface.fadeOut();
                }
            }
        });

        MediaItem mediaItem = MediaItem.fromUri(videoSource);
        mPlayer.setMediaItem(mediaItem);
        mPlayer.prepare();
        // find out if we need to start from a custom position else get if from database
        if(!mIsOfficeHrsVideo && mSaveProgress) {
            long videoPlaybackPosition = LectureProgressDBUtil.getLectureProgress(mVideoTitle, mVideoName, getApplicationContext());
            videoPlaybackPosition = videoPlaybackPosition > mVideoLength? mVideoLength: videoPlaybackPosition;
            if(videoPlaybackPosition != 0 && mPlaybackPosition == 0) {
                mPlaybackPosition = videoPlaybackPosition;
            }
        }
        // Position in milliseconds.
        mPlayer.seekTo(mPlaybackPosition);
        mPlayer.addListener(this);
        //make the controller hidden on start but visible when player is ready/ buffering
        mPlayerView.setControllerAutoShow(false);
        mPlayerView.hideController();
        mPlayer.setPlayWhenReady(true);
        mPlayer.getPlaybackState();
        mPlayer.addAnalyticsListener(new EventLogger(null));
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.pause();
            mPlayer.stop();
            mPlaybackPosition = mPlayer.getCurrentPosition();
            mPlayer.release();
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // STATE_IDLE leaves the progress bar as it was.
        if (state == Player.STATE_BUFFERING) {
            //if the video is still buffering,show the progress indicator
            mProgressBar.setVisibility(View.VISIBLE);
        } else if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
            //if not , hiding the progress bar.
            mProgressBar.setVisibility(View.INVISIBLE);
            //show controller if the player is ready
            mPlayerView.setControllerAutoShow(true);
            mPlayerView.showController();
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // updating user progress duration played
        if(isPlaying) {
            mStartTime = new Date();
        } else {
            addDuration();
        }
    }

    /**
     * The rating layout starts hidden in both branches. For unrated office hours it fades in and
     * out with the player controller.
     */
    private void displayRatingsView(boolean isSessionRated) {
        // display buttons (set the listeners) if this is an in OH session and it has not been rated before
        if(mIsOfficeHrsVideo && !isSessionRated) {
            mRatingsView.setVisibility(View.GONE);
            final int overlayBgColor = getResources().getColor(R.color.black_65_percent_overlay);
            mOfficeHrsRatingInterface = new OfficeHoursManager.RatingsInterface() {
                @Override
                public void fadeIn() {
                    if(mPlayerView != null) {
                        mPlayerView.getOverlayFrameLayout().setBackgroundColor(overlayBgColor);
                    }
                    Utility.animateViewVisibility(mRatingsView, 1, 0, View.VISIBLE);
                }

                @Override
                public void fadeOut() {
                    if(mPlayerView != null) {
                        mPlayerView.getOverlayFrameLayout().setBackgroundColor(Color.TRANSPARENT);
                    }
                    Utility.animateViewVisibility(mRatingsView, 0, 0, View.GONE);
                }
            };

            mRatingsView.findViewById(R.id.oh_up_vote).setOnClickListener(view1 -> {
                view1.setSelected(true);
                onRatingClick(OfficeHoursLogManager.Rating.UP_VOTE);
            });

            mRatingsView.findViewById(R.id.oh_down_vote).setOnClickListener(view12 -> {
                view12.setSelected(true);
                onRatingClick(OfficeHoursLogManager.Rating.DOWN_VOTE);
            });
        } else {
            mRatingsView.setVisibility(View.GONE);
        }
    }

    private void onRatingClick(OfficeHoursLogManager.Rating rating) {
        // note that the Session has been rated
        getIntent().putExtra("is_session_rated", true);
        OfficeHoursManager.ratingSelected(this, mOHSessionID, rating);
        // After 1750 ms the ratings fade out. The interface is then cleared so controller
        // visibility no longer toggles them.
        new Handler().postDelayed(() -> {
            // rating opacity off and fade out the rating layout
            if(mOfficeHrsRatingInterface != null) {
                mOfficeHrsRatingInterface.fadeOut();
            }
            mOfficeHrsRatingInterface = null;
        }, 1750);
    }

    private void updateProgress() {
        if(mPlayer != null && !mIsOfficeHrsVideo && mSaveProgress) {
            LectureProgressDBUtil.updateProgress(mVideoTitle, mVideoName, mVideoLength,
                    mPlayer.getCurrentPosition(), getApplicationContext());
        }
    }

    private void logLastActiveEvent() {
        // only lesson videos are logged
        if(!mIsOfficeHrsVideo && mDurationPlayed >= 60 && mVidCatID != null && mSubcategoryID != null) {
            APILogManager.LastActiveEventObj eventObj = new APILogManager.LastActiveEventObj(APILogManager.LastActiveEvent.LECTURE, mVidCatID, mSubcategoryID);
            APILogManager.getManager().log(this, APILogManager.Action.lastActiveEvent, eventObj);
        }
    }

    void addDuration() {
        if (mStartTime != null) {
            // Truncated per stretch: 59.9 s adds 59.
            long seconds = ((new Date().getTime()) - mStartTime.getTime()) / 1000;
            mDurationPlayed += seconds;
            mStartTime = null;
        }
    }
}
