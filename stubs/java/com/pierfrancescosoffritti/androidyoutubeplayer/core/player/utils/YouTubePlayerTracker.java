// Stand-in for android-youtube-player (com.pierfrancescosoffritti.androidyoutubeplayer): the
// version with YouTubePlayerView.getPlayerUiController() is not served by any registry. Only the
// members this app calls.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;

/** Remembers the last playback position the player reported. */
public class YouTubePlayerTracker extends AbstractYouTubePlayerListener {
    private float currentSecond = 0f;

    @Override
    public void onCurrentSecond(YouTubePlayer youTubePlayer, float second) {
        currentSecond = second;
    }

    public float getCurrentSecond() {
        return currentSecond;
    }
}
