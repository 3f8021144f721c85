// Stand-in for android-youtube-player (com.pierfrancescosoffritti.androidyoutubeplayer): the
// version with YouTubePlayerView.getPlayerUiController() is not served by any registry. Only the
// members this app calls.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.ui;

/** The controls drawn over the player. */
public interface PlayerUiController {
    void showMenuButton(boolean show);

    void setVideoTitle(String videoTitle);
}
