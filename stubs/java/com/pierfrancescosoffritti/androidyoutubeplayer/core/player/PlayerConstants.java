// Stand-in for android-youtube-player (com.pierfrancescosoffritti.androidyoutubeplayer): the
// version with YouTubePlayerView.getPlayerUiController() is not served by any registry. Only the
// members this app calls.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

public class PlayerConstants {
    /** Playback states reported to YouTubePlayerListener.onStateChange. */
    public enum PlayerState {
        UNSTARTED, BUFFERING, PLAYING, PAUSED
    }
}
