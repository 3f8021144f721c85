// Stand-in for android-youtube-player (com.pierfrancescosoffritti.androidyoutubeplayer): the
// version with YouTubePlayerView.getPlayerUiController() is not served by any registry. Only the
// members this app calls.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;

/** The player handed to YouTubePlayerListener.onReady. */
public interface YouTubePlayer {
    /** Loads the video with the given id and plays it from startSeconds. */
    void loadVideo(String videoId, float startSeconds);

    void addListener(YouTubePlayerListener listener);
}
