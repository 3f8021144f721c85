// Stand-in for ExoPlayer's extension-mediasession (com.google.android.exoplayer2.ext.mediasession):
// no registry serves it at 2.14.x, the ExoPlayer version this build uses (2.19.1 lacks
// DefaultControlDispatcher). Only the members this app calls. It joins the real player to the
// MediaSessionCompat: session commands drive the player, and the player's state, position,
// current item and queue are published to the session.
package com.google.android.exoplayer2.ext.mediasession;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

public class MediaSessionConnector {
    private final MediaSessionCompat mediaSession;
    private final Player.Listener playerListener = new PlayerListener();
    private final MediaSessionCompat.Callback sessionCallback = new SessionCallback();
    @Nullable private Player player;
    @Nullable private TimelineQueueNavigator queueNavigator;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public void setQueueNavigator(@Nullable TimelineQueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
        if (player != null) {
            publishQueueAndMetadata();
            publishPlaybackState();
        }
    }

    /** Connects the player to the session; null disconnects the current one. */
    public void setPlayer(@Nullable Player newPlayer) {
        // This stub does not check which looper the new player runs on. The library's connector
        // throws if the player's application looper differs from its own.
        if (player != null) {
            player.removeListener(playerListener);
        }
        player = newPlayer;
        if (newPlayer != null) {
            newPlayer.addListener(playerListener);
            mediaSession.setCallback(sessionCallback);
            publishQueueAndMetadata();
            publishPlaybackState();
        }
    }

    private void publishPlaybackState() {
        Player p = player;
        if (p == null) {
            return;
        }
        int state;
        switch (p.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = p.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_READY:
                state = p.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                state = p.getPlayerError() != null ? PlaybackStateCompat.STATE_ERROR : PlaybackStateCompat.STATE_NONE;
        }
        // This stub publishes only play, pause, stop, seek and the navigator's skip actions. The
        // library's connector by default also enables setting the repeat mode and the shuffle
        // mode.
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        if (p.isCurrentWindowSeekable()) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO;
        }
        long activeItem = MediaSessionCompat.QueueItem.UNKNOWN_ID;
        if (queueNavigator != null) {
            actions |= queueNavigator.getSupportedQueueNavigatorActions(p);
            activeItem = queueNavigator.getActiveQueueItemId(p);
        }
        float speed = state == PlaybackStateCompat.STATE_PLAYING ? p.getPlaybackParameters().speed : 0f;
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, p.getCurrentPosition(), speed)
                .setBufferedPosition(p.getBufferedPosition())
                .setActions(actions)
                .setActiveQueueItemId(activeItem)
                .build());
    }

    private void publishQueueAndMetadata() {
        Player p = player;
        if (p == null) {
            return;
        }
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        if (queueNavigator != null) {
            queueNavigator.publishQueue(p);
            MediaDescriptionCompat description = queueNavigator.getCurrentDescription(p);
            if (description != null) {
                if (description.getTitle() != null) {
                    metadata.putText(MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle());
                    metadata.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle());
                }
                if (description.getSubtitle() != null) {
                    metadata.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle());
                }
                if (description.getIconBitmap() != null) {
                    metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, description.getIconBitmap());
                }
                Bundle extras = description.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        if (value instanceof Bitmap) {
                            metadata.putBitmap(key, (Bitmap) value);
                        } else if (value instanceof CharSequence) {
                            metadata.putText(key, (CharSequence) value);
                        }
                    }
                }
            }
        }
        long duration = p.getDuration();
        if (duration != C.TIME_UNSET) {
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }
        mediaSession.setMetadata(metadata.build());
    }

    private class PlayerListener implements Player.Listener {
        @Override
        public void onEvents(@NonNull Player p, @NonNull Player.Events events) {
            if (events.containsAny(Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION,
                    Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                publishQueueAndMetadata();
            }
            publishPlaybackState();
        }
    }

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            if (player == null) return;
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(player.getCurrentWindowIndex(), C.TIME_UNSET);
            }
            player.play();
        }

        @Override
        public void onPause() {
            if (player != null) player.pause();
        }

        @Override
        public void onStop() {
            if (player != null) player.stop();
        }

        /**
         * This stub seeks whether or not ACTION_SEEK_TO was published. The library's connector
         * ignores any session command whose action it has not enabled.
         */
        @Override
        public void onSeekTo(long positionMs) {
            if (player != null) player.seekTo(player.getCurrentWindowIndex(), positionMs);
        }

        @Override
        public void onSkipToNext() {
            if (player != null && queueNavigator != null) queueNavigator.onSkipToNext(player);
        }

        @Override
        public void onSkipToPrevious() {
            if (player != null && queueNavigator != null) queueNavigator.onSkipToPrevious(player);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (player != null && queueNavigator != null) queueNavigator.onSkipToQueueItem(player, id);
        }
    }
}
