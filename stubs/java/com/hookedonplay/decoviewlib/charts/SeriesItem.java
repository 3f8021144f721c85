// Stand-in for DecoView (com.hookedonplay.decoviewlib): served only by JitPack, which this build
// does not use. Only the members this app calls.
package com.hookedonplay.decoviewlib.charts;

/** One ring of a DecoView: its colour, range, starting value and line width. */
public class SeriesItem {
    private final int color;
    private final float minValue, maxValue, initialValue;
    private final boolean initialVisibility;
    private final long spinDuration;
    private final float lineWidth;

    private SeriesItem(Builder b) {
        color = b.color;
        minValue = b.minValue;
        maxValue = b.maxValue;
        initialValue = b.initialValue;
        initialVisibility = b.initialVisibility;
        spinDuration = b.spinDuration;
        lineWidth = b.lineWidth;
    }

    public int getColor() { return color; }
    public float getMinValue() { return minValue; }
    public float getMaxValue() { return maxValue; }
    public float getInitialValue() { return initialValue; }
    public boolean getInitialVisibility() { return initialVisibility; }
    /** Milliseconds an event takes to move this series when the event sets no duration. */
    public long getSpinDuration() { return spinDuration; }
    /** Ring thickness in pixels. */
    public float getLineWidth() { return lineWidth; }

    public static class Builder {
        private final int color;
        private float minValue = 0f, maxValue = 100f, initialValue = 0f;
        private boolean initialVisibility = true;
        private long spinDuration = 5000;
        private float lineWidth = 30f;

        public Builder(int color) {
            this.color = color;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.initialValue = initialValue;
            return this;
        }

        public Builder setInitialVisibility(boolean visible) {
            initialVisibility = visible;
            return this;
        }

        public Builder setSpinDuration(long millis) {
            spinDuration = millis;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }
}
