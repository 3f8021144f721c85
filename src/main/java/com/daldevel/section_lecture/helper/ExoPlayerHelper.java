/*
 * Wires the lecture player's controller buttons within an activity: a 1x/2x speed toggle, a font
 * options launcher, and a shared tint. Each method looks up its views by ID and skips any that are
 * absent from the layout, so they can be called on screens without those buttons.
 */
package com.daldevel.section_lecture.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.daldevel.R;
import com.daldevel.section_lecture.view.FontOptionsActivity;

public class ExoPlayerHelper {

    public static void initializeSpeedUpButton(Activity activity, SimpleExoPlayer player) {
        final ImageView view = activity.findViewById(R.id.speed2xButton);
        if (view != null) {
            // The speed is read from the player on every tap, so the toggle follows speed changes
            // made elsewhere too.
            view.setOnClickListener((v) -> {
                                        int icon, contentDesc;
                                        float speed;
                                        // At exactly 1x the player switches to 2x and shows the 1x
                                        // icon, meaning the icon shows the speed a tap returns to;
                                        // any other speed, such as 1.5x, resets to 1x and shows
                                        // the 2x icon.
                                        if(player.getPlaybackParameters().speed == 1f) {
                                            icon = R.drawable.ico_video_play_speed_1x;
                                            speed = 2f;
                                            contentDesc = R.string.playback_speed_1x_desc;
                                        } else {
                                            icon = R.drawable.ico_video_play_speed_2x;
                                            speed = 1f;
                                            contentDesc = R.string.playback_speed_2x_desc;
                                        }
                                        view.setImageResource(icon);
                                        view.setContentDescription(activity.getString(contentDesc));
                                        player.setPlaybackParameters(new PlaybackParameters(speed));
                                    }
            );
        }
    }

    public static void initializeFontOptionsButtons(Activity activity) {
        final ImageView view = activity.findViewById(R.id.fontOptionsButton);
        if (view != null) {
            // Visible only where this is called, which suggests the layout hides the button by
            // default.
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener((v) -> {
                                        activity.startActivity(new Intent(activity, FontOptionsActivity.class));
                                    }
            );
        }
    }

     /**
      * colorID is a color resource ID that is resolved here; each of the five buttons that exists
      * gets the same tint.
      */
     public static void changeControllerButtonColors(Activity activity, int colorID) {
        final ImageView playButton = activity.findViewById(R.id.exo_play);
        final ImageView pauseButton = activity.findViewById(R.id.exo_pause);
        final ImageView rewButton = activity.findViewById(R.id.exo_rew);
        final ImageView speedButton = activity.findViewById(R.id.speed2xButton);
        final ImageView fontButton = activity.findViewById(R.id.fontOptionsButton);

        int color = ResourcesCompat.getColor(activity.getResources(), colorID, null);
         if (playButton != null) {
             playButton.setColorFilter(color);
         }
         if (pauseButton != null) {
             pauseButton.setColorFilter(color);
         }
         if (rewButton != null) {
             rewButton.setColorFilter(color);
         }
         if (speedButton != null) {
             speedButton.setColorFilter(color);
         }
         if (fontButton != null) {
             fontButton.setColorFilter(color);
         }
    }
}
