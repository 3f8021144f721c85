// Stand-in for android-youtube-player (com.pierfrancescosoffritti.androidyoutubeplayer): the
// version with YouTubePlayerView.getPlayerUiController() is not served by any registry. Only the
// members this app calls.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

public interface YouTubePlayerListener {
    /** The player is ready to load a video. */
    void onReady(YouTubePlayer youTubePlayer);

    void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state);

    /** The playback position, in seconds. */
    void onCurrentSecond(YouTubePlayer youTubePlayer, float second);
}
