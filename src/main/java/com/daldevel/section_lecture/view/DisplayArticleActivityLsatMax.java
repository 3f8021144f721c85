/*
 * Shows a lecture's reading passage, loaded by category id on an io thread and rendered as HTML on
 * the main thread. When the lecture has an audio path and its id is an audio lecture, it also
 * starts an audio service and shows that service's player controls under the text. Playback is
 * tied together by mServiceConnection, mIsServiceBound and mPlayer: startAudio creates the
 * connection, onStart or startAudio binds it, and onStop or a broadcast from the service unbinds
 * it. On pause the player position is saved and, for long enough visits, a last-active event is
 * logged.
 */
package com.daldevel.section_lecture.view;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.daldevel.ActionActivity;
import com.daldevel.BaseActivity;
import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.section_lecture.helper.ExoPlayerHelper;
import com.daldevel.section_lecture.helper.LectureAudioHelper;
import com.daldevel.section_lecture.helper.LectureProgressDBUtil;
import com.daldevel.util.APILogManager;
import com.daldevel.util.ContentSyncManager;
import com.daldevel.util.PicassoImageGetter;
import com.daldevel.util.TimeManager;
import com.daldevel.util.Utility;
import com.daldevel.util.database.ActionActivityDbUtil;
import com.daldevel.util.database.MultipleChoiceActivityDbUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class DisplayArticleActivityLsatMax extends BaseActivity {
    private AppCompatTextView mTitleView;
    private HtmlTextView mContentView;
    private String mTitle;
    private int mCatID;
    private String mSecType;
    private Disposable mDisposable;
    private PlayerControlView mPlayerView;
    private SimpleExoPlayer mPlayer;
    private ScrollView mScrollView;
    /**
     * Decided once in init; while false, startAudio and onStart never create or bind a service
     * connection.
     */
    private boolean mIsPlayerMode = false;
    /**
     * Holds the result of the last bind and is cleared on unbind, so onStart and startAudio cannot
     * bind twice and unBindFromAudioService only unbinds a live binding.
     */
    private boolean mIsServiceBound = false;
    private ServiceConnection mServiceConnection;
    private String mLectureFileName, mLectureURIPath, mLectureURL, mLectureTitle;
    private LectureAudioHelper.AudioServiceBroadcastReceiver myReceiver = null;
    /**
     * Keeps registration paired between onResume and onPause; Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    private boolean myReceiverIsRegistered = false;
    private int mSubcategoryID;
    /**
     * Reset on every resume, so each visible stretch is timed on its own by logLastActiveEvent.
     */
    private Date mTimeStart;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_display_article_lsatmax);
        init();
        loadData();
        // When the service broadcasts its unbind action, the binding is dropped and the text gets
        // the full frame again.
        myReceiver = new LectureAudioHelper.AudioServiceBroadcastReceiver(() -> {
            unBindFromAudioService();
            hidePlayerView();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag prevents a second bind. Until startAudio has set mServiceConnection, startAudio
        // makes the first bind itself.
        if (mIsPlayerMode && !mIsServiceBound && mServiceConnection != null) {
            mIsServiceBound = LectureAudioHelper.bindAudioService(this, mServiceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTimeStart = new Date();
        if (!myReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.daldevel.section_lecture.helper.AudioService.KEY_UNBIND_AUDIO_SERVICE");
            // The receiver listens only while the screen is resumed, so an unbind broadcast sent
            // while paused is not received here.
            registerReceiver(myReceiver, filter);
            myReceiverIsRegistered = true;
        }
    }


    @Override
    protected void onPause() {
        // Both steps run before super.onPause; updateProgress does nothing until the service has
        // delivered a player.
        updateProgress();
        logLastActiveEvent();
        if (myReceiverIsRegistered) {
            unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
        super.onPause();
    }


    private void unBindFromAudioService() {
        if (mIsServiceBound) {
            LectureAudioHelper.unbindAudioService(this, mServiceConnection);
            mIsServiceBound = false;
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the bind made in onStart or startAudio. After unbinding, user content is
        // pushed, and a lecture with no audio is marked complete, both for sync and in the local
        // database, each time the screen stops.
        unBindFromAudioService();
        MyApplication.syncUserContentPush(getApplicationContext());
        if (ActionActivity.LSAT_LECTURE_NO_AUDIO_IDS.contains(mCatID)) {
            ContentSyncManager.manuallyMarkComplete(this, mCatID, true);
            ActionActivityDbUtil.markLectureComplete(this, mCatID);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Disposing the passage query keeps its callback from touching views or calling finish
        // after destruction.
        if (mDisposable != null)
            mDisposable.dispose();
        super.onDestroy();
    }


    private void init() {
        mTitleView = findViewById(R.id.article_title);
        mContentView = findViewById(R.id.article_content);
        mPlayerView = findViewById(R.id.playerView);
        mScrollView = findViewById(R.id.contentScrollView);
        Bundle extras = getIntent().getExtras();
        // The three lecture extras are read without a key check and are null when absent; they
        // reach getLectureURIPath as they are.
        if (!extras.isEmpty()) {
            if (extras.containsKey("EXTRA_TITLE"))
                mTitle = extras.getString("EXTRA_TITLE");
            if (extras.containsKey("EXTRA_ID"))
                mCatID = extras.getInt("EXTRA_ID", 0);
            if (extras.containsKey("EXTRA_TYPE"))
                mSecType = extras.getString("EXTRA_TYPE");
            if (extras.containsKey("KEY_SUBCATEGORY_MENU_ID")) {
                mSubcategoryID = extras.getInt("KEY_SUBCATEGORY_MENU_ID");
            }

            mLectureFileName = extras.getString("VIDEO_NAME");
            mLectureURL = extras.getString("video_url");
            mLectureTitle = extras.getString("VIDEO_TITLE");
        }

        mLectureURIPath = LectureAudioHelper.getLectureURIPath(this, mLectureFileName, mLectureURL);

        // Example: a non-empty path with an id in LSAT_LECTURE_IDS gives true, unless the id is
        // also in LSAT_LECTURE_NO_AUDIO_IDS. In that case the screen is text only and onStop marks
        // the lecture complete.
        mIsPlayerMode = !TextUtils.isEmpty(mLectureURIPath)
            && ActionActivity.LSAT_LECTURE_IDS.contains(mCatID)
            && !ActionActivity.LSAT_LECTURE_NO_AUDIO_IDS.contains(mCatID);
    }

    private void loadData() {
        mTitleView.setText(mTitle);
        mContentView.setTypeface(ResourcesCompat.getFont(this, R.font.museo_sans_300));

        // When the alert is shown, startAudio runs later from its callback, after onStart has
        // passed. That is why startAudio binds on its own once the lifecycle is STARTED.
        if (LectureAudioHelper.shouldDisplayNotifDisabledAlert(this)) {
            LectureAudioHelper.showNotifDisplayedAlert(this, this::startAudio);
        } else {
            startAudio();
        }

        mDisposable = MultipleChoiceActivityDbUtil.getReadingPassageById(getApplicationContext(), mCatID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                s -> {
                    // TextUtils.isEmpty is true for null or "", and either sends the user to the
                    // store through Utility.loadTheStore and closes this screen.
                    if (TextUtils.isEmpty(s)) {
                        Utility.loadTheStore(this);
                        finish();
                        return;
                    }
                    // The HTML is rewritten by editHTML for this category before display, and its
                    // images are fetched by PicassoImageGetter into the content view.
                    mContentView.setHtml(LectureAudioHelper.editHTML(mCatID, s), new PicassoImageGetter(mContentView, getApplicationContext()));
                },
                Throwable::printStackTrace
            );
    }

    private void startAudio() {
        if (mIsPlayerMode) {
            // Each call starts the service with the title, file name and resolved path, and builds
            // a new connection that replaces the stored one.
            LectureAudioHelper.startAudioService(this, LectureAudioHelper.getLectureAudioServiceIntent(this, mLectureTitle, mLectureFileName, mLectureURIPath));
            // The connection is created here. onStart binds it, or, when the screen has already
            // started (after the notifications alert), it is bound below.
            mServiceConnection = LectureAudioHelper.getServiceConnection(new LectureAudioHelper.AudioServiceConnector() {
                @Override
                public void onServiceDisconnected(ComponentName name) {

                }

                @Override
                public void onPlayerReady(SimpleExoPlayer exoPlayer) {
                    // The player arrives asynchronously once the binding connects; the controls
                    // are shown only for a non-null player.
                    mPlayer = exoPlayer;

                    if (mPlayer != null) {
                        showPlayerView();
                    }
                }
            });
            if (!mIsServiceBound && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                mIsServiceBound = LectureAudioHelper.bindAudioService(this, mServiceConnection);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 100 re-runs startAudio, which again does nothing unless player
        // mode is on.
        if (requestCode == 100) {
            startAudio();
        }
    }

    private void showPlayerView() {
        mPlayerView.setPlayer(mPlayer);
        mPlayerView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);

        // The 50 dp bottom margin leaves a band at the foot of the frame for the player controls
        // instead of letting the text run under them.
        params.setMargins(0, 0, 0, Utility.pxFromDp(this, 50));

        mScrollView.setLayoutParams(params);

        ExoPlayerHelper.initializeSpeedUpButton(this, mPlayer);
    }

    private void hidePlayerView() {
        mPlayerView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        // New params without a margin give the text the whole frame again.
        mScrollView.setLayoutParams(params);
    }

    private void updateProgress() {
        if (mPlayer != null) {
            // Duration and position come from the ExoPlayer in milliseconds and are saved under
            // the lecture title and file name.
            LectureProgressDBUtil.updateProgress(mLectureTitle, mLectureFileName, mPlayer.getDuration(), mPlayer.getCurrentPosition(), getApplicationContext());
        }
    }

    private void logLastActiveEvent() {
        // Only a visit whose TimeManager.getTimeDiff since the last resume is at least 60 is
        // logged, tagged as a lecture with its category and subcategory ids.
        if (TimeManager.getTimeDiff(mTimeStart) >= 60) {
            APILogManager.LastActiveEventObj obj = new APILogManager.LastActiveEventObj(
                APILogManager.LastActiveEvent.LECTURE,
                mCatID, mSubcategoryID);
            APILogManager.getManager().log(this, APILogManager.Action.lastActiveEvent, obj);
        }
    }
}
