/*
 * Feeds each touch event to a lazily built GestureDetector whose listener turns qualifying flings
 * into one of four callbacks on the supplied listener. The detector is created on the first touch
 * from that view's context and reused afterwards. GestureListener classifies a fling by its
 * dominant axis and fires a callback only when both the travel and the speed along that axis pass
 * their thresholds.
 */
package com.daldevel.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that reports flings as swipes in four directions. It never consumes the
 * touch, so the view keeps scrolling and clicking as usual.
 */
public class OnSwipeTouchUtils implements View.OnTouchListener {

    /**
     * Distance is in pixels between the down and up points, velocity in pixels per second as
     * GestureDetector reports it; a swipe must exceed both strictly.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final OnSwipeTouchListener mListener;
    private GestureDetector mGestureDetector;

    public OnSwipeTouchUtils(OnSwipeTouchListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Built here rather than in the constructor because a GestureDetector needs a Context,
        // which the first touched view supplies.
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(v.getContext(), new GestureListener());
        }
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claims the down event for the detector; onTouch ignores the detector's return value
            // either way.
            return true;
        }

        /**
         * The longer axis of the fling decides between a horizontal and a vertical swipe.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event can be null, and without both points no distance can be measured.
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Example: a move of diffX 150, diffY -40 at velocityX 800 is horizontal (150 > 40),
            // passes both thresholds, and since diffX > 0 calls onLeftToRightSwipe. A tie between
            // the two distances goes to the vertical branch.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        mListener.onLeftToRightSwipe();
                    } else {
                        mListener.onRightToLeftSwipe();
                    }
                    return true;
                }
            } else if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                // Screen y grows downward, so a positive diffY is a top-to-bottom swipe.
                if (diffY > 0) {
                    mListener.onTopToBottomSwipe();
                } else {
                    mListener.onBottomToTopSwipe();
                }
                return true;
            }
            // A fling too short or too slow on its dominant axis triggers nothing; the other axis
            // is never tried instead.
            return false;
        }
    }

    public interface OnSwipeTouchListener {
        void onLeftToRightSwipe();

        void onRightToLeftSwipe();

        void onTopToBottomSwipe();

        void onBottomToTopSwipe();
    }
}
