// Stand-in for DecoView (com.hookedonplay.decoviewlib): served only by JitPack, which this build
// does not use. Only the members this app calls.
package com.hookedonplay.decoviewlib.events;

import android.view.animation.Interpolator;

/** Moves one series of a DecoView to a new value, after a delay, over a duration. */
public class DecoEvent {
    private final float endPosition;
    private final int index;
    private final long delay;
    private final long duration;
    private final Interpolator interpolator;

    private DecoEvent(Builder b) {
        endPosition = b.endPosition;
        index = b.index;
        delay = b.delay;
        duration = b.duration;
        interpolator = b.interpolator;
    }

    public float getEndPosition() { return endPosition; }
    public int getIndex() { return index; }
    public long getDelay() { return delay; }
    /** Milliseconds, or -1 for the series' spin duration. */
    public long getDuration() { return duration; }
    /** Null for the default ease-in-out. */
    public Interpolator getInterpolator() { return interpolator; }

    public static class Builder {
        private final float endPosition;
        private int index = 0;
        private long delay = 0;
        private long duration = -1;
        private Interpolator interpolator;

        public Builder(float endPosition) {
            this.endPosition = endPosition;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public DecoEvent build() {
            return new DecoEvent(this);
        }
    }
}
