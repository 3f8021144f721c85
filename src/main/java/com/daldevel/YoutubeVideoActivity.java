/*
 * Plays one YouTube video full screen and keeps a running total of whole seconds spent in the
 * PLAYING state. onCreate reads the URL, title and office-hours extras from the launching intent
 * and restores the saved position and total. onStart builds the player once, and its listener
 * loads the video at the restored position when the player is ready. startTime marks an open
 * PLAYING interval: state changes and onResume open it, and addDuration (called for non-PLAYING
 * states and from onPause) closes it. For unrated office-hours sessions, a touch fades in a rating
 * bar that fades out after three seconds, and onStop logs the played total.
 */
package com.daldevel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController;
import com.daldevel.section_office_hrs.helper.OfficeHoursLogManager;
import com.daldevel.section_office_hrs.helper.OfficeHoursManager;
import com.daldevel.util.Utility;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeVideoActivity extends AppCompatActivity {
    /**
     * Accepts an optional http or https scheme, an optional "www" prefix followed by any one
     * character (the dot is not escaped), a host such as youtube.com or youtu.be, and then a
     * non-empty path.
     */
    public static final String YOUTUBE_VIDEO_URL_PATTERN = "^(http(s)?://)?((w){3}.)?youtu(be|.be)?(\\.com)?/.+";
    public static final String YOUTUBE_VIDEO_URL = "video_url";
    public static final String YOUTUBE_VIDEO_TITLE = "video_title";

    private static final String KEY_PLAYER_POSITION = "KEY_PLAYER_POSITION";
    private static final String KEY_DURATION_PLAYED = "KEY_DURATION_PLAYED";

    /**
     * Returns true only when the string is non-empty and the pattern matches the whole string;
     * matches() does not accept a partial match.
     */
    public static boolean isYoutubeUrl(String youTubeURl) {
        boolean success = false;

        if (!youTubeURl.isEmpty() && youTubeURl.matches(YOUTUBE_VIDEO_URL_PATTERN)) {
            success = true;
        }
        return success;
    }

    private YouTubePlayerView mPlayerView;
    private YouTubePlayerTracker mTracker;
    /**
     * Seconds to start playback from; 0 on a fresh launch, restored from the bundle on recreation,
     * and passed to loadVideo in onReady.
     */
    private float mPlaybackPosition = 0f;
    /**
     * Whole seconds of PLAYING time added up over every closed interval; it is carried through
     * saved state and logged in onStop.
     */
    private long mDurationPlayed = 0;
    private String mVideoId;
    private String mVideoTitle;
    private boolean mIsOfficeHrsVideo;
    private int ohSessionId;
    /**
     * Created in displayRatingsView only for unrated office-hours videos, which is the same case
     * in which officeHrsRatingInterface becomes non-null, so changeDisplayOnUserTouch can use it
     * after its null check.
     */
    private static Handler fadeOutHandler;
    private Runnable fadeOutRunnable;
    private LinearLayout ratingsView;
    private View playerOverlayView;
    private OfficeHoursManager.RatingsInterface officeHrsRatingInterface;
    private PlayerUiController mController;
    /**
     * Non-null only while a PLAYING interval is open; addDuration sets it back to null.
     */
    private Date startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Tablets keep their current orientation, while phones are forced into landscape.
        Boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_youtube_video);

        Intent args = getIntent();
        // The URL extra is passed straight into a regex matcher; an ID that is not found becomes
        // "".
        mVideoId = getYoutubeVideoId(args.getStringExtra(YOUTUBE_VIDEO_URL));
        mVideoTitle = args.getStringExtra(YOUTUBE_VIDEO_TITLE);
        mIsOfficeHrsVideo = args.getBooleanExtra("is_office_hrs_video", false);
        // -1 when the launching intent carries no session ID.
        ohSessionId = args.getIntExtra("oh_session_id", -1);
        boolean isRated = args.getBooleanExtra("is_session_rated", false);
        ratingsView = findViewById(R.id.oh_rating_layout);
        // Must run after mIsOfficeHrsVideo and ratingsView are set, because displayRatingsView
        // reads both.
        displayRatingsView(isRated);
        // On a first launch the bundle is null and the position and total stay at 0.
        readFromStateBundle(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player view and its tracker are set up on the first start only, because onReady
        // does not fire again for a player that is already initialised.
        if (mPlayerView == null) {
            initializePlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The video may have kept playing while paused, so open a new PLAYING interval.
        if (startTime == null && mTracker != null
                && mTracker.getState() == PlayerConstants.PlayerState.PLAYING) {
            startTime = new Date();
        }
    }

    @Override
    protected void onPause() {
        // Closes any open interval so that time spent in the background is not counted; onResume
        // opens a new one if the tracker still reports PLAYING.
        addDuration();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Each stop logs the cumulative total so far, not only the time played since the previous
        // stop.
        if (mIsOfficeHrsVideo) {
            // Log the details of the video played if the user is watching OH videos
            OfficeHoursLogManager.logSessionViewed(this, ohSessionId, mDurationPlayed);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mTracker is created in onStart, before the state can be saved; negative seconds are
        // clamped to 0 so that a restore never seeks before the start.
        outState.putFloat(KEY_PLAYER_POSITION, Math.max(0, mTracker.getCurrentSecond()));
        outState.putLong(KEY_DURATION_PLAYED, mDurationPlayed);
    }

    private void readFromStateBundle(Bundle inState) {
        if (inState != null) {
            // Missing keys fall back to 0.
            mPlaybackPosition = inState.getFloat(KEY_PLAYER_POSITION, 0);
            mDurationPlayed = inState.getLong(KEY_DURATION_PLAYED, 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN triggers the overlay, so one gesture shows it once; the event still
        // goes to super so the player controls keep working.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            changeDisplayOnUserTouch();
        }
        return super.dispatchTouchEvent(event);
    }

    private String getYoutubeVideoId(String youtubeUrl) {
        Pattern compiledPattern = Pattern.compile("(?<=watch\\?v=|/videos/|embed/|youtu.be/|/v/|/e/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%2F|youtu.be%2F|%2Fv%2F)[^#&?\\n]*");
        Matcher matcher = compiledPattern.matcher(youtubeUrl);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    /**
     * The rating layout starts hidden in both branches; only an unrated office-hours video gets
     * the fade runnable, the fade interface and the vote listeners.
     */
    private void displayRatingsView(boolean isRated) {
        playerOverlayView = findViewById(R.id.youtube_player_overlay);
        if (mIsOfficeHrsVideo && !isRated) {
            ratingsView.setVisibility(View.GONE);
            fadeOutHandler = new Handler();
            // Checks for null because onRatingClick clears the interface after a vote, so a
            // fade-out that is still pending then does nothing.
            fadeOutRunnable = () -> {
                if (officeHrsRatingInterface != null) {
                    officeHrsRatingInterface.fadeOut();
                }
            };
            int overlayBgColor = getResources().getColor(R.color.black_65_percent_overlay);
            officeHrsRatingInterface = new OfficeHoursManager.RatingsInterface() {
                @Override
                public void fadeIn() {
                    // Darkens the player with the translucent overlay colour while the rating bar
                    // animates into view.
                    playerOverlayView.setBackgroundColor(overlayBgColor);
                    Utility.animateViewVisibility(ratingsView, 1, View.VISIBLE);
                }

                @Override
                public void fadeOut() {
                    playerOverlayView.setBackgroundColor(Color.TRANSPARENT);
                    Utility.animateViewVisibility(ratingsView, 0, View.GONE);
                }
            };

            ratingsView.findViewById(R.id.oh_up_vote).setOnClickListener(view -> {
                // Marks the chosen button so it shows as selected during the 1.5-second delay
                // before the bar fades out.
                view.setSelected(true);
                onRatingClick(OfficeHoursLogManager.Rating.UP_VOTE);
            });
            ratingsView.findViewById(R.id.oh_down_vote).setOnClickListener(view -> {
                view.setSelected(true);
                onRatingClick(OfficeHoursLogManager.Rating.DOWN_VOTE);
            });
        } else {
            ratingsView.setVisibility(View.GONE);
        }
    }

    private void onRatingClick(OfficeHoursLogManager.Rating rating) {
        // Set the is_rated value true as we dont want to show this to user again.
        getIntent().putExtra("is_session_rated", true);
        OfficeHoursManager.ratingSelected(this, ohSessionId, rating);
        // Add a runnable so we have time to show user is selected rating option
        new Handler().postDelayed(() -> {
            if (officeHrsRatingInterface != null) {
                officeHrsRatingInterface.fadeOut();
                officeHrsRatingInterface = null;
            }
        }, 1500);
    }

    private void initializePlayer() {
        mPlayerView = findViewById(R.id.youtube_player_view);
        // Registering the view as a lifecycle observer lets the player follow the activity's
        // lifecycle.
        getLifecycle().addObserver(mPlayerView);

        // The tracker receives player updates only after it is added in onReady.
        mTracker = new YouTubePlayerTracker();

        mController = mPlayerView.getPlayerUiController();
        mController.showMenuButton(false);

        if (!TextUtils.isEmpty(mVideoTitle)) {
            mController.setVideoTitle(mVideoTitle);
        }

        mPlayerView.enterFullScreen();

        mPlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                super.onReady(youTubePlayer);
                // Loads at the restored position, so a recreated activity resumes where the video
                // left off.
                youTubePlayer.loadVideo(mVideoId, mPlaybackPosition);
                youTubePlayer.addListener(mTracker);
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                // Any state other than PLAYING, such as paused, buffering or ended, closes the
                // open interval.
                if (state == PlayerConstants.PlayerState.PLAYING) {
                    startTime = new Date();
                } else {
                    addDuration();
                }
            }
        });
    }

    /**
     * Whole seconds are added per interval, with the fraction dropped; for example, a start at
     * 10:00:00.000 and a close at 10:00:07.900 give 7900 / 1000 = 7. Clearing startTime makes a
     * second call a no-op.
     */
    void addDuration() {
        if (startTime != null) {
            mDurationPlayed += ((new Date()).getTime() - startTime.getTime()) / 1000L;
            startTime = null;
        }
    }

    private void changeDisplayOnUserTouch() {
        // A null interface means this is not an unrated office-hours video, or a rating was
        // already given.
        if (officeHrsRatingInterface != null) {
            officeHrsRatingInterface.fadeIn();
            // Cancels any pending fade-out so that each touch restarts the full three-second
            // timer.
            fadeOutHandler.removeCallbacks(fadeOutRunnable);
            fadeOutHandler.postDelayed(fadeOutRunnable, 3000);
        }
    }
}
