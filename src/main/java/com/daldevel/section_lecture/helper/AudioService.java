/*
 * Runs lecture audio playback as a started and bound Android service, with a media notification
 * and a media session around one ExoPlayer. An intent carrying extras (through onStartCommand or
 * onBind) tears down any earlier player, stores the lecture's names and IDs, and builds a new
 * paused player at the saved position. The player's isPlaying changes drive a 20 second timer that
 * saves progress, pushes user content and logs activity. Bound clients reach the player and
 * service through AudioServiceBinder. A playback error broadcasts an unbind request and stops the
 * service.
 */
package com.daldevel.section_lecture.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.daldevel.MyApplication;
import com.daldevel.R;
import com.daldevel.util.APILogManager;
import com.daldevel.util.Utility;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AudioService extends Service implements Player.Listener {

    /**
     * Serves as both the notification channel ID and the media session tag.
     */
    public static final String LECTURE_AUDIO_CHANNEL_ID = Utility.getAppName() + " Lecture Audio Player";
    private static final String LECTURE_AUDIO_CHANNEL_NAME = "Audio Player";
    private static final String MEDIA_SESSION_TAG = LECTURE_AUDIO_CHANNEL_ID;

    private SimpleExoPlayer mPlayer;
    private PlayerNotificationManager mPlayerNotificationManager;
    private MediaSessionCompat mMediaSession;
    private MediaSessionConnector mMediaSessionConnector;

    private Timer mPlaybackTimer;
    /**
     * Used both as the timer's first delay and period, and as the remaining-time threshold that
     * ends monitoring near the end of a lecture.
     */
    private static final long PLAYBACK_TIMER_DELAY = 20 * 1000; // 20 sec
    private String mLectureFileName;
    private String mLectureTitle;
    private String mParentSubcategoryTitle;
    private Integer mCatID, mSubcategoryID;
    /**
     * Start of the stretch of playback not yet added to mDurationPlayed; null while nothing is
     * being timed.
     */
    private Date mStartTime;
    /**
     * Whole seconds of playback summed across every stretch; no shown code resets it.
     */
    private long mDurationPlayed = 0;
    public AudioService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, a restart after the process is killed delivers a null intent, which
        // handleIntent ignores, so no player is rebuilt then.
        handleIntent(intent);

        // Tell the system to restart if our service is ever killed.
        return START_STICKY;
    }

    /**
     * The steps run in a fixed order: the player must exist before displayNotification attaches
     * it, and the notification manager must exist before it receives the session token.
     */
    private void initializePlayer(String lectureURIPath, long lectureProgress) {
        mPlayer = new SimpleExoPlayer.Builder(this).build();
        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_SPEECH)
                .build();
        // Passing true lets the player handle audio focus itself, so it pauses or ducks when
        // another app takes focus.
        mPlayer.setAudioAttributes(audioAttributes, true);

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(lectureURIPath));
        mPlayer.setMediaItem(mediaItem);
        mPlayer.prepare();
        if (lectureProgress == 0) {
            lectureProgress = 0;
        }
        // Restores the saved position in milliseconds; with no saved progress the extra defaults
        // to 0 and playback starts at the beginning.
        mPlayer.seekTo(lectureProgress);
        // The lecture starts paused, so a bound client or the notification has to call for play.
        mPlayer.setPlayWhenReady(false); // pause now

        // Registering this service as listener routes onIsPlayingChanged and onPlayerError here.
        mPlayer.addListener(this);

        displayNotification();

        // instantiate the session
        mMediaSession = new MediaSessionCompat(getApplicationContext(), MEDIA_SESSION_TAG);
        mMediaSession.setActive(true);

        mPlayerNotificationManager.setMediaSessionToken(mMediaSession.getSessionToken());

        mMediaSessionConnector = new MediaSessionConnector(mMediaSession);
        // With a single media item, window 0 is the only description requested; it carries the
        // launcher icon and the lecture title, falling back to the generic lecture string when the
        // title is empty.
        mMediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mMediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                Bitmap appIcon = LectureAudioHelper.getBitmapFromVectorDrawable(getApplicationContext(), R.mipmap.ic_launcher);
                Bundle extras = new Bundle();
                extras.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, appIcon);
                extras.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, appIcon);
                String title = TextUtils.isEmpty(mLectureTitle) ? getString(R.string.lecture) : mLectureTitle;

                return new MediaDescriptionCompat.Builder()
                        .setIconBitmap(appIcon)
                        .setTitle(title)
                        .setExtras(extras)
                        .build();
            }
        });
        // Attaching the player lets media buttons and system controls drive it through the
        // session.
        mMediaSessionConnector.setPlayer(mPlayer);
    }


    /**
     * Builds the media notification (ID 1) that mirrors the player, and uses its posted state to
     * move the service in and out of the foreground.
     */
    private void displayNotification() {

        String channelId = LECTURE_AUDIO_CHANNEL_ID;
        // To display notification, must supply a channel Id for O+
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has no sound, lights or badge, so frequent progress updates stay quiet.
            NotificationChannel channel = new NotificationChannel(channelId, LECTURE_AUDIO_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getApplicationContext().getString(R.string.audio_bg_player_channel_desc));
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);

            NotificationManagerCompat.from(this).createNotificationChannel(channel);
        }

        AudioService context = this;
        PlayerNotificationManager.Builder builder = new PlayerNotificationManager.Builder(this, 1, channelId,
                new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @Override
                    public CharSequence getCurrentContentTitle(Player player) {
                        return TextUtils.isEmpty(mLectureTitle) ? getString(R.string.lecture) : mLectureTitle;
                    }

                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        // Tapping the notification relaunches the app's launcher activity, reusing
                        // the existing task where possible.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName())
                                .setPackage(null)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        return PendingIntent.getActivity(context, 0, intent, 0);
                    }

                    @Override
                    public CharSequence getCurrentContentText(Player player) {
                        return TextUtils.isEmpty(mParentSubcategoryTitle) ? "" : mParentSubcategoryTitle;
                    }

                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        return LectureAudioHelper.getBitmapFromVectorDrawable(getApplicationContext(), R.mipmap.ic_launcher);
                    }
                });
        builder.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                // The notification is ongoing while playback is active or about to start.
                if (ongoing) {
                    // Make sure the service will not get destroyed while playing.
                    startForeground(notificationId, notification);
                } else {
                    // Make notification cancellable
                    stopForeground(false);
                }
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            }
        });
        mPlayerNotificationManager = builder.build();
        // setup NotificationManager
        mPlayerNotificationManager.setUsePreviousAction(false);
        mPlayerNotificationManager.setUseNextAction(false);
        mPlayerNotificationManager.setPlayer(mPlayer);

        // One resource value sets both rewind and fast-forward steps.
        long rew_increment = getResources().getInteger(R.integer.rew_increment);
        mPlayerNotificationManager.setControlDispatcher(new DefaultControlDispatcher(rew_increment, rew_increment));
    }


    @Override
    public void onDestroy() {
        // The final progress sync must run while mPlayer is still set, so it comes before
        // releaseResources.
        cancelPlaybackMonitor();
        releaseResources();
        super.onDestroy();
    }

    private void monitorPlaybackProgress() {
        // A null timer means no monitor is running, so repeated play events do not stack timers.
        if(mPlaybackTimer == null) {
            mPlaybackTimer = new Timer();
            mPlaybackTimer.scheduleAtFixedRate(new TimerTask() {
                                                   @Override
                                                   public void run() {
                                                       // TimerTask runs on a background thread, so the work
                                                       // is posted to the main looper, where the player is
                                                       // used.
                                                       new Handler(Looper.getMainLooper()).post(() -> {
                                                           // Guards against ticks queued after the player was
                                                           // released or the monitor was cancelled.
                                                           if (mPlayer == null || mPlaybackTimer == null) {
                                                               return;
                                                           }
                                                           syncProgress();
                                                           // remaining playback
                                                           if ((mPlayer.getDuration() - mPlayer.getCurrentPosition()) <= PLAYBACK_TIMER_DELAY) {
                                                               mPlaybackTimer.cancel();
                                                           }
                                                       });
                                                   }
                                               },
                    PLAYBACK_TIMER_DELAY, PLAYBACK_TIMER_DELAY);
        }
    }

    /**
     * Integer division drops partial seconds: a stretch of 45800 ms adds 45. Clearing mStartTime
     * stops the same stretch from being counted twice.
     */
    void addDuration() {
        if(mStartTime != null) {
            mDurationPlayed += (new Date().getTime() - mStartTime.getTime())/1000;
            mStartTime = null;
        }

    }

    /**
     * Requires a player built by handleIntent; before that mPlayer is null.
     */
    public void resume() {
        mPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        mPlayer.setPlayWhenReady(false);
    }

    public void changePlayBackSpeed(float playbackSpeed) {
        mPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // A new play stretch starts timing; any stop (pause, buffering, end) syncs once and
        // cancels the timer.
        if(isPlaying) {
            this.mStartTime = new Date();
            monitorPlaybackProgress();
        } else {
            cancelPlaybackMonitor();
        }
    }

    /**
     * Does nothing when no monitor is running, so calling it twice syncs only once.
     */
    private void cancelPlaybackMonitor() {
        if(mPlaybackTimer != null) {
            syncProgress();
            mPlaybackTimer.cancel();
            mPlaybackTimer = null;
        }
    }

    /**
     * Detaches the session connector and notification from the player before releasing it, then
     * clears mPlayer so queued timer ticks return early.
     */
    private void releaseResources() {
        if (mMediaSession != null) {
            mMediaSession.release();
        }
        if (mMediaSessionConnector != null) {
            mMediaSessionConnector.setPlayer(null);
        }
        if (mPlayerNotificationManager != null) {
            mPlayerNotificationManager.setPlayer(null);
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Closes the current timed stretch and starts a new one at now, so each moment of playback is
     * counted once. It then saves the position and duration, pushes user content and may log
     * activity.
     */
    private void syncProgress() {
        addDuration();
        mStartTime = new Date();
        if(mPlayer != null) {
            LectureProgressDBUtil.updateProgress(mLectureTitle, mLectureFileName, mPlayer.getDuration(), mPlayer.getCurrentPosition(), getApplicationContext());
        }
        MyApplication.syncUserContentPush(getApplicationContext());
        logLastActiveEvent();
    }

    private void logLastActiveEvent() {
        // Example: 45 s already counted plus a 20 s tick gives 65, so the event is logged; because
        // the total only grows, every later sync logs again.
        if(mDurationPlayed < 60) { // minimum 1 min
            return;
        }
       if (mCatID != null && mSubcategoryID != null) {
            APILogManager.LastActiveEventObj lastActiveEvent = new APILogManager.LastActiveEventObj(APILogManager.LastActiveEvent.LECTURE, mCatID, mSubcategoryID);
            APILogManager.getManager().log(getApplicationContext(), APILogManager.Action.lastActiveEvent, lastActiveEvent);
       }
    }

    /**
     * Binding with lecture extras rebuilds the player just as a start command does.
     */
    @Override
    public IBinder onBind(Intent intent) {
        handleIntent(intent);
        return new AudioServiceBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Gives bound clients the current player (null until an intent with extras arrives) and the
     * service itself.
     */
    public class AudioServiceBinder extends Binder {
        public SimpleExoPlayer getExoPlayer() {
            return mPlayer;
        }

        public AudioService getService() {
            return AudioService.this;
        }
    }

    /**
     * Intents without extras leave the current player and lecture untouched. Otherwise the
     * previous lecture is synced and released before its fields are replaced.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            cancelPlaybackMonitor();
            releaseResources();
            mLectureFileName = intent.getStringExtra("VIDEO_NAME");
            mLectureTitle = intent.getStringExtra("VIDEO_TITLE");
            mCatID = intent.getIntExtra("EXTRA_ID", 0);
            mParentSubcategoryTitle = intent.getStringExtra("KEY_SUBCATEGORY_TITLE");
            mSubcategoryID = intent.getIntExtra("KEY_SUBCATEGORY_MENU_ID", -1);
            // A missing category defaults to 0 and a missing subcategory to -1; both become null
            // so logLastActiveEvent skips logging.
            if(mCatID == 0) {
                mCatID = null;
            }
            if(mSubcategoryID == -1) {
                mSubcategoryID = null;
            }

            initializePlayer(
                    intent.getStringExtra("EXTRA_LECTURE_FILE_PATH"),
                    intent.getLongExtra("EXTRA_LECTURE_PROGRESS", 0));
        }
    }

    private void sendOutUnbindBroadcast() {
        Intent broadcastIntent = new Intent("com.daldevel.section_lecture.helper.AudioService.KEY_UNBIND_AUDIO_SERVICE");
        getApplicationContext().sendBroadcast(broadcastIntent);
    }

    /**
     * The broadcast goes out first so bound activities can unbind; stopSelf alone does not destroy
     * a service that clients are still bound to.
     */
    private void forceUnbindAndExit() {
        // 1. let activity know service is being destroyed
        sendOutUnbindBroadcast();

        // 2. destroy service
        stopSelf();
    }
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        forceUnbindAndExit();
    }
}
