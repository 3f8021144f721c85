// Stand-in for ExoPlayer's extension-mediasession (com.google.android.exoplayer2.ext.mediasession):
// no registry serves it at 2.14.x, the ExoPlayer version this build uses. Only the members this
// app calls, plus what MediaSessionConnector needs from it. It publishes the player's timeline as
// the session's queue, each item described by getMediaDescription.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.List;

public abstract class TimelineQueueNavigator {
    private final MediaSessionCompat mediaSession;

    public TimelineQueueNavigator(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    /** Describes the item at windowIndex of the player's timeline. */
    public abstract MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);

    /**
     * This stub queues every window. The library's navigator queues at most maxQueueSize items
     * around the current one, ten by default.
     */
    void publishQueue(Player player) {
        Timeline timeline = player.getCurrentTimeline();
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            queue.add(new MediaSessionCompat.QueueItem(getMediaDescription(player, i), i));
        }
        mediaSession.setQueue(queue);
    }

    @Nullable
    MediaDescriptionCompat getCurrentDescription(Player player) {
        if (player.getCurrentTimeline().isEmpty()) {
            return null;
        }
        return getMediaDescription(player, player.getCurrentWindowIndex());
    }

    long getActiveQueueItemId(Player player) {
        return player.getCurrentTimeline().isEmpty()
                ? MediaSessionCompat.QueueItem.UNKNOWN_ID : player.getCurrentWindowIndex();
    }

    long getSupportedQueueNavigatorActions(Player player) {
        long actions = 0;
        if (player.getCurrentTimeline().getWindowCount() > 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
        }
        if (player.hasNext()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        if (player.hasPrevious()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        return actions;
    }

    void onSkipToNext(Player player) {
        if (player.hasNext()) {
            player.next();
        }
    }

    /**
     * This stub goes back at any position. The library's default dispatch instead restarts the
     * current item once playback is past three seconds.
     */
    void onSkipToPrevious(Player player) {
        if (player.hasPrevious()) {
            player.previous();
        } else {
            player.seekTo(0);
        }
    }

    void onSkipToQueueItem(Player player, long id) {
        int index = (int) id;
        if (index >= 0 && index < player.getCurrentTimeline().getWindowCount()) {
            player.seekTo(index, C.TIME_UNSET);
        }
    }
}
