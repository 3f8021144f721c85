// Stand-in for android-youtube-player (com.pierfrancescosoffritti.androidyoutubeplayer): the
// version with YouTubePlayerView.getPlayerUiController() is not served by any registry. Only the
// members this app calls. It cannot reach YouTube here, so it shows no picture: it keeps the video
// id, the playback clock and the play/pause state, shows them as text, and reports them to the
// registered listeners (onReady once attached, then state changes and the current second).
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class YouTubePlayerView extends FrameLayout implements LifecycleEventObserver {
    private final List<YouTubePlayerListener> listeners = new ArrayList<>();
    private final TextView screen;
    private final Player player = new Player();
    private final Controller controller = new Controller();
    private String title = "";
    private boolean ready = false;
    private boolean fullScreen = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player.state == PlayerState.PLAYING) {
                player.setSecond(player.second + 1f);
                postDelayed(this, 1000);
            }
        }
    };

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        screen = new TextView(context);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A tap toggles play and pause, the one control this player has.
        setOnClickListener(v -> {
            if (player.state == PlayerState.PLAYING) {
                player.setState(PlayerState.PAUSED);
            } else if (player.videoId != null) {
                player.setState(PlayerState.PLAYING);
            }
        });
        showStatus();
    }

    public PlayerUiController getPlayerUiController() {
        return controller;
    }

    public void enterFullScreen() {
        if (fullScreen) {
            return;
        }
        fullScreen = true;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
    }

    /** The listener hears every later event; onReady only if the player is not ready yet. */
    public void addYouTubePlayerListener(YouTubePlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!ready) {
            post(() -> {
                ready = true;
                for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                    l.onReady(player);
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /** Follows the host's lifecycle: pauses when it stops, releases when it is destroyed. */
    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_STOP && player.state == PlayerState.PLAYING) {
            player.setState(PlayerState.PAUSED);
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            removeCallbacks(tick);
            listeners.clear();
            source.getLifecycle().removeObserver(this);
        }
    }

    private void showStatus() {
        String status = player.videoId == null ? "no video loaded"
                : String.format(Locale.US, "video %s  %d:%02d  %s", player.videoId,
                (int) player.second / 60, (int) player.second % 60, player.state.name().toLowerCase(Locale.US));
        screen.setText(title.isEmpty() ? status : title + "\n" + status);
    }

    private class Player implements YouTubePlayer {
        String videoId;
        float second = 0f;
        PlayerState state = PlayerState.UNSTARTED;

        @Override
        public void loadVideo(String id, float startSeconds) {
            videoId = id;
            setSecond(startSeconds);
            setState(PlayerState.BUFFERING);
            setState(PlayerState.PLAYING);
        }

        @Override
        public void addListener(YouTubePlayerListener listener) {
            addYouTubePlayerListener(listener);
        }

        void setSecond(float s) {
            second = s;
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onCurrentSecond(this, s);
            }
            showStatus();
        }

        void setState(PlayerState newState) {
            state = newState;
            removeCallbacks(tick);
            if (newState == PlayerState.PLAYING) {
                postDelayed(tick, 1000);
            }
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onStateChange(this, newState);
            }
            showStatus();
        }
    }

    private class Controller implements PlayerUiController {
        /** The stand-in's controls have no menu, so there is no menu button to show or hide. */
        @Override
        public void showMenuButton(boolean show) {
        }

        @Override
        public void setVideoTitle(String videoTitle) {
            title = videoTitle == null ? "" : videoTitle;
            showStatus();
        }
    }
}
